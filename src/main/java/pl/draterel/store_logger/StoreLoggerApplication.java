/*
 * Sets up process-wide services at startup, after the base class has injected the shared
 * SensorDatabase. onCreate initializes bootstrap and error reporting and records foreground and
 * background changes in a static flag. It also creates a notification channel, prepares log
 * folders and the Logger, and splits the version into numbers. Preferences are migrated from
 * another file when one is found. onTerminate closes the injected database.
 */
package pl.draterel.store_logger;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.ProcessLifecycleOwner;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.ListIterator;

import unnamed.BeaconUtils;
import unnamed.Bootstrap;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import unnamed.ErrorReporter;
import kotlin.jvm.internal.Intrinsics;
import androidx.lifecycle.LifecycleOwner;
import unnamed.Logger;
import kotlin.text.Regex;
import unnamed.SensorDatabase;
import unnamed.SettingsManager;
import unnamed.StringIds;
import kotlin.text.StringsKt;

public final class StoreLoggerApplication extends Hilt_StoreLoggerApplication {
    /**
     * Set false on ON_START and true on ON_STOP; it stays false until the first ON_STOP.
     */
    public static boolean inBackground;
    public final LifecycleEventObserver lifecycleObserver = (lifecycleOwner, event) -> onAppLifecycleChanged(lifecycleOwner, event);
    public static final StoreLoggerApplication.Companion companion = new Companion((DefaultConstructorMarker) null);
    /**
     * Three numeric version fields filled by parseVersionParts. Each slot stays 0 until a parse
     * for it succeeds.
     */
    public static int[] versionParts = new int[3];

    public SensorDatabase dataDBHelper;

    public final void parseVersionParts() {
        String version = "1.5.5";
        // Everything from the first 'b' on is dropped; an index of -1 (no 'b') or 0 keeps the
        // whole string. For "1.5.5" there is no 'b', so the prefix is "1.5.5"; "1.6b2" would give
        // "1.6".
        int sufixIndex = StringsKt.indexOf(version, 'b', 0, false);
        String versionPrefix = version.substring(0, sufixIndex <= 0 ? version.length() : sufixIndex);

        List tokens = new Regex("\\.").split(versionPrefix, 0);
        Collection collection;
        found:
        {
            // Drops trailing empty tokens. Scanning back from the end, it keeps everything up to
            // the last non-empty one, so "1.5." splitting to [1, 5, ""] becomes [1, 5]. Input with
            // only empty tokens gives an empty list.
            if (!tokens.isEmpty()) {
                ListIterator iterator = tokens.listIterator(tokens.size());

                while (iterator.hasPrevious()) {
                    if (((String) iterator.previous()).length() != 0) {
                        collection = CollectionsKt.take(tokens, iterator.nextIndex() + 1);
                        break found;
                    }
                }
            }
            collection = CollectionsKt.emptyList();
        }
        String[] parts = (String[]) collection.toArray(new String[0]);

        // Each slot is parsed on its own. A missing part writes 0, and a non-numeric part leaves
        // the slot unchanged. "1.5.5" yields {1, 5, 5}, while "1.6" yields {1, 6, 0}.
        try {
            versionParts[0] = parts.length != 0 ? Integer.parseInt(parts[0]) : 0;
        } catch (Exception e) {
        }

        try {
            versionParts[1] = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
        } catch (Exception e) {
        }

        try {
            versionParts[2] = parts.length > 2 ? Integer.parseInt(parts[2]) : 0;
        } catch (Exception e) {
        }

    }

    /**
     * Throws UninitializedPropertyAccessException if read before injection. The base class's
     * onCreate sets the field before the rest of this class's onCreate runs.
     */
    public final SensorDatabase getDataDBHelper() {
        SensorDatabase helper = this.dataDBHelper;
        if (helper != null) {
            return helper;
        }
        Intrinsics.throwUninitializedPropertyAccessException("dataDBHelper");
        return null;
    }

    public final void setDataDBHelper(SensorDatabase dataDBHelper) {
        Intrinsics.checkNotNullParameter(dataDBHelper, "<set-?>");
        this.dataDBHelper = dataDBHelper;
    }

    @Override
    public void onCreate() {
        // super.onCreate runs the base injection, so dataDBHelper is set before the rest of
        // startup.
        super.onCreate();
        Bootstrap.initialize(this);
        ErrorReporter.getInstance().setEnabled(true);
        // ProcessLifecycleOwner reports on the whole process, not on one activity. This observer
        // therefore sees ON_START when the app comes forward and ON_STOP when it leaves.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(lifecycleObserver);
        createNotificationChannel();
        // The log folders are created, and the Logger is initialized inside this call, before
        // parseVersionParts and the preferences migration run.
        companion.createLogDirectories(this);
        parseVersionParts();

        // Migrate preferences found in another shared preferences file into the settings file
        String foundPrefsName = BeaconUtils.INSTANCE.findSharedPrefsFileName(this);
        // Null means no other preferences file was found, so migration is skipped.
        if (foundPrefsName != null) {
            BeaconUtils.INSTANCE.migratePreferences(getApplicationContext(), foundPrefsName, SettingsManager.getPrefsName(), false);
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // getDataDBHelper throws if injection never happened, instead of calling close on null.
        this.getDataDBHelper().close();
    }

    public final void createNotificationChannel() {
        //Create a NotificationChannel
        CharSequence name = this.getString(StringIds.app_name);

        // A missing or wrongly typed service becomes null, and the channel is then not created.
        Object service = getSystemService("notification");
        if (!(service instanceof NotificationManager)) {
            service = null;
        }

        NotificationManager notificationManager = (NotificationManager) service;

        // Android keeps one channel per id, so repeating this on each start updates the existing
        // "general" channel instead of adding another.
        NotificationChannel mChannel = new NotificationChannel("general", name, 4);

        //Create the channel
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(mChannel);
        }
    }

    /**
     * Only ON_START and ON_STOP change the flag or log; all other events fall through the switch.
     */
    public static final void onAppLifecycleChanged(LifecycleOwner lifecycleOwner, Lifecycle.Event event) {
        switch (event) {
            case ON_START:
                inBackground = false;
                // The foreground line carries the fixed version text and the OS release, SDK
                // level, device and model.
                String logMsg = "App in foreground VERSION: 1.5.5 DEVICE: "+android.os.Build.VERSION.RELEASE+", "+android.os.Build.VERSION.SDK_INT+", "+android.os.Build.DEVICE+", "+android.os.Build.MODEL;
                Logger.log(logMsg);
                break;
            case ON_STOP:
                inBackground = true;
                logMsg = "App in background";
                Logger.log(logMsg);
                break;

        }
    }

    public static final class Companion {
        public Companion() {
        }

        /**
         * Called from onCreate with the application. Both folders live under the app's files
         * directory and are created, with any missing parents, only when absent.
         */
        public final void createLogDirectories(Context context) {
            Intrinsics.checkNotNullParameter(context, "context");

            File folder = new File(context.getFilesDir(), "Logs");
            if (!folder.exists()) {
                folder.mkdirs();
            }

            folder = new File(context.getFilesDir(), "temp");
            if (!folder.exists()) {
                folder.mkdirs();
            }

            Logger.INSTANCE.initialize(context);
        }

        public Companion(DefaultConstructorMarker constructorMarker) {
            this();
        }
    }
}
