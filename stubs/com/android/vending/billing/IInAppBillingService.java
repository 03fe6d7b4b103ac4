// Stand-in for Google Play's billing service (IInAppBillingService): no store can be reached here.
// It answers as a store where nothing was bought: product details list the asked products with
// prices, and a buy intent or a consume is refused.
package com.android.vending.billing;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;

public interface IInAppBillingService {

    int BILLING_RESPONSE_RESULT_OK = 0;
    int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    abstract class Stub implements IInAppBillingService {

        /**
         * Whatever binder the system hands over (none under Robolectric), the stand-in store answers.
         */
        public static IInAppBillingService asInterface(IBinder binder) {
            return new Store();
        }
    }

    class Store extends Stub {

        /**
         * Prices here depend only on words in the product id: "week" gives 0.99 USD, and a name
         * with none of the words gives 1.99 USD; Google Play returns each product's own set price.
         */
        private static String price(String sku) {
            if (sku.contains("week")) {
                return "0.99 USD";
            } else if (sku.contains("three")) {
                return "4.99 USD";
            } else if (sku.contains("six")) {
                return "8.99 USD";
            }
            return "1.99 USD";
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            ArrayList<String> details = new ArrayList<>();
            for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                // Details here hold only productId, type and price; Google Play's details also
                // carry title and description.
                details.add("{\"productId\":\"" + sku + "\",\"type\":\"" + type + "\",\"price\":\"" + price(sku) + "\"}");
            }
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
            result.putStringArrayList("DETAILS_LIST", details);
            return result;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE);
            return result;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            return BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;
        }
    }
}
