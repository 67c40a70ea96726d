// Stand-in for PhotoEditor (this renamed fork is not served by Maven Central here): only the members this app calls.
package ja.burhanrashid52.photoeditor2;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * A container whose first child is the source ImageView being edited. It also remembers the last
 * filter it received, so {@link PhotoEditor#undo()} can restore the image shown before it, even
 * across PhotoEditor instances built on this view.
 */
public class PhotoEditorView extends FrameLayout {
    private final ImageView source;
    /** The image the last filter was applied to, and that filter's output. */
    Bitmap unfiltered;
    Bitmap filtered;

    public PhotoEditorView(Context context) {
        this(context, null);
    }

    public PhotoEditorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        source = new ImageView(context);
        source.setScaleType(ImageView.ScaleType.FIT_CENTER);
        source.setAdjustViewBounds(true);
        addView(source, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** The ImageView showing the image being edited. */
    public ImageView getSource() {
        return source;
    }
}
