// Stand-in for the Doodle library (not served by Maven Central here): only the members this app calls.
package cn.hzw.doodle.core;

import cn.hzw.doodle.DoodleColor;
import cn.hzw.doodle.DoodleShape;

/** A drawing surface: new strokes take the current pen, shape, colour and size. */
public interface IDoodle {

    /** Stroke width in bitmap pixels. */
    void setSize(float size);

    void setPen(IDoodlePen pen);

    void setShape(DoodleShape shape);

    void setColor(DoodleColor color);

    /** Removes every stroke. */
    void clear();

    /** Renders the bitmap with its strokes and hands the result to IDoodleListener.onSaved. */
    void save();
}
