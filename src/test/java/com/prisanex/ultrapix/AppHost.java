package com.prisanex.ultrapix;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import com.android.vending.BillingService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Does Android's part of starting the app where Robolectric leaves it out: creates the manifest's
 * content providers (Firebase's init provider), puts the billing service stand-in where Play's
 * would be, and starts the activity of the manifest's launcher intent.
 */
final class AppHost {

    @SuppressWarnings("unchecked")
    static ActivityController<Activity> launch() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        PackageManager packageManager = application.getPackageManager();
        for (ProviderInfo provider : packageManager.getPackageInfo(application.getPackageName(),
                PackageManager.GET_PROVIDERS).providers) {
            Robolectric.setupContentProvider(
                    (Class<ContentProvider>) Class.forName(provider.name), provider.authority);
        }
        BillingService.install(application);
        Intent launcher = packageManager.getLaunchIntentForPackage(application.getPackageName());
        return Robolectric.buildActivity(
                (Class<Activity>) Class.forName(launcher.getComponent().getClassName()), launcher)
                .setup();
    }
}
