/*
 * Turns a face photo into a set of expression layers. It runs ML Kit face detection, rotates the
 * bitmap so the pupils are level, then crops a fixed-proportion portrait around the eyes, and
 * detects again after each change so landmark coordinates always match the current bitmap.
 * detectFace starts the chain, and each successful detection calls cropFaceImage, whose two flags
 * pick the next step. The third pass cuts four partly transparent PNGs, saves the aligned photo
 * and serializes the lifted upper-lid points to a .data file. All state lives in instance fields
 * that each pass overwrites, so one instance runs one chain at a time, and CompletionListener gets
 * the aligned bitmap or null.
 */
package obteria.makingfacialexpressions;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceContour;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetectorOptions;
import com.google.mlkit.vision.face.FaceLandmark;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FaceDetectionManager {

    /**
     * Called at the end of a detectFace run: with the rotated and cropped photo after all files
     * are written, or with null when detection fails or finds no usable face.
     */
    public interface CompletionListener{
        void onProcessCompleted(Bitmap bitmap);
    }

    private static final String FOLDER_NAME = "MakingFacialExpressions";

    private Context context;

    /**
     * Eye contour points from the latest detection pass, in that pass's bitmap coordinates;
     * upperEyes is the lifted upper-lid polyline built from them for the cut paths and the .data
     * file.
     */
    private List<PointF> leftEye, rightEye, upperEyes;

    /**
     * Eye landmark positions; their difference gives the roll angle and the eye distance used for
     * cropping.
     */
    private PointF leftPupil, rightPupil;

    /**
     * Only height() and bottom are read, both in the final pass of cropFaceImage.
     */
    private Rect eyesRect;

    /**
     * Starts as the caller's photo and is replaced by the rotated and then the cropped bitmap; the
     * last one is saved and handed to the listener.
     */
    private Bitmap selectedImage;

    private File dataDir;

    /**
     * Horizontal line between the eyes layer and the mouth layer, one eye-rect height below the
     * lowest eye contour point.
     */
    private float eyesBottomY;

    private String expressionName;

    /**
     * Choose the next step in cropFaceImage: rotate, then crop, then cut.
     */
    private boolean isPhotoTransformed =false, isPhotoRotated=false;

    private CompletionListener completionListener;

    public FaceDetectionManager(
            Context context,
            Bitmap selectedImage,
            String expressionName,
            CompletionListener completionListener) {

        this.context = context;
        this.completionListener = completionListener;
        this.expressionName = expressionName;
        this.selectedImage = selectedImage;

        // Created once here so the .data read, write and file helpers can build paths under it
        // directly.
        dataDir =
                new File(context.getFilesDir().getAbsolutePath() + File.separator + "saved_data");
        if (!dataDir.exists()) {
            dataDir.mkdirs();
        }
    }

    /**
     * Resetting both flags means a run that earlier stopped with null mid-chain can't make this
     * one skip rotation or cropping.
     */
    public void detectFace(){

        isPhotoRotated = false;
        isPhotoTransformed = false;

        requestFaceDetection(selectedImage);
    }

    private void requestFaceDetection(Bitmap bitmap){

        // Rotation 0 means landmarks come back in this bitmap's own pixel coordinates, which every
        // later step relies on.
        InputImage image = InputImage.fromBitmap(bitmap, 0);

        // Landmarks supply the pupils and contours supply the eye outlines; both are required
        // downstream.
        FaceDetectorOptions options =
                new FaceDetectorOptions.Builder()
                        .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
                        .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_ALL)
                        .setContourMode(FaceDetectorOptions.CONTOUR_MODE_ALL)
                        .build();

        // A new client per request, closed in whichever listener fires.
        final com.google.mlkit.vision.face.FaceDetector detector = FaceDetection.getClient(options);

        // Task listeners added without an executor run on the main thread, so the cropping,
        // cutting and file writing reached from here run there too.
        detector.process(image).addOnSuccessListener(
                new OnSuccessListener<List<Face>>() {
                    @Override
                    public void onSuccess(@NonNull List<Face> faces) {
                        detector.close();
                        if (faces.size() > 0) {
                            // Only the first face in the list is used.
                            Face face = faces.get(0);
                            updateFaceView(face);
                            // Pupils feed the roll and the crop box, and the contours feed
                            // eyesRect and the upper-lid path, so any missing one ends the run.
                            if (rightPupil == null
                                    || leftPupil == null
                                    || rightEye == null
                                    || leftEye == null) {
                                completionListener.onProcessCompleted(null);
                            } else {
                                // Passes the bitmap this detection ran on; cropFaceImage may start
                                // another detection, which comes back here.
                                cropFaceImage(selectedImage);
                            }
                        } else {
                            completionListener.onProcessCompleted(null);
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
            // A failed detection is logged and reported as null, like a photo without a face.
            @Override
            public void onFailure(@NonNull Exception e) {
                detector.close();
                Log.d("heeey", e.toString());
                completionListener.onProcessCompleted(null);
            }
        });
    }

    /**
     * A missing landmark or eye contour leaves its field null, so nothing from an earlier pass is
     * kept; onSuccess then reports null.
     */
    private void updateFaceView(Face face) {

        // The eye-centre landmarks are stored as the pupils.
        FaceLandmark leftPupilLandmark = face.getLandmark(FaceLandmark.LEFT_EYE);
        leftPupil = leftPupilLandmark != null ? leftPupilLandmark.getPosition() : null;
        FaceLandmark rightPupilLandmark = face.getLandmark(FaceLandmark.RIGHT_EYE);
        rightPupil = rightPupilLandmark != null ? rightPupilLandmark.getPosition() : null;

        // ML Kit gives eye contours to the most prominent face only.
        FaceContour leftEyeContour = face.getContour(FaceContour.LEFT_EYE);
        FaceContour rightEyeContour = face.getContour(FaceContour.RIGHT_EYE);
        leftEye = leftEyeContour != null ? leftEyeContour.getPoints() : null;
        rightEye = rightEyeContour != null ? rightEyeContour.getPoints() : null;
        if (leftEye == null || rightEye == null) {
            return;
        }

        // A new list is built because rectFromPoints sorts its argument in place, which would
        // otherwise reorder leftEye and rightEye.
        List<PointF> eyes = new ArrayList<>(leftEye);
        eyes.addAll(rightEye);

        eyesRect = rectFromPoints(eyes);
    }

    public void cropFaceImage(Bitmap bitmap){

        // Example: pupils at (100,100) and (200,110) give a roll of atan2(10,100) ≈ 0.0997 rad, so
        // the image turns by about -5.7° and the pupils end up level. Rotation changes the canvas
        // size and every coordinate, hence the new detection.
        if (!isPhotoRotated){
            //rotate
            selectedImage = rotateImage(bitmap, -getFaceRoll());
            isPhotoRotated = true;
            requestFaceDetection(selectedImage);
        } else if (!isPhotoTransformed){
            // crop
            selectedImage = transformImage(bitmap);
            // Detection runs again because the crop shifted all coordinates, so the third pass
            // measures the eyes in the final bitmap.
            isPhotoTransformed = true;
            requestFaceDetection(selectedImage);
        } else {
            // process everything
            isPhotoRotated =false;
            isPhotoTransformed =false;

            // Example: eye contours spanning y 240 to 260 give a height of 20, so the lid curve is
            // lifted 20 px and eyesBottomY becomes 260 + 20 = 280.
            buildUpperEyes(1*eyesRect.height());
            eyesBottomY = eyesRect.bottom + 1*eyesRect.height();

            createCutImages(bitmap);
        }
    }

    /**
     * Copies the bitmap onto white, marks each pupil with a radius-4 green dot and each contour's
     * first point with a 2 by 2 square, then joins the points in order with lines and radius-2
     * dots without closing the outline.
     */
    private Bitmap drawLandmarks(Bitmap original) {

        Bitmap result =
                Bitmap.createBitmap(original.getWidth(), original.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(result);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(original, 0f, 0f, new Paint(Paint.DITHER_FLAG));

        Paint paint = new Paint();
        paint.setColor(Color.GREEN);

        if (leftPupil != null) {
            canvas.drawCircle(leftPupil.x, leftPupil.y, 4.0f, paint);
        }
        if (rightPupil != null) {
            canvas.drawCircle(rightPupil.x, rightPupil.y, 4.0f, paint);
        }

        if (leftEye != null && leftEye.size() > 0) {
            PointF lastPoint = leftEye.get(0);
            canvas.drawRect(lastPoint.x-1, lastPoint.y-1, lastPoint.x+1, lastPoint.y+1, paint);
            for (int i = 1; i<leftEye.size(); i++){
                PointF point = leftEye.get(i);
                canvas.drawLine(lastPoint.x, lastPoint.y, point.x, point.y, paint);
                canvas.drawCircle(point.x, point.y, 2.0f, paint);
                lastPoint = point;
            }
        }

        if (rightEye != null && rightEye.size() > 0) {
            PointF lastPoint = rightEye.get(0);
            canvas.drawRect(lastPoint.x-1, lastPoint.y-1, lastPoint.x+1, lastPoint.y+1, paint);
            for (int i = 1; i<rightEye.size(); i++){
                PointF point = rightEye.get(i);
                canvas.drawLine(lastPoint.x, lastPoint.y, point.x, point.y, paint);
                canvas.drawCircle(point.x, point.y, 2.0f, paint);
                lastPoint = point;
            }
        }

        return result;
    }

    /**
     * Angle in radians of the line from leftPupil to rightPupil with y pointing down; 0 when both
     * share a y. Both pupils must be non-null, which onSuccess checks before cropFaceImage runs.
     */
    private float getFaceRoll() {

        float diffY = rightPupil.y - leftPupil.y;
        float diffX = rightPupil.x - leftPupil.x;

        return (float) Math.atan2(diffY, diffX);
    }

    /**
     * Radians are converted to degrees for Matrix, and createBitmap sizes the output to the
     * rotated bounds with filtering on; areas the source doesn't cover stay transparent.
     */
    private Bitmap rotateImage(Bitmap original, float radian) {

        Matrix matrix = new Matrix();
        matrix.postRotate((float) (radian * 180f / Math.PI));

        return Bitmap.createBitmap(
                original, 0, 0, original.getWidth(), original.getHeight(), matrix, true);
    }

    /**
     * Example: pupils at (150,200) and (250,200) in a 300 by 500 image give d 100 and centre
     * (200,250), so the box is (0,-50)-(400,550). It is clamped to (0,0) with size 300 by 500 and
     * drawn at (0,50) in a 400 by 600 result, leaving a white band below and to the right.
     */
    private Bitmap transformImage(Bitmap original) {

        // Only the horizontal gap counts, since the preceding rotation has levelled the pupils.
        float eyesDistance = Math.abs(rightPupil.x - leftPupil.x);
        float centerX = (rightPupil.x + leftPupil.x) / 2;
        // The centre sits half an eye distance below the pupils, so the 6d-tall box leaves 2.5d
        // above the eyes and 3.5d below.
        float centerY = (rightPupil.y + leftPupil.y) / 2 +0.5f*eyesDistance;

        float cropLeft = centerX - 2*eyesDistance;
        float cropTop = centerY -  3*eyesDistance;
        float cropRight = centerX +  2*eyesDistance;
        float cropBottom = centerY + 3*eyesDistance;

        // clamp the crop region to the image bounds
        float cropLeftBound = Math.max(cropLeft, 0f);
        float cropTopBound = Math.max(cropTop, 0f);
        float cropWidth = Math.min(cropRight, original.getWidth()) - cropLeftBound;
        float cropHeight = Math.min(cropBottom, original.getHeight()) - cropTopBound;

        // Bitmap.createBitmap throws IllegalArgumentException if the clamped width or height is
        // not positive.
        Bitmap croppedBitmap =
                Bitmap.createBitmap(
                        original, (int) cropLeftBound, (int) cropTopBound, (int) cropWidth, (int) cropHeight);

        Bitmap result =
                Bitmap.createBitmap((int) (4*eyesDistance), (int) (6*eyesDistance), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(result);
        canvas.drawColor(Color.WHITE);
        // Offsetting by how far the box was clamped keeps the eyes at the same spot in the output
        // whatever the image edges cut off.
        canvas.drawBitmap(croppedBitmap, cropLeftBound - cropLeft, cropTopBound - cropTop, new Paint(Paint.DITHER_FLAG));

        return result;
    }

    /**
     * Builds one polyline over both upper lids, lifted by distanceToOrigin, from the contour
     * points that lie above each pupil plus each eye's leftmost and rightmost points.
     */
    private void buildUpperEyes(float distanceToOrigin){

        //add holes to upper eyes path

        List<PointF> leftSortedEye = new ArrayList<>(leftEye);
        Collections.sort(leftSortedEye, new Comparator<PointF>() {
            public int compare(PointF o1, PointF o2) {
                return Float.compare(o1.x, o2.x);
            }
        });

        // After sorting by x, the first and last points are the eye's outer corners.
        PointF leftEyeStart = leftSortedEye.get(0);
        PointF leftEyeEnd  = leftSortedEye.get(leftSortedEye.size()-1);

        List<PointF> rightSortedEye = new ArrayList<>(rightEye);
        Collections.sort(rightSortedEye, new Comparator<PointF>() {
            public int compare(PointF o1, PointF o2) {
                return Float.compare(o1.x, o2.x);
            }
        });

        PointF rightEyeStart = rightSortedEye.get(0);
        PointF rightEyeEnd  = rightSortedEye.get(rightSortedEye.size()-1);

        // Keeps points with y no greater than the pupil's (y grows downward), i.e. the upper lid;
        // removing by value from the copy while iterating the original avoids concurrent
        // modification.
        List<PointF> leftUpperEye = new ArrayList<>(leftEye);
        for (PointF point : leftEye){
            if (point.y > leftPupil.y) leftUpperEye.remove(point);
        }
        Collections.sort(leftUpperEye, new Comparator<PointF>() {
            public int compare(PointF o1, PointF o2) {
                return Float.compare(o1.x, o2.x);
            }
        });

        List<PointF> rightUpperEye = new ArrayList<>(rightEye);
        for (PointF point : rightEye){
            if (point.y > rightPupil.y) rightUpperEye.remove(point);
        }
        Collections.sort(rightUpperEye, new Comparator<PointF>() {
            public int compare(PointF o1, PointF o2) {
                return Float.compare(o1.x, o2.x);
            }
        });

        // Order: left corner, left upper lid, left end corner twice, right start corner twice,
        // right upper lid, right end corner, all shifted up. Repeated points make getCurvePath
        // pass exactly through the corners.
        upperEyes = new ArrayList<>();

        upperEyes.add(new PointF(leftEyeStart.x, leftEyeStart.y - distanceToOrigin));
        for (PointF point : leftUpperEye){
            upperEyes.add(new PointF(point.x, point.y - distanceToOrigin));
        }
        upperEyes.add(new PointF(leftEyeEnd.x, leftEyeEnd.y - distanceToOrigin));

        // hole begin
        upperEyes.add(new PointF(leftEyeEnd.x, leftEyeEnd.y - distanceToOrigin));

        upperEyes.add(new PointF(rightEyeStart.x, rightEyeStart.y - distanceToOrigin));
        upperEyes.add(new PointF(rightEyeStart.x, rightEyeStart.y - distanceToOrigin));
        for (PointF point : rightUpperEye){
            upperEyes.add(new PointF(point.x, point.y - distanceToOrigin));
        }
        upperEyes.add(new PointF(rightEyeEnd.x, rightEyeEnd.y - distanceToOrigin));
    }

    /**
     * Writes five PNGs and the .data file, then notifies the listener. The brows and eyes names
     * drop the variant digit, while the others keep it without the space. For example "Smile 2"
     * gives brows_Smile.png, eyes_Smile.png, eyesmouth_Smile2.png, mouth_Smile2.png and
     * Smile2.png.
     */
    public void createCutImages(Bitmap bitmap){

            String nameBrows = "brows_"+
                    expressionName.replaceAll(" 1","")
                            .replaceAll(" 2","")
                            .replaceAll(" 3","")+
                    ".png";
            // Type 1 clears everything below the lifted lid curve, leaving the brows and forehead.
            Bitmap browsImage = cutTransparentHole(bitmap, getUpperEyesPath(bitmap, 1));
            saveImagePNG(browsImage, nameBrows);

            String nameEyes = "eyes_"+
                    expressionName.replaceAll(" 1","")
                            .replaceAll(" 2","")
                            .replaceAll(" 3","")+
                    ".png";

            RectF belowEyesRect = new RectF();
            // Clears from eyesBottomY to the bottom, so the eyes layer keeps everything above that
            // line.
            belowEyesRect.set(0, eyesBottomY, bitmap.getWidth(), bitmap.getHeight());

            Path eyesPath = new Path();
            eyesPath.addRect(belowEyesRect, Path.Direction.CW);
            Bitmap eyesImage = cutTransparentHole(bitmap, eyesPath);
            saveImagePNG(eyesImage, nameEyes);

            String nameEyesMouth = "eyesmouth_"+
                    expressionName.replaceAll(" 1","1")
                            .replaceAll(" 2","2")
                            .replaceAll(" 3","3")+
                    ".png";
            // Type 2 clears everything above the lifted lid curve, keeping eyes and mouth.
            Bitmap eyesMouthImage = cutTransparentHole(bitmap, getUpperEyesPath(bitmap, 2));
            saveImagePNG(eyesMouthImage, nameEyesMouth);

            String nameMouth = "mouth_"+
                    expressionName.replaceAll(" 1","1")
                            .replaceAll(" 2","2")
                            .replaceAll(" 3","3")+
                    ".png";

            RectF aboveEyesRect = new RectF();
            // Clears from the top down to eyesBottomY, so the mouth layer keeps only the area
            // below it.
            aboveEyesRect.set(0, 0, bitmap.getWidth(), eyesBottomY);
            Path mouthPath = new Path();
            mouthPath.addRect(aboveEyesRect, Path.Direction.CCW);
            Bitmap mouthImage = cutTransparentHole(bitmap, mouthPath);

            saveImagePNG(mouthImage, nameMouth);

        String nameOriginal = expressionName.replaceAll(" 1","1")
                .replaceAll(" 2","2")
                .replaceAll(" 3","3")+".png";

        saveImagePNG(selectedImage, nameOriginal);

        // The (0, eyesBottomY) marker is appended to upperEyes itself, so the saved list ends with
        // that marker. The .data name keeps expressionName unchanged, space included.
        upperEyes.add(new PointF(0, eyesBottomY));
        writeDataToFile(expressionName+".data", upperEyes);

        // Files are written before this call, so the listener can read them straight away.
        completionListener.onProcessCompleted(selectedImage);
    }

    /**
     * Builds a closed region bounded by the smoothed lifted lid curve across the full width; type
     * 1 closes it through the bottom corners to cover everything below the curve, and any other
     * type through the top corners to cover everything above.
     */
    private Path getUpperEyesPath(Bitmap original, int type){

        // The edge points take the y of the first and last lid points, so the curve runs flat in
        // from x 0 and out to the right edge.
        PointF topLeftPoint = new PointF(0, upperEyes.get(0).y);
        PointF firstPoint = new PointF(upperEyes.get(0).x, upperEyes.get(0).y);
        PointF lastPoint = new PointF(upperEyes.get(upperEyes.size()-1).x, upperEyes.get(upperEyes.size()-1).y);
        PointF topRightPoint = new PointF(original.getWidth(), upperEyes.get(upperEyes.size()-1).y);
        PointF bottomRightPoint, bottomLeftPoint;

        if (type == 1){
            bottomRightPoint = new PointF(original.getWidth(), original.getHeight());
            bottomLeftPoint = new PointF(0, original.getHeight());
        } else {
            bottomRightPoint = new PointF(original.getWidth(), 0);
            bottomLeftPoint = new PointF(0, 0);
        }

        Path upperEyesPath = new Path();

        List<PointF> curvedPath = new ArrayList<>();
        curvedPath.add(topLeftPoint);
        curvedPath.add(firstPoint);
        for (PointF point : upperEyes){
            curvedPath.add(point);
        }
        curvedPath.add(lastPoint);
        curvedPath.add(topRightPoint);

        // The following lineTo calls continue from topRightPoint, and filling closes the shape.
        upperEyesPath.addPath(getCurvePath(curvedPath));

        upperEyesPath.lineTo(bottomRightPoint.x,bottomRightPoint.y);
        upperEyesPath.lineTo(bottomLeftPoint.x,bottomLeftPoint.y);
        upperEyesPath.lineTo(topLeftPoint.x, topLeftPoint.y);

        return upperEyesPath;
    }

    /**
     * Each middle point becomes the control of a quadratic ending halfway to the next point, and
     * the last point is joined by a straight line. Example: (0,0),(10,0),(10,10) gives
     * moveTo(0,0), quadTo(0,0,5,0), lineTo(10,10). A repeated point has itself as midpoint, so the
     * curve passes exactly through it; an empty list yields an empty path.
     */
    public Path getCurvePath(List<PointF> list) {
        Path path = new Path();

        for (int i = 0; i < list.size(); i++) {
            PointF point = list.get(i);
            if (i == 0) {
                path.moveTo(point.x, point.y);
            } else if (i < list.size() - 1) {
                PointF prev = list.get(i - 1);

                PointF midPoint = new PointF((point.x + prev.x) / 2,
                        (point.y + prev.y) / 2);

                path.quadTo(prev.x, prev.y, midPoint.x, midPoint.y);

            } else {

                path.lineTo(point.x, point.y);
            }
        }
        return path;
    }

    /**
     * Draws the bitmap over white, so transparent source pixels turn white, then fills the path
     * with CLEAR, making every pixel inside it fully transparent.
     */
    private Bitmap cutTransparentHole(Bitmap original, Path path) {

        Bitmap result =
                Bitmap.createBitmap(original.getWidth(), original.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(result);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(original, 0f, 0f, new Paint(Paint.DITHER_FLAG));

        Paint cutPaint = new Paint();
        cutPaint.setStyle(Paint.Style.FILL);
        cutPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        canvas.drawPath(path, cutPaint);

        return result;
    }

    /**
     * Sorts the caller's list in place. Only the second sort decides the order, so top and bottom
     * are the smallest and largest y, and left and right are the x of those same two points.
     * Coordinates are truncated to int, and an empty list throws.
     */
    private Rect rectFromPoints(List<PointF> points) {

        Collections.sort(points, new Comparator<PointF>() {
            public int compare(PointF o1, PointF o2) {
                return Float.compare(o1.x, o2.x);
            }
        });

        Collections.sort(points, new Comparator<PointF>() {
            public int compare(PointF o1, PointF o2) {
                return Float.compare(o1.y, o2.y);
            }
        });

        return new Rect(
                (int) points.get(0).x,
                (int) points.get(0).y,
                (int) points.get(points.size()-1).x,
                (int) points.get(points.size()-1).y);
    }

    /**
     * On Android Q and later it inserts a MediaStore row under Pictures/albumName, marked pending
     * while the PNG is written and then released. Earlier versions write a millisecond-timestamp
     * file under external storage and register its path in the DATA column.
     */
    private void saveImageToAlbum(Bitmap image, String albumName) {

        ContentResolver resolver =
                context.getContentResolver();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            ContentValues values = setImageContentValues();
            values.put(
                    MediaStore.Images.Media.RELATIVE_PATH, "Pictures/" + albumName);
            // IS_PENDING hides the item from other apps until the update below clears it.
            values.put(MediaStore.Images.Media.IS_PENDING, true);

            Uri uri =
                    resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

            if (uri != null) {
                try {
                    saveImageToStream(image, resolver.openOutputStream(uri));
                    values.put(MediaStore.Images.Media.IS_PENDING, false);
                    resolver.update(uri, values, null, null);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        } else {
            File folder = new File(Environment.getExternalStorageDirectory().toString() + File.separator + albumName);

            if (!folder.exists()) {
                folder.mkdirs();
            }

            String fileName = String.valueOf(System.currentTimeMillis()) + ".png";

            File file = new File(folder, fileName);

            try {
                saveImageToStream(image, new FileOutputStream(file));

                if (file.getAbsolutePath() != null) {
                    ContentValues values = setImageContentValues();
                    values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
                    resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * DATE_ADDED is in seconds and DATE_TAKEN in milliseconds, as MediaStore expects.
     */
    private ContentValues setImageContentValues() {

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        }

        return values;
    }

    /**
     * The PNG quality value is ignored because PNG is lossless; the stream is closed here, and a
     * null stream writes nothing.
     */
    private void saveImageToStream(Bitmap bitmap, OutputStream outputStream) {

        if (outputStream != null) {
            try {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes to the app's private files directory, replacing any existing file of that name;
     * errors are only printed.
     */
    private void saveImagePNG(Bitmap bitmap, String fileName){

        try {
            File file = context.getFileStreamPath(fileName);
            if (file.exists()) {
                file.delete();
            }
            saveImageToStream(bitmap, context.openFileOutput(fileName, Context.MODE_PRIVATE));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies each point into a MyPointF with the same x and y and writes the whole list with Java
     * serialization into dataDir, replacing any existing file; readDataFromFile reverses this.
     */
    public void writeDataToFile(String fileName, List<PointF> list){

        List<MyPointF> saveList = new ArrayList<>();
        for (PointF point : list){
            saveList.add(new MyPointF(point.x, point.y));
        }

        deleteTheFile(fileName);
        createFileIfNotExists(fileName);

        ObjectOutput out = null;
        try {
            out = new ObjectOutputStream(new FileOutputStream(dataDir + File.separator + fileName));
            out.writeObject(saveList);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The cast is unchecked, so a file holding some other object type fails only when the loop
     * reads an element.
     */
    public List<PointF> readDataFromFile(String fileName){

        Object lastObj = null;

        // If opening or reading fails, lastObj stays null and an empty list is returned.
        try (FileInputStream in = new FileInputStream(dataDir + File.separator + fileName);
             ObjectInput input = new ObjectInputStream(in)) {
            lastObj = input.readObject();
        } catch (ClassNotFoundException | IOException e) {
            e.printStackTrace();
        }

        List<MyPointF> list = lastObj != null ? (List<MyPointF>) lastObj : new ArrayList<MyPointF>();

        List<PointF> result = new ArrayList<>();
        for (MyPointF point : list){
            result.add(new PointF(point.x, point.y));
        }

        return result;
    }

    /**
     * Resolves names against dataDir, like the other .data helpers.
     */
    public void deleteTheFile(String fileName){

        File myfile = new File(dataDir + File.separator + fileName);
        if (myfile.exists()) {
            myfile.delete();
        }
    }

    public void createFileIfNotExists(String fileName){

        File myfile = new File(dataDir + File.separator + fileName);
        if (!myfile.exists()) {
            try {
                myfile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * createCutImages reads this and upperEyes, so setting both lets it run without a detection
     * pass.
     */
    public void setEyesBottomY(float eyesBottomY) {
        this.eyesBottomY = eyesBottomY;
    }

    /**
     * The list is stored by reference, and createCutImages appends its marker point to it.
     */
    public void setUpperEyes(List<PointF> upperEyes) {
        this.upperEyes = upperEyes;
    }
}
