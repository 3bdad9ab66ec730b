package obteria.makingfacialexpressions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Drives the app as a user does, and makes the pictures that the tests hand to it. */
final class AppDriver {

    static final String SKU_PREMIUM = "makingfacialexpressions_remove_ads";

    private AppDriver() {
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return context().getSharedPreferences("makingfacialexpressions_pref", Context.MODE_PRIVATE);
    }

    /** Runs what the main looper has due, layout passes included. */
    static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Settles the main looper until the condition holds, for work that other threads hand back. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            settle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    static MainActivity launchMain() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        return controller.get();
    }

    static Purchase purchase(String sku, int purchaseState) throws Exception {
        return new Purchase("{\"productId\":\"" + sku + "\",\"purchaseState\":" + purchaseState
                + ",\"purchaseToken\":\"token\",\"acknowledged\":false}", "signature");
    }

    static BillingResult billingResult(int responseCode) {
        return BillingResult.newBuilder().setResponseCode(responseCode).build();
    }

    /** Only a test's own call makes the user premium: the store's answer for a bought item. */
    static void buyPremium(MainActivity main) throws Exception {
        main.onPurchasesUpdated(billingResult(BillingClient.BillingResponseCode.OK),
                Collections.singletonList(purchase(SKU_PREMIUM, 0)));
    }

    /** Use Photo, as a premium user taps it: returns the intent that starts PhotoActivity. */
    static Intent usePhoto(MainActivity main) {
        click(main, "Use Photo");
        return shadowOf(main).getNextStartedActivity();
    }

    static void click(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        assertTrue("no view shows " + text, view != null && view.performClick());
        settle();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void pick(Activity activity, int spinnerId, int position) {
        ((Spinner) activity.findViewById(spinnerId)).setSelection(position);
        settle();
    }

    /** The drawable's resource name, or the width of a bitmap decoded from a file. */
    static String describe(ImageView view) {
        Drawable drawable = view.getDrawable();
        int resId = shadowOf(drawable).getCreatedFromResId();
        if (resId > 0) {
            return view.getResources().getResourceEntryName(resId);
        }
        return "bitmap" + ((BitmapDrawable) drawable).getBitmap().getWidth();
    }

    /**
     * A plain synthetic face, upright or tilted by the given degrees: light skin, brown brows and
     * a red mouth (neither dark enough to count as eyes), and two dark eyes 60 px apart.
     */
    static Bitmap face(int width, int height, float tilt) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(240, 210, 180));
        canvas.rotate(tilt, width / 2f, height / 2f);
        Paint paint = new Paint();
        float cx = width / 2f, cy = height / 2f;
        paint.setColor(Color.rgb(140, 90, 50));
        canvas.drawRect(cx - 45, cy - 30, cx - 15, cy - 24, paint);
        canvas.drawRect(cx + 15, cy - 30, cx + 45, cy - 24, paint);
        paint.setColor(Color.rgb(30, 30, 40));
        canvas.drawOval(cx - 42, cy - 8, cx - 18, cy + 8, paint);
        canvas.drawOval(cx + 18, cy - 8, cx + 42, cy + 8, paint);
        paint.setColor(Color.rgb(200, 60, 60));
        canvas.drawRect(cx - 30, cy + 60, cx + 30, cy + 72, paint);
        return bitmap;
    }

    /** JPEG bytes of the bitmap, with the EXIF orientation tag when it is not 0. */
    static byte[] jpeg(Bitmap bitmap, int orientation) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        if (orientation == 0) {
            return out.toByteArray();
        }
        File file = File.createTempFile("photo", ".jpg");
        try (FileOutputStream fileOut = new FileOutputStream(file)) {
            fileOut.write(out.toByteArray());
        }
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        return Files.readAllBytes(file.toPath());
    }
}
