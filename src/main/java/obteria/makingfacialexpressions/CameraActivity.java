/*
 * Shows a live preview from the front-facing camera on a SurfaceView, takes one picture when the
 * capture button is pressed, and passes the decoded bitmap and the expression name from the
 * starting intent to FaceDetectionManager. The camera is opened in onResume and released in
 * onPause. Preview needs both an open camera and a created surface, and either can come first, so
 * openCamera and the surface callback each call startPreview. A non-null result finishes the
 * activity, while a null result shows an error and restarts the preview. Without camera permission
 * the activity asks for it and closes if it is denied.
 */
package obteria.makingfacialexpressions;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.IOException;

/**
 * Takes the photo of one expression with the front camera, under the grid of GraphicOverlay, and
 * hands it to FaceDetectionManager. PhotoActivity reloads its list when this activity finishes.
 */
public class CameraActivity extends AppCompatActivity {

    /**
     * Matched in onRequestPermissionsResult; results carrying any other code are ignored there.
     */
    private static final int CAMERA_PERMISSION_REQUEST_CODE = 125;

    /**
     * Read from the "expression_name" extra; if the extra is absent this is null, and string
     * concatenation then shows the word "null" in the label.
     */
    private String expressionName = "";
    /**
     * Null before opening, after onPause, and when Camera.open failed; every method that uses it
     * checks for null first.
     */
    private Camera camera;
    private SurfaceHolder surfaceHolder;
    /**
     * Kept by the surface callbacks so that setPreviewDisplay is only called while a surface
     * exists.
     */
    private boolean isSurfaceReady = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);

        // The same name labels the screen and is handed to FaceDetectionManager with the captured
        // bitmap.
        expressionName = getIntent().getStringExtra("expression_name");
        TextView label = findViewById(R.id.camera_textView);
        label.setText(HtmlCompat.fromHtml("Make the <b>" + expressionName + "</b> expression"));

        SurfaceView surfaceView = findViewById(R.id.camera_surfaceView);
        surfaceHolder = surfaceView.getHolder();
        // surfaceCreated may arrive before or after the camera opens, so whichever of the two
        // happens last starts the preview.
        surfaceHolder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                isSurfaceReady = true;
                startPreview();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                isSurfaceReady = false;
            }
        });

        // Only the request is made here; the camera itself is opened by onResume or by the
        // permission callback once access is granted.
        if (!hasCameraPermission()) {
            askCameraPermission();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // After a grant, both this method and onRequestPermissionsResult can call openCamera; its
        // null check turns the second call into a no-op.
        if (hasCameraPermission()) {
            openCamera();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releasing the camera frees it for other apps, and resetting the field to null lets
        // openCamera open it again on the next resume.
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    private void openCamera() {
        if (camera != null) {
            return;
        }
        // Falls back to camera 0 when no camera faces front; otherwise the loop picks the first
        // front-facing camera.
        int cameraId = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                cameraId = i;
                break;
            }
        }
        try {
            // Camera.open throws a RuntimeException when the camera is busy or unavailable; the
            // exception is caught and camera stays null, so captures are ignored.
            camera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        // Does nothing yet if the surface has not been created.
        startPreview();
    }

    private void startPreview() {
        if (camera != null && isSurfaceReady) {
            try {
                camera.setPreviewDisplay(surfaceHolder);
                camera.startPreview();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void onCaptureClick(View view) {
        // A tap before the camera opens, or after it failed to open, is dropped.
        if (camera == null) {
            return;
        }
        // Only the JPEG callback is given, so data holds the compressed image; taking a picture
        // stops the preview.
        camera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                // decodeByteArray returns null for data it cannot decode, and that case is
                // reported like a photo with no face.
                Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
                if (bmp == null) {
                    imageProcessed(null);
                    return;
                }
                // The listener may be called on any thread, which is why imageProcessed moves its
                // work onto the UI thread.
                FaceDetectionManager manager = new FaceDetectionManager(CameraActivity.this, bmp, expressionName, new FaceDetectionManager.CompletionListener() {
                    @Override
                    public void onProcessCompleted(Bitmap image) {
                        imageProcessed(image);
                    }
                });
                manager.detectFace();
            }
        });
    }

    private void imageProcessed(Bitmap image) {
        // Dialogs and finish must run on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null image means no face was found, and nothing new was saved.
                if (image == null) {
                    showAnAlertDialog("Error", "No Face Detected!");
                    // The preview stopped when the picture was taken, so it is restarted for
                    // another try, unless onPause has already released the camera.
                    if (camera != null) {
                        camera.startPreview();
                    }
                } else {
                    finish();
                }
            }
        });
    }

    /**
     * Shows a cancelable dialog whose only button, OK, dismisses it.
     */
    public void showAnAlertDialog(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(true);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    public boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    public void askCameraPermission() {
        String[] perms = new String[]{Manifest.permission.CAMERA};
        // The rationale is shown only after an earlier denial. Otherwise the system prompt is
        // requested directly.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(CameraActivity.this);
            builder.setTitle("Camera Permission Required");
            builder.setMessage("This app requires the access to the camera to take photos of your facial expressions. " +
                    "The photos are not used for any other purposes and are not shared with anyone.");
            builder.setCancelable(true);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    ActivityCompat.requestPermissions(CameraActivity.this, perms, CAMERA_PERMISSION_REQUEST_CODE);
                }
            });
            builder.show();
        } else {
            ActivityCompat.requestPermissions(this, perms, CAMERA_PERMISSION_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == CAMERA_PERMISSION_REQUEST_CODE) {
            // Taking photos depends on the camera, so a denial closes the activity.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openCamera();
            } else {
                finish();
            }
        }
    }
}
