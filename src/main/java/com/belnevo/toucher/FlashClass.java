/*
 * Turns the device's torch on and off through the camera2 API by keeping camera "0" open with a
 * repeating preview request whose flash mode is either torch or off. The constructor checks that
 * the camera reports a flash and, when the CAMERA permission is granted, opens it. The device
 * callback then builds the request and a small offscreen target surface on a background task and
 * creates the capture session, and the session callback starts the repeating request. flashOnOff
 * and getFlashState need the shared builder and session that exist only once this chain has
 * finished, and close releases them.
 */
package com.belnevo.toucher;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.Size;
import android.view.Surface;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

@TargetApi(21)
public class FlashClass {

    Context thisContext;
    /**
     * Start mode: 0 starts with the torch off, a positive value starts it on, and a negative value
     * inverts the flash mode of the freshly created request.
     */
    int flashState = -1;
    /**
     * Cleared by openCamera when the CAMERA permission is missing on API 23 and later; nothing
     * sets it back to true after construction.
     */
    boolean permitted = true;

    private CaptureRequest.Builder mBuilder;
    private CameraCaptureSession mSession;
    private CameraDevice mCameraDevice;
    private CameraManager mCameraManager;
    private Surface mSurface;
    private SurfaceTexture mSurfaceTexture;

    /**
     * Errors from reading the camera characteristics are printed and swallowed, so the object is
     * still built but has no open camera.
     */
    public FlashClass(Context context, int flashstate) {
        thisContext = context;
        flashState = flashstate;
        permitted = true;

        try {
            init();
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    public boolean isPermitted() {
        return permitted;
    }


    private void init() throws CameraAccessException {
        mCameraManager = (CameraManager) thisContext.getSystemService(Context.CAMERA_SERVICE);
        CameraCharacteristics cc = mCameraManager.getCameraCharacteristics("0");

        boolean flashAvailable = cc.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
        // Without a flash the camera is never opened, so mBuilder and mSession stay null and
        // getFlashState returns false.
        if (flashAvailable)
            openCamera();
        else
            Toast.makeText(thisContext, "Flash not available", Toast.LENGTH_SHORT).show();

    }

    private void openCamera() {
        CameraManager manager = (CameraManager) thisContext.getSystemService(Context.CAMERA_SERVICE);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // runtime camera permission check on Android 6.0 and later
                if (ContextCompat.checkSelfPermission(thisContext, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    manager.openCamera("0", new MyCameraDeviceStateCallback(), null);
                } else {
                    // No camera is opened on this path; RunAppActivity is started with the
                    // "cameraPerm" extra instead, and FLAG_ACTIVITY_NEW_TASK allows the start from
                    // a context that is not an Activity.
                    permitted = false;
                    Intent new_int = new Intent(thisContext, RunAppActivity.class);
                    new_int.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    new_int.putExtra("package", "cameraPerm");
                    thisContext.startActivity(new_int);
                }
            } else {
                // Before API 23 the permission is granted at install time, so the camera is opened
                // directly.
                manager.openCamera("0", new MyCameraDeviceStateCallback(), null);
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }


    public boolean getFlashState() {
        if (mBuilder != null)
            return (mBuilder.get(CaptureRequest.FLASH_MODE) == CameraMetadata.FLASH_MODE_TORCH);
        else
            return false;
    }

    class MyCameraDeviceStateCallback extends CameraDevice.StateCallback {

        @Override
        public void onOpened(final CameraDevice camera) {
            mCameraDevice = camera;

            new AsyncTask<Void, Void, Void>() {
                List<Surface> list;

                @Override
                protected Void doInBackground(Void... voids) {
                    try {
                        // This work runs on an AsyncTask background thread; list is assigned only
                        // after createCaptureRequest succeeds, so it stays null if that call
                        // throws.
                        mBuilder = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                        mBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);

                        // getFlashState runs right after the builder is created, so it reads the
                        // template's own flash mode. For example, flashState -1 with a template
                        // mode of off gives torch, flashState 0 always gives off, and flashState 1
                        // gives torch.
                        if ((getFlashState() && (flashState < 0)) || (flashState == 0)) {
                            mBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                        } else {
                            mBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
                        }

                        list = new ArrayList<>();
                        mSurfaceTexture = new SurfaceTexture(1);
                        // The surface only has to exist as a capture target, so the smallest
                        // supported SurfaceTexture size is enough.
                        Size smallestSize = getSmallestSize(mCameraDevice.getId());
                        mSurfaceTexture.setDefaultBufferSize(smallestSize.getWidth(), smallestSize.getHeight());
                        mSurface = new Surface(mSurfaceTexture);

                        list.add(mSurface);
                        mBuilder.addTarget(mSurface);
                    } catch (CameraAccessException e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    try {
                        // onPostExecute runs on the main thread after doInBackground returns, so
                        // the session is created only once the target surface has been added to
                        // the builder.
                        if (list != null)
                            camera.createCaptureSession(list, new MyCameraCaptureSessionStateCallback(), null);
                    } catch (CameraAccessException e) {
                        e.printStackTrace();
                    }
                }
            }.execute();
        }

        @Override
        public void onDisconnected(CameraDevice cameraDevice) {

        }

        @Override
        public void onError(CameraDevice cameraDevice, int i) {

        }

    }

    class MyCameraCaptureSessionStateCallback extends CameraCaptureSession.StateCallback {

        @Override
        public void onConfigured(CameraCaptureSession session) {
            mSession = session;

            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {

                    try {
                        // The repeating request keeps the chosen flash mode applied for as long as
                        // the session runs.
                        mSession.setRepeatingRequest(mBuilder.build(), null, null);
                    } catch (CameraAccessException e) {
                        e.printStackTrace();
                    }

                    return null;
                }
            }.execute();
        }

        @Override
        public void onConfigureFailed(final CameraCaptureSession session) {

        }

    }

    private Size getSmallestSize(String cameraId) throws CameraAccessException {
        // The last size in the array whose width and height are both no larger than the current
        // choice wins.
        Size[] outputSizes = mCameraManager.getCameraCharacteristics(cameraId)
                .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                .getOutputSizes(SurfaceTexture.class);

        if (outputSizes == null || outputSizes.length == 0) {
            throw new IllegalStateException(
                    "Camera " + cameraId + "doesn't support any outputSize.");
        }
        Size chosen = outputSizes[0];
        for (Size s : outputSizes) {
            // Example: for 1920x1080, 640x480 and 800x400, 640x480 replaces 1920x1080, but 800x400
            // is wider than 640x480 and is skipped, so 640x480 is returned.
            if (chosen.getWidth() >= s.getWidth() && chosen.getHeight() >= s.getHeight()) {
                chosen = s;
            }
        }
        return chosen;
    }


    /**
     * mBuilder and mSession are assigned only in onOpened and onConfigured, so this call needs
     * that setup to have finished.
     */
    public void flashOnOff(boolean on) {
        try {
            if (on) {
                mBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
                mSession.setRepeatingRequest(mBuilder.build(), null, null);
            } else {
                mBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                mSession.setRepeatingRequest(mBuilder.build(), null, null);
            }
        } catch (
                CameraAccessException e
                )

        {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing unless the device exists. The session, when there is one, is closed before the
     * device it belongs to, and the output surface and its texture are released.
     */
    public void close() {

        if (mCameraDevice != null) {
            if (mSession != null)
                mSession.close();
            mCameraDevice.close();
            mCameraDevice = null;
            mSession = null;
            if (mSurface != null)
                mSurface.release();
            if (mSurfaceTexture != null)
                mSurfaceTexture.release();
        }
    }

}
