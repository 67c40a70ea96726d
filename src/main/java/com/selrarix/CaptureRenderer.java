/*
 * Displays camera frames by drawing an external OES texture onto a quad with OpenGL ES 2.0, then
 * hands a bitmap and a point array to a CaptureEngine and a copy of the points to the shared
 * CaptureUIView. onSurfaceCreated builds the quad, the shader program and the SurfaceTexture.
 * After that, the SurfaceTexture can be fed either by the legacy Camera through start() or by
 * CameraX through onSurfaceRequested. onDrawFrame and onFrameAvailable both lock on this renderer.
 * GL calls need the GL thread with a current context.
 */
package com.selrarix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.Surface;

import androidx.camera.core.Preview;
import androidx.camera.core.SurfaceRequest;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.Executor;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class CaptureRenderer implements Preview.SurfaceProvider, GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener {

    /**
     * Created in onSurfaceCreated; draw() reads its vertexBuffer as three floats per vertex and
     * its drawListBuffer as unsigned short indices.
     */
    SquareShape panel = null;
    /**
     * Stays null until createSurfaceTexture runs, so onDrawFrame, onSurfaceRequested and start()
     * need the GL surface created first.
     */
    SurfaceTexture surfaceTexture = null;
    Executor mGlExecutor = null;
    int program = 0;
    int texture = 0;
    private Camera mCamera;
    private Camera.Parameters mCameraParams;
    private Boolean running = false;
    /**
     * A 4x4 transform that getTransformMatrix fills on every frame before draw() uploads it.
     */
    private float[] matrix = new float[16];
    private Boolean updateTexture = false;
    private Bitmap bitmap=null;
    private Canvas canvas=null;
    private Paint paint=null;

    private CaptureEngine engine=null;

    public CaptureRenderer(Context context) {
        engine = new CaptureEngine(context);
    }

    /**
     * 2048 * 2048 * 4 is 16,777,216 bytes, enough for a 2048x2048 image at four bytes per pixel.
     */
    ByteBuffer buffer = ByteBuffer.allocateDirect(2048*2048*4).order(ByteOrder.nativeOrder());
    /**
     * 32 x,y pairs make 64 floats; passed with the bitmap to the engine on each frame.
     */
    float points[] = new float[32*2];
    float time=0;

    /**
     * The handle is returned whatever the compile outcome; errors appear only in the logged info
     * log.
     */
    public static int loadShader(int type, String shaderCode){
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, shaderCode);
        GLES20.glCompileShader(shader);
        Log.i("Verena",GLES20.glGetShaderInfoLog(shader));
        return shader;
    }

    void CaptureImage()
    {
        int[] srcV=new int[4];
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT,srcV,0);
        // GL_VIEWPORT yields x, y, width, height, so indices 2 and 3 are the size.
        int w=srcV[2];
        int h=srcV[3];
        // Created once at the first frame's viewport size. ARGB_4444 uses two bytes per pixel, so
        // a 1080x1920 viewport takes 4,147,200 bytes.
        if(bitmap==null)
        {
            bitmap = Bitmap.createBitmap(w,h,Bitmap.Config.ARGB_4444);
            canvas = new Canvas(bitmap);
            paint = new Paint();
            paint.setColor(Color.rgb( 255, 0, 0));
        }
    }

    void CreateShader()
    {
        // Leaves the linked program in use.
        program = GLES20.glCreateProgram();
        // Maps the quad's clip-space position to texture coordinates, rotated by swapping x and y
        String vertexShaderCode = "" +
                "attribute vec4 vPosition;" +
                "uniform mat4 video_matrix;\n" +
                "varying vec2 uv;"+
                "void main() {"+
                "vec4 fuv=vec4((vPosition.xy+1.0)*.5,0.0,1.0);"+
                "uv=1.0-fuv.yx;"+
                "  gl_Position = vPosition;"+
                "}";
        int vertexHandle = loadShader(GLES20.GL_VERTEX_SHADER, vertexShaderCode);

        String fragmentShaderCode = "" +
                "#extension GL_OES_EGL_image_external : require\n"+
                "precision mediump float;"+
                "uniform samplerExternalOES image;" +
                "varying vec2 uv;"+
                "void main() {"+
                "vec4 color=texture2D(image,uv);"+
                "  gl_FragColor = color;"+
                "}";

        int framHandle = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode);

        GLES20.glAttachShader(program, framHandle);
        GLES20.glAttachShader(program, vertexHandle);
        GLES20.glLinkProgram(program);
        GLES20.glUseProgram(program);

        int imageUnit=GLES20.glGetUniformLocation(program,"image");
        // Binds the sampler to texture unit 0, which draw() activates before binding the camera
        // texture.
        GLES20.glUniform1i(imageUnit, 0);
    }

    void createSurfaceTexture()
    {
        int t[] = new int[1];
        GLES20.glGenTextures(1, t, 0);
        texture = t[0];
        // SurfaceTexture images must be sampled through the external OES target, not
        // GL_TEXTURE_2D.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // onSurfaceCreated can run again when the context is recreated, so any earlier
        // SurfaceTexture is released first.
        if (surfaceTexture != null) {
            surfaceTexture.release();
        }
        surfaceTexture = new SurfaceTexture(texture);
        surfaceTexture.setOnFrameAvailableListener(this);
    }

    void draw()
    {
        GLES20.glUseProgram(program);

        int positionHandle = GLES20.glGetAttribLocation(program, "vPosition");
        GLES20.glEnableVertexAttribArray(positionHandle);
        GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 0, panel.vertexBuffer);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture);

        int matrixHandle = GLES20.glGetUniformLocation(program, "video_matrix");
        GLES20.glUniformMatrix4fv(matrixHandle, 1, false,matrix,0);

        // Six indices draw two triangles that together cover the quad.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, panel.drawListBuffer);
        GLES20.glDisableVertexAttribArray(positionHandle);
    }

    void drawPoints(float fPoints[])
    {
    }

    public Bitmap getBitmap()
    {
        return bitmap;
    }

    @Override
    public void onDrawFrame(GL10 gl10) {
        // Shares this lock with onFrameAvailable, which runs on the thread that delivers camera
        // frames.
        synchronized (this) {
            gl10.glClearColor(1.0f, 1.0f, 1.0f, 1.0f);
            gl10.glClear(GL10.GL_COLOR_BUFFER_BIT);
            // Latches the newest camera frame into the bound texture; this must happen on the GL
            // thread.
            surfaceTexture.updateTexImage();
            surfaceTexture.getTransformMatrix(matrix);
            draw();
            CaptureImage();

            if(bitmap!=null)
            {
                engine.TrackBitmap(bitmap,points);
                if(CaptureUIView.gView!=null)
                {
                    // The view gets a copy of the array the engine was given.
                    CaptureUIView.gView.points=points.clone();
                    CaptureUIView.gView.invalidate();
                }
            }
        }
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        synchronized (this) {
            updateTexture = true;
        }
        Log.i("Verena", "update texture");
    }

    @Override
    public void onSurfaceChanged(GL10 gl10, int i, int i1) {

    }

    /**
     * Runs on the GL thread each time a context is created, rebuilding the quad, program and
     * texture.
     */
    @Override
    public void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {
        panel = new SquareShape();
        CreateShader();
        createSurfaceTexture();
    }

    void start(SurfaceTexture surfaceTexture)
    {
        Log.v("Verena", "Starting Camera");
        // Opens camera id 0 and routes its preview into the given SurfaceTexture.
        mCamera = Camera.open(0);
        mCameraParams = mCamera.getParameters();
        Log.v("Verena", mCameraParams.getPreviewSize().width + " x " + mCameraParams.getPreviewSize().height);
        try {
            mCamera.setPreviewTexture(surfaceTexture);
            mCamera.startPreview();
            running = true;
        } catch (IOException | RuntimeException ioe) {
            ioe.printStackTrace();
            mCamera.release();
        }
    }

    void stop() {
        if(running)
        {
            Log.v("Verena", "Stopping Camera");
            mCamera.stopPreview();
            mCamera.release();
            running=false;
        }
    }

    @Override
    public void onSurfaceRequested(SurfaceRequest surfaceRequest) {
        // The executor runs the result callback, which releases the surface
        Surface surface = new Surface(surfaceTexture);
        // This executor runs the callback directly on whichever thread reports the result.
        surfaceRequest.provideSurface(surface, new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        },result->{
            surface.release();
        });
        Log.i("Verena", "update");
    }
}
