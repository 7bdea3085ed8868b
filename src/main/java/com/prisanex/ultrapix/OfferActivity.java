/*
 * Shows a discount screen whose percentage comes from the "sale" int extra, and lets the user buy
 * "proversion" through BillingProcessor. A tap on the button first scans installed apps against
 * fixed name markers; a match shows an error code and closes the screen, otherwise the purchase
 * flow starts if one-time purchases are supported. The billing processor is initialized in
 * onCreate, receives purchase results through onActivityResult and is released in onDestroy. A
 * successful purchase only shows a toast asking for a restart, since the main screen reads the
 * purchase state when it is next created.
 */
package com.prisanex.ultrapix;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;

import java.util.List;

public class OfferActivity extends AppCompatActivity implements BillingProcessor.IBillingHandler {

    BillingProcessor billingProcessor;
    LinearLayout goProButton;
    Bundle extras;
    TextView saleText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offer);
        Intent intent = getIntent();
        extras = intent.getExtras();
        // The launching intent must carry extras, or this dereference fails; a missing "sale" key
        // reads as 0 and shows "0% Off".
        int salePercent = extras.getInt("sale");
        saleText = findViewById(R.id.txtb);
        saleText.setText(String.valueOf(salePercent) + "% Off");

        billingProcessor = new BillingProcessor(this, AppFile.licenseKey, this);
        billingProcessor.initialize();


        goProButton = findViewById(R.id.goPro);
        goProButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The app scan runs before any purchase. When one-time purchases are unsupported,
                // the tap does nothing visible.
                if(checkForCrackedApp()) {
                    finish();
                } else if (billingProcessor.isOneTimePurchaseSupported()) {
                    billingProcessor.purchase(OfferActivity.this, "proversion");
                }
            }
        });

    }

    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        Toast.makeText(this, "Thank You for purchasing the Pro version. Please Restart the App to remove ads", Toast.LENGTH_LONG).show();

    }

    @Override
    public void onBillingInitialized() {
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
        Toast.makeText(this, "Billing Failed ", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onPurchaseHistoryRestored() {
    }

    @Override
    protected void onActivityResult(int i, int i2, Intent intent) {

        // The billing processor consumes results that belong to its purchase flow; anything else
        // goes to the default handling.
        if (!this.billingProcessor.handleActivityResult(i, i2, intent)) {
            super.onActivityResult(i, i2, intent);
        }
    }

    @Override
    public void onDestroy() {
        if (billingProcessor != null) {
            billingProcessor.release();
        }
        super.onDestroy();
    }

    /**
     * Checks each installed app in order and returns on the first match, showing codes 501 to 506.
     * The markers are tested against ApplicationInfo.name and the package name. A null name makes
     * the first test throw, and the empty catch then skips every test for that package, including
     * the package-only checks for 504 and 505. After the loop, hasPatcherInstalled adds code 509.
     */
    public boolean checkForCrackedApp() {

        PackageManager pm = getPackageManager();
        List<ApplicationInfo> packs = pm.getInstalledApplications(PackageManager.GET_META_DATA);


        for (ApplicationInfo pi : packs) {
            String appName = pi.name;
            String packageName = pi.packageName;


            try {
                if (appName.contains("LuckyApp") && packageName.contains("luckypatcher")) {
                    // Cracked app used
                    Toast.makeText(this, "Please reinstall the App, Error Code - 501", Toast.LENGTH_LONG).show();
                    return true;


                } else if (appName.contains("LuckyApp") && packageName.contains("ru.")) {
                    // Cracked app used
                    Toast.makeText(this, "Please reinstall the App, Error Code - 502", Toast.LENGTH_LONG).show();
                    return true;

                } else if (appName.contains("com.lp.LuckyApp")) {
                    // Cracked app used
                    Toast.makeText(this, "Please reinstall the App, Error Code - 503", Toast.LENGTH_LONG).show();
                    return true;

                } else if (packageName.contains("luckypatcher")) {
                    // Cracked app used
                    Toast.makeText(this, "Please reinstall the App, Error Code - 504", Toast.LENGTH_LONG).show();
                    return true;

                } else if (packageName.contains("madkite.freedom")) {
                    // Cracked app used
                    Toast.makeText(this, "Please reinstall the App, Error Code - 505", Toast.LENGTH_LONG).show();
                    return true;

                }else if (appName.contains("LuckyApp") && packageName.contains(AppFile.patcherPackageMarker)) {
                    // Cracked app used
                    Toast.makeText(this, "Please reinstall the App, Error Code - 506", Toast.LENGTH_LONG).show();
                    return true;

                }
            } catch (Exception f) {

            }

            // Logs the launch intent of every installed app that did not match.
            Log.d("pack", "Launch Activity :" + pm.getLaunchIntentForPackage(pi.packageName));
        }
        if(hasPatcherInstalled()) {
            Toast.makeText(this, "Please reinstall the App, Error Code - 509", Toast.LENGTH_LONG).show();
            return true;
        }
        return false;
    }

    /**
     * getApplicationInfo throws when the package is absent, which is turned into false.
     */
    private boolean isPackageInstalled(String packagename) {
        final PackageManager pm = getPackageManager();
        ApplicationInfo ai = null;
        try {
            ai = pm.getApplicationInfo(packagename, 0);
        } catch (final Exception e) {
            return false;
        }
        return ai != null;
    }

    /**
     * Exact package lookups for five fixed names, returning on the first one found.
     */
    private boolean hasPatcherInstalled() {
        if (isPackageInstalled("com.dimonvideo.luckypatcher"))
            return true;
        if (isPackageInstalled("com.chelpus.lackypatch"))
            return true;
        if (isPackageInstalled("com.android.vending.billing.InAppBillingService.LACK"))
            return true;
        if (isPackageInstalled("cc.cz.madkite.freedom"))
            return true;
        if (isPackageInstalled("cc.madkite.freedom"))
            return true;
        return false;
    }
}
