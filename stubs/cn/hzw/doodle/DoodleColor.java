// Stand-in for the Doodle library (not served by Maven Central here): only the members this app calls.
package cn.hzw.doodle;

/** A plain ARGB stroke colour. */
public class DoodleColor {

    private final int mColor;

    public DoodleColor(int color) {
        mColor = color;
    }

    public int getColor() {
        return mColor;
    }
}
