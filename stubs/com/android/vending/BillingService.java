/*
 * Robolectric hands the library this service when it binds the Play Store billing intent. The
 * static owned set is shared by every instance until reset(), and it is the only state that
 * getPurchases reads.
 */
package com.android.vending;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for Play's in-app billing service (IInAppBillingService, API 3), which these machines
 * lack. It answers unpaid: billing is supported, nothing is owned and a purchase is never made, so
 * the billing library reports an error. Only a test's own call to own() adds an owned product.
 */
public class BillingService extends IInAppBillingService.Stub {

    private static final int OK = 0;
    private static final int UNAVAILABLE = 3;
    private static final int ERROR = 6;
    private static final Set<String> owned = new LinkedHashSet<>();

    /** Registers the service with Robolectric as the Play Store's, where the library binds it. */
    public static void install(Application application) {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND")
                .setPackage("com.android.vending");
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", BillingService.class.getName()),
                new BillingService());
    }

    /** For a test's own call: the product counts as bought from then on. */
    public static void own(String productId) {
        owned.add(productId);
    }

    public static void reset() {
        owned.clear();
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && ("inapp".equals(type) || "subs".equals(type)) ? OK : UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
        return response(ERROR);
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                               String developerPayload) {
        return response(ERROR);
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type,
                               String continuationToken) {
        ArrayList<String> items = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        if ("inapp".equals(type)) {
            for (String productId : owned) {
                try {
                    data.add(new JSONObject().put("packageName", packageName)
                            .put("productId", productId).put("purchaseState", 0)
                            .put("purchaseToken", packageName + ":" + productId).toString());
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                items.add(productId);
                // Each signature here is empty, whereas the real service returns a signature for
                // every purchase's data string.
                signatures.add("");
            }
        }
        // The continuation token argument is ignored and none is ever returned, whereas the real
        // service pages long purchase lists through INAPP_CONTINUATION_TOKEN.
        Bundle bundle = response(OK);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return ERROR;
    }

    @Override
    public int stub(int apiVersion, String packageName, String type) {
        return UNAVAILABLE;
    }

    @Override
    public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus,
                                            String newSku, String type, String developerPayload) {
        return response(ERROR);
    }

    @Override
    public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku,
                                          String type, String developerPayload, Bundle extraParams) {
        return response(ERROR);
    }

    @Override
    public Bundle getPurchaseHistory(int apiVersion, String packageName, String type,
                                     String continuationToken, Bundle extraParams) {
        return response(ERROR);
    }

    @Override
    public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type,
                                             Bundle extraParams) {
        return isBillingSupported(apiVersion, packageName, type);
    }
}
