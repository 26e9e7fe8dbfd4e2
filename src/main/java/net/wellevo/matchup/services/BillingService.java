/*
 * Wraps an in-app billing processor for subscription purchases. Init creates the processor only
 * when Google Play is installed. The billing callbacks then mark the user as subscribed in the
 * preferences view model whenever any known subscription product is active. Purchases start from
 * the current activity after a Handler is installed there; the Handler forwards activity results
 * back to the processor. The price getters read store listing text and fall back to fixed strings
 * when no details are available.
 */
package net.wellevo.matchup.services;

import android.content.Context;
import android.content.Intent;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;

import net.wellevo.matchup.common.R;
import net.wellevo.matchup.dialogscheduler.common.Utils;
import net.wellevo.matchup.helpers.MatchupCrouton;
import net.wellevo.matchup.interfaces.IActivityHandler;
import net.wellevo.matchup.libs.crouton.Style;
import net.wellevo.matchup.viewmodels.ContextProvider;
import net.wellevo.matchup.viewmodels.MainViewModel;

public class BillingService extends ServiceBase implements com.anjlab.android.iab.v3.BillingProcessor.IBillingHandler {

    private static final String TAG = BillingService.class.getSimpleName();

    /**
     * Stays null until Init runs on a device with Play installed; each use checks for null,
     * directly or through initSubscriptions.
     */
    private  BillingProcessor mBillingProcessor;


    @Override
    public void Init() {
        Context context = ContextProvider.getApplicationContext();
        // Without Play no processor is created, so the purchase methods do nothing and the price
        // getters return their fallbacks.
        if (Utils.isGooglePlayInstalled(context)) {
            // A processor that has not finished initializing is replaced, while a ready one is
            // kept, so repeated Init calls do not reconnect.
            if (mBillingProcessor == null || !mBillingProcessor.isInitialized()) {
                mBillingProcessor = new BillingProcessor(context, LICENSE_KEY, this);
            }
        }
    }


    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        if (mBillingProcessor != null) {
            // Any known subscription product refreshes the subscribed flag. Other product ids skip
            // that step but still show the thank-you message.
            if (SKU_MONTHLY_SUBSCRIPTION_3.equals(productId)
                    ||SKU_THREE_MONTHLY_SUBSCRIPTION_3.equals(productId)
                    ||SKU_MONTHLY_SUBSCRIPTION_1.equals(productId)
                    ||SKU_THREE_MONTHLY_SUBSCRIPTION_6.equals(productId)
                    ||SKU_MONTHLY_SUBSCRIPTION_6.equals(productId)
                    ||SKU_YEARLY_SUBSCRIPTION_7.equals(productId)
                    ||SKU_MONTHLY_SUBSCRIPTION_7.equals(productId)) {
                initSubscriptions(mBillingProcessor);
            }
            // Posted through runOnUi so the confirmation message is displayed from the UI thread.
            ContextProvider.getActivityContext().runOnUi(new Runnable() {
                @Override
                public void run() {
                    MatchupCrouton.makeText(ContextProvider.getActivityContext(), ContextProvider.getApplicationContext().getString(R.string.thanks_for_purchasing_guyz_plus), Style.CONFIRM)
                            .show();
                }
            });
        }
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {

    }

    @Override
    public void onBillingInitialized() {
        // initSubscriptions does its own null check, so none is needed here.
        initSubscriptions(mBillingProcessor);
    }


    @Override
    public void onPurchaseHistoryRestored() {
        if(mBillingProcessor != null) {
            initSubscriptions(mBillingProcessor);
        }
    }

    public void subscribeMonthlySubscriptionVersion7(){
        if(mBillingProcessor != null) {
            // The handler must be installed before subscribe so the purchase screen's result
            // reaches handleActivityResult.
            ContextProvider.getActivityContext().setHandler(new Handler());
            mBillingProcessor.
                    subscribe(ContextProvider.getActivityContext(), SKU_MONTHLY_SUBSCRIPTION_7);
        }

    }


    public void subscribeYearlySubscriptionVersion7(){
        if(mBillingProcessor != null) {
            ContextProvider.getActivityContext().setHandler(new Handler());
            mBillingProcessor.
                    subscribe(ContextProvider.getActivityContext(), SKU_YEARLY_SUBSCRIPTION_7);
        }
    }

