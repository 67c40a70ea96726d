// Stand-in for CameraX camera-core (its native parts cannot run on this host): only the members this app calls.
package androidx.camera.core;

import android.util.Size;
import android.view.Surface;

import androidx.core.util.Consumer;

import java.util.concurrent.Executor;

/**
 * A camera's request for a Surface of a given resolution. The provider answers with
 * {@link #provideSurface}; the result listener then learns, on the given executor, whether the
 * surface was taken (the first surface is) or a surface had already been provided.
 */
public final class SurfaceRequest {
    private final Size resolution;
    private Surface surface;

    public SurfaceRequest(Size resolution) {
        this.resolution = resolution;
    }

    public void provideSurface(final Surface surface, Executor executor, final Consumer<Result> resultListener) {
        final Result result;
        if (this.surface == null) {
            this.surface = surface;
            result = new Result(Result.RESULT_SURFACE_USED_SUCCESSFULLY, surface);
        } else {
            result = new Result(Result.RESULT_SURFACE_ALREADY_PROVIDED, surface);
        }
        executor.execute(() -> resultListener.accept(result));
    }

    /**
     * What became of a provided surface.
     */
    public static final class Result {
        public static final int RESULT_SURFACE_USED_SUCCESSFULLY = 0;
        public static final int RESULT_SURFACE_ALREADY_PROVIDED = 2;

        private final int resultCode;
        private final Surface surface;

        Result(int resultCode, Surface surface) {
            this.resultCode = resultCode;
            this.surface = surface;
        }

        public int getResultCode() {
            return resultCode;
        }

        public Surface getSurface() {
            return surface;
        }
    }
}
