package com.LanmeRo.Best;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The part of Android that Robolectric leaves to its user: one instance per service class, bound with its binder and
 * started with the intents the program sends, IntentServices on their own worker. Start and PodcastScreensTest run
 * the program through it.
 */
final class AndroidHost {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private final List<Intent.FilterComparison> binds = new ArrayList<>();
    /** The actions of the service intents delivered so far. */
    final List<String> delivered = new ArrayList<>();
    private int startId;

    /** Makes the audio and cache services bindable, as the screens bind them. */
    AndroidHost() {
        AudioCacheService cache = service(AudioCacheService.class);
        bindable(new Intent("com.LanmeRo.Best.AudioCache.action.START", null, app, AudioCacheService.class), cache);
        bindable(new Intent(app, AudioCacheService.class), cache);
        bindable(new Intent("com.LanmeRo.Best.audio.action.START", null, app, AudioService.class),
                service(AudioService.class));
    }

    <T extends Service> T service(Class<T> type) {
        return type.cast(services.computeIfAbsent(type, t -> Robolectric.buildService(type).create().get()));
    }

    /** Robolectric lists a bind among the started services too; {@link #deliverStartedServices} skips these. */
    private void bindable(Intent intent, Service service) {
        binds.add(new Intent.FilterComparison(intent));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service.onBind(intent));
    }

    @SuppressWarnings("unchecked")
    private void deliverStartedServices() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (binds.contains(new Intent.FilterComparison(intent))) continue;
            delivered.add(String.valueOf(intent.getAction()));
            try {
                Class<? extends Service> type =
                        (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                if (IntentService.class.isAssignableFrom(type)) {
                    Service worker = Robolectric.buildService(type, intent).create().get();
                    Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(worker, intent);
                    worker.onDestroy();
                } else {
                    service(type).onStartCommand(intent, 0, ++startId);
                }
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Delivers started services and runs the main looper (10 s of it at most) until done; false if it never is. */
    boolean settle(BooleanSupplier done) {
        for (int i = 0; i < 500; i++) {
            deliverStartedServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (done.getAsBoolean() && shadowOf(app).peekNextStartedService() == null) return true;
            try {
                Thread.sleep(i < 5 ? 0 : 20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return false;
    }
}