    private static void initSubscriptions(BillingProcessor billingProcessor) {
        // Only ever sets the flag to true; finding no active subscription leaves the current value
        // unchanged.
        if (billingProcessor != null && hasActiveSubscription(billingProcessor)) {
            MainViewModel.getInstance().getPreferencesViewModel().setHasPurchasedSubscription(true);
        }
    }

    private static boolean hasActiveSubscription(BillingProcessor billingProcessor) {
        // Checks every known product version, so a subscription bought under an older product id
        // still counts as active.
        return billingProcessor.isSubscribed(SKU_MONTHLY_SUBSCRIPTION_1)
                || billingProcessor.isSubscribed(SKU_MONTHLY_SUBSCRIPTION_3)
                || billingProcessor.isSubscribed(SKU_MONTHLY_SUBSCRIPTION_6)
                || billingProcessor.isSubscribed(SKU_MONTHLY_SUBSCRIPTION_7)
                || billingProcessor.isSubscribed(SKU_THREE_MONTHLY_SUBSCRIPTION_3)
                || billingProcessor.isSubscribed(SKU_THREE_MONTHLY_SUBSCRIPTION_6)
                || billingProcessor.isSubscribed(SKU_YEARLY_SUBSCRIPTION_7);
    }

    public boolean isInitialized() {
        // Without Play, billing is reported as initialized even though no processor exists.
        if (!Utils.isGooglePlayInstalled(ContextProvider.getApplicationContext())){
            return true;
        }
        boolean isInitialized = false;
        // Otherwise readiness requires three things: the billing service is available, the
        // processor exists, and the processor has finished initializing.
        if (BillingProcessor.isIabServiceAvailable(ContextProvider.getApplicationContext()) && mBillingProcessor!=null) {
            isInitialized = mBillingProcessor.isInitialized();
        }
        return isInitialized;
    }

    @Override
    public void Destroy() {
    }

    private static final String SKU_MONTHLY_SUBSCRIPTION_1 = "monthly_subscription_version_1";

    private static final String SKU_MONTHLY_SUBSCRIPTION_3 = "monthly_subscription_version_3";
    private static final String SKU_MONTHLY_SUBSCRIPTION_6 = "monthly_subscription_version_6";
    private static final String SKU_MONTHLY_SUBSCRIPTION_7 = "monthly_subscription_version_7";

    private static final String SKU_THREE_MONTHLY_SUBSCRIPTION_3 = "three_monthly_subscription_version_3";
    private static final String SKU_THREE_MONTHLY_SUBSCRIPTION_6 = "three_monthly_subscription_version_6";
    private static final String SKU_YEARLY_SUBSCRIPTION_7 = "three_monthly_subscription_version_7";


    public String getOneMonthSubscriptionPrice(){
        // Fallback text, returned when there is no processor or no listing details for the monthly
        // product.
        String price = "4.90$";
        if (mBillingProcessor != null) {
            SkuDetails oneMonthDetails = mBillingProcessor.getSubscriptionListingDetails(SKU_MONTHLY_SUBSCRIPTION_7);

            if (oneMonthDetails != null) {
                price = oneMonthDetails.priceText;
            }
        }
        return price;
    }

    public String getYearlySubscriptionPrice() {
        // Same fallback rule as the monthly price, applied to the yearly product's listing.
        String price = "34.90$";
        if (mBillingProcessor != null) {
            SkuDetails yearlyDetails = mBillingProcessor.getSubscriptionListingDetails(SKU_YEARLY_SUBSCRIPTION_7);

            if (yearlyDetails != null) {
                price = yearlyDetails.priceText;


            }
        }
        return price;
    }

    @Override
    public void Finalize() {

    }
    /**
     * Receives activity results from the purchase flow and looks up the shared service through
     * ServiceProvider to reach its processor.
     */
    public static class Handler implements IActivityHandler{
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            BillingService billingSerivce = ServiceProvider.getInstance().getBillingService();
            if (billingSerivce.mBillingProcessor != null) {
                billingSerivce.mBillingProcessor.handleActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * License key passed to the BillingProcessor constructor in Init.
     */
    public static final String LICENSE_KEY = "YOUR_PLAY_LICENSE_KEY";

}
