/*
 * Robolectric tests of the two purchase screens, OfferActivity and Pro_details: the sale label,
 * the go-pro billing path, the cracked-app scan and its error codes, purchase callbacks and the
 * back button. setUp boots providers and billing before each test, and tearDown resets static
 * state, so the pro flag and owned purchases do not leak between tests. Fake packages are
 * installed through the shadow package manager, which checkForCrackedApp scans.
 */
package com.prisanex.ultrapix;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GoProTest {

    @Before
    public void setUp() throws Exception {
        AppHost.boot();
    }

    @After
    public void tearDown() throws Exception {
        AppHost.reset();
    }

    /** OfferActivity as a sale notification opens it. */
    private ActivityController<OfferActivity> offer(int sale) {
        // setup runs the whole create-to-resume lifecycle, so onCreate has already read the "sale"
        // extra.
        return Robolectric.buildActivity(OfferActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), OfferActivity.class).putExtra("sale", sale)).setup();
    }

    /**
     * Builds a minimal PackageInfo whose applicationInfo.name is what the cracked-app rules match;
     * passing null gives a package with no application name.
     */
    private static void install(String packageName, String applicationName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.name = applicationName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    private static void uninstall(String packageName) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).deletePackage(packageName);
    }

    private static void tapGoPro(Activity activity) {
        // Idling before the click runs what the screen posted at creation; idling after it runs
        // the click's toast and finish.
        shadowOf(getMainLooper()).idle();
        activity.findViewById(R.id.goPro).performClick();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void offerShowsTheSalePercentFromItsIntent() {
        // offer(30) yields "30% Off", so the label is the extra followed by "% Off".
        assertEquals("30% Off", ((TextView) offer(30).get().findViewById(R.id.txtb)).getText().toString());
    }

    @Test
    public void goProStartsThePurchaseOnBothScreensAndAnUnpaidAnswerFails() {
        Activity[] screens = {offer(30).get(), Robolectric.setupActivity(Pro_details.class)};
        for (Activity screen : screens) {
            // A fresh toast history per screen makes the assertion read only that screen's toast;
            // the unpaid answer leaves the screen open.
            ShadowToast.reset();
            tapGoPro(screen);
            assertEquals("Billing Failed ", ShadowToast.getTextOfLatestToast());
            assertFalse(screen.isFinishing());
        }
    }

    @Test
    public void goProOnACrackedDeviceShowsTheCodeAndClosesBothScreens() {
        // This package with application name org.App triggers rule 505, and both screens finish
        // instead of starting the purchase.
        install("org.madkite.freedom", "org.App");
        Activity[] screens = {offer(30).get(), Robolectric.setupActivity(Pro_details.class)};
        for (Activity screen : screens) {
            tapGoPro(screen);
            assertEquals("Please reinstall the App, Error Code - 505", ShadowToast.getTextOfLatestToast());
            assertTrue(screen.isFinishing());
        }
    }

    @Test
    public void crackedAppRulesOverInstalledApps() {
        Pro_details screen = Robolectric.setupActivity(Pro_details.class);
        // Each row holds a package name, an application name and the expected code; each row's
        // package is uninstalled before the next row, so it cannot produce the next row's code.
        String[][] apps = {
                {"com.luckypatcher.app", "com.LuckyApp", "501"},
                {"ru.app", "com.LuckyApp", "502"},
                {"org.other", "com.lp.LuckyApp", "503"},
                {"org.luckypatcher", "org.App", "504"},
                {"org.madkite.freedom", "org.App", "505"},
                {"org.chelpus.x", "x.LuckyApp", "506"},
        };
        for (String[] app : apps) {
            install(app[0], app[1]);
            // The code is the assertion message, so a failure names the rule that did not fire.
            assertTrue(app[2], screen.checkForCrackedApp());
            assertEquals("Please reinstall the App, Error Code - " + app[2], ShadowToast.getTextOfLatestToast());
            uninstall(app[0]);
        }
        // A package with no application name is passed over by the scan.
        install("org.luckypatcherx", null);
        // Resetting first means assertNull proves this scan showed no toast, instead of reading
        // the previous row's toast.
        ShadowToast.reset();
        assertFalse(screen.checkForCrackedApp());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void crackedAppRule509ForTheListedPackages() {
        Pro_details screen = Robolectric.setupActivity(Pro_details.class);
        for (String listed : new String[]{"com.dimonvideo.luckypatcher", "com.chelpus.lackypatch",
                "com.android.vending.billing.InAppBillingService.LACK", "cc.cz.madkite.freedom", "cc.madkite.freedom"}) {
            // Listed names trigger 509 even with a null application name, unlike the unlisted
            // null-name package in the previous test.
            install(listed, null);
            assertTrue(listed, screen.checkForCrackedApp());
            assertEquals("Please reinstall the App, Error Code - 509", ShadowToast.getTextOfLatestToast());
            uninstall(listed);
        }
    }

    @Test
    public void purchaseResultsGoToTheBillingProcessorFirstAndItIsReleasedWithTheScreen() {
        ActivityController<OfferActivity> controller = offer(30);
        OfferActivity screen = controller.get();
        // Runs what onCreate posted to the main looper before the callback is invoked directly.
        shadowOf(getMainLooper()).idle();
        // Calling the callback directly with null details shows the thank-you toast without a real
        // purchase.
        screen.onProductPurchased("proversion", null);
        assertEquals("Thank You for purchasing the Pro version. Please Restart the App to remove ads",
                ShadowToast.getTextOfLatestToast());

        // A purchase result that the placeholder licence key cannot verify is a billing error.
        Intent result = new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"proversion\"}")
                .putExtra("INAPP_DATA_SIGNATURE", "forged");
        ShadowToast.reset();
        screen.onActivityResult(32459, Activity.RESULT_OK, result);
        assertEquals("Billing Failed ", ShadowToast.getTextOfLatestToast());

        // Destroying the screen must unbind exactly one service connection.
        controller.pause().stop().destroy();
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }

    @Test
    public void proDetailsBackButtonActsAsSystemBack() {
        Pro_details screen = Robolectric.setupActivity(Pro_details.class);
        screen.findViewById(R.id.backToMain).performClick();
        assertTrue(screen.isFinishing());
    }
}
