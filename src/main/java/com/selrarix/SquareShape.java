package com.selrarix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * The full-screen quad that CaptureRenderer draws the camera frame on: four corners in clip space (x, y, z) and the
 * six indices of its two triangles.
 */
public class SquareShape {
    static final float[] CORNERS = {-1f, 1f, 0f, -1f, -1f, 0f, 1f, -1f, 0f, 1f, 1f, 0f};
    static final short[] ORDER = {0, 1, 2, 0, 2, 3};

    public final FloatBuffer vertexBuffer;
    public final ShortBuffer drawListBuffer;

    public SquareShape() {
        vertexBuffer = ByteBuffer.allocateDirect(CORNERS.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        vertexBuffer.put(CORNERS).position(0);
        drawListBuffer = ByteBuffer.allocateDirect(ORDER.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
        drawListBuffer.put(ORDER).position(0);
    }
}
