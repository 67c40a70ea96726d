// Stand-in for the Doodle library (not served by Maven Central here): only the members this app calls.
package cn.hzw.doodle;

import android.graphics.Bitmap;

import cn.hzw.doodle.core.IDoodle;

public interface IDoodleListener {

    /** The picture rendered by save(): the bitmap with every stroke. callback lets the view go on after saving. */
    void onSaved(IDoodle doodle, Bitmap doodleBitmap, Runnable callback);

    /** Called once, after the view has been laid out. */
    void onReady(IDoodle doodle);
}
