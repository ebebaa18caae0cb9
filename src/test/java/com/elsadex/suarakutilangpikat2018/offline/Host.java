/*
 * Plays the Android host for Robolectric UI tests. The constructor creates AudioService and
 * AudioCacheService and registers their binders, so bindService returns them. It also makes every
 * track two seconds long and runs background tasks inline. run then delivers started intents,
 * either to the bound services or to a fresh intent service for anything else, and advances the
 * main looper until nothing new has happened for three rounds in a row.
 */
package com.elsadex.suarakutilangpikat2018.offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.HashMap;
import java.util.Map;

/**
 * The host's part under Robolectric, which creates no services by itself: the services the app
 * binds are created and their binders handed over, started intents are delivered, and every
 * track the player opens is reported as two seconds long.
 */
final class Host {

    /**
     * The length, in milliseconds, reported for every track the player opens.
     */
    static final int TRACK_MILLIS = 2000;

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name, so run can match an intent's component class to its service.
     */
    private final Map<String, Service> bound = new HashMap<>();

    Host() {
        // Gives every source a 2000 ms duration with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // Background tasks run when they are started; their results wait for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        bindable(AudioService.class);
        bindable(AudioCacheService.class);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        return (T) bound.get(cls.getName());
    }

    private void bindable(Class<? extends Service> cls) {
        Service service = Robolectric.buildService(cls).create().get();
        bound.put(cls.getName(), service);
        // The player is bound with several actions, the cache service with its plain intent.
        ComponentName name = new ComponentName(app, cls);
        if (cls == AudioService.class) {
            shadowOf(app).setComponentNameAndServiceForBindService(name, service.onBind(null));
        } else {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, cls), name, service.onBind(null));
        }
    }

    <T extends Activity> ActivityController<T> launch(Class<T> cls) {
        // setup takes the activity through create, start and resume. Then run settles whatever it
        // started.
        ActivityController<T> controller = Robolectric.buildActivity(cls).setup();
        run();
        return controller;
    }

    /**
     * Delivers started intents and runs the main looper and background tasks until all is quiet.
     */
    @SuppressWarnings("unchecked")
    void run() {
        // Each quiet round advances the looper 10 ms and sleeps 20 ms, so real threads get about
        // 90 ms to post more work before run returns.
        for (int quiet = 0; quiet < 3; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                quiet++;
                ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.MILLISECONDS);
                sleep(20);
                continue;
            }
            // Any delivered intent restarts the count of quiet rounds.
            quiet = 0;
            Service service = bound.get(intent.getComponent().getClassName());
            try {
                if (service != null) {
                    // Robolectric records bind intents as started too; the binds carry no action
                    // or a START action, which is no command.
                    if (intent.getAction() != null && !intent.getAction().endsWith(".action.START")) {
                        service.onStartCommand(intent, 0, 1);
                    }
                } else {
                    Class<? extends IntentService> cls = (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
                    // Handled once, here; startCommand would also queue it on the service's own thread.
                    Robolectric.buildIntentService(cls, intent).create().handleIntent().destroy();
                }
            } catch (ClassNotFoundException e) {
                // An intent for a class that cannot be loaded fails the test.
                throw new AssertionError(e);
            }
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that Thread.sleep cleared.
            Thread.currentThread().interrupt();
        }
    }
}
