/*
 * Runs one billing-service call on a background thread and delivers the reply on the UI thread.
 * The request type chosen at construction picks both the service method and the payment-screen
 * callback. GET_SKU must therefore be built with the four-argument constructor, and BUY_SKU with
 * the six-argument one that adds the SKU and payload. The progress dialog, when one is set, is
 * closed before the callback runs.
 */
package com.telrarex.vkapp.task;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.telrarex.vkapp.PaymentActivity;

/**
 * Asks the billing service off the UI thread, then hands its reply to the payment screen: the
 * products' details for "GET_SKU" (run with the SKU bundle), a buy intent for "BUY_SKU".
 */
public class BillingTask extends AsyncTask {

    private final PaymentActivity activity;
    private final IInAppBillingService billingService;
    private final String packageName;
    private final String requestType;
    private String sku;
    private String payload;
    private ProgressDialog progressDialog;

    public BillingTask(PaymentActivity activity, IInAppBillingService billingService, String packageName, String requestType) {
        this.activity = activity;
        this.billingService = billingService;
        this.packageName = packageName;
        this.requestType = requestType;
    }

    public BillingTask(PaymentActivity activity, IInAppBillingService billingService, String packageName, String requestType,
                       String sku, String payload) {
        this(activity, billingService, packageName, requestType);
        this.sku = sku;
        this.payload = payload;
    }

    public void setProgressDialog(ProgressDialog progressDialog) {
        this.progressDialog = progressDialog;
    }

    /**
     * A failed call gives a reply with a non-zero RESPONSE_CODE, as the service's own errors do.
     */
    protected Bundle request(Object... params) {
        Bundle result = null;
        try {
            if ("GET_SKU".equals(requestType)) {
                result = billingService.getSkuDetails(3, packageName, "inapp", (Bundle) params[0]);
            } else if ("BUY_SKU".equals(requestType)) {
                result = billingService.getBuyIntent(3, packageName, sku, "inapp", payload);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // Covers a RemoteException, a null reply from the service and an unknown request type
        // alike; in each case the callback sees code 6.
        if (result == null) {
            result = new Bundle();
            result.putInt("RESPONSE_CODE", 6);
        }
        return result;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // Runs on a worker thread, so the service call does not block the UI.
        return request(params);
    }

    @Override
    protected void onPostExecute(Object result) {
        // Dismissed for every request type, even one that neither branch below handles.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // An unknown type gets no callback, so the screen hears nothing.
        if ("GET_SKU".equals(requestType)) {
            activity.onSkuDetails((Bundle) result);
        } else if ("BUY_SKU".equals(requestType)) {
            activity.onBuyIntent((Bundle) result);
        }
    }
}
