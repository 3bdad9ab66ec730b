/*
 * Custom View that draws a 6 by 6 grid of thin dashed white lines over its full size, measured
 * again from the current width and height on every draw.
 */
package obteria.makingfacialexpressions;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

public class GraphicOverlay extends View {

    private Paint drawPaint;
    private int wCanvas, hCanvas;
    private static final int gridNum = 6;

    public GraphicOverlay(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        drawPaint = new Paint();

        // Dashed white grid lines
        drawPaint.setPathEffect(new DashPathEffect(new float[]{2, 4}, 0));
        drawPaint.setStrokeWidth(0.5f);
        drawPaint.setStrokeCap(Paint.Cap.BUTT);
        drawPaint.setStyle(Paint.Style. STROKE);
        drawPaint.setColor(Color.WHITE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        wCanvas = getWidth();
        hCanvas = getHeight();

        // Example: width 600 gives step 100 and vertical lines at x 0 through 500; the strict
        // comparison leaves the right and bottom edges unlined, and a zero size draws nothing.
        float step_x = (wCanvas / (float) gridNum);
        float step_y = (hCanvas / (float) gridNum);

        for (float i = 0; i < wCanvas; i = i + step_x) {
            canvas.drawLine(i, 0, i, hCanvas, drawPaint);
        }

        for (float i = 0; i < hCanvas; i = i + step_y) {
            canvas.drawLine(0, i, wCanvas, i, drawPaint);
        }
    }
}
