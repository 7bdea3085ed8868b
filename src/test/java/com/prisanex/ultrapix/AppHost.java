/*
 * Test helper shared by every test class. boot runs before any activity starts; launch resolves
 * the launcher intent and hands it to open; reset undoes static state. Tests call reset in @After,
 * so the next test starts from defaults.
 */
package com.prisanex.ultrapix;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import com.android.vending.BillingService;
import com.google.firebase.FirebaseApp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does Android's part of starting the app where Robolectric leaves it out: creates the manifest's
 * content providers (Firebase's init provider), puts the billing service stand-in where Play's
 * would be, and starts activities from their intents.
 */
final class AppHost {

    @SuppressWarnings("unchecked")
    static void boot() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // Reads the providers that the app's manifest declares and creates each one by class name
        // under its authority, as Android does before the first activity runs.
        for (ProviderInfo provider : application.getPackageManager().getPackageInfo(
                application.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.setupContentProvider(
                    (Class<ContentProvider>) Class.forName(provider.name), provider.authority);
        }
        // Registers a billing service on the application; the tests then drive purchases through
        // it with own and reset.
        BillingService.install(application);
    }

    /** Starts the activity of the manifest's launcher intent, as the launcher would. */
    static ActivityController<Activity> launch() throws Exception {
        // boot runs first, so the providers and billing exist before the activity's onCreate.
        boot();
        Application application = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage returns null when no launcher activity is declared, and open
        // would then throw a NullPointerException.
        return open(application.getPackageManager()
                .getLaunchIntentForPackage(application.getPackageName()));
    }

    /** Starts the activity that an intent names, as Android does after startActivity. */
    @SuppressWarnings("unchecked")
    static ActivityController<Activity> open(Intent intent) throws Exception {
        // setup drives create, start, post-create, resume and visible, so the controller holds a
        // resumed activity; the intent must name its component.
        return Robolectric.buildActivity(
                (Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent)
                .setup();
    }

    /** Clears what outlives a test: static state of the app, Firebase and the stand-in. */
    static void reset() throws ClassNotFoundException {
        // Clearing the FirebaseApp instances lets the next test's boot initialise Firebase again.
        FirebaseApp.clearInstancesForTest();
        // Firebase keeps its topic queue's store for the first application it saw.
        ReflectionHelpers.setStaticField(Class.forName("com.google.firebase.messaging.TopicsStore"),
                "topicsStoreWeakReference", null);
        // These static flags are set by tests, and a later test would otherwise start as pro or
        // with a pending restart.
        BillingService.reset();
        AppFile.proVersion = false;
        settingsActivity.restartRequired = false;
    }
}
