/*
 * Settings screen that binds the rows of the settings layout to actions, keeps the sound, volume
 * and photo quality options in the shared config, and sells one "removead" in-app product through
 * the Play Billing client. onCreate wires listeners, loads stored settings, connects billing and
 * then hides the ad rows if ads are already off. A purchase comes back through onPurchasesUpdated
 * into handlePurchase, which acknowledges it, switches ads off in the config and in Globals, and
 * restarts CameraActivity. The privacy and purchase panels are overlays in this same layout, and
 * back handling closes them one at a time before leaving.
 */
package com.velmelix.icamera.cameraios.iphonecamera;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.camera.ios.base.common.helpers.ActivityExtensions;
import app.camera.ios.base.common.helpers.Globals;
import app.camera.ios.base.common.helpers.RateDialogs;
import app.camera.ios.base.common.helpers.RateHelper;
import app.camera.ios.base.common.helpers.ViewExtensions;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.suke.widget.SwitchButton;

import d.i.a.l.Views;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.Unit;

public final class SettingActivity extends AppCompatActivity implements PurchasesUpdatedListener {

    /**
     * Created in setupBilling and shared by buyRemoveAds, handlePurchase and
     * consumeRemoveAdPurchases, so those methods depend on setupBilling having run first.
     */
    public BillingClient billingClient;
    public final RateHelper rateHelper = new RateHelper();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any of the setup methods below, since each of them looks
        // up views by id.
        setContentView(R.layout.activity_setting);
        setupClickListeners();
        setupQualitySetting();
        setupSwitches();
        // Billing is set up before the buy button gets its listener, so billingClient is already
        // assigned by the time a tap can reach buyRemoveAds.
        setupBilling();

