/*
 * Sets up the services the screen tests need and drives them by hand. start() must run first: it
 * creates one AudioService and one AudioCacheService and registers their binders with the shadow
 * application, so a bindService on their intents connects to those same instances. tap() clicks a
 * launcher row by its title, and run() feeds started-service intents to the services until none
 * are left.
 */
package com.sytabex.musikpopsunda;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Method;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part that a device does and Robolectric does not: every data source plays for 30 s,
 * bound services connect to one running instance, and started services get their intents.
 */
final class Host {
    /**
     * Shared static instances that run() delivers intents to and that tests read to check playback
     * and caching.
     */
    static AudioService audioService;
    static AudioCacheService cacheService;

    static void start() {
        // With every source lasting 30000 ms, a track completes only once the main looper's clock
        // is advanced that far.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        Application app = RuntimeEnvironment.getApplication();
        audioService = Robolectric.buildService(AudioService.class).create().get();
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        ShadowApplication shadow = shadowOf(app);
        ComponentName audio = new ComponentName(app, AudioService.class);
        // The shadow matches a bind by its intent, so the START action and the play action each
        // need their own entry mapping to the one running service.
        for (String action : new String[]{"com.sytabex.musikpopsunda.audio.action.START", audioService.getPlayAction()}) {
            shadow.setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, AudioService.class), audio, audioService.onBind(null));
        }
        shadow.setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
    }

    /** Taps the launcher's entry for the screen, by its title, and returns the intent it started. */
    static Intent tap(Activity launcher, String screen) {
        ListView list = StartApp.find(launcher.getWindow().getDecorView(), ListView.class);
        // The title comes from the string resource "<screen>_activity_title"; a screen with no
        // such resource gets id 0, and getString then throws.
        String title = launcher.getString(launcher.getResources().getIdentifier(screen + "_activity_title", "string", launcher.getPackageName()));
        for (int i = 0; i < list.getCount(); i++) {
            // Every row whose text matches is clicked; if none matches, nothing starts and the
            // returned intent is null.
            if (title.equals(list.getItemAtPosition(i))) {
                list.performItemClick(null, i, i);
            }
        }
        return shadowOf(launcher).getNextStartedActivity();
    }

    /** Hands each started service its intent and runs the main looper until nothing is left. */
    static void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Fifty rounds caps the loop if services keep starting one another; it returns earlier as
        // soon as the queue is empty.
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Idling first lets callbacks posted by the last handled intent run and start further
            // services before the queue is read.
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            // Robolectric records a bindService as a start too; those intents start nothing.
            String action = intent.getAction();
            boolean bound = type == AudioService.class || type == AudioCacheService.class;
            // A null action matches the cache service's bind intent built in start(), and the
            // START suffix matches the audio service's bind intent.
            if (bound && (action == null || action.endsWith("audio.action.START"))) {
                continue;
            }
            if (type == AudioService.class) {
                audioService.onStartCommand(intent, 0, 1);
            } else if (type == AudioCacheService.class) {
                cacheService.onStartCommand(intent, 0, 1);
            } else {
                // Any other started service is treated as an IntentService: it is built with the
                // intent, and its protected onHandleIntent is called by reflection, on this thread
                // and not on a worker.
                Service service = Robolectric.buildService(type.asSubclass(Service.class), intent).create().get();
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            }
        }
    }
}
