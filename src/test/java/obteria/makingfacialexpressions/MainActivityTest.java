/*
 * Robolectric tests of MainActivity, one per user journey, numbered j1 to j12. They use AppDriver
 * to launch the activity, pick spinner items, click views by their text and settle the main
 * looper. The seven image layers are compared as one string: a resource entry name for a drawable,
 * or "bitmap" followed by the width for a decoded file. Preferences persist across launches within
 * one test, so later launches see the counts and the premium or photo-mode state set by earlier
 * ones. Premium comes only from buyPremium, and photo mode only from a RESULT_OK result for the
 * PhotoActivity intent. Native graphics let j8 read real pixels.
 */
package obteria.makingfacialexpressions;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Spinner;

import com.android.billingclient.api.BillingClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static obteria.makingfacialexpressions.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    /**
     * Items of the brow spinner; the eyes spinner has the same items, and each item also names the
     * saved brows_ and eyes_ files.
     */
    private static final List<String> BROWS = Arrays.asList("neutral", "surprise", "fear", "disgust", "anger", "happiness", "sadness");
    /**
     * Fourteen mouth items; their spaces are dropped in file names, so "fear 1" becomes "fear1".
     */
    private static final List<String> MOUTHS = Arrays.asList("neutral", "surprise", "fear 1", "fear 2", "disgust 1", "disgust 2",
            "contempt 1", "contempt 2", "anger 1", "anger 2", "happiness 1", "happiness 2", "happiness 3", "sadness");
    /**
     * The expected layers() string at start, in the order of LAYERS; the eyes layer has no suffix.
     */
    private static final String NEUTRAL = "mouth_neutral lowerwhite_neutral upperwhite_neutral eyes lowerlid_neutral upperlid_neutral brow_neutral";
    /**
     * Index order used by j6: 0 mouth, 1 lower white, 2 upper white, 3 eyes, 4 lower lid, 5 upper
     * lid, 6 brow.
     */
    private static final int[] LAYERS = {R.id.mouth_imageView, R.id.lowerwhite_imageView, R.id.upperwhite_imageView,
            R.id.eyes_imageView, R.id.lowerlid_imageView, R.id.upperlid_imageView, R.id.brow_imageView};

    /** The seven layers, bottom to top. */
    private static String layers(Activity activity) {
        // Joins the describe results with single spaces and no leading space.
        StringBuilder text = new StringBuilder();
        for (int id : LAYERS) {
            text.append(text.length() > 0 ? " " : "").append(describe(activity.findViewById(id)));
        }
        return text.toString();
    }

    private static int visibility(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    private static String latestAlertTitle() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null both when no alert exists and when the latest one has been dismissed, so a
        // title check also tells whether the alert is still open.
        return alert == null || !alert.isShowing() ? null : shadowOf(alert).getTitle().toString();
    }

    @Test
    public void j1_startShowsTheNeutralDrawnFaceAndCountsTheLaunch() {
        MainActivity main = launchMain();

        assertEquals(NEUTRAL, layers(main));
        // The brow and eyes spinners each hold seven items.
        assertEquals(7, ((Spinner) main.findViewById(R.id.brow_spinner)).getCount());
        assertEquals(7, ((Spinner) main.findViewById(R.id.eyes_spinner)).getCount());
        assertEquals(MOUTHS.size(), ((Spinner) main.findViewById(R.id.mouth_spinner)).getCount());
        // Position 12 holds the third happiness mouth, the same index it has in MOUTHS.
        assertEquals("happiness 3", ((Spinner) main.findViewById(R.id.mouth_spinner)).getItemAtPosition(12));
        assertEquals(View.VISIBLE, visibility(main, R.id.adView));
        assertEquals(View.GONE, visibility(main, R.id.close_button));
        assertEquals(View.GONE, visibility(main, R.id.save_button));
        // Preferences start empty in each test, so the first launch makes the count 1.
        assertEquals(1, prefs().getInt("launchCount", 0));
    }

    @Test
    public void j2_eachSpinnerItemPutsItsDrawablesIntoTheLayers() {
        MainActivity main = launchMain();
        // Spinner items map onto drawable suffixes: the happiness brow reuses brow_neutral, and
        // sadness becomes "sad".
        String[] brows = "neutral surprise fear disgust anger neutral sad".split(" ");
        for (int i = 0; i < brows.length; i++) {
            pick(main, R.id.brow_spinner, i);
            assertEquals(NEUTRAL.replace("brow_neutral", "brow_" + brows[i]), layers(main));
        }
        pick(main, R.id.brow_spinner, 0);
        // upper white, upper lid, lower white, lower lid
        String[] eyes = {"neutral neutral neutral neutral", "surprise surprise neutral neutral", "fear fear fear fear",
                "disgust disgust disgust disgust", "anger anger anger anger", "neutral neutral happy happy", "sad sad sad sad"};
        for (int i = 0; i < eyes.length; i++) {
            pick(main, R.id.eyes_spinner, i);
            String[] e = eyes[i].split(" ");
            // Reorders the four eye parts into bottom-to-top order; for i=1 this gives
            // lowerwhite_neutral upperwhite_surprise lowerlid_neutral upperlid_surprise.
            assertEquals(String.format("mouth_neutral lowerwhite_%s upperwhite_%s eyes lowerlid_%s upperlid_%s brow_neutral",
                    e[2], e[0], e[3], e[1]), layers(main));
        }
        pick(main, R.id.eyes_spinner, 0);
        // Mouth suffixes drop the space, and happiness becomes "happy".
        String[] mouths = "neutral surprise fear1 fear2 disgust1 disgust2 contempt1 contempt2 anger1 anger2 happy1 happy2 happy3 sad".split(" ");
        for (int i = 0; i < mouths.length; i++) {
            pick(main, R.id.mouth_spinner, i);
            assertEquals(NEUTRAL.replace("mouth_neutral", "mouth_" + mouths[i]), layers(main));
        }
    }

    @Test
    public void j3_infoAlertsShowTheSelectedItemsTitleAndText() {
        MainActivity main = launchMain();
        // Each row holds the spinner id, the info button text, the title suffix and the item list;
        // the eyes spinner reuses BROWS.
        Object[][] parts = {{R.id.brow_spinner, "Brows info", " Brows", BROWS}, {R.id.eyes_spinner, "Eyes info", " Eyes", BROWS},
                {R.id.mouth_spinner, "Mouth info", " Mouth", MOUTHS}};
        for (Object[] part : parts) {
            List<?> items = (List<?>) part[3];
            for (int i = 0; i < items.size(); i++) {
                pick(main, (Integer) part[0], i);
                click(main, (String) part[1]);
                String item = (String) items.get(i);
                // The title is the item with a capital first letter plus the suffix, so "fear 1"
                // on the mouth spinner gives "Fear 1 Mouth".
                assertEquals(Character.toUpperCase(item.charAt(0)) + item.substring(1) + part[2], latestAlertTitle());
                AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
                assertFalse(shadowOf(alert).getMessage().toString().isEmpty());
                alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                settle();
                assertFalse(alert.isShowing());
            }
        }
        // Position 5 is happiness, whose eyes text is expected to mention crow's-feet.
        pick(main, R.id.eyes_spinner, 5);
        click(main, "Eyes info");
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Crow's-feet"));
    }

    @Test
    public void j4_restartTogglesBetweenNeutralAndTheRememberedCombination() {
        MainActivity main = launchMain();
        // Restart while already neutral leaves the face neutral.
        click(main, "Restart");
        assertEquals(NEUTRAL, layers(main));

        pick(main, R.id.brow_spinner, 2);
        pick(main, R.id.eyes_spinner, 6);
        pick(main, R.id.mouth_spinner, 9);
        String combination = layers(main);
        // Restart alternates: the first press stores the current combination and shows neutral,
        // and the second press restores it, spinner position included.
        click(main, "Restart");
        assertEquals(NEUTRAL, layers(main));
        click(main, "Restart");
        assertEquals(combination, layers(main));
        assertEquals(9, ((Spinner) main.findViewById(R.id.mouth_spinner)).getSelectedItemPosition());
    }

    @Test
    public void j5_j7_usePhotoIsForPremiumAndItsTrainingResultSwitchesToPhotoMode() throws Exception {
        MainActivity main = launchMain();
        // Without premium the button only shows an alert and starts no activity.
        click(main, "Use Photo");
        assertEquals("Premium Purchase Required", latestAlertTitle());
        assertNull(shadowOf(main).getNextStartedActivity());

        buyPremium(main);
        Intent intent = usePhoto(main);
        assertEquals(PhotoActivity.class.getName(), intent.getComponent().getClassName());
        // A cancelled result leaves the drawn face in place.
        shadowOf(main).receiveResult(intent, Activity.RESULT_CANCELED, new Intent());
        assertEquals(View.GONE, visibility(main, R.id.close_button));

        shadowOf(main).receiveResult(usePhoto(main), Activity.RESULT_OK, new Intent());
        assertEquals(View.VISIBLE, visibility(main, R.id.close_button));
        assertEquals(View.VISIBLE, visibility(main, R.id.save_button));
        // A fresh launch still shows the save button, so photo mode is stored in preferences and
        // not only in the activity.
        MainActivity relaunched = launchMain();
        assertEquals(View.VISIBLE, visibility(relaunched, R.id.save_button));

        // J7: close returns to the drawings, also after a relaunch
        relaunched.findViewById(R.id.close_button).performClick();
        settle();
        assertEquals(NEUTRAL, layers(relaunched));
        assertEquals(View.GONE, visibility(relaunched, R.id.save_button));
        // After Close, a new launch also starts in drawn mode.
        assertEquals(View.GONE, visibility(launchMain(), R.id.close_button));
    }

    /** One PNG for each saved layer file that the spinners name, told apart by its width. */
    private static List<String> writeLayerFiles() throws Exception {
        // The order is brows and eyes, alternating for each BROWS item, then eyesmouth and mouth
        // for each MOUTHS item: 42 files, with file i being 20 + i pixels wide.
        List<String> names = new java.util.ArrayList<>();
        for (String item : BROWS) {
            names.add("brows_" + item + ".png");
            names.add("eyes_" + item + ".png");
        }
        for (String item : MOUTHS) {
            names.add("eyesmouth_" + item.replace(" ", "") + ".png");
            names.add("mouth_" + item.replace(" ", "") + ".png");
        }
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};
        // The prefix at index p fills rows 10p to 10p+9 with colors[p]: eyesmouth red, mouth
        // green, eyes blue, brows yellow.
        String[] prefixes = {"eyesmouth_", "mouth_", "eyes_", "brows_"};
        for (int i = 0; i < names.size(); i++) {
            Bitmap bitmap = Bitmap.createBitmap(20 + i, 40, Bitmap.Config.ARGB_8888);
            for (int p = 0; p < prefixes.length; p++) {
                if (names.get(i).startsWith(prefixes[p])) {
                    // each kind of layer fills its own band of rows, the rest stays transparent
                    Canvas canvas = new Canvas(bitmap);
                    canvas.clipRect(0, 10 * p, 20 + i, 10 * p + 10);
                    canvas.drawColor(colors[p]);
                    break;
                }
            }
            // Mode 0 is MODE_PRIVATE, so the file goes in the app's private files directory, where
            // photo mode is expected to find it.
            try (FileOutputStream out = context().openFileOutput(names.get(i), 0)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        return names;
    }

    /**
     * Buys premium, then returns RESULT_OK for the PhotoActivity intent, which switches the
     * activity into photo mode.
     */
    private static MainActivity photoMode() throws Exception {
        MainActivity main = launchMain();
        buyPremium(main);
        shadowOf(main).receiveResult(usePhoto(main), Activity.RESULT_OK, new Intent());
        return main;
    }

    @Test
    public void j6_inPhotoModeEachSpinnerItemPutsItsSavedImagesIntoTheLayers() throws Exception {
        List<String> files = writeLayerFiles();
        MainActivity main = photoMode();
        // substring(6) strips "bitmap", and subtracting 20 recovers the file index; for example
        // "bitmap27" is file 7, eyes_disgust.png.
        String t = "transparent";
        for (int i = 0; i < BROWS.size(); i++) {
            pick(main, R.id.brow_spinner, i);
            pick(main, R.id.eyes_spinner, i);
            String[] layer = layers(main).split(" ");
            assertEquals("brows_" + BROWS.get(i) + ".png", files.get(Integer.parseInt(layer[6].substring(6)) - 20));
            assertEquals("eyes_" + BROWS.get(i) + ".png", files.get(Integer.parseInt(layer[3].substring(6)) - 20));
            // In photo mode both lid layers show the transparent drawable.
            assertEquals(t + " " + t, layer[4] + " " + layer[5]);
        }
        for (int i = 0; i < MOUTHS.size(); i++) {
            pick(main, R.id.mouth_spinner, i);
            String[] layer = layers(main).split(" ");
            String name = MOUTHS.get(i).replace(" ", "") + ".png";
            // A mouth item sets the mouth layer to its eyesmouth file and the upper white layer to
            // its mouth file, and clears the lower white layer.
            assertEquals("eyesmouth_" + name, files.get(Integer.parseInt(layer[0].substring(6)) - 20));
            assertEquals(t, layer[1]);
            assertEquals("mouth_" + name, files.get(Integer.parseInt(layer[2].substring(6)) - 20));
        }
    }

    @Test
    public void j8_saveDrawsFourLayersIntoOnePngThroughMediaStore() throws Exception {
        List<String> files = writeLayerFiles();
        MainActivity main = photoMode();
        ShadowContentResolver resolver = shadowOf(main.getContentResolver());
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // The resolver's first insert under the images URI gets id 1, so the PNG that the save
        // writes ends up in this stream.
        resolver.registerOutputStream(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), saved);

        main.findViewById(R.id.save_button).performClick();
        settle();

        assertEquals("Photo Saved Successfully!", ShadowToast.getTextOfLatestToast());
        assertEquals("Pictures/MakingFacialExpressions",
                resolver.getInsertStatements().get(0).getContentValues().getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        Bitmap picture = BitmapFactory.decodeStream(new ByteArrayInputStream(saved.toByteArray()));
        // At the neutral selection the eyesmouth file is index 14, so the saved picture is 34
        // pixels wide and takes the size of that layer.
        assertEquals(20 + files.indexOf("eyesmouth_neutral.png"), picture.getWidth());
        // One pixel in each color band shows that all four layers, eyesmouth, mouth, eyes and
        // brows, were drawn into the saved image.
        assertEquals(Color.RED, picture.getPixel(1, 5));
        assertEquals(Color.GREEN, picture.getPixel(1, 15));
        assertEquals(Color.BLUE, picture.getPixel(1, 25));
        assertEquals(Color.YELLOW, picture.getPixel(1, 35));
    }

    @Test
    public void j9_settingsDialogOffersPurchaseRateHelpPolicyAndCancel() throws Exception {
        MainActivity main = launchMain();
        // The order matches the id array below, so indexOf picks each button's id.
        String[] buttons = {"Purchase Premium", "Rate", "Policy", "Help", "Cancel"};
        for (String button : buttons) {
            click(main, "Settings");
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Purchase Premium is offered while the user is not premium.
            assertEquals(View.VISIBLE, dialog.findViewById(R.id.remove_ads_button).getVisibility());
            View view = dialog.findViewById(new int[]{R.id.remove_ads_button, R.id.rate_app_button, R.id.policy_button,
                    R.id.help_button, R.id.cancel_button}[Arrays.asList(buttons).indexOf(button)]);
            assertEquals(button, ((android.widget.Button) view).getText().toString());
            view.performClick();
            settle();
            assertFalse(dialog.isShowing());
        }
        // no product details known: Purchase Premium started nothing
        // started activities come back newest first
        Intent policy = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        assertEquals("http://policy.example/PolicyFiles/policy_making_facial_expressions.html", policy.getDataString());
        Intent rate = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=obteria.makingfacialexpressions", rate.getDataString());
        // Rate and Policy each started one activity; Purchase, Help and Cancel started none.
        assertNull(shadowOf(main).getNextStartedActivity());
        AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Help", shadowOf(help).getTitle().toString());
        assertTrue(shadowOf(help).getMessage().toString().startsWith("This app allows you to make various combinations"));

        buyPremium(main);
        click(main, "Settings");
        // After buying premium, the purchase button is hidden.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.remove_ads_button).getVisibility());
    }

    @Test
    public void j10_onlyAPurchasedPremiumItemGrantsPremium() throws Exception {
        MainActivity main = launchMain();
        // no store here: billing answered unavailable, and the user is not premium
        assertFalse(prefs().getBoolean("isPremium", false));
        int ok = BillingClient.BillingResponseCode.OK;
        // Purchase state 4 means pending in the billing library's JSON. A pending purchase,
        // another product, a user cancel and a null list each leave the ads in place.
        main.onPurchasesUpdated(billingResult(ok), Collections.singletonList(purchase(SKU_PREMIUM, 4)));
        main.onPurchasesUpdated(billingResult(ok), Collections.singletonList(purchase("another_item", 0)));
        main.onPurchasesUpdated(billingResult(BillingClient.BillingResponseCode.USER_CANCELED), null);
        main.onPurchasesUpdated(billingResult(ok), null);
        assertEquals(View.VISIBLE, visibility(main, R.id.adView));
        assertFalse(prefs().getBoolean("isPremium", false));

        buyPremium(main);
        assertEquals(View.GONE, visibility(main, R.id.adView));
        assertTrue(prefs().getBoolean("isPremium", false));
        // Premium is kept in preferences, so a new launch also hides the ad.
        assertEquals(View.GONE, visibility(launchMain(), R.id.adView));
    }

    private static boolean adShowing() {
        // Counts as showing only while the latest alert is open and titled "Ad".
        return "Ad".equals(latestAlertTitle());
    }

    @Test
    public void j11_everyTenthUseShowsAnInterstitialUnlessPremium() throws Exception {
        MainActivity main = launchMain();
        // The launch's own spinner selections count as uses too: the first ad comes within ten picks.
        int picks = 0;
        // Picks positions 1 to 10 until the ad appears; picks holds the last position chosen.
        while (!adShowing() && picks < 10) {
            pick(main, R.id.mouth_spinner, ++picks);
        }
        assertTrue(adShowing());

        // dismissing it loads the next ad, shown at the tenth use after it; an info OK is a use
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        settle();
        click(main, "Brows info");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The info OK was use 1, and these eight picks are uses 2 to 9. Where a use number equals
        // the current position, 0 is picked instead, because picking the selected position again
        // triggers no selection.
        for (int use = 2; use <= 9; use++) {
            pick(main, R.id.mouth_spinner, use == picks ? 0 : use);
        }
        assertFalse(adShowing());
        // The tenth use after the dismissal shows the next ad.
        pick(main, R.id.mouth_spinner, 13);
        assertTrue(adShowing());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        buyPremium(main);
        // Twelve uses as a premium user show no ad.
        for (int use = 1; use <= 12; use++) {
            pick(main, R.id.mouth_spinner, use);
        }
        assertFalse(adShowing());
    }

    @Test
    public void j12_theTenthLaunchAsksForAReviewOnce() {
        // The launch makes the count 9, and no review has been asked for yet.
        prefs().edit().putInt("launchCount", 8).commit();
        launchMain();
        assertEquals(9, prefs().getInt("launchCount", 0));
        // Play Core asks the store's review service for the flow
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());

        // The tenth launch binds the store's review service, marks the rating as asked and resets
        // the count to 0.
        launchMain();
        assertEquals("com.google.android.finsky.BIND_IN_APP_REVIEW_SERVICE",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
        assertTrue(prefs().getBoolean("hasAskedRating", false));
        assertEquals(0, prefs().getInt("launchCount", -1));

        // Once the review has been asked for, later launches neither count nor ask again.
        for (int i = 0; i < 10; i++) {
            launchMain();
        }
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
        assertEquals(0, prefs().getInt("launchCount", -1));
    }
}
