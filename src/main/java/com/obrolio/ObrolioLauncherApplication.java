package com.obrolio;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;

import androidx.work.Configuration;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.services.EmailService;
import com.obrolio.services.KioskService;
import com.obrolio.services.android.ObrolioService;

import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;

/**
 * The launcher's Application: the app that runs now, the shared JSON mapper, HTTP client and executor, the
 * language the resources are read in, and the starts and stops of the background services.
 */
public class ObrolioLauncherApplication extends Application implements Configuration.Provider {

    public static ObrolioLauncherApplication activeInstance;
    public static ObrolioLauncherApplication instance;
    public static ObjectMapper objectMapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    public static OkHttpClient httpClient = new OkHttpClient();
    public static long createdTimeMillis;

    private static final Executor executor = Executors.newFixedThreadPool(4);
    private static Context appContext;
    private static Activity currentActivity;
    private static MediaPlayer mediaPlayer;
    private static String localeTag = "en";
    private static boolean useSystemLocale;
    private static boolean useFallbackStrings;
    private static boolean pending;
    private static boolean appActive;

    private ObrolioApp obrolioApp = new ObrolioApp("$defaultApp");

    @Override
    public void onCreate() {
        super.onCreate();
        activeInstance = this;
        instance = this;
        appContext = getApplicationContext();
        createdTimeMillis = System.currentTimeMillis();
        localeTag = getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE)
                .getString("PREF_KEY_LOCALE", localeTag);
    }

    /** WorkManager (WatchDogUpgrade's periodic check) is set up from here, on its first use. */
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }

    public static ObrolioLauncherApplication getInstance() {
        return activeInstance;
    }

    /** The application holds the state of the app that runs now. */
    public static ObrolioLauncherApplication getAppState() {
        return activeInstance;
    }

    public ObrolioApp getObrolioApp() {
        return obrolioApp;
    }

    public void setObrolioApp(ObrolioApp obrolioApp) {
        this.obrolioApp = obrolioApp;
    }

    public ObrolioApp getCurrentApp() {
        return obrolioApp;
    }

    public void setCurrentApp(ObrolioApp app) {
        setObrolioApp(app);
    }

    public ObrolioApp getAppConfig() {
        return obrolioApp;
    }

    public static Context getAppContext() {
        return appContext != null ? appContext : activeInstance;
    }

    /** The activity in front, or null when none is: the application context is used then. */
    public static void setAppContext(Context context) {
        appContext = context != null ? context : (activeInstance != null ? activeInstance.getApplicationContext() : null);
    }

    public static void setCurrentActivity(Activity activity) {
        currentActivity = activity;
        setAppContext(activity);
    }

    public static Executor getExecutor() {
        return executor;
    }

    public static OkHttpClient getHttpClient() {
        return httpClient;
    }

    public static synchronized MediaPlayer getMediaPlayer() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }
        return mediaPlayer;
    }

    /** The language code the app's resources are read in ("en", "de", "eg" ...). */
    public static String getLocaleTag() {
        if (useFallbackStrings || useSystemLocale) {
            return Locale.getDefault().getLanguage();
        }
        return localeTag;
    }

    public static void setLocale(String tag) {
        localeTag = tag;
    }

    public static void setUseSystemLocale(boolean use) {
        useSystemLocale = use;
    }

    /** Set when the app has no strings of the chosen language, so that the device's language is read. */
    public static void setUseFallbackStrings(boolean use) {
        useFallbackStrings = use;
    }

    public static boolean isPending() {
        return pending;
    }

    public static void setPending(boolean isPending) {
        pending = isPending;
    }

    public static boolean isAppActive() {
        return appActive;
    }

    public static void setAppActive() {
        appActive = true;
    }

    public static void setAppInactive() {
        appActive = false;
    }

    public static void onActivityResumed() {
        setAppActive();
    }

    public static void onActivityPaused() {
        setAppInactive();
    }

    public static void startEmailService(Context context) {
        context.startService(new Intent(context, EmailService.class));
    }

    public static void startObrolioService() {
        Intent intent = new Intent(activeInstance, ObrolioService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            activeInstance.startForegroundService(intent);
        } else {
            activeInstance.startService(intent);
        }
    }

    public static void stopBackgroundServices() {
        activeInstance.stopService(new Intent(activeInstance, ObrolioService.class));
        activeInstance.stopService(new Intent(activeInstance, EmailService.class));
    }

    public void startKioskService() {
        startService(new Intent(this, KioskService.class));
    }

    public void stopKioskService() {
        stopService(new Intent(this, KioskService.class));
    }

    /** Frees what the application holds for the activities: the media player and the front activity. */
    public static synchronized void releaseResources() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        currentActivity = null;
    }
}