        Button buyButton = findViewById(R.id.btn_buy);
        if (buyButton != null) {
            ViewExtensions.onClick(buyButton, 500L, () -> {
                buyRemoveAds();
                return Unit.INSTANCE;
            });
        }
        // Runs after the listeners are attached, so it only hides the ad rows and leaves their
        // handlers in place.
        hideAdsIfPurchased();
    }

    // Queries the "removead" product and starts the purchase flow when a network is available
    public final void buyRemoveAds() {
        Button buyButton = findViewById(R.id.btn_buy);
        // The network check is made through the buy button's view, so the lookup of that view has
        // to come first.
        Boolean connected = buyButton == null ? null : ViewExtensions.hasNetwork(buyButton);
        if (connected) {
            try {
                List<String> skuList = new ArrayList<>();
                skuList.add("removead");
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(skuList);
                params.setType("inapp");
                if (billingClient != null) {
                    // The query is asynchronous; the first returned product is used for the
                    // purchase flow, and an empty or null list means no flow starts.
                    billingClient.querySkuDetailsAsync(params.build(), (billingResult, skuDetailsList) -> {
                        if (skuDetailsList != null && skuDetailsList.size() > 0) {
                            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                    .setSkuDetails(skuDetailsList.get(0))
                                    .build();
                            if (billingClient != null) {
                                // The outcome of the flow arrives later in onPurchasesUpdated, not
                                // here.
                                billingClient.launchBillingFlow(this, flowParams);
                            }
                        }
                    });
                }
            } catch (Exception e) {
                Toast.makeText(this, "Try agian", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, "No internet, Try agian", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Each switch is set from the stored config before its listener is attached, so the initial
     * setChecked does not write the same value back; after that, every toggle is saved at once.
     */
    public final void setupSwitches() {
        SwitchButton soundSwitch = findViewById(R.id.check_sound);
        if (soundSwitch != null) {
            soundSwitch.setChecked(ActivityExtensions.getConfig(this).getSoundEnabled());
            soundSwitch.setOnCheckedChangeListener((view, isChecked) ->
                    ActivityExtensions.getConfig(this).setSoundEnabled(isChecked));
        }

        SwitchButton volumeSwitch = findViewById(R.id.check_volume);
        if (volumeSwitch != null) {
            volumeSwitch.setChecked(ActivityExtensions.getConfig(this).getVolumeEnabled());
            volumeSwitch.setOnCheckedChangeListener((view, isChecked) ->
                    ActivityExtensions.getConfig(this).setVolumeEnabled(isChecked));
        }
    }

    public final void setupClickListeners() {
        RelativeLayout iapClick = findViewById(R.id.iap_click);
        if (iapClick != null) {
            // The purchase panel opens only while the config still shows ads; once ads are off,
            // tapping this row does nothing.
            ViewExtensions.clickWithDebounce(iapClick, 500L, () -> {
                if (ActivityExtensions.getConfig(this).getShowAds()) {
                    LinearLayout iapLayout = findViewById(R.id.rlIap);
                    if (iapLayout != null) {
                        Views.beVisible(iapLayout);
                    }
                }
                return Unit.INSTANCE;
            });
        }

        findViewById(R.id.rate).setOnClickListener(view -> rateHelper.rateApp(this));

        LinearLayout back = findViewById(R.id.back);
        if (back != null) {
            // Routes through onBackPressed so this button closes open overlays in the same order
            // as the system back key.
            ViewExtensions.onSingleClick(back, 500L, () -> {
                onBackPressed();
                return Unit.INSTANCE;
            });
        }

        RelativeLayout adsAll = findViewById(R.id.ads_all);
        if (adsAll != null) {
            ViewExtensions.clickWithDebounce(adsAll, 500L, () -> {
                // The confirmation dialog gets an OpenPlayStoreAction as its accept action, so the
                // Play Store opens only after the user confirms.
                new d.i.a.k.ConfirmationDialog(this, "Open Google Play to download app?",
                        new OpenPlayStoreAction(this));
                return Unit.INSTANCE;
            });
        }

        RelativeLayout share = findViewById(R.id.share);
        if (share != null) {
            share.setOnClickListener(view -> ActivityExtensions.shareApp(this));
        }
        RelativeLayout moreApp = findViewById(R.id.more_app);
        if (moreApp != null) {
            moreApp.setOnClickListener(view -> new d.i.a.k.ConfirmationDialog(this, "Open Google Play to download app?",
                    () -> {
                        ActivityExtensions.openPlaystore(this, "N-HStudio");
                        return Unit.INSTANCE;
                    }));
        }
        RelativeLayout rate2 = findViewById(R.id.rate2);
        if (rate2 != null) {
            // The label "Pro Version" is passed to the rate dialog only when the config says ads
            // are off.
            rate2.setOnClickListener(view -> RateDialogs.showRateDialog(
                    this, !ActivityExtensions.getConfig(this).getShowAds() ? "Pro Version" : ""));
        }
        RelativeLayout privacyApp = findViewById(R.id.privacy_app);
        if (privacyApp != null) {
            // The policy panel is shown in place inside this screen; it is hidden again by
            // back_privacy or by onBackPressed.
            privacyApp.setOnClickListener(view ->
                    findViewById(R.id.rlPolicy).setVisibility(View.VISIBLE));
        }
        ImageView backPrivacy = findViewById(R.id.back_privacy);
        ViewExtensions.onClick(backPrivacy, 500L, () -> {
            // Resetting the purchase only applies when the product id is the static test id
            if ("removead".equals("android.test.purchased")) {
                consumeRemoveAdPurchases();
            }
            RelativeLayout policyLayout = findViewById(R.id.rlPolicy);
            if (policyLayout != null) {
                policyLayout.setVisibility(View.GONE);
            }
            return Unit.INSTANCE;
        });
    }

    /**
     * Builds the client with this activity as purchase listener and with pending purchases
     * enabled, then connects. The price text is filled in only after setup reports response code 0
     * (OK).
     */
    public final void setupBilling() {
        BillingClient.Builder builder = BillingClient.newBuilder(this);
        builder.setListener(this);
        builder.enablePendingPurchases();
        billingClient = builder.build();

        if (billingClient != null) {
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult.getResponseCode() == 0) {
                        List<String> skuList = new ArrayList<>();
                        skuList.add("removead");
                        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                        params.setSkusList(skuList);
                        params.setType("inapp");
                        if (billingClient != null) {
                            // Fills price_piap from the first result of the "removead" query; any
                            // exception, such as an empty list, is swallowed and leaves the text
                            // as it was.
                            billingClient.querySkuDetailsAsync(params.build(), (result, skuDetailsList) -> {
                                try {
                                    TextView pricePiap = findViewById(R.id.price_piap);
                                    if (pricePiap != null) {
                                        pricePiap.setText(skuDetailsList.get(0).b().toString());
                                    }
                                } catch (Exception e) {
                                }
                            });
                        }

                        List<String> skuList1 = new ArrayList<>();
                        skuList1.add("removeadnosale");
                        SkuDetailsParams.Builder params1 = SkuDetailsParams.newBuilder();
                        params1.setSkusList(skuList1);
                        params1.setType("inapp");
                        if (billingClient != null) {
                            // Same lookup for "removeadnosale", shown in price_fake, so the two
                            // products can appear side by side on the purchase panel.
                            billingClient.querySkuDetailsAsync(params1.build(), (result, skuDetailsList) -> {
                                try {
                                    TextView priceFake = findViewById(R.id.price_fake);
                                    if (priceFake != null) {
                                        priceFake.setText(skuDetailsList.get(0).b().toString());
                                    }
                                } catch (Exception e) {
                                }
                            });
                        }
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                }
            });
        }
    }

    /**
     * Hides both ad-related rows (ads_all and iap_click) when the config says ads are off; when
     * ads are still shown, nothing changes.
     */
    public final void hideAdsIfPurchased() {
        if (!ActivityExtensions.getConfig(this).getShowAds()) {
            RelativeLayout adsAll = findViewById(R.id.ads_all);
            if (adsAll != null) {
                Views.beGone(adsAll);
            }
            RelativeLayout iapClick = findViewById(R.id.iap_click);
            if (iapClick != null) {
                Views.beGone(iapClick);
            }
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult p0, List<Purchase> list) {
        // Response code 0 (OK) with a list hands each purchase to handlePurchase; code 7 (item
        // already owned) turns ads off directly without acknowledging anything; any other code,
        // such as a cancel, is ignored.
        if (p0.getResponseCode() == 0 && list != null) {
            for (Purchase purchase : list) {
                handlePurchase(purchase);
            }
        } else if (p0.getResponseCode() == 7) {
            ActivityExtensions.getConfig(this).setAdsEnabled(false);
        }
    }

    /**
     * Acknowledges every purchase it receives, whatever its product or state, and ignores the
     * result. Ads are switched off only for "removead" in purchase state 1 (purchased).
     */
    public final void handlePurchase(Purchase purchase) {
        AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();
        if (billingClient != null) {
            billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {
            });
        }
        if ("removead".equals(purchase.getSku()) && purchase.getPurchaseState() == 1) {
            // Both Globals and the persisted config are updated, so the change is seen in memory
            // now and after a restart.
            Globals.setPurchased(true);
            ActivityExtensions.getConfig(this).setAdsEnabled(false);
            // Restart the camera screen so it comes back without ads
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                try {
                    Intent intent = new Intent(this, CameraActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                } catch (Exception ignored) {
                }
            }, 500L);
        }
    }

    /**
     * Reads the owned in-app purchases from the client's local query and consumes each "removead"
     * one with a toast; consume results are ignored and any exception, including an unset client,
     * is swallowed.
     */
    public final void consumeRemoveAdPurchases() {
        try {
            List<Purchase> items = billingClient.queryPurchases("inapp").getPurchasesList();
            for (Purchase item : items) {
                if ("removead".equals(item.getSku())) {
                    Toast.makeText(this, "Reset IAP", Toast.LENGTH_SHORT).show();
                    ConsumeParams consumeParams = ConsumeParams.newBuilder()
                            .setPurchaseToken(item.getPurchaseToken())
                            .build();
                    billingClient.consumeAsync(consumeParams, (billingResult, purchaseToken) -> {
                    });
                }
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Boolean.TRUE.equals treats a null rated flag as not rated, so the rate row stays visible
        // in that case.
        if (Boolean.TRUE.equals(ActivityExtensions.getConfig(this).getRated())) {
            RelativeLayout rate = findViewById(R.id.rate);
            if (rate != null) {
                Views.beGone(rate);
            }
        }
        // One-shot flag set elsewhere: the purchase panel opens on this resume and the flag is
        // cleared so later resumes do not reopen it.
        if (Globals.getOpenIapOnResume()) {
            LinearLayout iapLayout = findViewById(R.id.rlIap);
            if (iapLayout != null) {
                Views.beVisible(iapLayout);
            }
            Globals.setOpenIapOnResume(false);
        }
    }

    @Override
    public void onBackPressed() {
        // Closes the innermost overlay first: the policy panel, then the purchase panel, and only
        // when neither is visible does the activity finish.
        RelativeLayout policyLayout = findViewById(R.id.rlPolicy);
        if (policyLayout != null && policyLayout.getVisibility() == View.VISIBLE) {
            policyLayout.setVisibility(View.GONE);
        } else {
            LinearLayout iapLayout = findViewById(R.id.rlIap);
            if (iapLayout != null && iapLayout.getVisibility() == View.VISIBLE) {
                Views.beGone(iapLayout);
            } else {
                finish();
            }
        }
    }

    /**
     * The quality label is filled from the stored value before the row becomes clickable.
     */
    public final void setupQualitySetting() {
        updatePhotoQualityText(ActivityExtensions.getConfig(this).getPhotoQuality());
        findViewById(R.id.rlQuality).setOnClickListener(view -> {
            // Eleven choices from 100 down to 50 in steps of 5, each paired with its percent
            // label.
            ArrayList<d.i.a.o.RadioItem> qualityOptions = new ArrayList<>(Arrays.asList(
                    new d.i.a.o.RadioItem(100, "100%"),
                    new d.i.a.o.RadioItem(95, "95%"),
                    new d.i.a.o.RadioItem(90, "90%"),
                    new d.i.a.o.RadioItem(85, "85%"),
                    new d.i.a.o.RadioItem(80, "80%"),
                    new d.i.a.o.RadioItem(75, "75%"),
                    new d.i.a.o.RadioItem(70, "70%"),
                    new d.i.a.o.RadioItem(65, "65%"),
                    new d.i.a.o.RadioItem(60, "60%"),
                    new d.i.a.o.RadioItem(55, "55%"),
                    new d.i.a.o.RadioItem(50, "50%")
            ));
            // The dialog starts on the stored quality; the chosen value is cast to Integer and
            // saved, then shown, for example picking 85 stores 85 and shows "85%".
            new d.i.a.k.RadioGroupDialog(this, qualityOptions, ActivityExtensions.getConfig(this).getPhotoQuality(), 0, false, null,
                    it -> {
                        ActivityExtensions.getConfig(this).setPhotoQuality((Integer) it);
                        updatePhotoQualityText(((Number) it).intValue());
                        return Unit.INSTANCE;
                    });
        });
    }

    /**
     * Appends a percent sign to the number, so 90 becomes "90%".
     */
    public final void updatePhotoQualityText(int quality) {
        ((TextView) findViewById(R.id.tvPhotoQuality)).setText(quality + "%");
    }
}
