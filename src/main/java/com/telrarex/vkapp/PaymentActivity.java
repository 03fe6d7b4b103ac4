/*
 * Lets the user remove ads either by watching a rewarded video or by buying one of four paid
 * no-ads products through the in-app billing service. onCreate binds the billing service, and once
 * connected a GET_SKU task fetches prices, which onSkuDetails writes into the radio buttons. The
 * pay button either plays a rewarded ad or records pendingProductId and pendingPayload and starts
 * a BUY_SKU task. That task's buy intent goes through onBuyIntent, and onActivityResult checks the
 * result against those pending fields. Every grant goes through saveSubscription, which extends
 * the expiry held in SubscriptionStore and refreshes the label.
 */
package com.telrarex.vkapp;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.telrarex.common.BaseActivity;
import com.telrarex.common.util.DateFormatter;
import com.telrarex.vkapp.task.BillingTask;
import com.telrarex.vkapp.util.SubscriptionStore;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentActivity extends BaseActivity {

    private TextView yourSubsLabel;
    private RadioButton shortTimeRadio;
    private RadioButton oneWeekRadio;
    private RadioButton oneMonthRadio;
    private RadioButton threeMonthsRadio;
    private RadioButton sixMonthsRadio;
    private Button payButton;
    
    /**
     * Obtained in onCreate and driven through pause, resume and destroy by the lifecycle methods
     * below.
     */
    private RewardedVideoAd rewardedVideoAd;
    /**
     * True while a load request is in flight, so repeated pay clicks do not start overlapping
     * loads.
     */
    private boolean adLoading;

    private IInAppBillingService billingService;
    private String pendingProductId;
    private String pendingPayload;

    /**
     * Reacts to rewarded video events; only the loaded, rewarded and failed callbacks do any work.
     */
    private class RewardedAdListener implements RewardedVideoAdListener {

        @Override
        public void onRewardedVideoAdLoaded() {
            // A load starts only from a pay click, so the ad is shown as soon as it arrives rather
            // than waiting for a second click.
            adLoading = false;
            rewardedVideoAd.show();
        }

        @Override
        public void onRewardedVideoAdOpened() {
        }

        @Override
        public void onRewardedVideoStarted() {
        }

        @Override
        public void onRewardedVideoAdClosed() {
        }

        @Override
        public void onRewarded(RewardItem rewardItem) {
            // Grants time only for a reward of the DISABLE_AD_MINUTE type with a positive amount;
            // for example, a reward of 5 extends the subscription by 5 units of field 12.
            if (SubscriptionStore.DISABLE_AD_MINUTE.equals(rewardItem.getType()) && rewardItem.getAmount() > 0) {
                // REWARDED_VIDEO is stored as the order key, and refreshSubscriptionLabel later
                // reads it to lock the short-time option.
                saveSubscription(12, rewardItem.getAmount(), SubscriptionStore.REWARDED_VIDEO);
            }
        }

        @Override
        public void onRewardedVideoAdLeftApplication() {
        }

        @Override
        public void onRewardedVideoAdFailedToLoad(int errorCode) {
            adLoading = false;
            // Clears the flag so the next pay click may try loading again.
            showToast(getString(R.string.payment_rewarded_ad_loading_fail));
        }
    }

    private void loadRewardedAd() {
        // The flag is set after loadAd is called; both this and the listener callbacks run on the
        // UI thread.
        rewardedVideoAd.loadAd(getString(R.string.admob_rewarded_key), new AdRequest.Builder().build());
        adLoading = true;
    }

    // Extends the subscription end (or now, if none) by amount units of the given Calendar field.
    private void saveSubscription(int calendarField, int amount, String orderId) {
        SubscriptionStore store = new SubscriptionStore(getApplicationContext());
        long base;
        // Time stacks: an active subscription is extended from its current expiry, and otherwise
        // from the present moment.
        if (store.hasActiveSubscription()) {
            base = store.getSubscriptionExpiry();
        } else {
            base = (new Date()).getTime();
        }
        store.saveSubscriptionExpiry(SubscriptionStore.addToDate(base, calendarField, amount));
        store.setOrderKey(orderId);
        refreshSubscriptionLabel();
    }

    /**
     * Maps a purchased product ID to its duration: the week product adds 7 of field 6, and the
     * month products add 1, 3 or 6 of field 2. An unknown ID grants nothing.
     */
    private void grantSubscription(String productId, String orderId) {
        if (SubscriptionStore.NO_ADS_ONE_WEEK.equals(productId)) {
            saveSubscription(6, 7, orderId);
        } else if (SubscriptionStore.NO_ADS_ONE_MONTH.equals(productId)) {
            saveSubscription(2, 1, orderId);
        } else if (SubscriptionStore.NO_ADS_THREE_MONTHS.equals(productId)) {
            saveSubscription(2, 3, orderId);
        } else if (SubscriptionStore.NO_ADS_SIX_MONTHS.equals(productId)) {
            saveSubscription(2, 6, orderId);
        }
    }

    private void refreshSubscriptionLabel() {
        SubscriptionStore store = new SubscriptionStore(getApplicationContext());
        if (store.hasActiveSubscription()) {
            // While the active time came from a rewarded video, the short-time option is disabled
            // and unchecked and the one-month option is preselected; the pay click skips any radio
            // that is not enabled.
            if (SubscriptionStore.REWARDED_VIDEO.equals(store.getOrderKey())) {
                shortTimeRadio.setEnabled(false);
                shortTimeRadio.setChecked(false);
                oneMonthRadio.setChecked(true);
            }
            yourSubsLabel.setVisibility(View.VISIBLE);
            yourSubsLabel.setText(getString(R.string.payment_your_subs_label, DateFormatter.format(store.getSubscriptionExpiry())));
        } else {
            // This method never re-enables the short-time radio; only onCreate enables it.
            yourSubsLabel.setVisibility(View.GONE);
        }
    }

    /**
     * Response code 0 means success; each DETAILS_LIST entry is a JSON string with productId and
     * price. A matching radio gets its price label and is enabled, so a paid option becomes
     * payable only after its price has arrived.
     */
    public void onSkuDetails(Bundle skuDetails) {
        int response = skuDetails.getInt("RESPONSE_CODE");
        if (0 == response) {
            ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
            if (responseList != null) {
                for (String responseItem : responseList) {
                    try {
                        JSONObject resJson = new JSONObject(responseItem);
                        String productId = resJson.getString("productId");
                        String price = resJson.getString("price");
                        if (SubscriptionStore.NO_ADS_ONE_WEEK.equals(productId)) {
                            oneWeekRadio.setText(getString(R.string.payment_sub_one_week_label, price));
                            oneWeekRadio.setEnabled(true);
                        } else if (SubscriptionStore.NO_ADS_ONE_MONTH.equals(productId)) {
                            oneMonthRadio.setText(getString(R.string.payment_sub_one_month_label, price));
                            oneMonthRadio.setEnabled(true);
                        } else if (SubscriptionStore.NO_ADS_THREE_MONTHS.equals(productId)) {
                            threeMonthsRadio.setText(getString(R.string.payment_sub_three_months_label, price));
                            threeMonthsRadio.setEnabled(true);
                        } else if (SubscriptionStore.NO_ADS_SIX_MONTHS.equals(productId)) {
                            sixMonthsRadio.setText(getString(R.string.payment_sub_six_months_label, price));
                            sixMonthsRadio.setEnabled(true);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Lists the four product IDs under the ITEM_ID_LIST key; the bundle is passed to the GET_SKU
     * task once the service connects.
     */
    private Bundle buildSkuBundle() {
        ArrayList<String> skuList = new ArrayList<>();
        skuList.add(SubscriptionStore.NO_ADS_ONE_WEEK);
        skuList.add(SubscriptionStore.NO_ADS_ONE_MONTH);
        skuList.add(SubscriptionStore.NO_ADS_THREE_MONTHS);
        skuList.add(SubscriptionStore.NO_ADS_SIX_MONTHS);
        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
        return querySkus;
    }

    public void onBuyIntent(Bundle buyIntent) {
        // A missing response code defaults to -10, so an absent code counts as a failure.
        int response = buyIntent.getInt("RESPONSE_CODE", -10);
        PendingIntent pendingIntent = buyIntent.getParcelable("BUY_INTENT");
        if (0 == response && null != pendingIntent) {
            try {
                // Request code 4523 must match the value checked in onActivityResult, which is
                // where the purchase result comes back.
                startIntentSenderForResult(pendingIntent.getIntentSender(), 4523, new Intent(), 0, 0, 0);
            } catch (IntentSender.SendIntentException e) {
                showPurchaseError();
                e.printStackTrace();
            }
        } else {
            showPurchaseError();
        }
    }

    private void showPurchaseError() {
        showAlertMessage(getString(R.string.payment_error));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (4523 == requestCode) {
            // A missing RESPONSE_CODE extra defaults to 0, so only resultCode decides success in
            // that case.
            int activityResponse = data.getIntExtra("RESPONSE_CODE", 0);
            if (resultCode == Activity.RESULT_OK && 0 == activityResponse) {
                String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
                if (purchaseData != null && dataSignature != null) {
                    try {
                        JSONObject purchase = new JSONObject(purchaseData);
                        String orderId = purchase.getString("orderId");
                        String productId = purchase.getString("productId");
                        String packageName = purchase.getString("packageName");
                        String developerPayload = purchase.getString("developerPayload");
                        String token = purchase.getString("purchaseToken");
                        // Grants only when the package, product and payload all equal the values
                        // recorded on the pay click; any mismatch is ignored silently, with no
                        // grant and no error.
                        if (getPackageName().equals(packageName) && pendingProductId.equals(productId) && pendingPayload.equals(developerPayload)) {
                            grantSubscription(productId, orderId);
                            showAlertMessage(getString(R.string.payment_thank_you));
                            try {
                                // Consumes the purchase with billing API version 3 so the same
                                // product can be bought again; the pending values are reset only
                                // if the consume call succeeds.
                                billingService.consumePurchase(3, getPackageName(), token);
                                resetPending();
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        showPurchaseError();
                    }
                }
            } else {
                showPurchaseError();
            }
        }
    }

    /**
     * Sentinel values make the equality checks in onActivityResult fail while no purchase is
     * pending; onCreate calls this so the fields are never null when a result arrives.
     */
    private void resetPending() {
        pendingProductId = "just_nothing";
        pendingPayload = "just_nothing";
    }

    private void setupPayButton() {
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String selectedSku = null;
                // The rewarded option shows an ad that is already loaded; otherwise it tells the
                // user an ad is loading and starts a load unless one is already in flight, and the
                // listener shows the ad on arrival.
                if (shortTimeRadio.isEnabled() && shortTimeRadio.isChecked()) {
                    if (rewardedVideoAd.isLoaded()) {
                        rewardedVideoAd.show();
                    } else {
                        showToast(getString(R.string.payment_rewarded_ad_loading));
                        if (!adLoading) {
                            loadRewardedAd();
                        }
                    }
                } else {
                    // Takes the first paid option that is both enabled and checked; if none
                    // qualifies, the click does nothing.
                    if (oneWeekRadio.isEnabled() && oneWeekRadio.isChecked()) {
                        selectedSku = SubscriptionStore.NO_ADS_ONE_WEEK;
                    } else if (oneMonthRadio.isEnabled() && oneMonthRadio.isChecked()) {
                        selectedSku = SubscriptionStore.NO_ADS_ONE_MONTH;
                    } else if (threeMonthsRadio.isEnabled() && threeMonthsRadio.isChecked()) {
                        selectedSku = SubscriptionStore.NO_ADS_THREE_MONTHS;
                    } else if (sixMonthsRadio.isEnabled() && sixMonthsRadio.isChecked()) {
                        selectedSku = SubscriptionStore.NO_ADS_SIX_MONTHS;
                    }
                    if (selectedSku != null) {
                        // The payload built here travels with the purchase and must come back
                        // unchanged in developerPayload for the grant to happen.
                        String payload = SubscriptionStore.createOrderKey(getPackageName(), selectedSku);
                        BillingTask task = new BillingTask(
                                PaymentActivity.this, billingService, getPackageName(), "BUY_SKU", selectedSku, payload);
                        // Pending values are recorded before the task runs, so they are in place
                        // when the purchase result returns.
                        pendingProductId = selectedSku;
                        pendingPayload = payload;
                        ProgressDialog dialog = new ProgressDialog(PaymentActivity.this);
                        dialog.setTitle(R.string.payment_buy_subscription);
                        dialog.show();
                        // The task receives the progress dialog; nothing in this activity
                        // dismisses it.
                        task.setProgressDialog(dialog);
                        task.execute();
                    }
                }
            }
        });
    }

    private ServiceConnection billingConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Stored for the BUY_SKU and consume calls; it stays null until this callback runs.
            billingService = IInAppBillingService.Stub.asInterface(service);
            BillingTask task = new BillingTask(
                    PaymentActivity.this, billingService, getPackageName(), "GET_SKU");
            ProgressDialog dialog = new ProgressDialog(PaymentActivity.this);
            dialog.setTitle(R.string.payment_load_available_subs);
            dialog.show();
            task.setProgressDialog(dialog);
            task.execute(buildSkuBundle());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cleared so onDestroy does not unbind a connection that has already been lost.
            billingService = null;
        }
    };

    private void bindBillingService() {
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Android 5.0 and later reject implicit intents for binding services, so the intent names
        // the store's package explicitly.
        intent.setPackage("com.android.vending");
        bindService(intent, billingConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.payment);

        yourSubsLabel = findViewById(R.id.payment_your_subs_label);
        shortTimeRadio = findViewById(R.id.payment_option_short_time);
        // The short-time option starts enabled and checked; refreshSubscriptionLabel below may
        // then disable it for a rewarded-video subscription.
        shortTimeRadio.setEnabled(true);
        shortTimeRadio.setChecked(true);
        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        // The listener is attached before any load request, so the loaded and reward callbacks are
        // always received.
        rewardedVideoAd.setRewardedVideoAdListener(new RewardedAdListener());
        oneWeekRadio = findViewById(R.id.payment_option_one_week);
        oneMonthRadio = findViewById(R.id.payment_option_one_month);
        threeMonthsRadio = findViewById(R.id.payment_option_three_months);
        sixMonthsRadio = findViewById(R.id.payment_option_six_months);
        // Must run after every radio has been found, because it may uncheck the short-time radio
        // and check the one-month radio.
        refreshSubscriptionLabel();
        payButton = findViewById(R.id.payment_pay_btn);

        bindBillingService();
        setupPayButton();
        resetPending();
    }

    @Override
    public void onDestroy() {
        // The ad is destroyed before super.onDestroy; the unbind happens only if the service
        // connected.
        rewardedVideoAd.destroy(this);
        super.onDestroy();
        if (billingService != null) {
            unbindService(billingConnection);
        }
    }

    @Override
    public void onPause() {
        rewardedVideoAd.pause(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        rewardedVideoAd.resume(this);
        super.onResume();
    }
}
