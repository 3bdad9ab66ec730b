// Stand-in for ML Kit face detection (not served here). No landmark model is rebuilt: the eyes
// are the opaque (alpha >= 128) dark pixels (each colour channel below 80), split at their mean x
// into the image's left (LEFT_EYE) and right (RIGHT_EYE). Each eye's landmark is the centroid of
// its pixels, and its contour is 16 points on the ellipse that bounds them. With no dark pixels
// on either side, no face is found.
package com.google.mlkit.vision.face;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FaceDetector {

    private static final int CONTOUR_POINTS = 16;

    /** Detection runs at once; the task's listeners run on the main thread. */
    public Task<List<Face>> process(InputImage image) {
        return Tasks.forResult(detect(image.getBitmap()));
    }

    /** Nothing is held between calls, so there is nothing to release. */
    public void close() {
    }

    private List<Face> detect(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        long sumX = 0;
        int count = 0;
        for (int i = 0; i < pixels.length; i++) {
            if (isEyePixel(pixels[i])) {
                sumX += i % width;
                count++;
            }
        }
        if (count == 0) {
            return Collections.emptyList();
        }
        float meanX = (float) sumX / count;

        Eye left = new Eye();
        Eye right = new Eye();
        for (int i = 0; i < pixels.length; i++) {
            if (isEyePixel(pixels[i])) {
                int x = i % width;
                (x < meanX ? left : right).add(x, i / width);
            }
        }
        if (left.count == 0 || right.count == 0) {
            return Collections.emptyList();
        }

        Map<Integer, FaceLandmark> landmarks = new HashMap<>();
        landmarks.put(FaceLandmark.LEFT_EYE, new FaceLandmark(left.centroid()));
        landmarks.put(FaceLandmark.RIGHT_EYE, new FaceLandmark(right.centroid()));
        Map<Integer, FaceContour> contours = new HashMap<>();
        contours.put(FaceContour.LEFT_EYE, new FaceContour(left.contour()));
        contours.put(FaceContour.RIGHT_EYE, new FaceContour(right.contour()));
        return Collections.singletonList(new Face(landmarks, contours));
    }

    private static boolean isEyePixel(int color) {
        return Color.alpha(color) >= 128
                && Color.red(color) < 80 && Color.green(color) < 80 && Color.blue(color) < 80;
    }

    private static class Eye {
        int count, minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = -1, maxY = -1;
        long sumX, sumY;

        void add(int x, int y) {
            count++;
            sumX += x;
            sumY += y;
            minX = Math.min(minX, x);
            minY = Math.min(minY, y);
            maxX = Math.max(maxX, x);
            maxY = Math.max(maxY, y);
        }

        PointF centroid() {
            return new PointF((float) sumX / count, (float) sumY / count);
        }

        /** The ellipse through the bounding box's edges, starting at its left end, clockwise. */
        List<PointF> contour() {
            float centerX = (minX + maxX + 1) / 2f;
            float centerY = (minY + maxY + 1) / 2f;
            float radiusX = (maxX + 1 - minX) / 2f;
            float radiusY = (maxY + 1 - minY) / 2f;
            List<PointF> points = new ArrayList<>();
            for (int i = 0; i < CONTOUR_POINTS; i++) {
                double angle = Math.PI + 2 * Math.PI * i / CONTOUR_POINTS;
                points.add(new PointF(centerX + radiusX * (float) Math.cos(angle),
                        centerY + radiusY * (float) Math.sin(angle)));
            }
            return points;
        }
    }
}
