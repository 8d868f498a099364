package cz.calritor.vodapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import cz.calritor.stubs.AndroidKeyStoreStandIn;
import cz.calritor.stubs.ExternalStorageStandIn;
import cz.calritor.stubs.MediaStoreStandIn;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The test side of the host: stand-ins installed, app singletons fresh, screens and service driven. */
final class Host {
    private static ServiceController<ReadingService> service;

    static Application prepare() throws Exception {
        AndroidKeyStoreStandIn.install();
        for (Class<?> type : new Class<?>[]{Store.class, EasyStore.class, LicenseManager.class}) {
            Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        if (service != null) service.destroy();
        service = null;
        ReadingService.running = ReadingService.easyMode = ReadingService.connected = false;
        ReadingService.status = "Přijímač není připojen";
        ReadingService.method = ReadingService.receiver = "";
        ReadingService.session = 0;
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        Robolectric.setupContentProvider(ExternalStorageStandIn.class, ExternalStorageStandIn.AUTHORITY);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS);
        return app;
    }

    static MainActivity main(Intent intent) throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        settle(activity);
        return activity;
    }

    static MainActivity main() throws Exception {
        return main(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    /** Runs the screen's background work and what it hands back to the UI thread, until both rest. */
    static void settle(Activity activity) throws Exception {
        Field field = activity.getClass().getDeclaredField("io");
        field.setAccessible(true);
        ExecutorService io = (ExecutorService) field.get(activity);
        for (int round = 0; round < 8; round++) {
            if (!io.isShutdown()) io.submit(() -> {}).get(60, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Delivers the service starts the screens asked for to one ReadingService, as Android would. */
    static void serve() {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;) {
            if (service == null) service = Robolectric.buildService(ReadingService.class, intent).create();
            service.withIntent(intent).startCommand(0, 1);
        }
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) Thread.sleep(20);
        assertTrue(condition.getAsBoolean());
    }

    private Host() {}
}
