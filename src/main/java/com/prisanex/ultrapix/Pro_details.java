/*
 * Presents the pro upgrade screen with a purchase button and a back button. The purchase path
 * scans installed apps against fixed markers; a match shows an error code and closes the screen,
 * otherwise "proversion" is bought through BillingProcessor when one-time purchases are supported.
 * Billing is initialized in onCreate, fed purchase results through onActivityResult and released
 * in onDestroy. Success only shows a toast, because the main screen checks the purchase on its
 * next creation.
 */
package com.prisanex.ultrapix;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;

import java.util.List;

public class Pro_details extends AppCompatActivity implements BillingProcessor.IBillingHandler {

    BillingProcessor billingProcessor;
    LinearLayout goProButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pro_details);

        billingProcessor = new BillingProcessor(this, AppFile.licenseKey, this);
        billingProcessor.initialize();


        goProButton = findViewById(R.id.goPro);
        goProButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The installed-app check comes first; when one-time purchases are unsupported,
                // the tap has no visible effect.
                if(checkForCrackedApp()) {
                    finish();
                } else if (billingProcessor.isOneTimePurchaseSupported()) {
                    billingProcessor.purchase(Pro_details.this, "proversion");
                }
            }
        });

        // Gives the in-layout back control the same behavior as the system back button.
        findViewById(R.id.backToMain).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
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

        // Purchase results are passed to the billing processor first, and only unconsumed results
        // reach the default handler.
        if (!this.billingProcessor.handleActivityResult(i, i2, intent)) {
            super.onActivityResult(i, i2, intent);
        }
    }

    @Override
    public void onDestroy() {
        // Releasing the billing processor when the screen is destroyed keeps it tied to this
        // screen's lifetime.
        if (billingProcessor != null) {
            billingProcessor.release();
        }
        super.onDestroy();
    }

    /**
     * Walks the installed apps and stops at the first one whose ApplicationInfo.name or package
     * name matches a marker, showing codes 501 to 506. A package whose name is null throws on the
     * first contains call, and the empty catch skips its remaining tests, such as the package-only
     * checks behind 504 and 505. If no package matches, the exact-name lookup adds code 509.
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

            // Logged for each package that passed through the marker tests without a match.
            Log.d("pack", "Launch Activity :" + pm.getLaunchIntentForPackage(pi.packageName));
        }
        if(hasPatcherInstalled()) {
            Toast.makeText(this, "Please reinstall the App, Error Code - 509", Toast.LENGTH_LONG).show();
            return true;
        }
        return false;
    }

    /**
     * A missing package makes getApplicationInfo throw, which is reported as not installed.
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
     * Tries five exact package names in turn and returns true at the first one installed.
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
