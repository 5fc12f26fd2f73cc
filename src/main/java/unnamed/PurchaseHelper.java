/*
 * The remove-ads purchase: a dialog that starts the store's purchase flow and tells the screen
 * the outcome (a failure goes to the screen's BillingListener).
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import com.air.caster.R;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public class PurchaseHelper {
    public static final String REMOVE_ADS = "remove_ads";
    /**
     * One billing client, made when the class loads, is shared by every dialog this class shows.
     */
    private static final BillingClient billing = new BillingClient();

    public static void showPurchaseDialog(Activity activity, String source, Function0<Unit> onPurchased) {
        // Logged when the dialog is built, so a showing counts even if cancelled.
        AppUtils.logEvent("purchase_dialog", source, null);
        AlertHelper.showDialog(new AlertDialog.Builder(activity).setTitle(R.string.remove_ads).setMessage(R.string.remove_ads_message)
                .setPositiveButton(R.string.buy, (dialog, which) -> {
                    // The purchase flow starts only when the buy button is tapped.
                    BillingResult result = billing.launchBillingFlow(activity, REMOVE_ADS);
                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        // The ads-removed flag is stored before onPurchased runs, so the callback
                        // already reads it.
                        activity.getSharedPreferences(AdPreferences.PREFERENCES, Context.MODE_PRIVATE).edit()
                                .putBoolean(AdPreferences.KEY_ADS_REMOVED, true).apply();
                        // Any response other than OK goes to the activity only if it implements
                        // BillingListener; otherwise it is dropped.
                        onPurchased.invoke();
                    } else if (activity instanceof ApplicationInformationInterface.BillingListener) {
                        ((ApplicationInformationInterface.BillingListener) activity)
                                .onBillingError(result.getResponseCode(), result.getDebugMessage());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null).create(), activity);
    }
}
