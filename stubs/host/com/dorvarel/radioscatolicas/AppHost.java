// Stand-in for the Android host that runs the app, on Robolectric.
package com.dorvarel.radioscatolicas;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the part of Android that runs this app, on Robolectric, which plays the device but
 * leaves the host's work to its caller. Like the platform, it starts the launcher activity named
 * by the manifest, connects bindService to the bound services, hands every intent given to
 * startService to its service (one instance per service, created when first needed, an
 * IntentService destroyed once it has stopped itself) and waits for their workers. The device's
 * player opens a stream whose address answers with audio, and fails on any other.
 */
public class AppHost {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private int startId;
    /**
     * The screen last started.
     */
    public ActivityController<Radio38335> controller;

    public AppHost() {
        // A new process: the receivers of an earlier run's screens are gone.
        try {
            Field broadcastManager = LocalBroadcastManager.class.getDeclaredField("mInstance");
            broadcastManager.setAccessible(true);
            broadcastManager.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return answersWithAudio(dataSource) ? new ShadowMediaPlayer.MediaInfo(3600000, 0) : null;
            }
        });
        bind(new Intent("com.dorvarel.radioscatolicas.audio.action.START", null, app, AudioService.class));
        bind(new Intent("com.dorvarel.radioscatolicas.AudioCache.action.START", null, app, AudioCacheService.class));
    }

    /**
     * Starts the app as a tap on its icon does.
     */
    public Radio38335 start() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(Radio38335.class, launch).setup();
        deliver();
        return controller.get();
    }

    /**
     * Connects bindService with this intent to its service.
     */
    private void bind(Intent intent) {
        ComponentName component = intent.getComponent();
        try {
            Service service = service(Class.forName(component.getClassName()).asSubclass(Service.class));
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, service.onBind(intent));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public <T extends Service> T service(Class<T> serviceClass) {
        Service service = services.get(serviceClass);
        if (service == null) {
            service = Robolectric.buildService(serviceClass).create().get();
            services.put(serviceClass, service);
        }
        return serviceClass.cast(service);
    }

    /**
     * Runs the main thread, the started services and their workers until none has work left.
     */
    public void deliver() {
        boolean busy = true;
        while (busy) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                try {
                    Class<?> serviceClass = Class.forName(intent.getComponent().getClassName());
                    service(serviceClass.asSubclass(Service.class)).onStartCommand(intent, 0, ++startId);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                busy = true;
            }
            for (Service service : new ArrayList<>(services.values())) {
                if (service instanceof IntentService) {
                    shadowOf(workerLooper((IntentService) service)).idle();
                    if (shadowOf(service).isStoppedBySelf()) {
                        service.onDestroy();
                        services.remove(service.getClass());
                    }
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            busy |= shadowOf(app).peekNextStartedService() != null;
        }
    }

    static Looper workerLooper(IntentService service) {
        try {
            Field looper = IntentService.class.getDeclaredField("mServiceLooper");
            looper.setAccessible(true);
            return (Looper) looper.get(service);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean answersWithAudio(DataSource dataSource) {
        try {
            Field address = DataSource.class.getDeclaredField("dataSource");
            address.setAccessible(true);
            HttpURLConnection connection = (HttpURLConnection) new URL((String) address.get(dataSource)).openConnection();
            connection.setConnectTimeout(2000);
            connection.setReadTimeout(2000);
            try {
                String type = connection.getContentType();
                return connection.getResponseCode() == 200 && type != null && type.startsWith("audio/");
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            return false;
        }
    }
}
