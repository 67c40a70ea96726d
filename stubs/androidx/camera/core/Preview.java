// Stand-in for CameraX camera-core (its native parts cannot run on this host): only the members this app calls.
package androidx.camera.core;

/**
 * The camera preview use case; only its surface-provider interface is used here.
 */
public final class Preview {
    private Preview() {
    }

    /**
     * Supplies the Surface the preview frames are drawn into, when a request comes in.
     */
    public interface SurfaceProvider {
        void onSurfaceRequested(SurfaceRequest request);
    }
}
