/*
 * Tests the payment screen opened from the feed menu. The first test waits for the store prices to
 * fill the one-week option. It then follows a purchase to its refusal alert and a video choice to
 * its "no video" toast, and checks that no subscription is stored. The second test stores an
 * expiry and checks that the screen's label shows it.
 */
package com.obletra.life_hackersha;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.telrarex.vkapp.PaymentActivity;
import com.telrarex.vkapp.util.SubscriptionStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest extends AppRun {


    /**
     * The menu click only records the intent, so the activity is built from it by hand.
     */
    private PaymentActivity openPayment() {
        shadowOf(feed).clickMenuItem(R.string.menu_item_payment);
        Intent opened = shadowOf(feed).getNextStartedActivity();
        return Robolectric.buildActivity(PaymentActivity.class, opened).setup().get();
    }

    @Test
    public void storePricesShowAndAnUnpaidPurchaseOrVideoEndsInAnError() throws Exception {
        PaymentActivity payment = openPayment();
        final RadioButton oneWeek = (RadioButton) payment.findViewById(R.id.payment_option_one_week);
        // The option stays disabled until the store prices arrive, and the label carries the
        // price.
        waitUntil(oneWeek::isEnabled);
        assertEquals("No ads for one week: 0.99 USD", oneWeek.getText().toString());

        oneWeek.setChecked(true);
        payment.findViewById(R.id.payment_pay_btn).performClick();
        // The buy request's progress dialog closes, and the refused purchase's alert follows it.
        waitUntil(() -> "The payment did not go through".equals(
                String.valueOf(shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage())));

        ((RadioButton) payment.findViewById(R.id.payment_option_short_time)).setChecked(true);
        // The short-time option shows a loading toast at once. After the main looper runs, it
        // reports that no video is available.
        payment.findViewById(R.id.payment_pay_btn).performClick();
        assertEquals("The video is loading…", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("No video is available now, try later", ShadowToast.getTextOfLatestToast());
        // Neither path stores a subscription.
        assertTrue(!new SubscriptionStore(payment).hasActiveSubscription());
    }

    @Test
    public void subscriptionShowsItsEnd() {
        // A stored expiry in the future makes the label visible with that expiry date.
        new SubscriptionStore(feed).saveSubscriptionExpiry(1893456000000L);
        TextView label = (TextView) openPayment().findViewById(R.id.payment_your_subs_label);
        assertEquals(View.VISIBLE, label.getVisibility());
        assertTrue(label.getText().toString().startsWith("No ads until 01.01.2030"));
    }
}
