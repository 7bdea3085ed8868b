/*
 * Hosts the app's main screen. It applies the saved color theme, requests storage permission,
 * checks connectivity and sets up billing. It then either marks the user as pro or, when
 * "proversion" is not purchased, loads a Facebook native banner and an interstitial and subscribes
 * to the "sale" messaging topic. Four fragment pages sit in a ViewPager bound to icon tabs that
 * set the toolbar title, and a navigation drawer routes to share, settings, info, pro and store
 * screens. The interstitial flags are set by ad callbacks and read in onStart together with the
 * stored "adCount", while the static settingsActivity.restartRequired flag is read in onResume to
 * relaunch the screen.
 */
package com.prisanex.ultrapix;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeBannerAd;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, BillingProcessor.IBillingHandler {

    NavigationView navigationView;
    View navHeader;
    BillingProcessor billingProcessor;
    ImageView favoritePreview;
    Resources resources;
    private NativeBannerAd nativeBannerAd;
    private NativeAdLayout adContainer;
    private LinearLayout nativeAdView;
    private InterstitialAd interstitialAd;
    RelativeLayout adFrame;
    SharedPreferences preferences;
    String colorName;
    public static boolean adsEnabled;
    /**
     * Pixel height reserved under the content for the banner, computed in loadNativeBannerAd from
     * 76dp.
     */
    int bottomMargin;
    /**
     * Layout params of the R.id.lin view, kept so the ad callbacks can add or remove the bottom
     * margin after loading finishes.
     */
    RelativeLayout.LayoutParams layoutParams;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resources = this.getResources();
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this);
        colorName = preferences.getString("color","blue");
        if (colorName.equals("grey")) {
            this.setTheme(R.style.AppTheme_NoActionBar);
            // setNavigationBarColor only exists from API 21, so older devices keep the default bar
            // color.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setNavigationBarColor(resources.getColor(R.color.colorPrimary));
            }

        } else if (colorName.equals("blue")) {
            this.setTheme(R.style.AppThemeBlue_main);


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                getWindow().setNavigationBarColor(resources.getColor(R.color.colorPrimaryBlue));

            }
        } else if (colorName.equals("black")) {
            this.setTheme(R.style.AppThemeBlack_main);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                getWindow().setNavigationBarColor(resources.getColor(R.color.colorPrimaryBlack));

            }
        }
        setContentView(R.layout.activity_main);
        navigationView = findViewById(R.id.nav_view);
        Menu menu = navigationView.getMenu();
        navHeader = navigationView.getHeaderView(0);
        favoritePreview = navHeader.findViewById(R.id.previewFavorite);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final TextView target = toolbar.findViewById(R.id.toolbar_title);

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // Request code 200 identifies this storage request; the screen is built whether or not
        // permission is granted.
        int permission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 200);
        }
        billingProcessor = new BillingProcessor(this, AppFile.licenseKey, this);
        billingProcessor.initialize();

        // The boolean result is ignored; only the side effect of opening the offline screen
        // matters, and setup continues behind it.
        isOnline(this);

        adFrame = findViewById(R.id.frame);
        // Hidden until the banner's onAdLoaded makes it visible, so pro users and failed loads
        // never show an empty frame.
        adFrame.setVisibility(View.GONE);

        // A pro purchase sets the shared AppFile.proVersion flag, leaves both ads unloaded and
        // hides the upgrade menu item.
        if (billingProcessor.isPurchased("proversion")) {
            AppFile.proVersion = true;
            FirebaseMessaging.getInstance().unsubscribeFromTopic("sale");
            Log.d("proversion","check");
            menu.findItem(R.id.nav_gopro).setVisible(false);
            favoritePreview.setImageResource(R.drawable.navp);
        } else {
            loadNativeBannerAd();
            loadInterstitialAd();
            FirebaseMessaging.getInstance().subscribeToTopic("sale");
        }

        TabLayout tabLayout = findViewById(R.id.tabLayout);
        ViewPager pager = findViewById(R.id.viewPager);
        ViewPagerAdapter adapt = new ViewPagerAdapter(getSupportFragmentManager());

        adapt.addFragment(new ExploreFragment(), "");
        adapt.addFragment(new LiveFragment(), "");
        adapt.addFragment(new TrendingFragment(), "");
        adapt.addFragment(new FavoritesFragment(), "");

        // With four pages, a limit of 3 keeps every other page alive from any position, so
        // fragments are not recreated when switching tabs.
        pager.setOffscreenPageLimit(3);
        pager.setAdapter(adapt);
        pager.setCurrentItem(0);
        // Set by hand because the tab listener is added later and does not fire for the initially
        // selected page.
        target.setText("EXPLORE");

        tabLayout.setupWithViewPager(pager);
        // Tab indices 0 to 3 follow the addFragment order above, so reordering pages means
        // reordering these icons and the titles in onTabSelected.
        tabLayout.getTabAt(0).setIcon(R.drawable.ic_explore_24dp);
        tabLayout.getTabAt(1).setIcon(R.drawable.ic_live);
        tabLayout.getTabAt(2).setIcon(R.drawable.ic_fire_24dp);
        tabLayout.getTabAt(3).setIcon(R.drawable.ic_favorite_24dp);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // Selected and unselected tabs both get a white SRC_IN tint, so the icon color
                // alone does not mark the current tab.
                tab.getIcon().setColorFilter(Color.parseColor("#ffffff"), PorterDuff.Mode.SRC_IN);
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Positions map to titles in the same order the fragments were added; a position
                // above 3 leaves the title unchanged.
                if (tab.getPosition() == 0)
                    target.setText("EXPLORE");
                else if (tab.getPosition() == 1)
                    target.setText("LIVE");
                else if (tab.getPosition() == 2)
                    target.setText("TRENDING");
                else if (tab.getPosition() == 3)
                    target.setText("FAVORITES");
                tab.getIcon().setColorFilter(Color.parseColor("#ffffff"), PorterDuff.Mode.SRC_IN);

            }
        });
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The toggle puts the drawer button in the toolbar, and syncState makes its icon match the
        // drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        navigationView.setNavigationItemSelectedListener(this);

    }

    /**
     * The billing callbacks are empty here; purchasing happens in the pro screens, and this screen
     * only checks the result on its next creation.
     */
    @Override
    public void onBillingInitialized() {
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
    }

    @Override
    public void onPurchaseHistoryRestored() {
    }

    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
    }


    /**
     * Counts only Wi-Fi and mobile networks, so a device online through any other transport is
     * treated as offline. When offline it opens the no_internet screen and returns false.
     */
    public boolean isOnline(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfoWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI),
                netInfoMobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        if ((netInfoWifi != null && netInfoWifi.isConnected())
                || (netInfoMobile != null && netInfoMobile.isConnected())) {
            return true;
        } else {
            Intent in = new Intent(this, no_internet.class);
            startActivity(in);
            return false;
        }
    }

    /**
     * Rating is handled separately because it needs a store fallback. Every other item maps to one
     * intent, and an unknown id just closes the drawer.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId != R.id.nav_rate) {
            String packageName;
            if (itemId == R.id.nav_share) {
                packageName = getPackageName();
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                // The shared link is built from this app's own package name, so it points to its
                // store page.
                shareIntent.putExtra(Intent.EXTRA_TEXT, " \uD83D\uDD25  Get amazing wallpapers from this app \uD83D\uDD25 https://play.google.com/store/apps/details?id=" + packageName);
                shareIntent.setType("text/plain");
                startActivity(Intent.createChooser(shareIntent, "Share Via:"));
            } else if (itemId == R.id.nav_setting) {
                startActivity(new Intent(this, settingsActivity.class));
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            } else if (itemId == R.id.nav_disclaimer) {
                Intent i = new Intent(this, disclaimer.class);
                startActivity(i);
            } else if (itemId == R.id.nav_privacyPolicy) {
                try {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                    browserIntent.setData(Uri.parse("https://wallpaper-app.example/terms/privacy_policy.html"));
                    // The chooser lets the user pick a browser; if nothing can open it, the
                    // exception is printed and the drawer still closes.
                    startActivity(Intent.createChooser(browserIntent, "Open with"));
                } catch (ActivityNotFoundException ae) {
                    ae.printStackTrace();
                }
            } else if (itemId == R.id.nav_gopro) {
                Intent i = new Intent(this, Pro_details.class);
                startActivity(i);
            }else if (itemId == R.id.nav_coffee) {
                Intent i = new Intent(this, DeveloperCoffe.class);
                startActivity(i);
            }
        } else {
            String packageName = getPackageName();
            try {
                // The market scheme opens the store app directly; without one,
                // ActivityNotFoundException drops to the https page in a browser.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
            } catch (ActivityNotFoundException e) {
                // No store app installed: open the store page in a browser
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
            }
        }
        ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
        // Returning true lets the NavigationView treat the tapped item as handled.
        return true;
    }

    /**
     * An open drawer consumes the back press; only a closed drawer lets the activity finish with
     * the custom back animation.
     */
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
            // Called after super.onBackPressed so the finish uses the back1/back2 transition
            // instead of the default one.
            overridePendingTransition(R.anim.back1, R.anim.back2);
        }
    }

    @Override
    protected void onResume() {

        super.onResume();
        // A settings change sets this static flag. Finishing and restarting with the same intent
        // reruns onCreate so the new theme applies, and clearing the flag makes it happen once per
        // change.
        if (settingsActivity.restartRequired) {
            finish();
            startActivity(getIntent());
            settingsActivity.restartRequired = false;
        }

    }

    public void loadNativeBannerAd() {
        // Converts 76dp to pixels with truncation, for example density 2.0 gives 152 and density
        // 1.5 gives 114.
        int pxl = (int) (76 * getApplicationContext().getResources().getDisplayMetrics().density);
        bottomMargin = pxl;
        layoutParams =
                (RelativeLayout.LayoutParams) findViewById(R.id.lin).getLayoutParams();
        // No margin while the banner loads, so the content fills the screen until an ad actually
        // arrives.
        layoutParams.setMargins(0,0,0,0);


        nativeBannerAd = new NativeBannerAd(this, AppFile.nativeBannerPlacementId);

        NativeAdListener nativeAdListener = new NativeAdListener() {
            @Override
            public void onMediaDownloaded(Ad ad) {
                // Native ad finished downloading all assets
                Log.e("nat", "Native ad finished downloading all assets.");
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // Native ad failed to load
                Log.e("nat", "Native ad failed to load: " + adError.getErrorMessage());
                // On failure the margin and frame go back to their loading state so no blank strip
                // is left.
                layoutParams.setMargins(0,0,0,0);
                adFrame.setVisibility(View.GONE);

            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Native ad is loaded and ready to be displayed
                Log.d("nat", "Native ad is loaded and ready to be displayed!");
                // The frame is shown and the bottom margin applied so the content ends above the
                // banner instead of under it.
                adFrame.setVisibility(View.VISIBLE);
                layoutParams.setMargins(0, 0, 0, bottomMargin);
                // Only show the ad that is still the current one

                if (nativeBannerAd == null || nativeBannerAd != ad) {
                    return;
                }
                // Inflate Native Ad into Container
                populateNativeBannerAd(nativeBannerAd);
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Native ad clicked
                Log.d("nat", "Native ad clicked!");
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Native ad impression
                Log.d("nat", "Native ad impression logged!");
            }
        };

        // Loading is asynchronous; the listener built above gets the outcome later on.
        nativeBannerAd.loadAd(
                nativeBannerAd.buildLoadAdConfig()
                        .withAdListener(nativeAdListener)
                        .build());
    }

    @Override
    public void onStart() {
        // Shows the interstitial when the stored count is 2 or a multiple of 5, which includes 0:
        // counts 0, 2, 5 and 10 show it, while 1, 3 and 7 do not.
        super.onStart();
        countPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        adCount = countPreferences.getInt("adCount", 0);

        // The non-short-circuit & evaluates both sides, but they have no side effects, so it
        // behaves like &&. For pro users interstitialLoaded stays false, so the null
        // interstitialAd is never touched.
        if ((adCount == 2 || adCount % 5 == 0) & interstitialLoaded) {
            Log.d("kozhi","hurray");

            // The library's own loaded check guards against showing after the ad was already used.
            if (interstitialAd.isAdLoaded()) {
                interstitialAd.show();
            }
        }

        // Only true after onInterstitialDisplayed fires, so a shown ad is replaced by a fresh load
        // once. Errors are printed and the flag is still reset.
        if (interstitialDisplayed) {
            try {
                interstitialAd.loadAd();
            } catch (Exception e) {
                e.printStackTrace();
            }
            interstitialDisplayed = false;
        }
        Log.d("kozhi", String.valueOf(adCount));
        Log.d("kozhi","thendi");

    }

    /**
     * Uses the application context for the ad object; the result arrives through the listener
     * flags rather than a return value.
     */
    private void loadInterstitialAd() {

        Context context = getApplicationContext();

        // Instantiate the interstitial ad object
        interstitialAd = new InterstitialAd(context, AppFile.interstitialPlacementId);


        // Create listeners for the Interstitial Ad
        InterstitialAdListener interstitialAdListener = new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
                // Interstitial displayed callback
                Log.e("nat", "Interstitial ad displayed.");
                // Read in onStart to trigger a reload for the next show.
                interstitialDisplayed = true;
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                // Interstitial dismissed callback
                Log.e("nat", "Interstitial ad dismissed.");
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // Ad error callback
                Log.e("nat", "Interstitial ad failed to load: " + adError.getErrorMessage());
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Interstitial ad is loaded and ready to be displayed
                Log.d("nat", "Interstitial ad is loaded and ready to be displayed!");
                // Opens the show condition in onStart; nothing in this class sets it back to
                // false.
                interstitialLoaded = true;
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Ad clicked callback
                Log.d("nat", "Interstitial ad clicked!");
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Ad impression logged callback
                Log.d("nat", "Interstitial ad impression logged!");
            }
        };

        interstitialAd.loadAd(
                interstitialAd.buildLoadAdConfig()
                        .withAdListener(interstitialAdListener)
                        .build());
    }

    /**
     * Both flags are written from interstitial callbacks and read in onStart.
     */
    boolean interstitialLoaded = false;
    boolean interstitialDisplayed = false;
    /**
     * Default shared preferences, re-read on every onStart so a changed "adCount" is picked up.
     */
    SharedPreferences countPreferences;
    int adCount = 0;

    @Override
    public void onDestroy() {
        // Either ad object is null for pro users, since neither load method ran, hence the checks
        // before destroy.
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
        if (nativeBannerAd != null) {
            nativeBannerAd.destroy();
        }
        super.onDestroy();
    }


    /**
     * Builds the banner view from the nativebanner layout: it adds the ad-choices control, fills
     * the text fields, and registers the title and call-to-action as the only clickable areas.
     */
    private void populateNativeBannerAd(NativeBannerAd ad) {
        // Unregister last ad
        ad.unregisterView();

        // Add the Ad view into the ad container.
        adContainer = findViewById(R.id.native_banner_ad_container);
        // Inflated with attachToRoot false so the layout params come from adContainer, then added
        // explicitly on the next line.
        LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
        // Inflate the Ad view.
        nativeAdView = (LinearLayout) inflater.inflate(R.layout.nativebanner, adContainer, false);
        adContainer.addView(nativeAdView);

        // Create native UI using the ad metadata.
        RelativeLayout adChoicesContainer = nativeAdView.findViewById(R.id.ad_choices_container);
        // The options view is bound to this ad and placed at index 0 after clearing the container,
        // so only one copy appears.
        AdOptionsView adOptionsView = new AdOptionsView(MainActivity.this, ad, adContainer);
        adChoicesContainer.removeAllViews();
        adChoicesContainer.addView(adOptionsView, 0);

        TextView nativeAdTitle = nativeAdView.findViewById(R.id.native_ad_title);
        TextView nativeAdSocialContext = nativeAdView.findViewById(R.id.native_ad_social_context);
        TextView sponsoredLabel = nativeAdView.findViewById(R.id.native_ad_sponsored_label);
        MediaView nativeAdIconView = nativeAdView.findViewById(R.id.native_icon_view);
        Button nativeAdCallToAction = nativeAdView.findViewById(R.id.native_ad_call_to_action);

        // Setting the Text.
        nativeAdCallToAction.setText(ad.getAdCallToAction());
        // INVISIBLE rather than GONE keeps the button's space, so the layout does not shift when
        // an ad has no call to action.
        nativeAdCallToAction.setVisibility(
                ad.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
        nativeAdTitle.setText(ad.getAdvertiserName());
        nativeAdSocialContext.setText(ad.getAdSocialContext());
        sponsoredLabel.setText(ad.getSponsoredTranslation());

        // Title and call-to-action are the clickable areas.
        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(nativeAdTitle);
        clickableViews.add(nativeAdCallToAction);
        // Registers the whole inflated view for impressions, gives the MediaView as the icon, and
        // limits clicks to the two listed views.
        ad.registerViewForInteraction(
                nativeAdView, nativeAdIconView, clickableViews);
    }

}
