// Stand-in for the Doodle library (not served by Maven Central here): only the members this app calls.
package cn.hzw.doodle;

import cn.hzw.doodle.core.IDoodlePen;

public enum DoodlePen implements IDoodlePen {
    /** Paints with the current colour. */
    BRUSH,
    /** Paints the original bitmap back, removing strokes under it. */
    ERASER,
    /** Paints with the current colour. */
    BITMAP,
    /** Paints with the current colour. */
    COPY,
    /** Paints a pixelated copy of the original bitmap. */
    MOSAIC
}
