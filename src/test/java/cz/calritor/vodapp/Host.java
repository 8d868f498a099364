/*
 * Test helpers shared by the Robolectric tests. prepare must run first in each test: it clears the
 * cached singletons of Store, EasyStore and LicenseManager, destroys any leftover service, resets
 * ReadingService's static status fields, registers content providers and grants Bluetooth and
 * notification permissions. Screens are built by main, and every interaction helper (click, item,
 * press, answer) ends with settle, which alternately drains the activity's private "io" executor
 * and the main looper. serve hands queued service starts to one ReadingService held in a static
 * field that stop destroys. The view lookups walk the window's decor view: texts and click go
 * depth first, while first and field go breadth first over every child.
 */
package cz.calritor.vodapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import cz.calritor.stubs.AndroidKeyStoreStandIn;
import cz.calritor.stubs.ExternalStorageStandIn;
import cz.calritor.stubs.MediaStoreStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/** The test side of the host: stand-ins installed, app singletons fresh, screens and service driven. */
final class Host {
    /**
     * The single service instance shared by serve and stop; being static it would outlive a test,
     * which is why prepare calls stop.
     */
    private static ServiceController<ReadingService> service;

    static Application prepare() throws Exception {
        AndroidKeyStoreStandIn.install();
        // Android's last handler, which the app's own one hands on to, ends the process; here it reports.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> error.printStackTrace());
        // Each class keeps a private static field named instance; setting it to null through
        // reflection makes the next access build a fresh object. If a class lacks the field,
        // getDeclaredField throws NoSuchFieldException and the setup fails.
        for (Class<?> type : new Class<?>[]{Store.class, EasyStore.class, LicenseManager.class}) {
            Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            // A cached SQLiteOpenHelper is closed before it is dropped, so its database connection
            // doesn't stay open into the next test; any other cached object is only nulled.
            if (field.get(null) instanceof SQLiteOpenHelper) ((SQLiteOpenHelper) field.get(null)).close();
            field.set(null, null);
        }
        // The previous test's service is destroyed first, then the static fields that
        // ReadingService shares with the screens are set back to their disconnected defaults.
        stop();
        ReadingService.running = ReadingService.easyMode = ReadingService.connected = false;
        ReadingService.status = "Přijímač není připojen";
        ReadingService.method = ReadingService.receiver = "";
        ReadingService.session = 0;
        // Registers the providers under "media" and under ExternalStorageStandIn's own authority,
        // so the app's content-resolver calls for those authorities reach these classes.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        Robolectric.setupContentProvider(ExternalStorageStandIn.class, ExternalStorageStandIn.AUTHORITY);
        Application app = RuntimeEnvironment.getApplication();
        // Granted up front, so screens go straight on without stopping at a runtime permission
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS);
        return app;
    }

    static MainActivity main(Intent intent) throws Exception {
        // setup() takes the activity through create, start, resume and visible; settle then
        // finishes whatever those lifecycle calls queued.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        settle(activity);
        return activity;
    }

    static MainActivity main() throws Exception {
        return main(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    /** Runs the screen's background work and what it hands back to the UI thread, until both rest. */
    static void settle(Activity activity) throws Exception {
        // getDeclaredField sees only fields declared on the activity's own class, so every
        // activity passed here must declare io itself.
        Field field = activity.getClass().getDeclaredField("io");
        field.setAccessible(true);
        ExecutorService io = (ExecutorService) field.get(activity);
        // Eight rounds cover work that bounces between threads several times, for example an io
        // task that posts to the UI thread, which submits more io work. A shut-down executor is
        // skipped because submit would throw RejectedExecutionException. A 60 s timeout on the
        // empty task throws TimeoutException and fails the test.
        for (int round = 0; round < 8; round++) {
            if (!io.isShutdown()) io.submit(() -> {}).get(60, TimeUnit.SECONDS);
            // idle runs every main-looper message that is due, including those the io tasks
            // posted.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Delivers the service starts the screens asked for to one ReadingService, as Android would. */
    static void serve() {
        Application app = RuntimeEnvironment.getApplication();
        // getNextStartedService removes each intent as it returns it, so the loop ends once every
        // recorded start has been delivered.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;) {
            // Only the first intent creates the service; later starts go to that same instance, as
            // with one running service.
            if (service == null) service = Robolectric.buildService(ReadingService.class, intent).create();
            // Every delivery uses flags 0 and start id 1.
            service.withIntent(intent).startCommand(0, 1);
        }
    }

    /** Ends the service as Android would, which also ends its receiver thread. */
    static void stop() {
        // destroy runs onDestroy. The field is cleared even when no service existed, so the next
        // serve builds a new one.
        if (service != null) service.destroy();
        service = null;
    }

    /**
     * Polls every 20 ms for up to 20 s for state that other threads set, such as the service's
     * receiver thread. The final check turns a timeout into a failed assertion rather than a
     * silent return.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) Thread.sleep(20);
        assertTrue(condition.getAsBoolean());
    }

    /** Every text the screen shows, its views in order, one per line. */
    static String texts(Activity activity) {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // A hidden or gone view hides its whole subtree, so nothing below it is collected.
        if (view.getVisibility() != View.VISIBLE) return;
        // Empty texts are skipped, and each text ends with a newline, so a label followed by its
        // value reads "label\nvalue\n", which tests match directly.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.append(((TextView) view).getText()).append('\n');
        // Children of an AdapterView are not walked, so list rows never appear in the output.
        if (view instanceof ViewGroup && !(view instanceof AdapterView))
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }

    /** The first view of that type on the screen. */
    static <T extends View> T first(Activity activity, Class<T> type) {
        // The list works as a queue that grows as children are appended, so a shallower match wins
        // over a deeper one. Unlike collect, this search includes hidden views and AdapterView
        // children.
        List<View> views = new ArrayList<>();
        views.add(activity.getWindow().getDecorView());
        for (int i = 0; i < views.size(); i++) {
            View view = views.get(i);
            if (type.isInstance(view)) return type.cast(view);
            if (view instanceof ViewGroup) for (int c = 0; c < ((ViewGroup) view).getChildCount(); c++)
                views.add(((ViewGroup) view).getChildAt(c));
        }
        // Thrown as AssertionError, so a missing view fails the test instead of returning null.
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The input field labelled so (its content description). */
    static EditText field(Activity activity, String label) {
        List<View> views = new ArrayList<>();
        views.add(activity.getWindow().getDecorView());
        for (int i = 0; i < views.size(); i++) {
            View view = views.get(i);
            // The field is matched by its content description, not by its hint or text.
            if (view instanceof EditText && label.contentEquals(view.getContentDescription())) return (EditText) view;
            if (view instanceof ViewGroup) for (int c = 0; c < ((ViewGroup) view).getChildCount(); c++)
                views.add(((ViewGroup) view).getChildAt(c));
        }
        throw new AssertionError("no field " + label);
    }

    /** Clicks the view that shows this text, then lets the screen settle. */
    static void click(Activity activity, String text) throws Exception {
        // The search is depth first and returns the first view whose whole text matches; it
        // doesn't check visibility.
        View view = find(activity.getWindow().getDecorView(), text);
        assertTrue("no view shows " + text, view != null);
        view.performClick();
        // Settling after the click lets the work the click started finish before the test inspects
        // the screen.
        settle(activity);
    }

    private static View find(View view, String text) {
        // Only an exact match counts: "Aktivovat" would not find a view showing "Aktivovat
        // licenci".
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup && !(view instanceof AdapterView))
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /** Opens the ⋮ menu and picks the entry with this text. */
    static void menu(Activity activity, String entry) throws Exception {
        // The overflow button is found by its text like any other view; its menu is then read as
        // the latest list dialog.
        click(activity, "⋮");
        item(activity, entry);
    }

    /** Picks an entry of the list dialog on view. */
    static void item(Activity activity, String entry) throws Exception {
        // Only the most recently shown dialog is used, even if earlier ones are still open.
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // The items are turned into Strings so that indexOf compares exact text; an absent entry
        // gives -1 and fails the assertion below.
        int index = Arrays.asList(dialog.getItems()).stream().map(CharSequence::toString)
                .collect(Collectors.toList()).indexOf(entry);
        assertTrue("no entry " + entry, index >= 0);
        dialog.clickOnItem(index);
        settle(activity);
    }

    /** Presses a button of the dialog on view. */
    static void press(Activity activity, int button) throws Exception {
        // button takes AlertDialog's constants, such as AlertDialog.BUTTON_POSITIVE.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        settle(activity);
    }

    /** Answers the activity the screen started for a result. */
    static void answer(Activity activity, Intent data) throws Exception {
        // Takes the oldest pending request off the queue and replies to it with RESULT_OK and the
        // given data, as if the started activity had returned.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, data);
        settle(activity);
    }

    private Host() {}
}
