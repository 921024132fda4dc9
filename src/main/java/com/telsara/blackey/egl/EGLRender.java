/*
 * Runs a private EGL/GLES2 thread that draws a texture fed by a SurfaceTexture onto the encoder's
 * input surface. Producers render into getDecodeSurface, and every frame interval drawFrame
 * latches the newest image and draws it as a full-screen quad. When no new image arrived, the last
 * one is drawn again. All GL work must stay on this thread, so setup, drawing and teardown are
 * posted to its handler, and the constructor returns only after setup.
 */
package com.telsara.blackey.egl;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.concurrent.CountDownLatch;

/**
 * Copies what is drawn into the decode surface to the encoder's input surface at a fixed frame
 * rate, so the encoder gets frames even while the screen is still.
 */
public class EGLRender {
    private static final String VERTEX_SHADER =
            "attribute vec4 aPosition;\nattribute vec4 aTexCoord;\nuniform mat4 uTexMatrix;\n"
            + "varying vec2 vTexCoord;\nvoid main() {\n  gl_Position = aPosition;\n"
            + "  vTexCoord = (uTexMatrix * aTexCoord).xy;\n}\n";
    /**
     * Samples an external OES texture, the texture type that SurfaceTexture fills.
     */
    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\nprecision mediump float;\n"
            + "varying vec2 vTexCoord;\nuniform samplerExternalOES sTexture;\n"
            + "void main() {\n  gl_FragColor = texture2D(sTexture, vTexCoord);\n}\n";
    /**
     * Four vertices, each x, y (clip space) then u, v (texture). Drawn as a triangle strip, they
     * cover the whole viewport.
     */
    private static final float[] QUAD = {-1, -1, 0, 0, 1, -1, 1, 0, -1, 1, 0, 1, 1, 1, 1, 1};

    private final HandlerThread mThread = new HandlerThread("BK_EGLRender");
    private final Handler mHandler;
    private final int mWidth;
    private final int mHeight;
    /**
     * Whole milliseconds from 1000/fps: 30 fps gives 33 ms. Zero fps makes the division throw, and
     * above 1000 fps gives 0, redrawing without delay.
     */
    private final long mFrameIntervalMs;
    private final float[] mTexMatrix = new float[16];
    private final FloatBuffer mQuad = ByteBuffer.allocateDirect(QUAD.length * 4)
            .order(ByteOrder.nativeOrder()).asFloatBuffer().put(QUAD);
    private EGLDisplay mEglDisplay;
    private EGLContext mEglContext;
    private EGLSurface mEglSurface;
    private SurfaceTexture mSurfaceTexture;
    private Surface mDecodeSurface;
    private int mProgram;

    private final Runnable mDrawFrame = new Runnable() {
        @Override
        public void run() {
            drawFrame();
            // Reschedules itself after each draw, giving a steady loop until release removes it.
            mHandler.postDelayed(this, mFrameIntervalMs);
        }
    };

    public EGLRender(final Surface encoderSurface, int width, int height, int fps) {
        mWidth = width;
        mHeight = height;
        mFrameIntervalMs = 1000 / fps;
        mThread.start();
        mHandler = new Handler(mThread.getLooper());
        // The latch makes the constructor wait until setUp has run on the render thread, so
        // getDecodeSurface returns a ready surface. The draw loop starts only after that.
        final CountDownLatch ready = new CountDownLatch(1);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                setUp(encoderSurface);
                ready.countDown();
                mHandler.post(mDrawFrame);
            }
        });
        try {
            ready.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public Surface getDecodeSurface() {
        return mDecodeSurface;
    }

    private void setUp(Surface encoderSurface) {
        mEglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        EGL14.eglInitialize(mEglDisplay, version, 0, version, 1);
        // The recordable attribute asks for a config whose surface can feed a video encoder; GLES
        // 2 is needed for the shaders.
        int[] attributes = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGLExt.EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        EGL14.eglChooseConfig(mEglDisplay, attributes, 0, configs, 0, 1, new int[1], 0);
        mEglContext = EGL14.eglCreateContext(mEglDisplay, configs[0], EGL14.EGL_NO_CONTEXT,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        // The encoder's surface becomes the EGL window surface, so every swap submits one frame to
        // the encoder.
        mEglSurface = EGL14.eglCreateWindowSurface(mEglDisplay, configs[0], encoderSurface,
                new int[]{EGL14.EGL_NONE}, 0);
        EGL14.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext);

        mProgram = GLES20.glCreateProgram();
        GLES20.glAttachShader(mProgram, compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(mProgram, compile(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(mProgram);

        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        mSurfaceTexture = new SurfaceTexture(textures[0]);
        // Producers' images are sized to the output width and height.
        mSurfaceTexture.setDefaultBufferSize(mWidth, mHeight);
        mDecodeSurface = new Surface(mSurfaceTexture);
    }

    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    private void drawFrame() {
        // Takes the newest image from the decode surface, or keeps the last one if none arrived.
        // The matrix then maps the quad's texture coordinates into that image.
        mSurfaceTexture.updateTexImage();
        mSurfaceTexture.getTransformMatrix(mTexMatrix);
        GLES20.glViewport(0, 0, mWidth, mHeight);
        GLES20.glUseProgram(mProgram);
        int position = GLES20.glGetAttribLocation(mProgram, "aPosition");
        int texCoord = GLES20.glGetAttribLocation(mProgram, "aTexCoord");
        mQuad.position(0);
        // The stride is 16 bytes, four floats per vertex. Position reads x, y from offset 0; the
        // texture coordinate reads u, v after position(2).
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, mQuad);
        GLES20.glEnableVertexAttribArray(position);
        mQuad.position(2);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 16, mQuad);
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(mProgram, "uTexMatrix"), 1, false, mTexMatrix, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // Stamps each frame with the current monotonic time so the encoder sees real intervals
        // between frames.
        EGLExt.eglPresentationTimeANDROID(mEglDisplay, mEglSurface, System.nanoTime());
        EGL14.eglSwapBuffers(mEglDisplay, mEglSurface);
    }

    public void release() {
        // Stops further scheduled draws before the teardown is queued.
        mHandler.removeCallbacks(mDrawFrame);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mDecodeSurface.release();
                mSurfaceTexture.release();
                GLES20.glDeleteProgram(mProgram);
                EGL14.eglMakeCurrent(mEglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
                EGL14.eglDestroySurface(mEglDisplay, mEglSurface);
                EGL14.eglDestroyContext(mEglDisplay, mEglContext);
                EGL14.eglTerminate(mEglDisplay);
            }
        });
        // quitSafely lets the teardown already in the queue run before the looper stops.
        mThread.quitSafely();
    }
}
