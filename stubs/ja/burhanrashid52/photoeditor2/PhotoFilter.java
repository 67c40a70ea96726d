// Stand-in for PhotoEditor (this renamed fork is not served by Maven Central here): only the members this app calls.
package ja.burhanrashid52.photoeditor2;

/**
 * The filters {@link PhotoEditor#setFilterEffect} can apply to the source image.
 */
public enum PhotoFilter {
    /** The unfiltered image. */
    NONE,
    /** Contrast raised by half around mid-grey. */
    CONTRAST,
    /** Colours removed (luminance kept). */
    GRAY_SCALE
}
