/*
 * Shows a camera preview on a SurfaceView it does not own and builds the projection that places
 * markers over it. The preview starts once both a camera is set and the surface is ready,
 * whichever comes last: setCamera and surfaceCreated each check the other's state, surfaceChanged
 * restarts the preview and surfaceDestroyed stops it. setCamera also reads the sensor's view
 * angles, which getProjectionMatrix turns into the frustum, with a fixed angle used when they are
 * unknown.
 */
package mx.org.solbevik.denuemv.ar;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.opengl.Matrix;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.io.IOException;

/**
 * Transparent layer over the camera SurfaceView (which ArActivity adds to the container itself):
 * shows the camera preview on that surface and supplies the projection matrix of the camera's
 * field of view.
 */
public class ArCameraView extends FrameLayout implements SurfaceHolder.Callback {
    /**
     * Both must stay positive with NEAR below FAR, since Matrix.frustumM rejects other depth
     * ranges.
     */
    private static final float NEAR = 0.5f;
    private static final float FAR = 10000f;
    /**
     * Vertical field of view in degrees used when the camera angles are unknown; the horizontal
     * one is then derived from the view's aspect ratio.
     */
    private static final float DEFAULT_FOV = 60f;

    private SurfaceView surfaceView;
    private SurfaceHolder holder;
    private boolean surfaceReady;
    private Camera camera;
    // Angles of the camera sensor in degrees (its long side is horizontal); 0 = unknown.
    private float horizontalAngle;
    private float verticalAngle;

    public ArCameraView(Context context, SurfaceView surfaceView) {
        super(context);
        this.surfaceView = surfaceView;
        holder = surfaceView.getHolder();
        holder.addCallback(this);
        // A surface that already exists before the callback is added gets no surfaceCreated call,
        // so readiness is also checked here.
        surfaceReady = holder.getSurface() != null && holder.getSurface().isValid();
    }

    /**
     * Starts the preview of the given camera on the surface once it exists; null stops the
     * preview of the current one and forgets it.
     */
    public void setCamera(Camera camera) {
        if (camera == null && this.camera != null)
            this.camera.stopPreview();
        this.camera = camera;
        // Reset before reading, so a new camera never keeps the previous one's angles and a failed
        // read leaves them at 0.
        horizontalAngle = 0;
        verticalAngle = 0;
        if (camera == null) return;
        try {
            Camera.Parameters parameters = camera.getParameters();
            horizontalAngle = parameters.getHorizontalViewAngle();
            verticalAngle = parameters.getVerticalViewAngle();
        } catch (RuntimeException e) {
            // The driver does not report its angles: the default field of view is used
            Log.w("ArCameraView", "Sin ángulos de la cámara", e);
        }
        if (surfaceReady) startPreview();
    }

    private void startPreview() {
        try {
            // Stopped first because surfaceChanged also reaches this while the preview runs;
            // orientation and display are then set on a stopped preview, which restarts once.
            camera.stopPreview();
            // The back camera's image is landscape; in portrait it has to be turned 90°
            camera.setDisplayOrientation(getResources().getConfiguration().orientation
                    == Configuration.ORIENTATION_PORTRAIT ? 90 : 0);
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            Log.e("ArCameraView", "No se pudo mostrar la cámara", e);
        }
    }

    public void release() {
        // Only detaches: it neither stops the preview nor releases the camera, and afterwards
        // setCamera(null) finds no camera to stop, so stopping has to come before this call.
        holder.removeCallback(this);
        camera = null;
        surfaceView = null;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        if (camera != null) startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (camera != null) startPreview();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        if (camera != null) camera.stopPreview();
    }

    /**
     * Column-major 4x4 projection for ArMarkersView, which multiplies it by the rotation matrix
     * (world to device axes, the back camera looking down -z), draws a point when the projected
     * z is negative and maps x/w, y/w in [-0.5, 0.5] to the view's edges. So the frustum is
     * twice the camera's field of view wide (half-extent 2·near·tan(fov/2)) and its z row is
     * negated: points in front of the camera come out with z &lt; 0 and w &gt; 0.
     */
    public float[] getProjectionMatrix() {
        // Before layout the view's size is 0, so the screen size stands in and keeps the aspect
        // ratio finite.
        float width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
        float height = getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().heightPixels;
        float tanX;
        float tanY;
        if (horizontalAngle > 0 && verticalAngle > 0) {
            // The sensor's long side runs along the view's long side
            boolean portrait = width < height;
            tanX = tanHalf(portrait ? verticalAngle : horizontalAngle);
            tanY = tanHalf(portrait ? horizontalAngle : verticalAngle);
        } else {
            tanY = tanHalf(DEFAULT_FOV);
            // With the default in a 1080x1920 view, tanY ≈ 0.577 and tanX ≈ 0.577 × 0.5625 ≈
            // 0.325.
            tanX = tanY * width / height;
        }
        float[] projection = new float[16];
        Matrix.frustumM(projection, 0, -2 * NEAR * tanX, 2 * NEAR * tanX,
                -2 * NEAR * tanY, 2 * NEAR * tanY, NEAR, FAR);
        // Indices 2, 6, 10 and 14 are the third row in column-major order, the row that yields the
        // projected z.
        projection[2] = -projection[2];
        projection[6] = -projection[6];
        projection[10] = -projection[10];
        projection[14] = -projection[14];
        return projection;
    }

    private static float tanHalf(float degrees) {
        return (float) Math.tan(Math.toRadians(degrees) / 2);
    }
}
