/*
 * Robolectric tests of MainActivity from launch: tabs and title, the theme taken from the stored
 * colour, the storage permission request, the no-network redirect, each drawer item's intent, back
 * handling, the theme restart, ad loading, Firebase sale-topic membership, interstitial timing and
 * an owned pro version. Most tests go through launch, which grants the permission and then starts
 * the launcher activity through AppHost; tearDown resets static state. selectDrawerItem picks a
 * drawer item, checks that the drawer closed and returns the intent that was started.
 */
package com.prisanex.ultrapix;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.android.vending.BillingService;
import com.facebook.ads.MediaView;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Default preferences are read through this context; they are the same store the activities
     * use.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        AppHost.reset();
    }

    /** Starts the app where the storage permission was granted before. */
    private ActivityController<Activity> launch() throws Exception {
        // Granting beforehand keeps MainActivity from requesting the permission; the permission
        // test skips this grant on purpose.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return AppHost.launch();
    }

    private MainActivity start() throws Exception {
        // The launcher activity is expected to be MainActivity; the cast fails if it is not.
        return (MainActivity) launch().get();
    }

    private void storeColor(String color) {
        // commit writes synchronously, so the next start reads the colour.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("color", color).commit();
    }

    /** Lets the drawer's animation run to its end: it advances on each drawn frame. */
    private static void settle(Activity activity) {
        // Idling for a second runs posted callbacks and animation timers; drawing the decor view
        // then gives the drawer a frame, and the last idle runs what that frame posted.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        View window = activity.getWindow().getDecorView();
        // createBitmap throws on a zero width or height, so the window must already be laid out.
        window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
        shadowOf(getMainLooper()).idle();
    }

    private Intent selectDrawerItem(MainActivity activity, int itemId) {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Opening without animation puts the drawer fully open at once, so the item handler's
        // close is the only animation left to settle.
        drawer.openDrawer(Gravity.START, false);
        NavigationView navigation = activity.findViewById(R.id.nav_view);
        // Runs the item's selection listener as a tap would.
        navigation.getMenu().performIdentifierAction(itemId, 0);
        settle(activity);
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        // Returns null when the item started nothing, e.g. when startActivity failed and was
        // caught.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void startShowsExploreWithFourIconTabsAndTheDrawerHeader() throws Exception {
        MainActivity activity = start();
        assertEquals("EXPLORE", ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        // Expects four tabs, one for each page the pager holds, each with an icon.
        assertEquals(4, tabs.getTabCount());
        for (int i = 0; i < 4; i++) {
            assertTrue(tabs.getTabAt(i).getIcon() != null);
        }
        NavigationView navigation = activity.findViewById(R.id.nav_view);
        assertTrue(navigation.getHeaderView(0).findViewById(R.id.previewFavorite) != null);
    }

    @Test
    public void themeFollowsTheStoredColor() throws Exception {
        // Index 0 stores nothing, so the default applies and gives the blue theme. grey and red
        // both map to AppTheme_NoActionBar, but bars holds 0 for red, so red's navigation bar is
        // only asserted to differ from colorPrimary.
        String[] colors = {null, "grey", "blue", "black", "red"};
        int[] themes = {R.style.AppThemeBlue_main, R.style.AppTheme_NoActionBar,
                R.style.AppThemeBlue_main, R.style.AppThemeBlack_main, R.style.AppTheme_NoActionBar};
        int[] bars = {R.color.colorPrimaryBlue, R.color.colorPrimary, R.color.colorPrimaryBlue,
                R.color.colorPrimaryBlack, 0};
        for (int i = 0; i < colors.length; i++) {
            if (colors[i] != null) {
                storeColor(colors[i]);
            }
            MainActivity activity = start();
            assertEquals(colors[i], themes[i], activity.getThemeResId());
            int bar = activity.getWindow().getNavigationBarColor();
            if (bars[i] != 0) {
                assertEquals(colors[i], context.getColor(bars[i]), bar);
            } else {
                assertTrue(bar != context.getColor(R.color.colorPrimary));
            }
        }
    }

    @Test
    public void selectingATabSetsTheTitleAndTintsItsIconWhite() throws Exception {
        MainActivity activity = start();
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        ViewPagerAdapter pages = (ViewPagerAdapter) ((ViewPager) activity.findViewById(R.id.viewPager)).getAdapter();
        String[] titles = {"EXPLORE", "LIVE", "TRENDING", "FAVORITES"};
        Class<?>[] fragments = {ExploreFragment.class, LiveFragment.class, TrendingFragment.class, FavoritesFragment.class};
        // Tabs are visited in the order 2, 1, 3, 0, so every selection is a real change and no
        // title can be left over from the previous tab.
        for (int i : new int[]{2, 1, 3, 0}) {
            tabs.getTabAt(i).select();
            assertEquals(titles[i], ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());
            // PorterDuffColorFilter equality compares colour and mode, so the selected icon must
            // be tinted white with SRC_IN.
            assertEquals(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN),
                    tabs.getTabAt(i).getIcon().getColorFilter());
            assertEquals(fragments[i], pages.getItem(i).getClass());
        }
    }

    @Test
    public void storagePermissionIsAskedWithCode200OnlyWhenNotGranted() throws Exception {
        // Goes straight to AppHost.launch, without launch's grant, so the permission is missing
        // and MainActivity asks for it.
        MainActivity activity = (MainActivity) AppHost.launch().get();
        assertEquals(200, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // This start goes through launch, which grants the permission, so no request is recorded.
        assertNull(shadowOf(start()).getLastRequestedPermission());
    }

    @Test
    public void withoutWifiOrMobileDataTheNoInternetScreenOpens() throws Exception {
        // Robolectric's default network info counts as connected, so nothing else is started.
        assertNull(shadowOf(start()).getNextStartedActivity());

        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        // Null network info for both types models a device with neither connection.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        Intent next = shadowOf(start()).getNextStartedActivity();
        assertEquals(no_internet.class.getName(), next.getComponent().getClassName());
        // Opening the redirect proves that no_internet's layout inflates.
        assertTrue(AppHost.open(next).get().findViewById(android.R.id.content) != null);
    }

    @Test
    public void shareOffersTheStoreLinkOfThePackage() throws Exception {
        // The share item wraps an ACTION_SEND intent in a chooser, and its text ends with this
        // package's store page.
        Intent chooser = selectDrawerItem(start(), R.id.nav_share);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)
                .endsWith("https://play.google.com/store/apps/details?id=com.prisanex.ultrapix"));
    }

    @Test
    public void drawerItemsOpenTheirScreens() throws Exception {
        MainActivity activity = start();
        // items and screens are parallel arrays: each drawer item must start the screen at the
        // same index.
        int[] items = {R.id.nav_setting, R.id.nav_disclaimer, R.id.nav_gopro, R.id.nav_coffee};
        Class<?>[] screens = {settingsActivity.class, disclaimer.class, Pro_details.class, DeveloperCoffe.class};
        for (int i = 0; i < items.length; i++) {
            Intent next = selectDrawerItem(activity, items[i]);
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            Activity screen = AppHost.open(next).get();
            // A non-empty content view shows that each screen's setContentView ran.
            assertTrue(((ViewGroup) screen.findViewById(android.R.id.content)).getChildCount() > 0);
        }
        // The last transition MainActivity requested enters with fade_in.
        assertEquals(android.R.anim.fade_in, shadowOf(activity).getPendingTransitionEnterAnimationResourceId());
    }

    @Test
    public void privacyPolicyOpensAChooserAndAMissingHandlerIsCaught() throws Exception {
        MainActivity activity = start();
        Intent chooser = selectDrawerItem(activity, R.id.nav_privacyPolicy);
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse("https://wallpaper-app.example/terms/privacy_policy.html"), view.getData());

        // checkActivities(true) makes startActivity throw when nothing resolves the intent; a null
        // result shows that MainActivity catches this and starts nothing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertNull(selectDrawerItem(activity, R.id.nav_privacyPolicy));
    }

    @Test
    public void rateOpensTheStoreAppOrElseTheStorePage() throws Exception {
        MainActivity activity = start();
        // With activity checks off, the market: URI is started as is.
        assertEquals(Uri.parse("market://details?id=com.prisanex.ultrapix"),
                selectDrawerItem(activity, R.id.nav_rate).getData());

        Uri page = Uri.parse("https://play.google.com/store/apps/details?id=com.prisanex.ultrapix");
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Only the https store page resolves, to a fake browser, so with checks on the market:
        // intent fails and MainActivity falls back to the page.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, page), browser);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertEquals(page, selectDrawerItem(activity, R.id.nav_rate).getData());
    }

    @Test
    public void backClosesAnOpenDrawerElseLeavesWithTheBackAnimation() throws Exception {
        MainActivity activity = start();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Opened at once, without animation, so the first back only has to close it.
        drawer.openDrawer(Gravity.START, false);
        activity.onBackPressed();
        settle(activity);
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        assertFalse(activity.isFinishing());

        // With the drawer closed, back finishes the activity and records the back1 and back2
        // transition.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(R.anim.back1, shadowOf(activity).getPendingTransitionEnterAnimationResourceId());
        assertEquals(R.anim.back2, shadowOf(activity).getPendingTransitionExitAnimationResourceId());
    }

    @Test
    public void aChosenThemeRestartsTheMainScreenWithIt() throws Exception {
        ActivityController<Activity> main = launch();
        Activity settings = AppHost.open(selectDrawerItem((MainActivity) main.get(), R.id.nav_setting)).get();
        // Blue is the default stored value, so checking it changes nothing and no restart is
        // flagged.
        settings.findViewById(R.id.blue).performClick();
        assertFalse(settingsActivity.restartRequired);
        // Black differs, so its tag is saved and restartRequired is set.
        settings.findViewById(R.id.black).performClick();
        assertEquals("black", PreferenceManager.getDefaultSharedPreferences(context).getString("color", null));
        assertTrue(settingsActivity.restartRequired);

        // Resuming with restartRequired set makes main finish, clear the flag and start again; the
        // new instance reads black.
        main.pause().resume();
        assertTrue(main.get().isFinishing());
        assertFalse(settingsActivity.restartRequired);
        MainActivity restarted = (MainActivity) AppHost.open(shadowOf(main.get()).getNextStartedActivity()).get();
        assertEquals(R.style.AppThemeBlack_main, restarted.getThemeResId());
    }

    /**
     * Whether Firebase queued this topic operation ("S!sale" joins, "U!sale" leaves): it does so on
     * its own threads, with no push service here to send it on.
     */
    private boolean topicQueued(String operation) throws InterruptedException {
        // Polls up to 100 times, 50 ms apart, which is about five seconds, idling the main looper
        // each round; returns false if the operation never appears.
        for (int i = 0; i < 100; i++) {
            shadowOf(getMainLooper()).idle();
            // An absent queue reads as the empty string, which contains no operation.
            if (context.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE)
                    .getString("topic_operation_queue", "").contains(operation)) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    @Test
    public void unpaidStartLoadsBothAdsAndJoinsTheSaleTopic() throws Exception {
        ShadowLog.clear();
        MainActivity activity = start();
        View frame = activity.findViewById(R.id.frame);
        // The ad frame starts hidden and is expected to stay hidden while no ad has loaded.
        assertEquals(View.GONE, frame.getVisibility());
        assertFalse(AppFile.proVersion);
        assertTrue(((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_gopro).isVisible());

        // The ad network cannot be reached: both loads fail, and the frame stays hidden.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        // An unpaid start is expected to join the sale topic.
        assertTrue(topicQueued("S!sale"));
        assertEquals(View.GONE, frame.getVisibility());
        // A zero bottom margin on lin shows that no space was reserved for a banner.
        assertEquals(0, ((RelativeLayout.LayoutParams) activity.findViewById(R.id.lin).getLayoutParams()).bottomMargin);
        // Expects exactly two load failures under the "nat" tag, one for each ad.
        assertEquals(2, ShadowLog.getLogsForTag("nat").stream().filter(l -> l.msg.contains("failed to load")).count());

        // What a loaded banner fills.
        View banner = LayoutInflater.from(activity).inflate(R.layout.nativebanner,
                (ViewGroup) activity.findViewById(R.id.native_banner_ad_container), false);
        // Each view is checked for the class a filled banner needs, e.g. MediaView for the icon.
        assertTrue(banner instanceof LinearLayout);
        assertTrue(banner.findViewById(R.id.ad_choices_container) instanceof RelativeLayout);
        assertTrue(banner.findViewById(R.id.native_icon_view) instanceof MediaView);
        assertTrue(banner.findViewById(R.id.native_ad_call_to_action) instanceof Button);
        for (int id : new int[]{R.id.native_ad_title, R.id.native_ad_social_context, R.id.native_ad_sponsored_label}) {
            assertTrue(banner.findViewById(id) instanceof TextView);
        }
    }

    @Test
    public void interstitialShowsOnStartAtCount2OrAMultipleOf5OnceLoadedAndReloadsAfterDisplay() throws Exception {
        ActivityController<Activity> main = launch();
        MainActivity activity = (MainActivity) main.get();
        // The ad shows only once loaded and when the count is 2 or a multiple of 5: for 5, 2, 5,
        // 10, 3, 7 it shows at 2, 5 and 10, but not at the first 5.
        int[] counts = {5, 2, 5, 10, 3, 7};
        for (int i = 0; i < counts.length; i++) {
            // The first start with count 5 comes before an ad has loaded.
            activity.interstitialLoaded = i > 0;
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("adCount", counts[i]).commit();
            ShadowLog.clear();
            // Stopping and starting again runs the interstitial check; the message "hurray" under
            // the tag "kozhi" marks a shown ad.
            main.pause().stop().start().resume();
            boolean shown = ShadowLog.getLogsForTag("kozhi").stream().anyMatch(l -> l.msg.equals("hurray"));
            assertEquals("adCount " + counts[i], i > 0 && (counts[i] == 2 || counts[i] % 5 == 0), shown);
        }
        // The next start is expected to clear a set interstitialDisplayed, which the test name
        // ties to reloading the ad.
        activity.interstitialDisplayed = true;
        main.pause().stop().start();
        assertFalse(activity.interstitialDisplayed);
        main.stop().destroy();
    }

    @Test
    public void ownedProVersionHidesGoProShowsNavpAndLeavesTheSaleTopic() throws Exception {
        // Marks proversion as owned, so the billing library finds it when it connects.
        BillingService.own("proversion");
        // The billing library caches the owned products on an AsyncTask when it connects; the next
        // start reads them. The task gets its own thread, as AsyncTask's shared serial queue can
        // still hold an earlier test's task whose disk write Robolectric dropped at reset.
        ExecutorService tasks = Executors.newSingleThreadExecutor();
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        // This first start only lets the library connect and cache the purchase.
        start();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The executor has one thread, so this empty task finishes only after the caching task
        // queued before it; the wait is bounded at 20 seconds.
        tasks.submit(() -> { }).get(20, TimeUnit.SECONDS);
        ShadowLog.clear();
        // The second start reads the cached purchase, so it runs as pro.
        MainActivity activity = start();
        assertTrue(AppFile.proVersion);
        NavigationView navigation = activity.findViewById(R.id.nav_view);
        assertFalse(navigation.getMenu().findItem(R.id.nav_gopro).isVisible());
        ImageView preview = navigation.getHeaderView(0).findViewById(R.id.previewFavorite);
        assertEquals(R.drawable.navp, shadowOf(preview.getDrawable()).getCreatedFromResId());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        // A pro start is expected to leave the sale topic.
        assertTrue(topicQueued("U!sale"));
        assertEquals(View.GONE, activity.findViewById(R.id.frame).getVisibility());
        // No "nat" logs means neither ad was requested.
        assertTrue(ShadowLog.getLogsForTag("nat").isEmpty());
    }
}
