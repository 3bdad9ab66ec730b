/*
 * Lets the user shift two cut lines over a saved face image before the cut images are made.
 * onCreate loads the PNG and its point data and draws two previews: line A, a curve through the
 * upper eye points, and line B, a horizontal line at the eyes' bottom y. Each stepper button moves
 * its value within -100..100 and redraws one preview. onOkClick bakes the offsets into the shared
 * points, writes them back to the data file and passes them to FaceDetectionManager. It then runs
 * createCutImages on a background thread, whose completion listener dismisses the dialog created
 * in onOkClick and finishes the activity.
 */
package obteria.makingfacialexpressions;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

public class EditActivity extends AppCompatActivity {

    private String expressionName = "";
    private Button okButton;
    private ImageView imageView1, imageView2;
    private Bitmap selectedImage;
    private FaceDetectionManager faceDetectionManager;
    private boolean isProcessing = false;
    private float stepper1Value, stepper2Value, delta, eyesBottomY;
    private ProgressDialog pDialog;
    private List<PointF> upperEyes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit);

        expressionName = getIntent().getStringExtra("expression_name");
        imageView1 = findViewById(R.id.edit_imageView1);
        imageView2 = findViewById(R.id.edit_imageView2);
        okButton = findViewById(R.id.edit_ok_button);

        // Spaces before the digits 1 to 3 are removed to form the file name, so "Smile 1" loads
        // "Smile1.png", while the data file below keeps the unaltered name.
        selectedImage = loadImage(expressionName.replaceAll(" 1","1").replaceAll(" 2","2").replaceAll(" 3","3") + ".png");
        // The listener may be called from the worker thread started in onOkClick, so closing the
        // dialog and the activity is posted to the UI thread; it relies on pDialog having been
        // created there first.
        faceDetectionManager = new FaceDetectionManager(EditActivity.this, selectedImage, expressionName, new FaceDetectionManager.CompletionListener() {
            @Override
            public void onProcessCompleted(Bitmap bitmap) {
                selectedImage = bitmap;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (pDialog.isShowing()) pDialog.dismiss();
                        finish();
                    }
                });
            }
        });

        // The stored data holds the upper eye points followed by one point for the eyes' bottom line
        List<PointF> emotionPoints = faceDetectionManager.readDataFromFile(expressionName + ".data");
        // With no stored points, upperEyes stays null, which makes the stepper and OK handlers do
        // nothing.
        if (emotionPoints.size() > 0){
            upperEyes = new ArrayList<>();
            for (int i = 0; i < emotionPoints.size()-1; i++){
                upperEyes.add(emotionPoints.get(i));
            }
            eyesBottomY = emotionPoints.get(emotionPoints.size()-1).y;
            // delta is the gap from the first upper eye point down to the bottom line, e.g. first
            // y 200 and bottom y 260 give 60.
            delta = 1.0f * (eyesBottomY - emotionPoints.get(0).y);

            imageView1.setImageBitmap(drawCutLines(selectedImage, 0, 1));
            imageView2.setImageBitmap(drawCutLines(selectedImage, 0, 2));
        }
        okButton.setText("OK");
        okButton.setAlpha(1f);
        okButton.setEnabled(true);
    }

    /**
     * The offset moves the drawn line up or down for this preview. Part 1 draws a curve through the
     * shifted upper eye points, extended flat to both image edges. Any other part draws one
     * horizontal line at the bottom y. The label's baseline sits on the line at the left edge.
     */
    private Bitmap drawCutLines(Bitmap bitmap, float offset, int part){
        // The copy is the same size as the source and gets a white background, so transparent
        // source pixels show as white.
        Bitmap outputBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(outputBitmap);
        float y;
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(bitmap, 0f, 0f, new Paint(Paint.FILTER_BITMAP_FLAG));
        Paint paint = new Paint();
        paint.setStrokeWidth(bitmap.getWidth() * 0.006f);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        if (part == 1){
            // The first and last eye points are repeated with x moved to 0 and to the image width,
            // so the curve runs flat out to both edges.
            PointF point1 = new PointF(0, upperEyes.get(0).y + offset);
            PointF point2 = new PointF(upperEyes.get(0).x, upperEyes.get(0).y + offset);
            PointF point3 = new PointF(upperEyes.get(upperEyes.size()-1).x, upperEyes.get(upperEyes.size()-1).y + offset);
            PointF point4 = new PointF(bitmap.getWidth(), upperEyes.get(upperEyes.size()-1).y + offset);
            List<PointF> points = new ArrayList<>();
            points.add(point1);
            points.add(point2);
            for (PointF point : upperEyes){
                PointF newPoint = new PointF(point.x, point.y + offset);
                points.add(newPoint);
            }
            points.add(point3);
            points.add(point4);
            canvas.drawPath(faceDetectionManager.getCurvePath(points), paint);
            y = upperEyes.get(0).y;
        } else {
            float newY = eyesBottomY + offset;
            canvas.drawLine(0, newY, bitmap.getWidth(), newY, paint);
            y = eyesBottomY;
        }
        y += offset;
        String text;

        if (part == 1) text = "  A"; else text = "  B";

        float textSize = bitmap.getWidth() * 0.1f;
        paint.setTextSize(textSize);
        Rect textBound = new Rect();
        paint.getTextBounds(text, 0, text.length(), textBound);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawText(text, 0, y, paint);
        return outputBitmap;
    }

    public void onAdd1Click(View view) {
        // Each stepper is clamped to -100..100, so an offset never exceeds delta in either
        // direction.
        if (stepper1Value < 100){
            stepper1Value += 1;
            stepperValueChanged(1);
        }
    }
    public void onRemove1Click(View view) {
        if (stepper1Value > -100){
            stepper1Value -= 1;
            stepperValueChanged(1);
        }
    }
    public void onAdd2Click(View view) {
        if (stepper2Value < 100){
            stepper2Value += 1;
            stepperValueChanged(2);
        }
    }
    public void onRemove2Click(View view) {
        if (stepper2Value > -100){
            stepper2Value -= 1;
            stepperValueChanged(2);
        }
    }

    private void stepperValueChanged(int part){
        if (!isProcessing && upperEyes != null){
            if (part == 1) {
                // Offset is -delta times the step fraction: with delta 60 and stepper 50 the line
                // moves up 30 pixels, and at 100 line B moves up to the first eye point's height.
                float output = (-delta) * stepper1Value / 100f;
                imageView1.setImageBitmap(drawCutLines(selectedImage, output, 1));
            } else if (part == 2) {
                float output = (-delta) * stepper2Value / 100f;
                imageView2.setImageBitmap(drawCutLines(selectedImage, output, 2));
            }
        }
    }

    public void onOkClick(View view) {
        // Without this guard, a second tap during processing would apply the offsets again and
        // start another worker thread.
        if (!isProcessing && upperEyes != null){
            isProcessing = true;
            okButton.setText("Processing photo..");
            okButton.setAlpha(0.4f);
            okButton.setEnabled(false);
            pDialog = new ProgressDialog(EditActivity.this);
            pDialog.setMessage("Please wait..");
            pDialog.setCancelable(true);
            pDialog.show();

            // Both offsets are taken before the steppers are reset below.
            float output1 = (-delta) * stepper1Value / 100f;
            float output2 = (-delta) * stepper2Value / 100f;

            for (int i = 0; i < upperEyes.size(); i++){
                upperEyes.set(i, new PointF(upperEyes.get(i).x,
                    upperEyes.get(i).y + output1));}
            eyesBottomY = eyesBottomY + output2;
            List<PointF> points = new ArrayList<>(upperEyes);
            // The bottom line is stored as a trailing point whose x is unused, matching the layout
            // that onCreate reads back.
            points.add(new PointF(0, eyesBottomY));
            faceDetectionManager.writeDataToFile(expressionName + ".data", points);
            // delta is recomputed from the moved points, so later steps scale to the new gap.
            delta = (1.0f * (eyesBottomY - upperEyes.get(0).y));

            // The offsets are now part of the stored points, so the steppers restart from zero.
            stepper1Value = 0;
            stepper2Value = 0;

            faceDetectionManager.setUpperEyes(upperEyes);
            faceDetectionManager.setEyesBottomY(eyesBottomY);

            // Cutting runs off the UI thread; its end is reported only through the completion
            // listener.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    faceDetectionManager.createCutImages(selectedImage);
                }
            }).start();
        }
    }

    private Bitmap loadImage(String name){
        Bitmap b = null;
        FileInputStream fis;
        try {
            // Reads from the app's private files; any failure is printed and the method returns
            // null.
            fis = this.openFileInput(name);
            b = BitmapFactory.decodeStream(fis);
            fis.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return b;
    }
}
