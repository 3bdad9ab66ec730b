/*
 * Robolectric tests of the photo-training screen: a premium user opens PhotoActivity from
 * MainActivity, gives one of the fourteen expressions a photo from the album or the camera, and
 * the app writes the cropped picture, its cut layers and the eye points to private storage. The
 * helpers share the fields that openPhotos sets, so each test calls it first. The checks read back
 * those files and row views, and the dialogs and started intents that Robolectric's shadows
 * record. Two nested shadows replace FaceDetector.process and Camera.takePicture, each for the
 * single test whose @Config names it.
 */
package obteria.makingfacialexpressions;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.hardware.Camera;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static obteria.makingfacialexpressions.AppDriver.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * NATIVE graphics mode makes bitmaps decode, compress and draw with real pixels, which the
 * getPixel, alpha and sameAs checks below depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TrainingTest {

    /**
     * A Fear 1 photo produces these five files: the full picture first, then the four layers that
     * j15 checks one by one.
     */
    private static final String[] FEAR1_FILES = {"fear1.png", "brows_fear.png", "eyes_fear.png", "eyesmouth_fear1.png", "mouth_fear1.png"};

    /**
     * Set by openPhotos. j18 hands PhotoActivity's result back to this activity.
     */
    private MainActivity main;
    /**
     * Kept so j13 can build a second PhotoActivity from the same intent, and j18 can match the
     * result to it.
     */
    private Intent photoIntent;
    /**
     * j16 pauses and resumes this controller around the camera screen, so that PhotoActivity
     * reloads its list.
     */
    private ActivityController<PhotoActivity> photosController;

    /** A premium user taps Use Photo: PhotoActivity starts from the intent that MainActivity sends. */
    private PhotoActivity openPhotos(boolean grantStorage) throws Exception {
        // The grant has to come before setup(): j13 shows that a PhotoActivity built without it
        // requests the permission.
        if (grantStorage) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        main = launchMain();
        buyPremium(main);
        photoIntent = usePhoto(main);
        photosController = Robolectric.buildActivity(PhotoActivity.class, photoIntent).setup();
        settle();
        return photosController.get();
    }

    private static ListView list(Activity photos) {
        return photos.findViewById(R.id.photo_listView);
    }

    private static View row(Activity photos, int position) {
        // The adapter is given no view to reuse, so each call builds a row from what the adapter
        // reports now. j13 relies on this after it saves happiness3.png.
        return list(photos).getAdapter().getView(position, null, list(photos));
    }

    private static boolean trainingEnabled(Activity photos) {
        return photos.findViewById(R.id.training_button).isEnabled();
    }

    /** Taps the row and one button of its action sheet. */
    private static Dialog tapRow(Activity photos, int position, int buttonId) {
        // The position is passed as the item id as well. The action sheet is then read back as the
        // latest dialog.
        list(photos).performItemClick(row(photos, position), position, position);
        Dialog sheet = ShadowDialog.getLatestDialog();
        // A buttonId of 0 only opens the sheet and returns it, so that callers can check which
        // buttons it shows.
        if (buttonId != 0) {
            sheet.findViewById(buttonId).performClick();
            settle();
        }
        return sheet;
    }

    /** Album: the picked picture is delivered as a content Uri whose bytes are the JPEG. */
    private static void pickFromAlbum(PhotoActivity photos, int position, byte[] jpeg) throws Exception {
        tapRow(photos, position, R.id.album_button);
        // The Album button has to have started a pick-for-result. The same intent is passed back
        // to receiveResult, so that the result matches the request.
        Intent pick = shadowOf(photos).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Each row gets its own Uri, so bytes registered for one pick don't answer another.
        Uri uri = Uri.parse("content://album/photo" + position);
        shadowOf(photos.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(jpeg));
        shadowOf(photos).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        settle();
    }

    private static File file(String name) {
        // Resolves the name in the private files directory, where openFileOutput writes.
        return context().getFileStreamPath(name);
    }

    /** A saved image, as if this expression had been trained before. */
    private static void saveImage(String name) throws Exception {
        try (java.io.FileOutputStream out = context().openFileOutput(name, 0)) {
            // The 30-pixel width is what j13 later reads back from the row as bitmap30.
            face(30, 40, 0).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static Bitmap shown(ImageView view) {
        return ((android.graphics.drawable.BitmapDrawable) view.getDrawable()).getBitmap();
    }

    private static Bitmap load(String name) throws Exception {
        try (java.io.FileInputStream in = new java.io.FileInputStream(file(name))) {
            return BitmapFactory.decodeStream(in);
        }
    }

    private static int alpha(String file, int x, int y) throws Exception {
        return Color.alpha(load(file).getPixel(x, y));
    }

    private static List<PointF> savedPoints(String name) {
        // The app's own FaceDetectionManager is built only for its file reader. The points file is
        // the expression name plus ".data".
        return new FaceDetectionManager(context(), null, name, null).readDataFromFile(name + ".data");
    }

    private static byte[] noFace() throws Exception {
        Bitmap plain = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        // No channel of this colour is below 80, so the face detector finds no eye pixels and
        // reports no face.
        plain.eraseColor(Color.rgb(240, 210, 180));
        return jpeg(plain, 0);
    }

    private static String latestAlertMessage() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // Gives null when no alert was shown or the latest one has already been dismissed.
        return alert != null && alert.isShowing() ? shadowOf(alert).getMessage().toString() : null;
    }

    @Test
    public void j13_listShowsFourteenExpressionsAndClosesWithoutStorage() throws Exception {
        PhotoActivity photos = openPhotos(true);
        // Row 2 is Fear 1 and row 12 is Happiness 3. Until a file is saved, each row shows its
        // bundled full_ picture and Training stays disabled.
        assertEquals(14, list(photos).getAdapter().getCount());
        View fear1 = row(photos, 2);
        assertEquals("Fear 1", ((TextView) fear1.findViewById(R.id.photo_title_textView)).getText().toString());
        assertEquals("Brows: fear\nEyes: fear\nMouth: fear 1",
                ((TextView) fear1.findViewById(R.id.photo_detail_textView)).getText().toString());
        assertEquals("full_fear1", describe(fear1.findViewById(R.id.photo_imageView)));
        assertEquals("full_happiness3", describe(row(photos, 12).findViewById(R.id.photo_imageView)));
        assertFalse(trainingEnabled(photos));

        // Saving one expression's image is enough to put the saved bitmap in its row and to enable
        // Training.
        saveImage("happiness3.png");
        assertEquals("bitmap30", describe(row(photos, 12).findViewById(R.id.photo_imageView)));
        assertTrue(trainingEnabled(photos));

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Storage has just been denied, so this new instance requests READ_EXTERNAL_STORAGE.
        // Answering request code 124 with a denial has to finish it.
        PhotoActivity denied = Robolectric.buildActivity(PhotoActivity.class, photoIntent).setup().get();
        String[] asked = shadowOf(denied).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, asked);
        denied.onRequestPermissionsResult(124, asked, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(denied.isFinishing());
    }

    @Test
    public void j14_actionSheetOffersImproveOnlyForASavedExpression() throws Exception {
        PhotoActivity photos = openPhotos(true);
        // Row 1 is Surprise, which has no saved image yet, so the sheet offers Camera and Album
        // but no Improve.
        Dialog sheet = tapRow(photos, 1, 0);
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.camera_button).getVisibility());
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.album_button).getVisibility());
        assertEquals(View.GONE, sheet.findViewById(R.id.improve_button).getVisibility());
        sheet.findViewById(R.id.cancel_button).performClick();
        assertFalse(sheet.isShowing());

        saveImage("surprise.png");
        // Once surprise.png exists, Improve is shown, and tapping it starts EditActivity with the
        // expression's file name "surprise".
        assertEquals(View.VISIBLE, tapRow(photos, 1, R.id.improve_button).findViewById(R.id.improve_button).getVisibility());
        Intent improve = shadowOf(photos).getNextStartedActivity();
        assertEquals(EditActivity.class.getName(), improve.getComponent().getClassName());
        assertEquals("surprise", improve.getStringExtra("expression_name"));
        // Row 3 has nothing saved, so its sheet still hides Improve.
        assertEquals(View.GONE, tapRow(photos, 3, 0).findViewById(R.id.improve_button).getVisibility());
    }

    @Test
    public void j15_albumPhotoIsTurnedLevelledCroppedAndCut() throws Exception {
        PhotoActivity photos = openPhotos(true);
        // four times the screen's width (sampled back to 300 px), stored turned a quarter to the
        // left, with EXIF orientation 6 (turn 90° right to show)
        Matrix left = new Matrix();
        left.setRotate(-90);
        Bitmap large = Bitmap.createScaledBitmap(face(300, 400, 0), 1200, 1600, true);
        // Turning by -90 swaps the sides, so the stored JPEG is 1600 wide and 1200 high before
        // EXIF 6 turns it back.
        pickFromAlbum(photos, 2, jpeg(Bitmap.createBitmap(large, 0, 0, 1200, 1600, left, true), 6));

        for (String name : FEAR1_FILES) {
            assertTrue(name, file(name).exists());
        }
        // The points go to saved_data under the name with its space, "fear 1".
        assertTrue(new File(context().getFilesDir(), "saved_data/fear 1.data").exists());
        // cropped to 4 x 6 eye distances (60 px once turned upright)
        Bitmap saved = load("fear1.png");
        assertEquals(240, saved.getWidth(), 2);
        assertEquals(360, saved.getHeight(), 3);
        // upright: the red mouth lies 66 px under the eyes, which sit at 2.5 eye distances
        int mouth = saved.getPixel(120, 216);
        assertTrue(Color.red(mouth) > 150 && Color.green(mouth) < 100);
        // above the eyes' curve, under the eyes' line: kept (255) or cleared (0)
        int[][] expected = {{255, 0}, {255, 0}, {0, 255}, {0, 255}};
        String[] layers = {"brows_fear.png", "eyes_fear.png", "eyesmouth_fear1.png", "mouth_fear1.png"};
        for (int i = 0; i < layers.length; i++) {
            assertEquals(layers[i], expected[i][0], alpha(layers[i], saved.getWidth() / 2, 20));
            assertEquals(layers[i], expected[i][1], alpha(layers[i], saved.getWidth() / 2, saved.getHeight() - 20));
        }
        assertTrue(trainingEnabled(photos));
        // The row now shows the saved picture rather than the bundled full_fear1.
        assertTrue(describe(row(photos, 2).findViewById(R.id.photo_imageView)).startsWith("bitmap"));

        // tilted, without EXIF orientation: levelled, so both ends of the eyes' curve lie level
        pickFromAlbum(photos, 0, jpeg(face(300, 400, 12), 0));
        assertEquals(240, load("neutral.png").getWidth(), 2);
        List<PointF> points = savedPoints("neutral");
        // The last saved point is not part of the curve (j17 moves it on its own), so the curve's
        // far end is the point before it.
        assertEquals(points.get(0).y, points.get(points.size() - 2).y, 2);

        // Row 1 with no face: the alert appears and no surprise.png is written.
        pickFromAlbum(photos, 1, noFace());
        assertEquals("No Face Detected!", latestAlertMessage());
        assertFalse(file("surprise.png").exists());

        // not a picture: processing ends as without a face, and the wait dialog goes
        pickFromAlbum(photos, 3, "not a picture".getBytes());
        assertEquals("No Face Detected!", latestAlertMessage());
        assertEquals("Training", ((TextView) photos.findViewById(R.id.training_button)).getText().toString());
    }

    /** Lists a face without eye contours, as ML Kit does for any face but the most prominent. */
    @Implements(FaceDetector.class)
    public static class FaceWithoutContours {
        @Implementation
        protected Task<List<Face>> process(InputImage image) throws Exception {
            // Face's constructor is package-private, so it is reached by reflection. With empty
            // maps, getContour gives null for both eyes.
            Constructor<Face> face = Face.class.getDeclaredConstructor(Map.class, Map.class);
            face.setAccessible(true);
            return Tasks.forResult(Collections.singletonList(face.newInstance(new HashMap<>(), new HashMap<>())));
        }
    }

    @Test
    @Config(shadows = FaceWithoutContours.class, instrumentedPackages = "com.google.mlkit.vision.face")
    public void j15_aFaceWithoutEyeContoursIsReportedAsNoFace() throws Exception {
        PhotoActivity photos = openPhotos(true);
        pickFromAlbum(photos, 3, jpeg(face(300, 400, 0), 0));
        assertEquals("No Face Detected!", latestAlertMessage());
        // Row 3 is Fear 2, so a failed detection must leave fear2.png unwritten.
        assertFalse(file("fear2.png").exists());
    }

    /** Hands the test's JPEG to the picture callback, where the camera shadow hands an empty array. */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        /**
         * Static, because Robolectric creates the shadow instances. The test sets the bytes before
         * each capture.
         */
        static byte[] picture;
        @RealObject
        private Camera camera;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // Only the jpeg callback is called, and synchronously. The shutter and raw callbacks
            // are never called.
            jpeg.onPictureTaken(picture, camera);
        }
    }

    @Test
    @Config(shadows = JpegCamera.class)
    public void j16_cameraPhotoIsProcessedAndTheListReloads() throws Exception {
        PhotoActivity photos = openPhotos(true);
        Camera.CameraInfo back = new Camera.CameraInfo();
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, back);
        // Id 1 is the front camera, so the check below proves the activity chose the front-facing
        // one.
        ShadowCamera.addCameraInfo(1, front);

        tapRow(photos, 1, R.id.camera_button);
        Intent intent = shadowOf(photos).getNextStartedActivity();
        assertEquals("surprise", intent.getStringExtra("expression_name"));
        CameraActivity denied = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
        // This instance was built while CAMERA was still ungranted. A denial for request code 125
        // has to finish it.
        denied.onRequestPermissionsResult(125, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(denied.isFinishing());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Pausing PhotoActivity as if the camera screen covered it lets resume() at the end
        // trigger the reload.
        photosController.pause();
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        String label = ((TextView) camera.findViewById(R.id.camera_textView)).getText().toString();
        // The label names the expression and has no literal <b> tag in its text.
        assertTrue(label.contains("surprise") && !label.contains("<b>"));
        SurfaceView preview = camera.findViewById(R.id.camera_surfaceView);
        // the grid over the preview: dashed lines at each sixth; between them, only the six
        // horizontal lines cross
        View grid = ((android.view.ViewGroup) preview.getParent()).getChildAt(1);
        assertTrue(grid instanceof GraphicOverlay);
        Bitmap drawn = Bitmap.createBitmap(grid.getWidth(), grid.getHeight(), Bitmap.Config.ARGB_8888);
        grid.draw(new android.graphics.Canvas(drawn));
        int onLine = 0, between = 0;
        for (int y = 0; y < drawn.getHeight(); y++) {
            onLine += Color.alpha(drawn.getPixel(grid.getWidth() / 6, y)) > 0 ? 1 : 0;
            between += Color.alpha(drawn.getPixel(grid.getWidth() / 12, y)) > 0 ? 1 : 0;
        }
        // A dashed line covers only part of the column: with a height of 1200, between 201 and 999
        // opaque pixels. An empty or solid line fails.
        assertTrue(onLine > drawn.getHeight() / 6 && onLine < drawn.getHeight() * 5 / 6);
        // At a twelfth of the width, only the six horizontal lines cross the column, at about two
        // pixels each, so at most 12.
        assertTrue(between <= 12);
        // Robolectric creates no real surface, so the holder's callbacks are called by hand before
        // the capture button is used.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }

        JpegCamera.picture = noFace();
        camera.findViewById(R.id.capture_button).performClick();
        settle();
        assertEquals("No Face Detected!", latestAlertMessage());
        // A photo without a face leaves the camera open for another try.
        assertFalse(camera.isFinishing());

        JpegCamera.picture = jpeg(face(300, 400, -8), 0);
        camera.findViewById(R.id.capture_button).performClick();
        settle();
        // A face tilted by -8 is accepted. The activity finishes after writing the picture, its
        // layers and the points.
        assertTrue(camera.isFinishing());
        assertTrue(file("surprise.png").exists() && file("eyesmouth_surprise.png").exists());
        assertFalse(savedPoints("surprise").isEmpty());

        photosController.resume();
        settle();
        assertTrue(trainingEnabled(photos));
    }

    @Test
    public void j17_improveMovesTheCutsAndCutsAgain() throws Exception {
        PhotoActivity photos = openPhotos(true);
        pickFromAlbum(photos, 2, jpeg(face(300, 400, 5), 0));
        List<PointF> before = savedPoints("fear 1");
        // The eyes layer's bytes before editing, to show later that OK cuts it again.
        byte[] eyesBefore = Files.readAllBytes(file("eyes_fear.png").toPath());

        tapRow(photos, 2, R.id.improve_button);
        EditActivity edit = Robolectric.buildActivity(EditActivity.class, shadowOf(photos).getNextStartedActivity()).setup().get();
        ImageView previewA = edit.findViewById(R.id.edit_imageView1);
        ImageView previewB = edit.findViewById(R.id.edit_imageView2);
        Bitmap a = shown(previewA);
        Bitmap b = shown(previewB);
        // The two previews differ from the start; each stepper below has to change its own
        // preview.
        assertFalse(a.sameAs(b));

        // stepper A stops at 100: the curve moves up by the whole eyes-to-line distance at most
        for (int i = 0; i < 105; i++) {
            // The last five clicks land past the stop at 100 and must change nothing.
            click(edit, "A +");
        }
        click(edit, "B -");
        click(edit, "B -");
        assertFalse(a.sameAs(shown(previewA)));
        assertFalse(b.sameAs(shown(previewB)));

        click(edit, "OK");
        waitUntil(edit::isFinishing);
        List<PointF> after = savedPoints("fear 1");
        // delta is the distance from the curve's first point to the last saved point. Example:
        // first y 100 and last y 160 give delta 60. The curve points must move to y - 60, and the
        // last point to 161.2, because two B - steps add 2% of delta.
        float delta = before.get(before.size() - 1).y - before.get(0).y;
        assertEquals(before.size(), after.size());
        for (int i = 0; i < before.size() - 1; i++) {
            assertEquals(before.get(i).y - delta, after.get(i).y, 0.01);
        }
        assertEquals(before.get(before.size() - 1).y + delta * 0.02f, after.get(after.size() - 1).y, 0.01);
        // The layer was cut again from the moved curve, so its file changed.
        assertFalse(java.util.Arrays.equals(eyesBefore, Files.readAllBytes(file("eyes_fear.png").toPath())));
    }

    @Test
    public void j18_trainingReturnsToThePhotoLayersOfTheMainScreen() throws Exception {
        PhotoActivity photos = openPhotos(true);
        pickFromAlbum(photos, 0, jpeg(face(300, 400, 0), 0));
        click(photos, "Training");
        // Training finishes PhotoActivity with RESULT_OK.
        assertTrue(photos.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(photos).getResultCode());

        // Robolectric does not pass results between activities, so the result is handed to
        // MainActivity by hand.
        shadowOf(main).receiveResult(photoIntent, shadowOf(photos).getResultCode(), shadowOf(photos).getResultIntent());
        assertEquals(View.VISIBLE, main.findViewById(R.id.save_button).getVisibility());
        for (int id : new int[]{R.id.mouth_imageView, R.id.upperwhite_imageView, R.id.eyes_imageView, R.id.brow_imageView}) {
            // Each layer view shows a 240-px-wide bitmap, the width of the crop that j15 measures.
            assertEquals("bitmap240", describe(main.findViewById(id)));
        }
    }
}
