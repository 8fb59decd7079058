package com.android.vending.billing;

import android.app.Activity;

/**
 * Stand-in for the app store's billing service, which cannot be reached here. It answers unpaid:
 * a purchase flow never completes, so the unlocker stays unbought. Only a test's own call to
 * setPurchased changes that.
 */
public class BillingService {

    public static final String UNLOCKER = "unlocker";

    public interface Listener {
        void onPurchasesUpdated();
    }

    private static boolean unlockerPurchased;
    private static Listener listener;

    public static void setListener(Listener purchasesListener) {
        listener = purchasesListener;
    }

    public static boolean isPurchased(String sku) {
        return UNLOCKER.equals(sku) && unlockerPurchased;
    }

    /**
     * The store is not reachable, so nothing is bought: returns false.
     */
    public static boolean launchPurchaseFlow(Activity activity, String sku) {
        return false;
    }

    /**
     * For tests only: records the purchase state the store would report and tells the listener.
     */
    public static void setPurchased(String sku, boolean purchased) {
        if (UNLOCKER.equals(sku)) {
            unlockerPurchased = purchased;
        }
        if (listener != null) {
            listener.onPurchasesUpdated();
        }
    }
}
