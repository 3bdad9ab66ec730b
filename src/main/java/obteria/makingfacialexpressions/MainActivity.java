/*
 * Builds a face from stacked ImageView layers for brows, eyes and mouth: three spinners pick an
 * emotion for each part, and onItemSelected swaps the layer images, either from bundled drawables
 * or, in photo mode, from PNG files in the app's private file storage. Info buttons show a text
 * description of the selected part. The restart button toggles between the neutral face and the
 * last mix, and in photo mode the save button flattens the layers into a PNG in the shared
 * pictures collection. A premium flag, kept in SharedPreferences with the photo-mode flag and a
 * launch counter, gates photo mode and ads. The Play Billing client refreshes that flag by
 * resetting it and then granting it again from owned purchases. Ads come from the Mobile Ads SDK:
 * a banner plus an interstitial shown on every tenth counted interaction, and none load when
 * premium is already stored at startup.
 */
package obteria.makingfacialexpressions;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Acts as its own spinner listener, purchases listener and acknowledge listener, so all three
 * callback streams arrive on this instance and share its fields.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener, PurchasesUpdatedListener, AcknowledgePurchaseResponseListener {

 /**
  * Single preferences file holding isPremium, shouldUsePhoto, hasAskedRating and launchCount.
  */
 private static final String PREF_NAME = "makingfacialexpressions_pref";
 /**
  * The only product ID queried and bought; owning it sets the premium flag through handlePurchase.
  */
 private static final String SKU_PREMIUM = "makingfacialexpressions_remove_ads";
 /**
  * Subfolder for saved images, placed under Pictures on API 29 and above and under the external
  * storage root below that.
  */
 private static final String FOLDER_NAME = "MakingFacialExpressions";

 /**
  * Stacked face layers. In photo mode some of them hold other pieces: mouthImageView gets
  * eyesmouth_ images and upperWhiteImageView gets mouth_ images. Others are cleared to
  * transparent.
  */
 private ImageView mouthImageView, lowerWhiteImageView, upperWhiteImageView, eyesImageView, lowerLidImageView, upperLidImageView, browImageView;
 private Spinner browSpinner, eyesSpinner, mouthSpinner;
 private ImageButton closeButton, saveButton;

 /**
  * Null until a load succeeds, and set back to null once an ad is shown, so each loaded ad object
  * is shown at most once.
  */
 private InterstitialAd mInterstitialAd;
 /**
  * Counts interactions since the last interstitial attempt; it climbs to 10 and then resets to 0.
  */
 private int useNum;
 /**
  * Read from preferences in onCreate before loadAd, so the stored value decides whether ads are
  * loaded for this session.
  */
 private boolean mIsPremium = false;
 /**
  * Product IDs passed to the SKU details query; filled in onCreate before billing setup starts.
  */
 private List<String> mSkuList = new ArrayList<>();
 /**
  * Details from the last successful query. While empty, getProductPrice returns an empty string
  * and doPurchase does nothing.
  */
 private List<SkuDetails> mSkuDetailsList = new ArrayList<>();
 private BillingClient mBillingClient;

 /**
  * True when the face is built from the user's photo files instead of bundled drawables; persisted
  * so it survives restarts.
  */
 private boolean shouldUsePhoto = false;
 private ActivityResultLauncher<Intent> usePhotoActivityResultLauncher;

 /**
  * Spinner positions saved by onRestartButtonClick so that a second press can restore them.
  */
 private int currentBrow, currentEyes, currentMouth;

 @Override
 protected void onCreate(Bundle savedInstanceState) {
  super.onCreate(savedInstanceState);
  setContentView(R.layout.activity_main);

  // ask for rating
  askRating();

  // askRating runs first, then the premium flag is loaded. The flag must be read before loadAd
  // because loadAd branches on it.
  SharedPreferences shp = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
  mIsPremium = shp.getBoolean("isPremium", false);

  loadAd();
  // Each activity creation starts the interstitial counter over, so the count does not carry
  // across launches.
  useNum = 0;

  // The views must be looked up before the spinner setup and updateImageViews touch them.
  mouthImageView = findViewById(R.id.mouth_imageView);
  lowerWhiteImageView = findViewById(R.id.lowerwhite_imageView);
  upperWhiteImageView = findViewById(R.id.upperwhite_imageView);
  eyesImageView = findViewById(R.id.eyes_imageView);
  lowerLidImageView = findViewById(R.id.lowerlid_imageView);
  upperLidImageView = findViewById(R.id.upperlid_imageView);
  browImageView = findViewById(R.id.brow_imageView);

  browSpinner = findViewById(R.id.brow_spinner);
  eyesSpinner = findViewById(R.id.eyes_spinner);
  mouthSpinner = findViewById(R.id.mouth_spinner);

  closeButton = findViewById(R.id.close_button);
  saveButton = findViewById(R.id.save_button);

  // All three spinners share this activity as listener; onItemSelected tells them apart by view
  // ID.
  browSpinner.setOnItemSelectedListener(this);
  // These strings are matched literally in onItemSelected and in the info handlers, so renaming an
  // entry needs the same change there. Position 0 must stay neutral because the reset code selects
  // index 0.
  ArrayList<String> browArrayList = new ArrayList<>(Arrays.asList("neutral", "surprise", "fear", "disgust", "anger", "happiness", "sadness"));
  // Creating adapter for spinner
  ArrayAdapter<String> browSpinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, browArrayList);
  // Drop down layout style - list view with radio button
  browSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
  // attaching data adapter to spinner
  browSpinner.setAdapter(browSpinnerAdapter);

  eyesSpinner.setOnItemSelectedListener(this);
  ArrayList<String> eyesArrayList = new ArrayList<>(Arrays.asList("neutral", "surprise", "fear", "disgust", "anger", "happiness", "sadness"));
  // Creating adapter for spinner
  ArrayAdapter<String> eyesSpinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, eyesArrayList);
  // Drop down layout style - list view with radio button
  eyesSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
  // attaching data adapter to spinner
  eyesSpinner.setAdapter(eyesSpinnerAdapter);

  mouthSpinner.setOnItemSelectedListener(this);
  // The mouth list has 14 entries against 7 for brows and eyes, so the same position means
  // different labels in different spinners.
  ArrayList<String> mouthArrayList = new ArrayList<>(Arrays.asList("neutral", "surprise", "fear 1", "fear 2", "disgust 1", "disgust 2", "contempt 1", "contempt 2", "anger 1", "anger 2", "happiness 1", "happiness 2", "happiness 3", "sadness"));
  // Creating adapter for spinner
  ArrayAdapter<String> mouthSpinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mouthArrayList);
  // Drop down layout style - list view with radio button
  mouthSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
  // attaching data adapter to spinner
  mouthSpinner.setAdapter(mouthSpinnerAdapter);

  // Read after the adapters are attached, so that updateImageViews can call setSelection on
  // populated spinners.
  shouldUsePhoto = shp.getBoolean("shouldUsePhoto", false);
  updateImageViews();

  // Registered during onCreate because the Activity Result API requires registration before the
  // activity is started.
  usePhotoActivityResultLauncher = registerForActivityResult(
      new ActivityResultContracts.StartActivityForResult(),
      new ActivityResultCallback<ActivityResult>() {
       @Override
       public void onActivityResult(ActivityResult result) {
        // Any other result code, such as backing out of PhotoActivity, leaves photo mode
        // unchanged.
        if (result.getResultCode() == Activity.RESULT_OK) {
         // There are no request codes
         shouldUsePhoto = true;
         SharedPreferences shp = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
         SharedPreferences.Editor shpEditor = shp.edit();
         shpEditor.putBoolean("shouldUsePhoto", shouldUsePhoto);
         // commit writes synchronously, so the flag is on disk before the views are redrawn.
         shpEditor.commit();
         updateImageViews();
        }
       }
      });

  // The premium SKU must be in the list before setupBillingClient, because a successful connection
  // immediately queries details for this list.
  mSkuList.add(SKU_PREMIUM);
  setupBillingClient();
 }

 /**
  * For premium users this only hides the banner and initializes nothing. Otherwise it initializes
  * the SDK, requests a banner and loads the first interstitial. The flag is checked only here at
  * creation; a mid-session purchase hides the banner through doRemoveAds instead.
  */
 private void loadAd() {
  if (!mIsPremium) {
   // The completion callback is empty, and the banner and interstitial loads are issued right away
   // without waiting for it.
   MobileAds.initialize(this, new OnInitializationCompleteListener() {
    @Override
    public void onInitializationComplete(InitializationStatus initializationStatus) {
    }
   });

   // adView is looked up here, so setContentView must already have run before onCreate calls
   // loadAd.
   AdView mAdView = findViewById(R.id.adView);
   AdRequest adRequest = new AdRequest.Builder().build();
   mAdView.loadAd(adRequest);

   createAndLoadInterstitial();

  } else {
   // The same view is hidden again by doRemoveAds when premium is bought during a session.
   View adsContainer = findViewById(R.id.adView);
   adsContainer.setVisibility(View.GONE);
  }
 }

 /**
  * Loads one interstitial asynchronously into mInterstitialAd and attaches callbacks that request
  * a new ad when this one is dismissed. Each shown ad is followed by another fetch.
  */
 private void createAndLoadInterstitial() {
  InterstitialAd.load(this, "YOUR_INTERSTITIAL_AD_UNIT_ID", new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
   @Override
   public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
    // The mInterstitialAd reference will be null until
    // an ad is loaded.
    mInterstitialAd = interstitialAd;

    // The callbacks are attached as soon as the ad arrives, before it can be shown, so a dismissal
    // always triggers the next load.
    mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
     @Override
     public void onAdDismissedFullScreenContent() {
      // This only requests a new ad asynchronously; the reference to the current one was already
      // cleared when it was shown.
      createAndLoadInterstitial();
     }

     @Override
     public void onAdFailedToShowFullScreenContent(AdError adError) {
     }

     // Clearing the reference here stops showAnInterstitialAd from showing the same ad object
     // twice.
     @Override
     public void onAdShowedFullScreenContent() {
      // Called when fullscreen content is shown.
      mInterstitialAd = null;
     }
    });
   }

   // No retry is scheduled from here, and a reload is requested only from the dismissal callback.
   @Override
   public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
    // Handle the error
    mInterstitialAd = null;
   }
  });
 }

 /**
  * Called after each spinner selection and each OK on an info alert. Example: starting from useNum
  * 0, calls one to nine only raise the counter; the tenth sets it back to 0 and shows the ad if
  * one is loaded. If none is loaded at that moment the count still restarts, so the next chance
  * comes ten calls later. Premium users never advance the counter.
  */
 public void showAnInterstitialAd() {
  if (mIsPremium == false) {
   useNum += 1;
   if (useNum == 10) {
    useNum = 0;
    if (mInterstitialAd != null) {
     mInterstitialAd.show(MainActivity.this);
    }
   }
  }

 }

 /**
  * Nothing needs to change when a spinner loses its selection.
  */
 @Override
 public void onNothingSelected(AdapterView<?> parent) {
 }

 /**
  * Maps the chosen label to images for the matching part. In drawable mode each part changes only
  * its own layers. In photo mode files named after the label are loaded and overlapping layers are
  * blanked. The ad counter advances after every selection change, including changes made through
  * setSelection by the reset code.
  */
 @Override
 public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
  // On selecting a spinner item
  String item = parent.getItemAtPosition(position).toString();
  // Branches on the spinner's view ID rather than on the label, because the brow and eyes spinners
  // share the same labels.
  if (parent.getId() == R.id.brow_spinner) {
   if (shouldUsePhoto) {
    // Photo mode reads brows_ files from internal storage. A missing file yields null, which
    // leaves the brow layer empty.
    if (item.equals("neutral")) {
     browImageView.setImageBitmap(loadImage("brows_neutral.png"));
    } else if (item.equals("surprise")) {
     browImageView.setImageBitmap(loadImage("brows_surprise.png"));
    } else if (item.equals("fear")) {
     browImageView.setImageBitmap(loadImage("brows_fear.png"));
    } else if (item.equals("disgust")) {
     browImageView.setImageBitmap(loadImage("brows_disgust.png"));
    } else if (item.equals("anger")) {
     browImageView.setImageBitmap(loadImage("brows_anger.png"));
    } else if (item.equals("happiness")) {
     browImageView.setImageBitmap(loadImage("brows_happiness.png"));
    } else if (item.equals("sadness")) {
     browImageView.setImageBitmap(loadImage("brows_sadness.png"));
    }
   } else {
    if (item.equals("neutral")) {
     browImageView.setImageResource(R.drawable.brow_neutral);
    } else if (item.equals("surprise")) {
     browImageView.setImageResource(R.drawable.brow_surprise);
    } else if (item.equals("fear")) {
     browImageView.setImageResource(R.drawable.brow_fear);
    } else if (item.equals("disgust")) {
     browImageView.setImageResource(R.drawable.brow_disgust);
    } else if (item.equals("anger")) {
     browImageView.setImageResource(R.drawable.brow_anger);
    } else if (item.equals("happiness")) {
     // Happiness reuses the neutral brow drawable, matching the info text that says the brows stay
     // neutral for happiness.
     browImageView.setImageResource(R.drawable.brow_neutral);
    } else if (item.equals("sadness")) {
     browImageView.setImageResource(R.drawable.brow_sad);
    }
   }
  } else if (parent.getId() == R.id.eyes_spinner) {

   // Each photo eye image is a single picture, so both lid layers are cleared to transparent to
   // keep lid drawables from covering it.
   if (shouldUsePhoto) {
    if (item.equals("neutral")) {
     eyesImageView.setImageBitmap(loadImage("eyes_neutral.png"));
     lowerLidImageView.setImageResource(android.R.color.transparent);
     upperLidImageView.setImageResource(android.R.color.transparent);
    } else if (item.equals("surprise")) {
     eyesImageView.setImageBitmap(loadImage("eyes_surprise.png"));
     lowerLidImageView.setImageResource(android.R.color.transparent);
     upperLidImageView.setImageResource(android.R.color.transparent);
    } else if (item.equals("fear")) {
     eyesImageView.setImageBitmap(loadImage("eyes_fear.png"));
     lowerLidImageView.setImageResource(android.R.color.transparent);
     upperLidImageView.setImageResource(android.R.color.transparent);
    } else if (item.equals("disgust")) {
     eyesImageView.setImageBitmap(loadImage("eyes_disgust.png"));
     lowerLidImageView.setImageResource(android.R.color.transparent);
     upperLidImageView.setImageResource(android.R.color.transparent);
    } else if (item.equals("anger")) {
     eyesImageView.setImageBitmap(loadImage("eyes_anger.png"));
     lowerLidImageView.setImageResource(android.R.color.transparent);
     upperLidImageView.setImageResource(android.R.color.transparent);
    } else if (item.equals("happiness")) {
     eyesImageView.setImageBitmap(loadImage("eyes_happiness.png"));
     lowerLidImageView.setImageResource(android.R.color.transparent);
     upperLidImageView.setImageResource(android.R.color.transparent);
    } else if (item.equals("sadness")) {
     eyesImageView.setImageBitmap(loadImage("eyes_sadness.png"));
     lowerLidImageView.setImageResource(android.R.color.transparent);
     upperLidImageView.setImageResource(android.R.color.transparent);
    }
   } else {

    // Drawable mode keeps one eye image and shows the emotion through four overlays: the upper and
    // lower whites and lids. All four are replaced together so no layer is left over from the
    // previous emotion.
    if (item.equals("neutral")) {
     eyesImageView.setImageResource(R.drawable.eyes);
     upperWhiteImageView.setImageResource(R.drawable.upperwhite_neutral);
     upperLidImageView.setImageResource(R.drawable.upperlid_neutral);
     lowerWhiteImageView.setImageResource(R.drawable.lowerwhite_neutral);
     lowerLidImageView.setImageResource(R.drawable.lowerlid_neutral);
    } else if (item.equals("surprise")) {
     eyesImageView.setImageResource(R.drawable.eyes);
     upperWhiteImageView.setImageResource(R.drawable.upperwhite_surprise);
     upperLidImageView.setImageResource(R.drawable.upperlid_surprise);
     lowerWhiteImageView.setImageResource(R.drawable.lowerwhite_neutral);
     lowerLidImageView.setImageResource(R.drawable.lowerlid_neutral);
    } else if (item.equals("fear")) {
     eyesImageView.setImageResource(R.drawable.eyes);
     upperWhiteImageView.setImageResource(R.drawable.upperwhite_fear);
     upperLidImageView.setImageResource(R.drawable.upperlid_fear);
     lowerWhiteImageView.setImageResource(R.drawable.lowerwhite_fear);
     lowerLidImageView.setImageResource(R.drawable.lowerlid_fear);
    } else if (item.equals("disgust")) {
     eyesImageView.setImageResource(R.drawable.eyes);
     upperWhiteImageView.setImageResource(R.drawable.upperwhite_disgust);
     upperLidImageView.setImageResource(R.drawable.upperlid_disgust);
     lowerWhiteImageView.setImageResource(R.drawable.lowerwhite_disgust);
     lowerLidImageView.setImageResource(R.drawable.lowerlid_disgust);
    } else if (item.equals("anger")) {
     eyesImageView.setImageResource(R.drawable.eyes);
     upperWhiteImageView.setImageResource(R.drawable.upperwhite_anger);
     upperLidImageView.setImageResource(R.drawable.upperlid_anger);
     lowerWhiteImageView.setImageResource(R.drawable.lowerwhite_anger);
     lowerLidImageView.setImageResource(R.drawable.lowerlid_anger);
    } else if (item.equals("happiness")) {
     // Happiness keeps the neutral upper white and lid and changes only the lower white and lid.
     eyesImageView.setImageResource(R.drawable.eyes);
     upperWhiteImageView.setImageResource(R.drawable.upperwhite_neutral);
     upperLidImageView.setImageResource(R.drawable.upperlid_neutral);
     lowerWhiteImageView.setImageResource(R.drawable.lowerwhite_happy);
     lowerLidImageView.setImageResource(R.drawable.lowerlid_happy);
    } else if (item.equals("sadness")) {
     eyesImageView.setImageResource(R.drawable.eyes);
     upperWhiteImageView.setImageResource(R.drawable.upperwhite_sad);
     upperLidImageView.setImageResource(R.drawable.upperlid_sad);
     lowerWhiteImageView.setImageResource(R.drawable.lowerwhite_sad);
     lowerLidImageView.setImageResource(R.drawable.lowerlid_sad);
    }
   }
  } else if (parent.getId() == R.id.mouth_spinner) {
   // In photo mode the mouth choice drives two layers: mouthImageView gets an eyesmouth_ file and
   // upperWhiteImageView gets a mouth_ file, while the lower white layer is cleared. The eyes
   // branch does not touch these layers in this mode.
   if (shouldUsePhoto) {
    if (item.equals("neutral")) {
     mouthImageView.setImageBitmap(loadImage("eyesmouth_neutral.png"));
     lowerWhiteImageView.setImageResource(android.R.color.transparent);
     upperWhiteImageView.setImageBitmap(loadImage("mouth_neutral.png"));
    } else if (item.equals("surprise")) {
     mouthImageView.setImageBitmap(loadImage("eyesmouth_surprise.png"));
     lowerWhiteImageView.setImageResource(android.R.color.transparent);
     upperWhiteImageView.setImageBitmap(loadImage("mouth_surprise.png"));
    } else if (item.equals("fear 1")) {
     mouthImageView.setImageBitmap(loadImage("eyesmouth_fear1.png"));
     lowerWhiteImageView.setImageResource(android.R.color.transparent);
     upperWhiteImageView.setImageBitmap(loadImage("mouth_fear1.png"));
    } else if (item.equals("fear 2")) {
     mouthImageView.setImageBitmap(loadImage("eyesmouth_fear2.png"));
     lowerWhiteImageView.setImageResource(android.R.color.transparent);
     upperWhiteImageView.setImageBitmap(loadImage("mouth_fear2.png"));
    } else if (item.equals("disgust 1")) {
     mouthImageView.setImageBitmap(loadImage("eyesmouth_disgust1.png"));
     lowerWhiteImageView.setImageResource(android.R.color.transparent);
     upperWhiteImageView.setImageBitmap(loadImage("mouth_disgust1.png"));
    } else if (item.equals("disgust 2")) {
     mouthImageView.setImageBitmap(loadImage("eyesmouth_disgust2.png"));
     lowerWhiteImageView.setImageResource(android.R.color.transparent);
     upperWhiteImageView.setImageBitmap(loadImage("mouth_disgust2.png"));
    } else if (item.equals("contempt 1")) {
     mouthImageView.setImageBitmap(loadImage("eyesmouth_contempt1.png"));
     lowerWhiteImageView.setImageResource(android.R.color.transparent);
     upperWhiteImageView.setImageBitmap(loadImage("mouth_contempt1.png"));
    } else if (item.equals("contempt 2")) {
     mouthImageView.setImageBitmap(loadImage("eyesmouth_contempt2.png"));
     lowerWhiteImageView.setImageResource(android.R.color.transparent);
     upperWhiteImageView.setImageBitmap(loadImage("mouth_contempt2.png"));
    } else if (item.equals("anger 1")) {
     mouthImageView.setImageBitmap(loadImage("eyesmouth_anger1.png"));
     lowerWhiteImageView.setImageResource(android.R.color.transparent);
     upperWhiteImageView.setImageBitmap(loadImage("mouth_anger1.png"));
    } else if (item.equals("anger 2")) {
     mouthImageView.setImageBitmap(loadImage("eyesmouth_anger2.png"));
     lowerWhiteImageView.setImageResource(android.R.color.transparent);
     upperWhiteImageView.setImageBitmap(loadImage("mouth_anger2.png"));
    } else if (item.equals("happiness 1")) {
     mouthImageView.setImageBitmap(loadImage("eyesmouth_happiness1.png"));
     lowerWhiteImageView.setImageResource(android.R.color.transparent);
     upperWhiteImageView.setImageBitmap(loadImage("mouth_happiness1.png"));
    } else if (item.equals("happiness 2")) {
     mouthImageView.setImageBitmap(loadImage("eyesmouth_happiness2.png"));
     lowerWhiteImageView.setImageResource(android.R.color.transparent);
     upperWhiteImageView.setImageBitmap(loadImage("mouth_happiness2.png"));
    } else if (item.equals("happiness 3")) {
     mouthImageView.setImageBitmap(loadImage("eyesmouth_happiness3.png"));
     lowerWhiteImageView.setImageResource(android.R.color.transparent);
     upperWhiteImageView.setImageBitmap(loadImage("mouth_happiness3.png"));
    } else if (item.equals("sadness")) {
     mouthImageView.setImageBitmap(loadImage("eyesmouth_sadness.png"));
     lowerWhiteImageView.setImageResource(android.R.color.transparent);
     upperWhiteImageView.setImageBitmap(loadImage("mouth_sadness.png"));
    }
   } else {
    // Drawable mode changes only the mouth layer. The happiness labels map to drawables named
    // happy, and sadness maps to sad.
    if (item.equals("neutral")) {
     mouthImageView.setImageResource(R.drawable.mouth_neutral);
    } else if (item.equals("surprise")) {
     mouthImageView.setImageResource(R.drawable.mouth_surprise);
    } else if (item.equals("fear 1")) {
     mouthImageView.setImageResource(R.drawable.mouth_fear1);
    } else if (item.equals("fear 2")) {
     mouthImageView.setImageResource(R.drawable.mouth_fear2);
    } else if (item.equals("disgust 1")) {
     mouthImageView.setImageResource(R.drawable.mouth_disgust1);
    } else if (item.equals("disgust 2")) {
     mouthImageView.setImageResource(R.drawable.mouth_disgust2);
    } else if (item.equals("contempt 1")) {
     mouthImageView.setImageResource(R.drawable.mouth_contempt1);
    } else if (item.equals("contempt 2")) {
     mouthImageView.setImageResource(R.drawable.mouth_contempt2);
    } else if (item.equals("anger 1")) {
     mouthImageView.setImageResource(R.drawable.mouth_anger1);
    } else if (item.equals("anger 2")) {
     mouthImageView.setImageResource(R.drawable.mouth_anger2);
    } else if (item.equals("happiness 1")) {
     mouthImageView.setImageResource(R.drawable.mouth_happy1);
    } else if (item.equals("happiness 2")) {
     mouthImageView.setImageResource(R.drawable.mouth_happy2);
    } else if (item.equals("happiness 3")) {
     mouthImageView.setImageResource(R.drawable.mouth_happy3);
    } else if (item.equals("sadness")) {
     mouthImageView.setImageResource(R.drawable.mouth_sad);
    }
   }

  }

  // Runs for every spinner, whichever branch matched, and also when no label matched.
  showAnInterstitialAd();
 }

 /**
  * Puts every layer back to its neutral image for the current mode and shows the close and save
  * buttons only in photo mode. It then resets the spinners and the saved restart positions to 0.
  * Called on create, after a successful photo result and when photo mode is closed.
  */
 private void updateImageViews() {
  if (shouldUsePhoto) {
   mouthImageView.setImageBitmap(loadImage("eyesmouth_neutral.png"));
   // The transparent lower white and lid layers mirror what the photo branches of onItemSelected
   // set, so the starting face matches later selections.
   lowerWhiteImageView.setImageResource(android.R.color.transparent);
   upperWhiteImageView.setImageBitmap(loadImage("mouth_neutral.png"));
   eyesImageView.setImageBitmap(loadImage("eyes_neutral.png"));
   lowerLidImageView.setImageResource(android.R.color.transparent);
   upperLidImageView.setImageResource(android.R.color.transparent);
   browImageView.setImageBitmap(loadImage("brows_neutral.png"));
   closeButton.setVisibility(View.VISIBLE);
   saveButton.setVisibility(View.VISIBLE);
  } else {
   mouthImageView.setImageResource(R.drawable.mouth_neutral);
   lowerWhiteImageView.setImageResource(R.drawable.lowerwhite_neutral);
   upperWhiteImageView.setImageResource(R.drawable.upperwhite_neutral);
   eyesImageView.setImageResource(R.drawable.eyes);
   lowerLidImageView.setImageResource(R.drawable.lowerlid_neutral);
   upperLidImageView.setImageResource(R.drawable.upperlid_neutral);
   browImageView.setImageResource(R.drawable.brow_neutral);
   closeButton.setVisibility(View.GONE);
   saveButton.setVisibility(View.GONE);
  }

  // Zeroing the saved positions as well means a restart press right after a mode change has only
  // the neutral face to restore.
  browSpinner.setSelection(0);
  eyesSpinner.setSelection(0);
  mouthSpinner.setSelection(0);
  currentBrow = 0;
  currentEyes = 0;
  currentMouth = 0;
 }

 // ======================================================================

 public void onBrowInfoClick(View view) {

  // Reads the label at click time; each label in the brow list has a matching branch, and an
  // unmatched label would show no dialog.
  String browSpinnerItem = browSpinner.getSelectedItem().toString();
  if (browSpinnerItem.equals("neutral")) {
   String title = "Neutral Brows";
   String message = "The brows are in the neutral position showing no emotion.";
   showAnAlert(title, message);
  } else if (browSpinnerItem.equals("surprise")) {
   String title = "Surprise Brows";
   String message = "- The brows are raised, curved and high.\n- Long horizontal wrinkles go across the forehead.";
   showAnAlert(title, message);
  } else if (browSpinnerItem.equals("fear")) {
   String title = "Fear Brows";
   String message = "- The brows are raised, straightened, and drawn together.\n- Horizontal wrinkles appear in the center of the forehead, not across the entire forehead.";
   showAnAlert(title, message);
  } else if (browSpinnerItem.equals("disgust")) {
   String title = "Disgust Brows";
   String message = "The brows are lowered, lowering the upper lids.";
   showAnAlert(title, message);
  } else if (browSpinnerItem.equals("anger")) {
   String title = "Anger Brows";
   String message = "- The brows are lowered and drawn together.\n" +
           "- The brows may appear to be angled downward.\n- Vertical lines appear between the brows.";
   showAnAlert(title, message);
  } else if (browSpinnerItem.equals("happiness")) {
   String title = "Happiness Brows";
   String message = "The brows are in the neutral position showing no emotion.";
   showAnAlert(title, message);
  } else if (browSpinnerItem.equals("sadness")) {
   String title = "Sadness Brows";
   String message = "- The inner corners of the brows are raised, and may be drawn together.\n- The skin under the brows has a triangular shape.";
   showAnAlert(title, message);
  }
 }

 /**
  * Each eye text describes the upper lids first and, after a blank line, the lower lids, mirroring
  * the upper and lower overlay layers.
  */
 public void onEyesInfoClick(View view) {

  String eyesSpinnerItem = eyesSpinner.getSelectedItem().toString();
  if (eyesSpinnerItem.equals("neutral")) {
   String title = "Neutral Eyes";
   String message = "The upper lids are in the neutral position showing no emotion.\n\nThe lower lids are in the neutral position showing no emotion.";
   showAnAlert(title, message);
  } else if (eyesSpinnerItem.equals("surprise")) {
   String title = "Surprise Eyes";
   String message = "- The upper lids are raised making the eyes opened wide.\n" +
           "- The white of the eyes shows above the colored part of the eyes.\n\n" +
           "The lower lids are in the neutral position showing no emotion.";
   showAnAlert(title, message);
  } else if (eyesSpinnerItem.equals("fear")) {
   String title = "Fear Eyes";
   String message = "- The upper lids are raised making the eyes opened wide.\n" +
           "- The white of the eyes shows above the colored part of the eyes.\n\n" +
           "- The lower lids are tense and raised.\n- The lower lids cover part of the colored part of the eyes.";
   showAnAlert(title, message);
  } else if (eyesSpinnerItem.equals("disgust")) {
   String title = "Disgust Eyes";
   String message = "The upper lids are lowered.\n\n" +
           "- The lower lids are pushed up but not tense, narrowing the opening of the eyes.\n- The cheeks are raised.\n- Lines show below the lower lids.";
   showAnAlert(title, message);
  } else if (eyesSpinnerItem.equals("anger")) {
   String title = "Anger Eyes";
   String message = "- The upper lids are tense and lowered.\n" +
           "- The eyes appear bulging and stare in a hard fashion.\n\nThe lower lids are tense and raised.";
   showAnAlert(title, message);
  } else if (eyesSpinnerItem.equals("happiness")) {
   String title = "Happiness Eyes";
   String message = "The upper lids are in the neutral position showing no emotion.\n\n" +
           "- The lower lids are pushed up but not tense, narrowing the opening of the eyes.\n" +
           "- The cheeks are raised.\n- Lines show below the lower lids.\n- Crow's-feet wrinkles are formed at the outer corner of the eyes.";
   showAnAlert(title, message);
  } else if (eyesSpinnerItem.equals("sadness")) {
   String title = "Sadness Eyes";
   String message = "The inner corners of the upper lids are pulled up.\n\n" +
           "The lower lids are raised.";
   showAnAlert(title, message);
  }
 }

 /**
  * The branches cover all 14 mouth labels in the same order as the spinner list.
  */
 public void onMouthInfoClick(View view) {

  String mouthSpinnerItem = mouthSpinner.getSelectedItem().toString();
  if (mouthSpinnerItem.equals("neutral")) {
   String title = "Neutral Mouth";
   String message = "The mouth is in the neutral position showing no emotion.";
   showAnAlert(title, message);
  } else if (mouthSpinnerItem.equals("surprise")) {
   String title = "Surprise Mouth";
   String message = "- The jaw drops open, causing the lips and teeth to part.\n- The lips are relaxed, not tense or stretched.";
   showAnAlert(title, message);
  } else if (mouthSpinnerItem.equals("fear 1")) {
   String title = "Fear 1 Mouth";
   String message = "- The mouth is open.\n- The upper lip is tensed slightly.\n- The corners of the lips are drawn back.";
   showAnAlert(title, message);
  } else if (mouthSpinnerItem.equals("fear 2")) {
   String title = "Fear 2 Mouth";
   String message = "- The mouth is open.\n- The lips are tensed and stretched.\n- The corners of the lips are drawn back tightly.";
   showAnAlert(title, message);
  } else if (mouthSpinnerItem.equals("disgust 1")) {
   String title = "Disgust 1 Mouth";
   String message = "- The upper lip is raised, changing in the appearance of the tip of the nose.\n" +
           "- The nose is wrinkled.\n" +
           "- Wrinkles appear from the nostrils towards the lip corners.\n" +
           "- The lower lip is raised, pushed up to the upper lip and slightly forward.";
   showAnAlert(title, message);
  } else if (mouthSpinnerItem.equals("disgust 2")) {
   String title = "Disgust 2 Mouth";
   String message = "- The upper lip is raised, changing in the appearance of the tip of the nose.\n" +
           "- The nose is wrinkled.\n" +
           "- Wrinkles appear from the nostrils towards the lip corners.\n" +
           "- The lower lip is lowered and slightly forward.";
   showAnAlert(title, message);
  } else if (mouthSpinnerItem.equals("contempt 1")) {
   String title = "Contempt 1 Mouth";
   String message = "- The lips are slightly pressed together.\n- The corners of the lips are raised on one side.";
   showAnAlert(title, message);
  } else if (mouthSpinnerItem.equals("contempt 2")) {
   String title = "Contempt 2 Mouth";
   String message = "- The lips are slightly pressed together.\n- The upper lip is raised on one side, exposing the teeth.";
   showAnAlert(title, message);
  } else if (mouthSpinnerItem.equals("anger 1")) {
   String title = "Anger 1 Mouth";
   String message = "- The lips are pressed firmly together with the corners straight or down.\n" +
           "- This may cause a bulge below the lower lip and a wrinkling in the chin.\n" +
           "- The nostrils may be dilated.";
   showAnAlert(title, message);
  } else if (mouthSpinnerItem.equals("anger 2")) {
   String title = "Anger 2 Mouth";
   String message = "- The lips are open, tensed in a square shape as if shouting.\n- The nostrils may be dilated.";
   showAnAlert(title, message);
  } else if (mouthSpinnerItem.equals("happiness 1")) {
   String title = "Happiness 1 Mouth";
   String message = "- The corners of the lips are drawn back and up.\n" +
           "- Wrinkles show running from the nose out and down to the area beyond the lip corners.\n" +
           "- The lips remain together in a smile.";
   showAnAlert(title, message);
  } else if (mouthSpinnerItem.equals("happiness 2")) {
   String title = "Happiness 2 Mouth";
   String message = "- The corners of the lips are drawn back and up.\n" +
           "- Wrinkles show running from the nose out and down to the area beyond the lip corners.\n" +
           "- The lips are parted, with the teeth and jaw together in a grin.";
   showAnAlert(title, message);
  } else if (mouthSpinnerItem.equals("happiness 3")) {
   String title = "Happiness 3 Mouth";
   String message = "- The corners of the lips are drawn back and up.\n" +
           "- Wrinkles show running from the nose out and down to the area beyond the lip corners.\n" +
           "- The mouth is opened and the teeth parted in a wide grin.";
   showAnAlert(title, message);
  } else if (mouthSpinnerItem.equals("sadness")) {
   String title = "Sadness Mouth";
   String message = "The corners of the lips are down.";
   showAnAlert(title, message);
  }
 }

 // ==============================================

 public void onRestartButtonClick(View view) {
  // Toggles between the neutral face and the last mix. Example: brow 2, eyes 0, mouth 5 is not all
  // zeros, so those positions are saved and all spinners go to 0; a second press finds all zeros
  // and restores 2, 0, 5. If every spinner is at 0 and nothing was saved since the last reset, the
  // saved zeros are restored and nothing changes.
  int browSelection = browSpinner.getSelectedItemPosition();
  int eyesSelection = eyesSpinner.getSelectedItemPosition();
  int mouthSelection = mouthSpinner.getSelectedItemPosition();
  if (browSelection == 0 && eyesSelection == 0 && mouthSelection == 0) {
   browSpinner.setSelection(currentBrow);
   eyesSpinner.setSelection(currentEyes);
   mouthSpinner.setSelection(currentMouth);
  } else {
   currentBrow = browSelection;
   currentEyes = eyesSelection;
   currentMouth = mouthSelection;
   browSpinner.setSelection(0);
   eyesSpinner.setSelection(0);
   mouthSpinner.setSelection(0);
  }
 }

 /**
  * Photo mode is premium only. The result callback registered in onCreate turns it on when
  * PhotoActivity returns OK.
  */
 public void onUsePhotoClick(View view) {
  if (mIsPremium) {
   Intent intent = new Intent(getApplicationContext(), PhotoActivity.class);
   usePhotoActivityResultLauncher.launch(intent);
  } else {
   // Premium purchase is required to use photos
   showPremiumPurchaseAlert();
  }
 }

 /**
  * Leaves photo mode and persists the flag, so the next launch starts with drawables, then resets
  * the face.
  */
 public void onCloseButtonClick(View view) {
  shouldUsePhoto = false;
  SharedPreferences shp = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
  SharedPreferences.Editor shpEditor = shp.edit();
  shpEditor.putBoolean("shouldUsePhoto", shouldUsePhoto);
  shpEditor.commit();
  updateImageViews();
 }

 /**
  * Flattens the face into one bitmap sized by the mouth layer's intrinsic size. It draws the
  * mouth, upper white, eyes and then brows, so later layers sit on top. The lid and lower white
  * layers are not drawn; in photo mode, the only mode that shows the save button, those layers are
  * transparent.
  */
 public void onSaveButtonClick(View view) {
  // Each drawable is copied through its constant state and mutated, so setting bounds below does
  // not resize the drawable shown on screen.
  Drawable mouthDrawable = mouthImageView.getDrawable().getConstantState().newDrawable().mutate();

  Drawable upperWhiteDrawable = upperWhiteImageView.getDrawable().getConstantState().newDrawable().mutate();

  Drawable eyesDrawable = eyesImageView.getDrawable().getConstantState().newDrawable().mutate();

  Drawable browDrawable = browImageView.getDrawable().getConstantState().newDrawable().mutate();

  int w = mouthDrawable.getIntrinsicWidth();
  int h = mouthDrawable.getIntrinsicHeight();

  // ARGB_8888 keeps an alpha channel, so areas that no layer covers stay transparent in the saved
  // PNG.
  Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
  Canvas canvas = new Canvas(b);

  // Every layer is drawn into this one rectangle, so each is scaled to the mouth layer's width and
  // height whatever its own size.
  Rect bounds = new Rect(0, 0, w, h);

  mouthDrawable.setBounds(bounds);
  mouthDrawable.draw(canvas);

  upperWhiteDrawable.setBounds(bounds);
  upperWhiteDrawable.draw(canvas);

  eyesDrawable.setBounds(bounds);
  eyesDrawable.draw(canvas);

  browDrawable.setBounds(bounds);
  browDrawable.draw(canvas);

  saveImageToAlbum(b, FOLDER_NAME);
 }

 /**
  * On API 29 and above the image goes through MediaStore with a relative path. On older versions a
  * file is written directly under external storage, and its path is then registered in MediaStore.
  */
 private void saveImageToAlbum(Bitmap bitmap, String folderName) {
  ContentResolver resolver = getContentResolver();
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
   ContentValues values = setImageContentValues();
   values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + folderName);
   // IS_PENDING keeps the new row hidden from other apps while the bytes are written; clearing it
   // after the write publishes the image.
   values.put(MediaStore.MediaColumns.IS_PENDING, true);
   Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
   // A null URI means the insert failed; nothing is written and no message is shown.
   if (uri != null) {
    try {
     OutputStream outputStream = resolver.openOutputStream(uri);
     saveImageToStream(bitmap, outputStream);
     values.put(MediaStore.MediaColumns.IS_PENDING, false);
     resolver.update(uri, values, null, null);
     // Only this branch shows a success toast. An IOException in either branch is printed to the
     // log with no message to the user.
     Toast.makeText(getApplicationContext(), "Photo Saved Successfully!", Toast.LENGTH_SHORT).show();
    } catch (IOException e) {
     e.printStackTrace();
    }
   }
  } else {
   // If mkdirs fails, the FileOutputStream below throws FileNotFoundException, which is an
   // IOException and is caught by the handler at the end.
   File directory = new File(Environment.getExternalStorageDirectory().toString() + File.separator + folderName);
   if (!directory.exists()) {
    directory.mkdirs();
   }
   // Each save is named by the current time in milliseconds plus the png extension.
   String fileName = System.currentTimeMillis() + ".png";
   File file = new File(directory, fileName);
   try {
    OutputStream outputStream = new FileOutputStream(file);
    saveImageToStream(bitmap, outputStream);

    String path = file.getAbsolutePath();
    if (path != null) {
     ContentValues values = setImageContentValues();
     // DATA carries the absolute file path, which is how the MediaStore row points at a directly
     // written file on these older versions.
     values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
     resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }
   } catch (IOException e) {
    e.printStackTrace();
   }
  }
 }

 /**
  * Builds the columns shared by both save paths. DATE_ADDED is stored in seconds and DATE_TAKEN in
  * milliseconds; for example, 12,345 ms becomes 12 for DATE_ADDED by integer division. DATE_TAKEN
  * is set only on API 29 and above.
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
  * A null stream, which openOutputStream can return, is skipped. PNG is lossless, so the quality
  * argument of 100 does not change the output. The stream is closed here, so callers must not
  * reuse it.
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
  * Decodes a PNG saved by name in the app's private files directory; openFileInput requires a
  * plain name without path separators. It returns null when the file is absent or decoding fails,
  * and callers pass that straight to setImageBitmap, which leaves the layer empty.
  */
 private Bitmap loadImage(String path) {
  Bitmap bitmap = null;
  File file = getFileStreamPath(path);
  if (file.exists()) {
   FileInputStream in;
   try {
    in = openFileInput(path);
    // decodeStream returns null for data it cannot decode rather than throwing.
    bitmap = BitmapFactory.decodeStream(in);
    in.close();
   } catch (Exception e) {
    e.printStackTrace();
   }
  }

  return bitmap;
 }

 // ==========================================================

 public void showAnAlert(String title, String message) {
  // Shows a cancelable dialog. Only tapping OK counts toward the interstitial; dismissing with
  // back or an outside tap does not.
  AlertDialog.Builder builder = new AlertDialog.Builder(this);
  builder.setTitle(title);
  builder.setMessage(message);
  builder.setCancelable(true);
  builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
   @Override
   public void onClick(DialogInterface dialogInterface, int i) {
    dialogInterface.dismiss();

    showAnInterstitialAd();
   }
  });
  builder.show();
 }

 /**
  * Unlike showAnAlert, closing this dialog does not count toward the interstitial.
  */
 public void showPremiumPurchaseAlert() {
  AlertDialog.Builder builder = new AlertDialog.Builder(this);
  builder.setTitle("Premium Purchase Required");
  builder.setMessage("Premium purchase is required to access this feature.");
  builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
   @Override
   public void onClick(DialogInterface dialogInterface, int i) {
    dialogInterface.dismiss();
   }
  });
  builder.show();
 }

 // ============================================

 @Override
 public void onResume() {
  // Skipped until the client is connected, because onBillingSetupFinished runs the first query
  // itself. Later returns to the activity refresh purchases here.
  super.onResume();

  // Update purchases
  if (mBillingClient != null && mBillingClient.isReady()) {
   queryPurchases();
  }
 }

 /**
  * Builds the settings dialog anew on each open, so the price text and the purchase button's
  * visibility reflect the current SKU details and premium flag.
  */
 public void onSettingsButtonClick(View view) {
  Dialog moreDialog = new Dialog(this);
  moreDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
  moreDialog.setCancelable(true);
  moreDialog.setContentView(R.layout.settings_dialog);

  Button removeAds_button = moreDialog.findViewById(R.id.remove_ads_button);
  Button rate_button = moreDialog.findViewById(R.id.rate_app_button);
  Button help_button = moreDialog.findViewById(R.id.help_button);
  Button policy_button = moreDialog.findViewById(R.id.policy_button);
  Button cancel_button = moreDialog.findViewById(R.id.cancel_button);

  // An empty price means SKU details have not arrived yet, so the button text omits it.
  String price = getProductPrice();
  if (!price.equals("")) {
   removeAds_button.setText("Purchase Premium\n" + price);
  } else {
   removeAds_button.setText("Purchase Premium");
  }
  if (mIsPremium == true) {
   removeAds_button.setVisibility(View.GONE);
  } else {
   removeAds_button.setVisibility(View.VISIBLE);
  }
  removeAds_button.setOnClickListener(new View.OnClickListener() {
   public void onClick(View view) {
    moreDialog.dismiss();

    // Does nothing if SKU details are not loaded yet; a completed purchase arrives in
    // onPurchasesUpdated.
    doPurchase(SKU_PREMIUM);
   }
  });

  rate_button.setOnClickListener(new View.OnClickListener() {
   public void onClick(View view) {
    moreDialog.dismiss();
    // Opens the store page for this app's package; the catch covers devices with no app that can
    // handle the link.
    Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName());
    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    try {
     startActivity(intent);
    } catch (Exception e) {
     e.printStackTrace();
    }
   }
  });
  help_button.setOnClickListener(new View.OnClickListener() {
   public void onClick(View view) {
    moreDialog.dismiss();
    // MainActivity.this is needed because this inside the listener refers to the anonymous class.
    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
    builder.setTitle("Help");
    String message = "This app allows you to make " +
            "various combinations of facial expressions. It helps in understanding people's " +
            "emotions like surprise, fear, disgust, contempt, anger, happiness, or sadness. " +
            "Each emotion affects the appearance of the brows, the eyes, and the mouth in the face. " +
            "In order to know what happens exactly to each part of the face, tap the corresponding info button.\n" +
            "The premium version enables loading photos and making facial expression combinations " +
            "of the people you are interested in learning their emotions. " +
            "You can load the photos of your own face and see how your emotion combinations look like. " +
            "This can help you better know your real emotions or learn how to create those emotions for acting purposes. " +
            "You can also load the photos of other person’s face like your partner, friend, parent, child, .. . " +
            "Studying their facial expression combinations help you better understand their real emotions and " +
            "better communicate with them.\n" +
            "After learning what happens to the brows, the eyes, and the mouth for each emotion, try to make that full emotion " +
            "and take a photo of your face. Do the same thing for each of the full surprise, fear, disgust, contempt, anger, " +
            "happiness, and sadness emotion. Tap the Use Photo button and load each photo to the corresponding emotion. " +
            "Then tap the Training button. Now you should be able to make various combinations of your emotions.\n" +
            "For better results, try to keep your head in the same position in all photos. Also, try to keep your head in a " +
            "straight normal position. Abnormal head positions include chin up, chin down, tilting of the head to the right " +
            "or left, face turns to the right or left, face too close to the camera. The app will automatically split the " +
            "photo to separate your brows, eyes, and mouth. If you are not satisfied with the results, you " +
            "can help the app improve the results by manually setting the split lines.\n" +
            "You can save the desired facial expression combinations to your device's photo library. " +
            "You may want to convert those photos into stickers using some third party app. You can then use your " +
            "real face emojis when texting to people.\n" +
            "The premium version also removes all ads from the app.";
    builder.setMessage(message);
    builder.setCancelable(true);
    builder.setPositiveButton(
            "OK",
            new DialogInterface.OnClickListener() {
             public void onClick(DialogInterface dialogInterface, int i) {
              dialogInterface.cancel();
             }
            });
    builder.show();
   }
  });

  policy_button.setOnClickListener(new View.OnClickListener() {
   @Override
   public void onClick(View v) {
    moreDialog.dismiss();
    Uri uri = Uri.parse("http://policy.example/PolicyFiles/policy_making_facial_expressions.html");
    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    try {
     startActivity(intent);
    } catch (Exception e) {
     e.printStackTrace();
    }
   }
  });

  cancel_button.setOnClickListener(new View.OnClickListener() {
   public void onClick(View view) {
    moreDialog.cancel();
   }
  });

  moreDialog.show();
 }

 /**
  * Builds the client with this activity as the purchases listener and connects it. On a successful
  * connection it loads SKU details, resets the premium flag to false and queries owned purchases.
  * handlePurchase sets the flag back if the premium product is owned. Between the reset and the
  * query reply, the flag reads false.
  */
 private void setupBillingClient() {
  mBillingClient = BillingClient.newBuilder(this)
          .enablePendingPurchases()
          .setListener(this)
          .build();
  mBillingClient.startConnection(new BillingClientStateListener() {
   @Override
   public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
     // The BillingClient is ready.
     getAvailableProducts();
     // The reset is persisted, so premium stays off in preferences unless the following query
     // returns the purchase.
     setIsPremium(false);
     queryPurchases();
    }
   }

   // Nothing reconnects after a disconnect; onResume checks isReady before querying.
   @Override
   public void onBillingServiceDisconnected() {
   }
  });
 }

 /**
  * The query is asynchronous. mSkuDetailsList is replaced only on an OK response, so a failed
  * query keeps the earlier list, which is empty at startup.
  */
 private void getAvailableProducts() {
  if (mBillingClient.isReady()) {
   SkuDetailsParams skuDetailsParams = SkuDetailsParams.newBuilder()
           .setSkusList(mSkuList)
           .setType(BillingClient.SkuType.INAPP)
           .build();

   mBillingClient.querySkuDetailsAsync(skuDetailsParams, new SkuDetailsResponseListener() {
    @Override
    public void onSkuDetailsResponse(@NonNull BillingResult billingResult, List<SkuDetails> list) {
     if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
      mSkuDetailsList = list;
     }
    }
   });
  }
 }

 /**
  * Uses the first details entry, which is the premium product because mSkuList holds only that ID.
  * Returns the store's formatted price string, or an empty string before details arrive.
  */
 public String getProductPrice() {
  String price = "";
  if (mSkuDetailsList.size() > 0) {
   SkuDetails details = mSkuDetailsList.get(0);
   price = details.getPrice();
   return price;
  }

  return price;
 }

 /**
  * Passes every returned in-app purchase to handlePurchase. A null list on OK counts as no
  * purchases. A non-OK response leaves the premium flag as it was before the query.
  */
 private void queryPurchases() {
  mBillingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
   @Override
   public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, List<Purchase> list) {
    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
     if (list == null) {
      return;
     }

     for (Purchase purchase : list) {
      handlePurchase(purchase);
     }
    }
   }
  });
 }


 /**
  * Looks up the cached details by product ID; without a match, no billing flow starts and the user
  * gets no feedback.
  */
 private void doPurchase(String productId) {
  // Find product details
  SkuDetails selectedSkuDetails = null;
  for (SkuDetails skuDetails : mSkuDetailsList) {
   if (productId.equals(skuDetails.getSku())) {
    selectedSkuDetails = skuDetails;
    break;
   }
  }

  if (selectedSkuDetails != null) {
   // Launch billing flow
   BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
           .setSkuDetails(selectedSkuDetails)
           .build();

   mBillingClient.launchBillingFlow(this, billingFlowParams);
  }
 }

 /**
  * Receives the result of the flow started by doPurchase. Only an OK response with a list grants
  * anything; cancels and errors leave state unchanged.
  */
 @Override
 public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> list) {
  if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
          && list != null) {
   for (Purchase purchase : list) {
    handlePurchase(purchase);
   }
  } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
   // The user cancelled the purchase flow; nothing to do.
  }
 }

 /**
  * Grants premium only for the PURCHASED state when the first product ID matches SKU_PREMIUM. It
  * then acknowledges the purchase if not yet done, because Play Billing refunds in-app purchases
  * that stay unacknowledged. A pending purchase grants nothing here.
  */
 void handlePurchase(Purchase purchase) {
  // Purchase retrieved from queryPurchasesAsync or onPurchasesUpdated.
  if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
   // Grant entitlement to the user.
   String productID = purchase.getSkus().get(0);
   if (SKU_PREMIUM.equals(productID)) {
    doRemoveAds();
   }

   // Acknowledge the purchase if it hasn't already been acknowledged.
   if (!purchase.isAcknowledged()) {
    AcknowledgePurchaseParams acknowledgePurchaseParams =
            AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();

    // The result arrives in this activity's onAcknowledgePurchaseResponse.
    mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, this);
   }
  } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
   // Pending purchases are not granted yet.
  }

 }

 /**
  * Success is only logged. A failed acknowledgement is not retried here, but a later
  * queryPurchases finds the purchase still unacknowledged and handlePurchase tries again.
  */
 @Override
 public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
  if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
   Log.d("Hurraaaay", "Purchase acknowledged!");
  }
 }

 /**
  * Updates the field and persists it with a synchronous commit; it does not change ad visibility
  * itself.
  */
 public void setIsPremium(boolean value) {
  mIsPremium = value;

  SharedPreferences shp = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
  SharedPreferences.Editor shpEditor = shp.edit();
  shpEditor.putBoolean("isPremium", mIsPremium);
  shpEditor.commit();
 }

 /**
  * Hides the banner at once and stores premium, which also stops showAnInterstitialAd from
  * counting for the rest of the session.
  */
 public void doRemoveAds() {
  View adsContainer = findViewById(R.id.adView);
  adsContainer.setVisibility(View.GONE);

  setIsPremium(true);
 }

 /**
  * Counts launches until the review prompt is requested. Example: a stored launchCount of 8
  * becomes 9 and is saved; the next launch reaches 10, requests the review flow, sets
  * hasAskedRating and saves 0. After that the whole block is skipped, so the count stops changing.
  */
 public void askRating() {
  SharedPreferences shp = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
  boolean hasAskedForRating = shp.getBoolean("hasAskedRating", false);
  if (!hasAskedForRating) {
   // If the user hasn't been asked for rating before
   SharedPreferences.Editor shpEditor = shp.edit();

   int launchCount = shp.getInt("launchCount", 0) + 1;

   if (launchCount == 10) {
    ReviewManager manager = ReviewManagerFactory.create(this);
    Task<ReviewInfo> request = manager.requestReviewFlow();
    // Both review tasks are asynchronous. The preference below is marked as soon as the request
    // starts, whether or not the dialog ever appears.
    request.addOnCompleteListener(task -> {
     try {
      if (task.isSuccessful()) {
       // We can get the ReviewInfo object
       ReviewInfo reviewInfo = task.getResult();
       Task<Void> flow = manager.launchReviewFlow(this, reviewInfo);
       flow.addOnCompleteListener(task1 -> {
        // The flow has finished. The API does not indicate whether the user
        // reviewed or not, or even whether the review dialog was shown. Thus, no
        // matter the result, we continue our app flow.
       });
      }
     } catch (Exception e) {
      e.printStackTrace();
     }
    });
    shpEditor.putBoolean("hasAskedRating", true);
    launchCount = 0;
   }

   // Written on every launch until the prompt, holding either the incremented count or 0 once the
   // prompt has been requested.
   shpEditor.putInt("launchCount", launchCount);
   shpEditor.commit();
  }
 }


}
