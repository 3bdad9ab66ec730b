/*
 * Shows fourteen facial-expression slots in a list and lets the user fill one from the camera,
 * from the photo album, or by editing an existing image. Tapping a row stores its name in
 * expressionName and opens a bottom sheet. The album path runs from the picker callback through
 * setSelectedPhoto (decode, downsample, rotate per EXIF) and receiveImage to FaceDetectionManager,
 * whose completion reaches imageProcessed on the UI thread. The Training button stays disabled
 * until a face is found or a row with a saved image is drawn; pressing it returns RESULT_OK.
 * Storage permission is requested on creation, and refusing it closes the activity.
 */
package obteria.makingfacialexpressions;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.exifinterface.media.ExifInterface;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PhotoActivity extends AppCompatActivity {

    private ListView photoListView;
    private ProgressDialog pDialog;
    private Button trainingButton;
    /**
     * Set by the row click and then read by the bottom sheet, the camera and edit intents and
     * receiveImage; it stays empty until a row is tapped.
     */
    private String expressionName = "";
    /**
     * Set by the picker callback; setSelectedPhoto opens this URI three separate times.
     */
    private Uri photoUri;
    /**
     * Set true before the camera or edit screens open, so that onResume redraws rows with any
     * newly saved image. selectPhoto clears it because imageProcessed refreshes the list itself.
     */
    private boolean shouldReloadData = false;
    private ActivityResultLauncher<Intent> selectPhotoActivityResultLauncher;
    private PhotoAdapter adapter;
    /**
     * Array order is row order. A digit after a space becomes part of the stored file name, so
     * "fear 1" maps to "fear1.png".
     */
    private static final String[] expressionNames = {
            "neutral", "surprise",
            "fear 1", "fear 2",
            "disgust 1", "disgust 2",
            "contempt 1", "contempt 2",
            "anger 1", "anger 2",
            "happiness 1", "happiness 2", "happiness 3",
            "sadness"
    };
    /**
     * Matched in onRequestPermissionsResult to recognise this activity's storage request.
     */
    private static final int STORAGE_PERMISSION_REQUEST_CODE = 124;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_activity);

        photoListView = findViewById(R.id.photo_listView);

        trainingButton = findViewById(R.id.training_button);
        // The button starts dimmed and disabled; getView or imageProcessed enable it later.
        trainingButton.setText("Training");
        trainingButton.setAlpha(0.4f);
        trainingButton.setEnabled(false);

        loadExpressions();

        // Registered in onCreate because activity-result launchers must be registered before the
        // activity is started.
        selectPhotoActivityResultLauncher =
                registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                        new ActivityResultCallback<ActivityResult>() {
                            @Override
                            public void onActivityResult(ActivityResult result) {
                                // A cancelled pick is ignored and leaves the button as it was.
                                if (result.getResultCode() == Activity.RESULT_OK) {
                                    Intent result_intent = result.getData();
                                    photoUri = result_intent.getData();
                                    trainingButton.setText("Processing photo..");
                                    trainingButton.setAlpha(0.4f);
                                    trainingButton.setEnabled(false);
                                    // This progress dialog is dismissed in imageProcessed, or in
                                    // the out-of-memory handler of setSelectedPhoto.
                                    pDialog = new ProgressDialog(PhotoActivity.this);
                                    pDialog.setMessage("Please wait..");
                                    pDialog.setCancelable(true);
                                    pDialog.show();
                                    // Decoding runs directly inside this result callback.
                                    setSelectedPhoto();
                                }
                            }
                        });

        // Checked on every creation, so a missing permission is requested again each time.
        if (!hasStoragePermission()) {
            askStoragePermission();
        }
    }

    /**
     * Builds one PhotoInfo per entry in expressionNames. The click handler copies the tapped row's
     * name into expressionName before opening the sheet, because the sheet's buttons read that
     * field.
     */
    private void loadExpressions() {
        ArrayList<PhotoInfo> arr_Photos = new ArrayList<PhotoInfo>();
        for (String e : expressionNames) {
            arr_Photos.add(new PhotoInfo(e));
        }

        adapter = new PhotoAdapter(this, arr_Photos);
        photoListView.setAdapter(adapter);
        photoListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                PhotoInfo item = (PhotoInfo) parent
                        .getItemAtPosition(position);
                expressionName = item.name;
                showActionDialog();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the camera and edit paths set the flag; after a picker round trip the list is
        // refreshed by imageProcessed instead.
        if (shouldReloadData) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Offers capture, album or improve actions for the current expressionName. The improve action
     * is hidden unless a saved image for this expression already exists.
     */
    public void showActionDialog() {
        final BottomSheetDialog dialog = new BottomSheetDialog(PhotoActivity.this);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.bottom_sheet);

        Button cameraButton = dialog.findViewById(R.id.camera_button);
        Button albumButton = dialog.findViewById(R.id.album_button);
        Button improveButton = dialog.findViewById(R.id.improve_button);
        Button cancelButton = dialog.findViewById(R.id.cancel_button);

        // Builds the stored file name by removing the space before the digit. For example,
        // "happiness 3" becomes "happiness3.png" and "neutral" becomes "neutral.png".
        String fileName = expressionName.replaceAll(" 1", "1");
        fileName = fileName.replaceAll(" 2", "2");
        fileName = fileName.replaceAll(" 3", "3");
        fileName = fileName + ".png";
        // A null result (no file, or a file that fails to decode) hides the improve button.
        Bitmap img = loadImage(fileName);
        if (img == null) {
            improveButton.setVisibility(View.GONE);
        } else {
            improveButton.setVisibility(View.VISIBLE);
        }

        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                shouldReloadData = true;
                Intent intent = new Intent(PhotoActivity.this, CameraActivity.class);
                // The target screen receives the raw display name with its space, not the file
                // name.
                intent.putExtra("expression_name", expressionName);
                startActivity(intent);
            }
        });

        albumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                selectPhoto();
            }
        });

        improveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                shouldReloadData = true;
                Intent intent = new Intent(PhotoActivity.this, EditActivity.class);
                intent.putExtra("expression_name", expressionName);
                startActivity(intent);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });

        dialog.show();
    }


    /**
     * Opens the system image picker. The picked URI arrives in the launcher callback registered in
     * onCreate.
     */
    public void selectPhoto() {
        shouldReloadData = false;
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        selectPhotoActivityResultLauncher.launch(intent);
    }

    /**
     * Decodes the photo at photoUri in two passes, bounds first and then downsampled pixels, so a
     * large photo is never fully loaded. It then rotates the result per its EXIF tag and hands it
     * to face detection. Any exception, or a bitmap that fails to decode, ends in
     * imageProcessed(null), which reports "No Face Detected!".
     */
    public void setSelectedPhoto() {
        try {

            InputStream inputStreamImage = getContentResolver().openInputStream(photoUri);
            BitmapFactory.Options o = new BitmapFactory.Options();
            // This pass fills only o.outWidth and o.outHeight and allocates no pixel memory.
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(inputStreamImage, null, o);
            inputStreamImage.close();

            // The stream is reopened because the bounds pass has already consumed the first one.
            inputStreamImage = getContentResolver().openInputStream(photoUri);
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inJustDecodeBounds = false;
            // The sample size is computed from the width measured in the bounds pass.
            o2.inSampleSize = calculateInSampleSize(o);
            Bitmap bmp = BitmapFactory.decodeStream(inputStreamImage, null, o2);
            inputStreamImage.close();

            ExifInterface exif = null;
            // EXIF failures are only logged; exif stays null and the image keeps rotation 0.
            try {
                InputStream ins = getContentResolver().
                        openInputStream(photoUri);
                if (ins != null) {
                    try {
                        exif = new ExifInterface(ins);
                    } finally {
                        ins.close();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            String orientString = exif != null ? exif.getAttribute(ExifInterface.TAG_ORIENTATION) : null;
            // Missing tag means normal orientation. A non-numeric tag throws
            // NumberFormatException, which the outer catch reports as a photo without a face.
            int orientation =
                    orientString != null ? Integer.parseInt(orientString) : ExifInterface.ORIENTATION_NORMAL;

            // Only the three plain rotations are handled; mirrored or transposed orientation
            // values fall through to 0.
            int rotationAngle = 0;
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                rotationAngle = 90;
                Log.d("heeey", "Orientation: 90");
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                rotationAngle = 180;
                Log.d("heeey", "Orientation: 180");
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                rotationAngle = 270;
                Log.d("heeey", "Orientation: 270");
            } else {
                Log.d("heeey", "Orientation: 0");
            }

            if (bmp != null) {
                Matrix rotationMatrix = new Matrix();
                // Rotates about the bitmap's centre; createBitmap then sizes the output so that
                // the rotated image fits.
                rotationMatrix.setRotate(rotationAngle, (float) bmp.getWidth() / 2, (float) bmp.getHeight() / 2);
                // The source region uses the decoded size reported in o2, and true asks for
                // filtered, smoothed sampling.
                Bitmap rotatedBitmap = Bitmap.createBitmap(bmp, 0, 0, o2.outWidth, o2.outHeight, rotationMatrix, true);
                receiveImage(rotatedBitmap);
            } else {
                // A null decode is reported the same way as a photo with no face.
                imageProcessed(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            imageProcessed(null);
        } catch (OutOfMemoryError eg) {
            this.runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(getApplicationContext(), "Out Of Memory!", Toast.LENGTH_SHORT).show();
                    pDialog.dismiss();
                    trainingButton.setText("Training");
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Returns the largest power of two that still keeps the decoded width at or above the screen
     * width. For example, a 4000-pixel-wide photo on a 1080-pixel screen: 4000/1/2=2000≥1080 gives
     * 2, then 4000/2/2=1000<1080 stops, so the result is 2 and the decoded width is 2000. Photos
     * narrower than twice the screen width get 1. Height is ignored.
     */
    public int calculateInSampleSize(BitmapFactory.Options options) {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int reqWidth = metrics.widthPixels;

        final int width = options.outWidth;

        int inSampleSize = 1;
        while (width / inSampleSize / 2 >= reqWidth) {
            inSampleSize = inSampleSize * 2;
        }
        return inSampleSize;
    }

    /**
     * Passes the bitmap and current expression to FaceDetectionManager. Its completion is routed
     * through imageProcessed, which moves to the UI thread, so the callback may arrive on any
     * thread.
     */
    public void receiveImage(Bitmap bmp) {
        FaceDetectionManager manager = new FaceDetectionManager(this, bmp, expressionName, new FaceDetectionManager.CompletionListener() {
            @Override
            public void onProcessCompleted(Bitmap image) {
                imageProcessed(image);
            }
        });
        manager.detectFace();
    }

    /**
     * Runs on the UI thread whatever thread calls it. A null image shows an error and disables
     * Training; a non-null image enables it. Both cases refresh the list so that rows re-read
     * their images from storage.
     */
    private void imageProcessed(Bitmap image) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The progress dialog is cancelable, so the user may already have closed it.
                if (pDialog.isShowing())
                    pDialog.dismiss();
                if (image == null) {
                    showAnAlertDialog("Error", "No Face Detected!");
                    trainingButton.setText("Training");
                    trainingButton.setAlpha(0.4f);
                    trainingButton.setEnabled(false);
                } else {
                    trainingButton.setText("Training");
                    trainingButton.setAlpha(1.0f);
                    trainingButton.setEnabled(true);
                }
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Reports success to the caller with an empty result intent and closes this screen.
     */
    public void onTrainingClick(View view) {
        setResult(RESULT_OK, new Intent());
        finish();
    }

    /**
     * Draws one row per PhotoInfo. The layout id passed to super is 0 because getView inflates its
     * own layout.
     */
    public class PhotoAdapter extends ArrayAdapter<PhotoInfo> {

        private final Context context;
        private ArrayList<PhotoInfo> photoList;

        public PhotoAdapter(Context context, ArrayList<PhotoInfo> photoList) {
            super(context, 0, photoList);
            this.context = context;
            this.photoList = photoList;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Treats a null list as empty.
            return photoList != null ? photoList.size() : 0;
        }

        @Override
        public PhotoInfo getItem(int i) {
            return photoList.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Rows have no stable ids; the position itself is the id.
            return i;
        }

        /**
         * Reuses convertView when the list recycles a row. Each call decodes the saved image from
         * disk again, and a row that finds one also enables the activity's Training button.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PhotoInfo photo = this.getItem(position);
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.photo_list_item, parent, false);
            }

            ImageView img = convertView.findViewById(R.id.photo_imageView);
            TextView txt_title = convertView.findViewById(R.id.photo_title_textView);
            TextView txt_detail = convertView.findViewById(R.id.photo_detail_textView);

            if (photo != null) {
                String type = photo.name;
                // Capitalises only the first letter, so "fear 1" becomes "Fear 1".
                txt_title.setText(type.substring(0, 1).toUpperCase() + type.substring(1).toLowerCase());
                // Strips the digit suffix for the brows and eyes lines. For example, "fear 1"
                // gives "Brows: fear", "Eyes: fear" and "Mouth: fear 1".
                String part = type.replaceAll(" 1", "");
                part = part.replaceAll(" 2", "");
                part = part.replaceAll(" 3", "");
                txt_detail.setText("Brows: " + part + "\nEyes: " + part + "\nMouth: " + type);
                String fileName = photo.name.replaceAll(" 1", "1");
                fileName = fileName.replaceAll(" 2", "2");
                fileName = fileName.replaceAll(" 3", "3");
                Bitmap bmp = loadImage(fileName + ".png");
                if (bmp != null) {
                    img.setImageBitmap(bmp);
                    trainingButton.setText("Training");
                    trainingButton.setAlpha(1.0f);
                    trainingButton.setEnabled(true);
                } else {
                    Resources res = getResources();
                    // With no saved file, the row falls back to the bundled drawable named "full_"
                    // plus the file name, such as "full_fear1".
                    img.setImageResource(res.getIdentifier("full_" + fileName, "drawable", getPackageName()));
                }
            }

            return convertView;
        }
    }

    /**
     * Reads from the app's private files directory, the same place showActionDialog and getView
     * look. It returns null when the file is missing, fails to decode, or throws while reading.
     */
    private Bitmap loadImage(String imageName) {
        Bitmap bmp = null;
        File file = getFileStreamPath(imageName);
        if (file.exists()) {
            try {
                FileInputStream fis = openFileInput(imageName);
                bmp = BitmapFactory.decodeStream(fis);
                fis.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return bmp;
    }

    /**
     * Holds only the display name. Its private field is read directly by the enclosing activity
     * and adapter, which Java allows for inner classes.
     */
    public class PhotoInfo {
        private String name;

        public PhotoInfo(String name) {
            this.name = name;
        }
    }

    /**
     * Shows a dismissible alert with a single OK button that only closes it.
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

    public boolean hasStorageReadPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean hasStorageWritePermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Up to Android 9 (API 28) both read and write permissions are required; on later versions
     * read alone is enough.
     */
    public boolean hasStoragePermission() {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P)
            return hasStorageReadPermission() && hasStorageWritePermission();
        return hasStorageReadPermission();
    }

    /**
     * If the system says an explanation is due, the request is made only after the user confirms
     * the rationale dialog; otherwise it is made straight away. Either way the outcome arrives in
     * onRequestPermissionsResult.
     */
    public void askStoragePermission() {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            String[] perms = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                    || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(perms);
            } else {
                ActivityCompat.requestPermissions(this, perms, STORAGE_PERMISSION_REQUEST_CODE);
            }
        } else {
            String[] perms = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                showPermissionDialog(perms);
            } else {
                ActivityCompat.requestPermissions(this, perms, STORAGE_PERMISSION_REQUEST_CODE);
            }
        }
    }

    /**
     * Requests the given permissions only when OK is pressed; cancelling the dialog leaves them
     * unrequested.
     */
    private void showPermissionDialog(String[] permissions) {
        AlertDialog.Builder builder = new AlertDialog.Builder(PhotoActivity.this);
        builder.setTitle("Storage Permissions Required");
        builder.setMessage("This app requires the access to the storage to pick photo and make facial expressions. " +
                "The storage permission is also required to save photos taken by camera or save your facial expressions. " +
                "The data is not used for any other purposes and is not shared with anyone.");
        builder.setCancelable(true);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                ActivityCompat.requestPermissions(PhotoActivity.this, permissions, STORAGE_PERMISSION_REQUEST_CODE);
            }
        });
        builder.show();
    }

    /**
     * Closes the activity if any required storage permission is refused.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == STORAGE_PERMISSION_REQUEST_CODE) {
            // Seeded with GRANTED so that permissions missing from the result arrays count as
            // granted. Each returned entry then overwrites its seed. For example, empty arrays
            // from an interrupted request leave every seed in place and the activity stays open,
            // while one denied entry leads to finish().
            Map<String, Integer> perms = new HashMap<String, Integer>();
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                perms.put(Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);

                for (int i = 0; i < permissions.length; i++)
                    perms.put(permissions[i], grantResults[i]);

                if (perms.get(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                        perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    finish();
                }
            } else {
                perms.put(Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);

                for (int i = 0; i < permissions.length; i++)
                    perms.put(permissions[i], grantResults[i]);

                if (perms.get(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    finish();
                }
            }
        }
    }
}
