/*
 * Runs the whole meter-reading app as one activity that builds each screen in code: the current
 * session's meter list, meter detail, list import with column mapping, saved sessions, folders,
 * receiver status, results and export, e-mail, licence, updates, language and diagnostics. Every
 * screen goes through frame(), which replaces the content view and records the screen's name, so
 * back() and the one-second poll know what is on view. Work off the UI thread goes through task()
 * or refresh() on the single-thread io executor and returns via runOnUiThread, with busy and
 * loading rejecting overlapping runs. Reading state comes from static fields of ReadingService,
 * and the chosen session id is kept in the preferences under session, where 0 means no list is
 * loaded.
 */
package cz.calritor.vodapp;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
import static cz.calritor.vodapp.I18n.t;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLException;

/** Hlavní obrazovka: seznam vodoměrů, import, odečet, výsledky a nastavení. */
public final class MainActivity extends Activity {
    /**
     * Three callback shapes: Task runs on the io thread and may throw, Done consumes its result on
     * the UI thread, and Output streams export content into the cache file that save() writes.
     */
    interface Task<T> { T run() throws Exception; }
    interface Done<T> { void accept(T value) throws Exception; }
    interface Output { void write(OutputStream output) throws Exception; }

    /**
     * Used both to filter the import picker and as the MIME type of saved Excel exports.
     */
    static final String XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
    /**
     * Request codes for startActivityForResult and requestPermissions; onActivityResult and
     * onRequestPermissionsResult dispatch on them, so they must stay distinct.
     */
    private static final int PICK_LIST = 1, BLUETOOTH = 2, LICENCE_FILE = 3, LICENCE_IMAGE = 4,
            LICENCE_CAMERA = 5, FOLDER = 6;

    /**
     * With one thread, background jobs run strictly in submission order: the folder tree opened in
     * onCreate is open before any later import or save job starts.
     */
    final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Posts to the main thread; it carries the poll chain and the delayed refresh after begin().
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private SharedPreferences prefs;
    private Store store;
    private Folders folders;
    private LinearLayout root;
    private LinearLayout body;
    private ImageView bluetooth;
    private ArrayAdapter<Meter> adapter;
    /**
     * Every meter of the session as last loaded; refresh() replaces it wholesale and switchTo()
     * empties it.
     */
    private final List<Meter> all = new ArrayList<>();
    /**
     * The filtered view of all; the list adapter wraps this very list, so apply() edits it in
     * place and then notifies the adapter.
     */
    private final List<Meter> shown = new ArrayList<>();
    /**
     * Id of the session on view; 0 means none, which makes refresh() load nothing and blocks
     * reading, copying and results.
     */
    private long session;
    private String query = "";
    /**
     * 0 shows every meter, 1 only unread ones and 2 only read ones, as apply() tests.
     */
    private int filter;
    /**
     * Set by task() for the single user operation in flight; refresh() uses loading instead, so
     * the poll never triggers the busy toast.
     */
    private boolean busy;
    private boolean loading;
    /** The session whose route name is title. */
    private long named = -1;
    /**
     * The cached route name of session named, reused by refresh() instead of querying again.
     */
    private String title = "";
    /** The screen on view: "list", "detail", "receiver" or another; only list and receiver refresh. */
    private String screen = "list";
    /** Opened by EasyActivity: back returns there. */
    private boolean fromEasy;
    /**
     * These views belong to the latest list screen and are reassigned each time show() builds it;
     * refresh() writes them only while screen is list.
     */
    private TextView heading;
    private TextView counts;
    private TextView state;
    private TextView receiverText;
    private TextView empty;
    private Button start;

    private final int BLUE = 0xff007da5;
    private final int INK = 0xff172f3c;
    private final int MUTED = 0xff607782;

    /**
     * The language is applied before the base context is attached, so resources and I18n.t use it
     * from the first view; recreate() in settings() passes through here again.
     */
    @Override
    protected void attachBaseContext(Context base) {
        I18n.setLanguage(AppLanguage.resolve(base));
        Configuration config = new Configuration(base.getResources().getConfiguration());
        config.setLocale(I18n.locale());
        super.attachBaseContext(base.createConfigurationContext(config));
    }

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // These preferences hold the session id, folder tree, mail settings and method, licence
        // contact fields and language.
        prefs = getSharedPreferences("vodapp", MODE_PRIVATE);
        store = Store.get(this);
        folders = new Folders(this);
        // 0 until a session has been imported or chosen.
        session = prefs.getLong("session", 0L);
        getWindow().setStatusBarColor(Color.WHITE);
        getWindow().setNavigationBarColor(Color.WHITE);
        // From API 33 back gestures arrive through the dispatcher; older versions reach back()
        // through onBackPressed.
        if (Build.VERSION.SDK_INT >= 33)
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::back);
        String tree = prefs.getString("folderTree", "");
        // A chosen Documents tree is opened again; without it the automatic folders apply.
        if (!tree.isEmpty()) io.execute(() -> {
            // A failure is only logged, and the automatic folders stay in use.
            try { folders.open(Uri.parse(tree)); }
            catch (Exception error) { DiagnosticLog.failure("folders.open", error); }
        });
        // The list is built first, so an Easy request opens its screen on top of it and the list
        // views already exist.
        show();
        Intent intent = getIntent();
        // Any Easy extra makes back() finish the activity instead of returning to the list.
        fromEasy = intent.getBooleanExtra("easyConnect", false) || intent.getBooleanExtra("easyLicence", false)
                || intent.getBooleanExtra("easyMailSettings", false) || intent.hasExtra("easyExport");
        if (intent.getBooleanExtra("easyConnect", false)) receiver();
        else if (intent.getBooleanExtra("easyLicence", false)) licence();
        else if (intent.getBooleanExtra("easyMailSettings", false)) mail();
        else if (intent.hasExtra("easyExport")) {
            long id = intent.getLongExtra("easyExport", 0L);
            boolean first = intent.getBooleanExtra("easyFirst", false);
            boolean csv = intent.getBooleanExtra("easyCsv", false);
            // send() looks for the VODAPP_Easy_ prefix when it chooses the mail subject.
            export("VODAPP_Easy_" + stamp() + (csv ? ".csv" : ".xlsx"), csv,
                    output -> EasyStore.get(this).export(id, first, output, csv),
                    intent.getBooleanExtra("easyEmail", false));
        }
    }

    @Override public void onResume() {
        super.onResume();
        // Removing the callback first keeps a single poll chain, even if one is already posted
        // when onResume runs.
        handler.removeCallbacks(poll);
        handler.post(poll);
    }

    @Override public void onPause() {
        handler.removeCallbacks(poll);
        // Readings may go on in the service, but the screen is not held on while the activity is
        // hidden; the first poll after resume sets it again.
        updateReadingScreen(getWindow(), false);
        super.onPause();
    }

    @Override public void onBackPressed() { back(); }

    /**
     * shutdown lets queued jobs finish; their UI callbacks check isFinishing and isDestroyed and
     * then do nothing.
     */
    @Override public void onDestroy() { handler.removeCallbacksAndMessages(null); io.shutdown(); super.onDestroy(); }

    /** Keeps the screen on while readings run. */
    static void updateReadingScreen(Window window, boolean reading) {
        if (reading) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * A caller from Easy always gets finish, any other screen returns to the list, and the list
     * itself finishes.
     */
    private void back() {
        if (fromEasy) finish();
        else if (!screen.equals("list")) show();
        else finish();
    }

    /**
     * Every second, it mirrors ReadingService.running onto keep-screen-on, reloads the list or the
     * receiver text, and posts itself again until onPause or onDestroy removes it.
     */
    private final Runnable poll = new Runnable() {
        @Override public void run() {
            updateReadingScreen(getWindow(), ReadingService.running);
            if (screen.equals("list")) refresh();
            if (screen.equals("receiver")) updateReceiver();
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Converts dp to pixels with rounding: 44 dp at density 2.75 gives 121.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private TextView text(String value, int sp, int color) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER_VERTICAL);
        return view;
    }

    private Button button(String label, Runnable action) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(13);
        button.setTextColor(BLUE);
        button.setMinHeight(dp(44));
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xffedf7fb);
        background.setCornerRadius(dp(8));
        background.setStroke(dp(1), 0xffd4e8f0);
        // The background is inset 4 dp top and bottom, so with the 44 dp minimum height the drawn
        // shape is 36 dp tall while the touch area stays 44 dp.
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x22007da5),
                new InsetDrawable(background, 0, dp(4), 0, dp(4)), null));
        button.setElevation(0f);
        button.setOnClickListener(v -> action.run());
        return button;
    }

    /**
     * Non-negative heights are dp; the negative MATCH_PARENT (-1) and WRAP_CONTENT (-2) constants
     * pass through unchanged.
     */
    private void add(LinearLayout parent, View view, int heightDp) {
        parent.addView(view, new LinearLayout.LayoutParams(MATCH_PARENT,
                heightDp >= 0 ? dp(heightDp) : heightDp));
    }

    /**
     * Starts every screen. A fresh root replaces the content view, dropping the previous screen's
     * views, and screen is set first so the poll acts on the new page.
     */
    private void frame(String title, String name) {
        screen = name;
        root = column();
        root.setBackgroundColor(Color.WHITE);
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            // From API 30 the keyboard inset is padded as well, so the body shrinks above it;
            // older versions use the system window insets.
            if (Build.VERSION.SDK_INT >= 30) {
                Insets inset = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
                v.setPadding(inset.left, inset.top, inset.right, inset.bottom);
            } else {
                v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                        insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            }
            return insets;
        });
        setContentView(root);
        // The new root has not had insets applied yet, so they are requested explicitly.
        root.requestApplyInsets();
        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        Button back = button("‹", this::back);
        back.setBackgroundColor(Color.TRANSPARENT);
        back.setTextSize(25);
        back.setContentDescription(t("Zpět"));
        top.addView(back, new LinearLayout.LayoutParams(dp(42), dp(46)));
        heading = text(title, 18, INK);
        heading.setTypeface(null, Typeface.BOLD);
        heading.setSingleLine();
        top.addView(heading, new LinearLayout.LayoutParams(0, dp(46), 1));
        bluetooth = new ImageView(this);
        bluetooth.setImageResource(R.drawable.ico_bluetooth);
        bluetooth.setPadding(dp(12), dp(10), dp(12), dp(10));
        bluetooth.setContentDescription(t("Bluetooth · připojit MBWBLUE"));
        // Green means the service reports a connection; refresh() and updateReceiver() repaint it.
        bluetooth.setColorFilter(ReadingService.connected ? 0xff16865d : BLUE);
        bluetooth.setOnClickListener(v -> receiver());
        top.addView(bluetooth, new LinearLayout.LayoutParams(dp(46), dp(46)));
        Button menu = button("⋮", this::menu);
        menu.setBackgroundColor(Color.TRANSPARENT);
        menu.setTextSize(25);
        menu.setContentDescription(t("Nabídka"));
        top.addView(menu, new LinearLayout.LayoutParams(dp(42), dp(46)));
        add(root, top, 46);
        body = column();
        // The body takes the height left under the 46 dp top bar.
        root.addView(body, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
    }

    /** A scrolling screen below the top bar; returns its content column. */
    private LinearLayout page(String title, String name) {
        frame(title, name);
        ScrollView scroll = new ScrollView(this);
        LinearLayout content = column();
        content.setPadding(dp(16), dp(10), dp(16), dp(24));
        scroll.addView(content);
        add(body, scroll, MATCH_PARENT);
        return content;
    }

    /**
     * The view is returned so callers can rewrite its text later, as receiver() and updates() do.
     */
    private TextView paragraph(LinearLayout parent, String value) {
        TextView view = text(value, 14, INK);
        view.setPadding(0, dp(8), 0, dp(8));
        view.setTextIsSelectable(true);
        add(parent, view, WRAP_CONTENT);
        return view;
    }

    private void label(LinearLayout parent, String label) {
        TextView labelView = text(t(label), 12, MUTED);
        labelView.setPadding(0, dp(10), 0, 0);
        add(parent, labelView, WRAP_CONTENT);
    }

    /**
     * The label is translated here but the value is not, so callers pass values that are already
     * translated or literal.
     */
    private void info(LinearLayout parent, String label, String value) {
        label(parent, label);
        TextView valueView = text(value, 15, INK);
        valueView.setTextIsSelectable(true);
        add(parent, valueView, WRAP_CONTENT);
    }

    private EditText field(LinearLayout parent, String label, String value, int type) {
        label(parent, label);
        EditText input = new EditText(this);
        input.setText(value);
        input.setInputType(type);
        input.setTextSize(15);
        input.setContentDescription(t(label));
        add(parent, input, WRAP_CONTENT);
        return input;
    }

    /**
     * Button ids are index + 1, so option 0 has id 1: settings() subtracts 1, and mail() tests for
     * id 2 to mean the second option.
     */
    private RadioGroup choice(LinearLayout parent, String label, String[] options, int selected) {
        label(parent, label);
        RadioGroup group = new RadioGroup(this);
        for (int i = 0; i < options.length; i++) {
            RadioButton option = new RadioButton(this);
            option.setText(t(options[i]));
            option.setId(i + 1);
            group.addView(option);
        }
        group.check(selected + 1);
        add(parent, group, WRAP_CONTENT);
        return group;
    }

    /**
     * Takes the Czech key text and translates it before showing it.
     */
    private void toast(String czech) {
        Toast.makeText(this, t(czech), Toast.LENGTH_LONG).show();
    }

    private void message(String title, String czech) {
        new AlertDialog.Builder(this).setTitle(t(title)).setMessage(t(czech))
                .setPositiveButton(t("Rozumím"), null).show();
    }

    /** One background operation at a time; its result comes back on the UI thread. */
    private <T> void task(Task<T> operation, Done<T> done) {
        // A second request while one runs is refused with a toast, not queued.
        if (busy) { toast("Počkejte na dokončení operace."); return; }
        busy = true;
        io.execute(() -> { try {
            T result = operation.run();
            // busy is cleared before done runs, so done may start the next task itself, as send()
            // does from inside the callback of save().
            runOnUiThread(() -> { busy = false;
                // Results that arrive after the activity has started finishing are dropped.
                if (!isFinishing() && !isDestroyed()) {
                    try { done.accept(result); } catch (Exception error) { error(error); }
                }});
        } catch (Exception error) { runOnUiThread(() -> { busy = false; if (!isFinishing() && !isDestroyed()) error(error); }); }});
    }

    /**
     * Logs the exception, then shows the first message found down its cause chain.
     */
    private void error(Exception exception) {
        DiagnosticLog.failure("main.operation", exception);
        // The walk skips wrappers without a message: a RuntimeException with a null message
        // wrapping a SocketTimeoutException ends on the timeout and gets the server-unavailable
        // text.
        Throwable cause = exception;
        while (cause.getCause() != null && cause.getMessage() == null) cause = cause.getCause();
        // TLS failures and the four network exceptions get fixed texts; anything else shows its
        // own message through t(), or a generic hint when it has none.
        String text = cause instanceof SSLException
                ? "Ověření zabezpečeného spojení selhalo. Zkontrolujte server, čas telefonu a certifikát."
                : cause instanceof UnknownHostException || cause instanceof ConnectException
                || cause instanceof NoRouteToHostException || cause instanceof SocketTimeoutException
                ? "Server není dostupný. Zkontrolujte internet a nastavení serveru."
                : cause.getMessage() == null ? "Zkontrolujte soubor, oprávnění a nastavení." : cause.getMessage();
        new AlertDialog.Builder(this).setTitle(t("Operaci nelze dokončit"))
                .setMessage(t(text)).setPositiveButton(t("Rozumím"), null).show();
    }

    /** The form's value, or null once its refusal is shown. */
    private <T> T valid(Task<T> form) {
        // Runs the form synchronously on the UI thread; a thrown message is shown by error(), and
        // callers return when they get null.
        try { return form.run(); } catch (Exception invalid) { error(invalid); return null; }
    }

    private static String stamp() {
        // Locale.ROOT keeps ASCII digits in file names whatever the app language.
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ROOT).format(new Date());
    }

    private String time(long millis) {
        // Formats a short date with a medium time in the app locale, for received times and the
        // session list.
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM, I18n.locale()).format(new Date(millis));
    }

    // ---- Meter list ----

    private void show() {
        frame("VODAPP", "list");
        EditText search = new EditText(this);
        search.setHint(t("Hledat jméno, ulici, číslo…"));
        search.setContentDescription(t("Hledat vodoměry"));
        search.setSingleLine();
        // The query survives a rebuild, since the filter buttons call show() again.
        search.setText(query);
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            // Typing only refilters the loaded meters and does not reload from the store.
            @Override public void afterTextChanged(Editable value) { query = value.toString(); apply(); }
        });
        search.setPadding(dp(12), 0, dp(12), 0);
        add(body, search, 48);
        LinearLayout filters = new LinearLayout(this);
        filters.setContentDescription(t("Filtr stavu odečtu"));
        String[] names = {"Vše", "Neodečtené", "Odečtené"};
        for (int i = 0; i < names.length; i++) {
            int value = i;
            // Choosing a filter rebuilds the whole screen so the selected button is drawn bold in
            // ink.
            Button option = button(t(names[i]), () -> { filter = value; show(); });
            if (filter == i) option.setTextColor(INK);
            option.setTypeface(null, filter == i ? Typeface.BOLD : Typeface.NORMAL);
            filters.addView(option, new LinearLayout.LayoutParams(0, dp(46), 1));
        }
        add(body, filters, 46);
        counts = text("", 12, MUTED);
        counts.setPadding(dp(12), 0, dp(12), 0);
        add(body, counts, WRAP_CONTENT);
        state = text("", 11, MUTED);
        state.setPadding(dp(12), 0, dp(12), 0);
        add(body, state, WRAP_CONTENT);
        FrameLayout holder = new FrameLayout(this);
        ListView list = new ListView(this);
        list.setDivider(new ColorDrawable(0xffe0ebf0));
        list.setDividerHeight(dp(1));
        adapter = new ArrayAdapter<Meter>(this, android.R.layout.simple_list_item_1, shown) {
            @Override public View getView(int position, View convert, ViewGroup parent) {
                // A new row view is built on each call; convert is not reused.
                return row(getItem(position));
            }
        };
        list.setAdapter(adapter);
        // position indexes shown, which is the adapter's own list.
        list.setOnItemClickListener((parent, view, position, id) -> detail(shown.get(position)));
        holder.addView(list, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        empty = text("", 14, MUTED);
        empty.setGravity(Gravity.CENTER);
        empty.setPadding(dp(24), 0, dp(24), 0);
        holder.addView(empty, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        list.setEmptyView(empty);
        body.addView(holder, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        LinearLayout actions = new LinearLayout(this);
        // Label and colour are set by refresh(), which knows whether a reading runs.
        start = button(t("Začít odečet"), this::reading);
        actions.addView(start, new LinearLayout.LayoutParams(0, dp(50), 1));
        actions.addView(button(t("Zobrazit výsledky"), this::results), new LinearLayout.LayoutParams(0, dp(50), 1));
        add(body, actions, 50);
        // apply() shows what all holds now, then refresh() loads the session in the background and
        // replaces it.
        apply();
        refresh();
    }

    private View row(Meter meter) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(12), dp(6), dp(12), dp(6));
        row.setMinimumHeight(dp(56));
        ImageView icon = new ImageView(this);
        // No reading shows an empty circle, a reading without alarms a check mark, and one with
        // alarms the alert icon.
        icon.setImageResource(meter.reading == null ? R.drawable.ico_circle
                : meter.reading.alarms().isEmpty() ? R.drawable.ico_check : R.drawable.ico_circlealert);
        row.addView(icon, new LinearLayout.LayoutParams(dp(20), dp(20)));
        LinearLayout lines = column();
        lines.setPadding(dp(10), 0, 0, 0);
        // An empty name falls back to the serial number.
        TextView title = text(meter.name.isEmpty() ? meter.serial : meter.name, 14, INK);
        title.setTypeface(null, Typeface.BOLD);
        lines.addView(title);
        lines.addView(text((meter.street + " " + meter.house).trim() + " · " + meter.serial, 12, MUTED));
        row.addView(lines, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        row.addView(text(meter.reading == null ? "—"
                : String.format(I18n.locale(), "%.3f m³", meter.reading.volume), 14, Color.BLACK));
        return row;
    }

    /** Search over name, street, house number and serial, then the status filter. */
    private void apply() {
        // Guards calls made before show() has created the adapter.
        if (adapter == null) return;
        // Query and fields are folded the same way, and the query is matched as a substring of
        // name, street, house and serial joined by spaces, so a query spanning street and house
        // number can match.
        String folded = TableIO.fold(query);
        shown.clear();
        for (Meter meter : all) {
            // Filter 1 drops read meters and filter 2 drops unread ones.
            if (filter == 1 && meter.reading != null || filter == 2 && meter.reading == null) continue;
            if (!folded.isEmpty() && !TableIO.fold(meter.name + " " + meter.street + " " + meter.house
                    + " " + meter.serial).contains(folded)) continue;
            shown.add(meter);
        }
        adapter.notifyDataSetChanged();
        // The empty text tells an unloaded session apart from a filter that hides everything.
        empty.setText(t(all.isEmpty() ? "Načtěte seznam vodoměrů z nabídky ⋮" : "Žádné vodoměry pro zvolený filtr"));
    }

    /** Reloads the list on the background thread; a load in flight is not started again. */
    private void refresh() {
        // Skipped while a load is in flight or another screen shows, so the one-second poll never
        // stacks loads.
        if (loading || !screen.equals("list") || isFinishing() || isDestroyed()) return;
        loading = true;
        // The session is captured so that a result for a session the user has since left can be
        // recognised.
        long selected = session;
        // A session keeps its name, so routeName (a query over all its meters) runs once per session.
        String known = selected == named ? title : null;
        io.execute(() -> { try {
            // Session 0 loads nothing and leaves the name empty, so the heading falls back to
            // VODAPP.
            List<Meter> meters = selected == 0 ? new ArrayList<>() : store.meters(selected);
            String name = selected == 0 ? "" : known != null ? known : store.routeName(selected);
            runOnUiThread(() -> { loading = false;
                // loading is reset in every case, but the result is dropped if the user left the
                // list or switched session during the load.
                if (isFinishing() || isDestroyed() || !screen.equals("list") || session != selected) return;
                all.clear();
                all.addAll(meters);
                apply();
                int read = 0;
                for (Meter meter : meters) if (meter.reading != null) read++;
                named = selected;
                title = name;
                heading.setText(name.isEmpty() ? "VODAPP" : name);
                counts.setText(t("Celkem vodoměrů") + ": " + meters.size() + t(" · Odečteno ") + read);
                // Only a run outside Easy mode counts as reading here; during an Easy run the
                // start button keeps its start label.
                boolean reading = ReadingService.running && !ReadingService.easyMode;
                String line = t(ReadingService.status);
                // Counters appear during a run, or afterwards when the service's session is this
                // one and it has received at least one telegram.
                if (reading || ReadingService.session == selected && ReadingService.counts()[0] > 0) {
                    int[] c = ReadingService.counts();
                    // Entry 0 of counts() is received and entry 1 saved; entries 2 to 6 are summed
                    // into one rejected figure.
                    line += t("\nPřijaté telegramy: ") + c[0] + t(" · Uložené: ") + c[1]
                            + t(" · Odmítnuté: ") + (c[2] + c[3] + c[4] + c[5] + c[6]);
                    Map<String, String> problems = ReadingService.problems();
                    String last = null;
                    // Keeps only the last entry in the map's iteration order, with any text from "
                    // [AES" onward cut off before translation.
                    for (Map.Entry<String, String> problem : problems.entrySet())
                        last = problem.getKey() + ": " + t(problem.getValue().replaceAll(" \\[AES .*$", ""));
                    if (last != null) line += "\n" + t("Poslední problém příjmu: ") + last;
                }
                state.setText(line);
                bluetooth.setColorFilter(ReadingService.connected ? 0xff16865d : BLUE);
                start.setText(t(reading ? "Ukončit odečet" : "Začít odečet"));
                start.setTextColor(Color.WHITE);
                // The start button turns orange while a reading runs, since the same button then
                // stops it.
                start.setBackgroundTintList(ColorStateList.valueOf(reading ? 0xffc2700d : BLUE));
            });
        } catch (Exception exception) { runOnUiThread(() -> { loading = false; if (!isFinishing() && !isDestroyed()) error(exception); }); }});
    }

    private void detail(Meter meter) {
        LinearLayout page = page(t("Detail vodoměru"), "detail");
        // r is null for a meter without a reading; then only identity, status, location and extra
        // fields are shown.
        Aquo.Reading r = meter.reading;
        paragraph(page, t("Výrobní číslo: ") + meter.serial + t("\nTyp: SSM-AQUO"));
        paragraph(page, t(r == null ? "○ Neodečtený\nČeká se na platný telegram. Alarmy nejsou známé."
                : r.alarms().isEmpty() ? "✓ Odečten automaticky" : "! Odečten s alarmem"));
        if (r != null) {
            info(page, "Aktuální stav", String.format(I18n.locale(), "%.3f m³", r.volume));
            info(page, "Příjem", time(r.received) + t("\nČas vodoměru: ")
                    + (r.meterTime.isEmpty() ? t("Není dostupný") : r.meterTime.replace('T', ' ')));
            if (r.temperature != null) info(page, "Teplota vody", r.temperature.toPlainString() + " °C");
            info(page, "Signál", r.rssi + " dBm");
            info(page, "Alarmy", (r.alarms().isEmpty() ? t("Bez aktivního alarmu")
                    : String.join(", ", I18n.list(r.alarms())))
                    + (r.events.isEmpty() ? "" : "\n" + I18n.events(r.events)));
            StringBuilder history = new StringBuilder();
            String[] labels = {"Billing 1 [m³]", "Billing 2 [m³]", "Měsíční historie [m³]"};
            Aquo.Historical[] registers = {r.billing1, r.billing2, r.monthly};
            // The three dated registers come first with their labels, then every history entry.
            for (int i = 0; i < registers.length; i++) if (registers[i] != null)
                history.append(t(labels[i])).append(": ").append(registers[i].date).append(" · ")
                        .append(registers[i].volume.toPlainString()).append('\n');
            for (Aquo.Historical old : r.history)
                history.append(old.date).append(" · ").append(old.volume.toPlainString()).append(" m³\n");
            info(page, "Historické stavy", history.length() == 0
                    ? t("Platná historie není v telegramu dostupná.") : history.toString().trim());
        }
        try {
            // A null result adds no location row, and an IllegalArgumentException from Gps.of is
            // shown as the location text; coordinates print with five decimals and a dot
            // separator.
            Gps gps = Gps.of(meter);
            if (gps != null) info(page, "Umístění", String.format(Locale.ROOT, "%.5f, %.5f", gps.lat, gps.lon));
        } catch (IllegalArgumentException invalid) { info(page, "Umístění", invalid.getMessage()); }
        StringBuilder other = new StringBuilder();
        // Only non-empty extra columns are listed, one "key: value" per line.
        for (Map.Entry<String, String> field : meter.fields.entrySet())
            if (!field.getValue().isEmpty()) other.append(field.getKey()).append(": ").append(field.getValue()).append('\n');
        if (other.length() > 0) info(page, "Další údaje", other.toString().trim());
    }

    private void menu() {
        // labels and actions are parallel arrays, with item which running actions[which], so both
        // must change together.
        String[] labels = {"Načíst seznam měřidel", "Uložené odečty", "Nový odečet stejného seznamu",
                "Zobrazit výsledky", "Přijímač MBWBLUE", "Easy · všechny telegramy", "Složky import / export",
                "Nastavení e-mailu", "Licence a zařízení", "Aktualizace", "Nastavení", "Diagnostika aplikace"};
        Runnable[] actions = {this::importList, this::sessions, this::copySession, this::results,
                this::receiver, () -> startActivity(new Intent(this, EasyActivity.class)), this::foldersScreen,
                this::mail, this::licence, this::updates, this::settings, this::diagnostics};
        String[] items = new String[labels.length];
        for (int i = 0; i < labels.length; i++) items[i] = t(labels[i]);
        new AlertDialog.Builder(this).setTitle("VODAPP").setItems(items, (dialog, which) -> actions[which].run()).show();
    }

    private void switchTo(long id) {
        session = id;
        prefs.edit().putLong("session", id).apply();
        all.clear();
        show();
    }

    // ---- Import ----

    private void importList() {
        // Import creates a new session, so it is refused while the service is receiving.
        if (ReadingService.running) { toast("Před importem zastavte příjem Bluetooth."); return; }
        // Without a chosen Documents tree the system picker opens; with it, its VODAPP/import is listed.
        if (prefs.getString("folderTree", "").isEmpty() || folders.imports == null
                || !"com.android.externalstorage.documents".equals(folders.imports.getAuthority())) {
            // The picker is also used when the imports folder is missing or not served by the
            // external storage documents provider; it filters to spreadsheet, CSV and generic
            // binary types.
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{XLSX, "text/csv",
                    "text/comma-separated-values", "application/octet-stream"});
            startActivityForResult(intent, PICK_LIST);
            return;
        }
        // Lists the import folder on the io thread; row[0] is the file name and row[1] the
        // document URI string.
        task(() -> {
            List<String[]> files = new ArrayList<>();
            for (String[] row : folders.list(folders.imports))
                if (row[0].toLowerCase(Locale.ROOT).matches(".*\\.(xlsx|csv)")) files.add(row);
            return files;
        }, files -> {
            if (files.isEmpty()) {
                message("Složka import je prázdná", t("Zkopírujte zdrojovou tabulku do ") + folders.path()
                        + t("/import a potom zvolte Načíst seznam měřidel."));
                return;
            }
            String[] names = new String[files.size()];
            for (int i = 0; i < names.length; i++) names[i] = files.get(i)[0];
            new AlertDialog.Builder(this).setTitle(t("Načíst seznam měřidel")).setItems(names,
                    (dialog, which) -> load(Uri.parse(files.get(which)[1]), names[which])).show();
        });
    }

    /**
     * Parses on the io thread and closes the stream afterwards, then moves to the mapping dialog.
     */
    private void load(Uri uri, String name) {
        task(() -> {
            try (InputStream input = getContentResolver().openInputStream(uri)) {
                return TableIO.read(input, name);
            }
        }, table -> mapping(table, name));
    }

    /** Column mapping seeded by guess(); refusals of validate() show while the dialog stays. */
    private void mapping(TableIO.Table table, String name) {
        LinearLayout form = column();
        form.setPadding(dp(20), 0, dp(20), 0);
        // Spinner position 0 means unassigned, so column i sits at position i + 1: a guess of 2
        // selects position 3, and a guess of -1 selects the unassigned entry.
        String[] options = new String[table.headers.size() + 1];
        options[0] = t("— nepřiřazeno —");
        for (int i = 0; i < table.headers.size(); i++) options[i + 1] = table.headers.get(i);
        int[] guess = table.guess();
        Spinner[] spinners = new Spinner[TableIO.FIELDS.length];
        for (int field = 0; field < spinners.length; field++) {
            add(form, text(t(TableIO.FIELDS[field]), 12, MUTED), WRAP_CONTENT);
            spinners[field] = new Spinner(this);
            spinners[field].setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, options));
            spinners[field].setSelection(guess[field] + 1);
            spinners[field].setContentDescription(t(TableIO.FIELDS[field]));
            add(form, spinners[field], WRAP_CONTENT);
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(form);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(t("Přiřazení sloupců"))
                .setMessage(t("Zdroj: ") + name + t("\nZáznamů: ") + table.records.size()
                        + t("\nZkontrolujte přiřazení. Import vytvoří nový odečet; dosavadní zůstane uložený."))
                .setView(scroll).setNegativeButton(t("Zpět"), null)
                .setPositiveButton(t("Zkontrolovat a importovat"), null).create();
        // The click listener is set after show() so it replaces the default handler, and a refusal
        // from validate() leaves the dialog open.
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            int[] mapping = new int[spinners.length];
            // Reverses the +1 offset, giving -1 for unassigned fields.
            for (int i = 0; i < mapping.length; i++) mapping[i] = spinners[i].getSelectedItemPosition() - 1;
            List<Meter> meters;
            try { meters = table.validate(mapping); }
            catch (IllegalArgumentException refused) { error(refused); return; }
            dialog.dismiss();
            new AlertDialog.Builder(this).setTitle(t("Importovat ") + meters.size() + t(" vodoměrů?"))
                    .setMessage(t("Zdroj: ") + name + t("\nVytvoří se nový samostatný odečet."))
                    .setNegativeButton(t("Zpět"), null)
                    .setPositiveButton(t("Importovat"), (d, w) -> task(() -> store.create(name, meters), id -> {
                        switchTo(id);
                        Toast.makeText(this, t("Načteno ") + meters.size() + t(" vodoměrů."), Toast.LENGTH_LONG).show();
                    })).show();
        });
    }

    // ---- Saved sessions ----

    private void sessions() {
        // Switching sessions during reception is refused.
        if (ReadingService.running) { toast("Před změnou odečtu zastavte příjem."); return; }
        task(store::sessions, items -> {
            if (items.isEmpty()) { toast("Zatím není uložen žádný odečet."); return; }
            String[] labels = new String[items.size()];
            // Each item is {id, name, created millis}, all as strings.
            for (int i = 0; i < labels.length; i++)
                labels[i] = items.get(i)[1] + " · " + time(Long.parseLong(items.get(i)[2]));
            new AlertDialog.Builder(this).setTitle(t("Uložené odečty")).setItems(labels,
                    (dialog, which) -> switchTo(Long.parseLong(items.get(which)[0]))).show();
        });
    }

    /** Named in Czech on purpose: Store.routeName recognises the text. */
    private static String copyName() {
        // The prefix and the Locale.ROOT date stay the same whatever the app language.
        return "Nový odečet · " + new SimpleDateFormat("dd. MM. yyyy HH:mm", Locale.ROOT).format(new Date());
    }

    private void copySession() {
        // Needs a loaded session and no running reception.
        if (session == 0 || ReadingService.running) { toast("Nejprve načtěte seznam a zastavte příjem."); return; }
        new AlertDialog.Builder(this).setTitle(t("Nový odečet stejného seznamu?"))
                .setMessage(t("Dosavadní hodnoty zůstanou v Uložených odečtech. Nový odečet bude prázdný."))
                .setNegativeButton(t("Zpět"), null)
                .setPositiveButton(t("Vytvořit"), (d, w) -> task(() -> store.copySession(session, copyName()),
                        this::switchTo)).show();
    }

    // ---- Folders ----

    private void foldersScreen() {
        boolean chosen = !prefs.getString("folderTree", "").isEmpty();
        LinearLayout page = page(t("Složky import / export"), "folders");
        paragraph(page, t("Umístění: ") + folders.path()
                + t("\n\nVODAPP/import – zdrojové tabulky XLSX nebo CSV\nVODAPP/export – uložené výsledky"));
        paragraph(page, t("Složky se vytvářejí automaticky v Dokumentech interního úložiště. Do VODAPP/import vložte zdrojové tabulky; ve VODAPP/export najdete výsledky."));
        // Creates the folders on the io thread.
        add(page, button(t("Připravit složky VODAPP"), () -> task(() -> { folders.ensure(); return true; },
                ok -> toast("Složky import a export jsou připravené."))), WRAP_CONTENT);
        paragraph(page, t("Při prvním nastavení vyberte složku Dokumenty v interním úložišti. Aplikace v ní vytvoří VODAPP, import a export. Soubory lze kopírovat přes USB nebo správce souborů."));
        // The picked tree comes back through onActivityResult under FOLDER and goes to
        // chooseTree().
        add(page, button(t(chosen ? "Změnit umístění" : "Vybrat složku Dokumenty"),
                () -> startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), FOLDER)), WRAP_CONTENT);
        paragraph(page, t("Rozpracované odečty se ukládají automaticky v telefonu. Exportované soubory zůstanou v Dokumentech i po odinstalování aplikace."));
    }

    private void chooseTree(Uri tree) {
        try {
            // A persisted grant lets onCreate reopen the tree after a restart; if the grant cannot
            // be taken, this is logged and the tree is still opened for this run.
            getContentResolver().takePersistableUriPermission(tree,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } catch (SecurityException notPersistable) { DiagnosticLog.failure("folders.permission", notPersistable); }
        task(() -> { folders.open(tree); return true; }, ok -> {
            // The tree is remembered only after folders.open succeeds, so a tree that fails to
            // open is not reopened on the next start.
            prefs.edit().putString("folderTree", tree.toString()).apply();
            toast("Složky import a export jsou připravené.");
            foldersScreen();
        });
    }

    // ---- Receiver and readings ----

    private void receiver() {
        LinearLayout page = page(t("Přijímač MBWBLUE"), "receiver");
        // Kept so the poll can rewrite the status while this screen shows.
        receiverText = paragraph(page, "");
        updateReceiver();
        add(page, button(t("Připojit ") + "MBWBLUE", this::connect), WRAP_CONTENT);
        // Connecting and disconnecting are actions sent to ReadingService; the status they produce
        // appears on the next poll.
        add(page, button(t("Odpojit přijímač"), () -> startService(new Intent(this, ReadingService.class)
                .setAction("disconnect"))), WRAP_CONTENT);
        add(page, button(t("Otevřít nastavení Bluetooth"), () -> {
            try { startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS)); }
            catch (ActivityNotFoundException missing) { toast("Bluetooth není zapnuté nebo není v telefonu dostupné."); }
        }), WRAP_CONTENT);
        paragraph(page, t(fromEasy ? "Připojte přijímač a vraťte se do Easy. Záznam spustíte tlačítkem Začít záznam."
                : "Spárujte zapnutý MBWBLUE v nastavení Bluetooth telefonu. Potom jej zde připojte; odečet spustíte na hlavní stránce."));
        if (!fromEasy) paragraph(page, t("Připojení přijímače samo nezapisuje odečty. Zapisování spustíte tlačítkem Začít odečet na hlavní stránce."));
        add(page, button(t(fromEasy ? "Zpět do režimu Easy" : "Zpět na seznam vodoměrů"), this::back), WRAP_CONTENT);
    }

    private void updateReceiver() {
        // Null until receiver() has run once.
        if (receiverText == null) return;
        boolean granted = checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
        // Each line shows a dash when the corresponding service field is empty.
        receiverText.setText(t(ReadingService.status)
                + "\n" + t("Způsob připojení: ") + (ReadingService.method.isEmpty() ? "—" : t(ReadingService.method))
                + "\n" + t("Typ přijímače: ") + (ReadingService.receiver.isEmpty() ? "—" : ReadingService.receiver)
                + "\n" + t("Krok připojení: ") + (ReadingService.failedStage.isEmpty() ? "—" : t(ReadingService.failedStage))
                + "\n" + t("Poslední chyba: ") + (ReadingService.lastError.isEmpty() ? "—" : t(ReadingService.lastError))
                + "\n" + t("Oprávnění Bluetooth: ") + (granted ? "✓" : "✗"));
        bluetooth.setColorFilter(ReadingService.connected ? 0xff16865d : BLUE);
    }

    private void connect() {
        // Without the Bluetooth permission the request is made, and connect() runs again from
        // onRequestPermissionsResult once it is granted; from API 33 the notification permission
        // is asked for in the same dialog.
        if (checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(Build.VERSION.SDK_INT >= 33
                    ? new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS}
                    : new String[]{Manifest.permission.BLUETOOTH_CONNECT}, BLUETOOTH);
            return;
        }
        // A missing adapter, or one that is switched off, stops here before the service is
        // started.
        BluetoothAdapter adapter = getSystemService(BluetoothManager.class).getAdapter();
        if (adapter == null || !adapter.isEnabled()) { toast("Bluetooth není zapnuté nebo není v telefonu dostupné."); return; }
        startForegroundService(new Intent(this, ReadingService.class).setAction("connect"));
    }

    @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] grants) {
        super.onRequestPermissionsResult(code, permissions, grants);
        if (code != BLUETOOTH) return;
        // Only grants[0] is checked, and BLUETOOTH_CONNECT comes first in both request arrays, so
        // a refused notification permission does not block connecting.
        if (grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED) connect();
        else toast("Chybí oprávnění Bluetooth. Povolte je v aplikaci.");
    }

    private void reading() {
        // The same button stops a normal run: the service pauses and stored values remain.
        if (ReadingService.running && !ReadingService.easyMode) {
            ReadingService.pauseNow();
            updateReadingScreen(getWindow(), false);
            toast("Odečet byl ukončen. Uložené hodnoty zůstávají zachované.");
            refresh();
            return;
        }
        // An Easy recording must be ended in Easy first.
        if (ReadingService.running) { toast("Nejprve ukončete záznam."); return; }
        if (session == 0) { toast("Nejprve načtěte seznam vodoměrů."); return; }
        // The checks run in order: a loaded session, an allowed licence, then a connected
        // receiver; a refused licence opens the licence screen.
        LicenseManager.State licence = LicenseManager.get(this).state();
        if (!licence.allowed) {
            Toast.makeText(this, licence.reason, Toast.LENGTH_LONG).show();
            licence();
            return;
        }
        if (!ReadingService.connected) { toast("Nejprve připojte přijímač MBWBLUE."); return; }
        task(() -> store.progress(session), progress -> {
            // progress[0] is the total and progress[1] the count already read, as the dialog
            // shows; with nothing read, the reading starts at once.
            if (progress[1] == 0) { begin(session); return; }
            // Starting anew copies the list into a fresh session, switches to it and begins there,
            // leaving the old values saved.
            new AlertDialog.Builder(this).setTitle(t("Pokračovat, nebo začít nový odečet?"))
                    .setMessage(t("Odečteno: ") + progress[1] + " / " + progress[0]
                            + t("\nNový odečet zachová tuto dávku v Uložených odečtech."))
                    .setNegativeButton(t("Zpět"), null)
                    .setNeutralButton(t("Začít nový odečet"), (d, w) -> task(() -> store.copySession(session, copyName()),
                            id -> { switchTo(id); begin(id); }))
                    .setPositiveButton(t("Pokračovat v odečtu"), (d, w) -> begin(session)).show();
        });
    }

    private void begin(long id) {
        // The service receives the session id with the begin action; the screen is held on at
        // once, and a refresh 200 ms later picks up the new status ahead of the next poll.
        startService(new Intent(this, ReadingService.class).setAction("begin").putExtra("session", id));
        updateReadingScreen(getWindow(), true);
        handler.postDelayed(this::refresh, 200);
    }

    // ---- Results and sending ----

    private void results() {
        if (session == 0) { toast("Není načtený seznam vodoměrů."); return; }
        task(() -> store.meters(session), meters -> {
            int read = 0, alarms = 0;
            for (Meter meter : meters) if (meter.reading != null) {
                read++;
                if (!meter.reading.alarms().isEmpty()) alarms++;
            }
            LinearLayout page = page(t("Výsledky odečtu"), "results");
            paragraph(page, t("Celý odečet: ") + meters.size() + t(" vodoměrů\nOdečteno: ") + read
                    + t("\nNeodečteno: ") + (meters.size() - read) + t("\nZ toho s alarmem: ") + alarms);
            paragraph(page, t("Výstup obsahuje celý seznam včetně neodečtených vodoměrů a historických stavů. Šifrovací klíče se neexportují."));
            // Captured so the export buttons keep writing this session even if the current one
            // changes.
            long id = session;
            add(page, button(t("Uložit Excel (.xlsx)"), () -> export(id, false, false)), WRAP_CONTENT);
            add(page, button(t("Uložit CSV"), () -> export(id, true, false)), WRAP_CONTENT);
            add(page, button(t("Uložit Excel a odeslat e-mailem"), () -> export(id, false, true)), WRAP_CONTENT);
        });
    }

    private void export(long id, boolean csv, boolean email) {
        export("VODAPP_" + stamp() + (csv ? ".csv" : ".xlsx"), csv, output -> {
            // Rows come from the store on the io thread and are written as CSV or XLSX into the
            // cache file.
            List<List<Object>> rows = store.output(id);
            if (csv) TableIO.csv(output, rows);
            else TableIO.xlsx(output, rows);
        }, email);
    }

    /** A table saved to VODAPP/export and, when asked, sent. */
    private void export(String name, boolean csv, Output content, boolean email) {
        String mime = csv ? "text/csv" : XLSX;
        save(name, mime, content, uri -> {
            Toast.makeText(this, t("Uloženo do VODAPP/export: ") + name, Toast.LENGTH_LONG).show();
            // The mail step gets both the cache file, for SMTP, and the saved URI, for a mail app.
            if (email) send(cached(name), uri, name, mime);
        });
    }

    private File cached(String name) {
        // A file of the same name is overwritten, since FileOutputStream truncates it.
        return new File(new File(getCacheDir(), "exports"), name);
    }

    /** Writes a cache file and saves it to VODAPP/export; its URI is handed on. */
    private void save(String name, String mime, Output content, Done<Uri> saved) {
        File file = cached(name);
        task(() -> {
            // The exports cache folder is created on first use; if it cannot be created, the job
            // ends with an error.
            if (!file.getParentFile().isDirectory() && !file.getParentFile().mkdirs())
                throw new IllegalStateException(t("Nelze vytvořit výstupní soubor."));
            try (OutputStream output = new FileOutputStream(file)) { content.write(output); }
            // The cache file is handed to folders.save, and the URI it returns goes to saved on
            // the UI thread.
            return folders.save(name, mime, file);
        }, saved);
    }

    private Smtp.Config config() throws Exception {
        String sealed = prefs.getString("smtp", "");
        // The SMTP settings are stored sealed by Vault; nothing stored gives null, which callers
        // treat as not configured.
        return sealed.isEmpty() ? null : Smtp.Config.from(Vault.open(sealed));
    }

    /** By the configured SMTP server or by the phone's own mail app, as the settings say. */
    private void send(File file, Uri uri, String name, String mime) throws Exception {
        Smtp.Config config = config();
        if (config == null) { message("Nastavení e-mailu", "Soubor je uložen. Nejprve vyplňte Nastavení e-mailu."); return; }
        // The default method is the mail app, which needs only a recipient.
        if (!"smtp".equals(prefs.getString("mailMethod", "app"))) {
            if (!Smtp.email(config.recipient)) { message("Nastavení e-mailu", "Nejprve vyplňte e-mail příjemce v Nastavení e-mailu."); return; }
            // The file goes as a stream extra with read permission, and the subject depends on
            // whether the name carries the Easy prefix set in onCreate.
            Intent intent = new Intent(Intent.ACTION_SEND).setType(mime)
                    .putExtra(Intent.EXTRA_EMAIL, new String[]{config.recipient})
                    .putExtra(Intent.EXTRA_SUBJECT, t(name.startsWith("VODAPP_Easy_") ? "VODAPP – Easy – " : "VODAPP – výsledky odečtů – ") + name)
                    .putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try { startActivity(Intent.createChooser(intent, t("Odeslat e-mailem"))); }
            catch (ActivityNotFoundException missing) { message("Odeslat e-mailem", "V telefonu není dostupná poštovní aplikace. Použijte odeslání přes SMTP."); }
            return;
        }
        // The SMTP path needs a stored password.
        if (config.password.isEmpty()) { message("Nastavení e-mailu", "Soubor je uložen. Nejprve vyplňte Nastavení e-mailu."); return; }
        // This task runs from the callback of save(), after busy has been cleared.
        task(() -> {
            // The try-with-resources closes the connection even when sending throws.
            try (Smtp smtp = new Smtp()) {
                smtp.connect(config);
                smtp.send(config, file, name, mime);
            }
            return true;
        }, ok -> message("Zpráva předána SMTP", "Soubor je uložen v exportu. SMTP server přijal zprávu k odeslání. Doručení do schránky tím není potvrzeno."));
    }

    // ---- E-mail settings ----

    private void mail() {
        Smtp.Config saved;
        // Settings that cannot be opened are logged, and the form starts empty.
        try { saved = config(); } catch (Exception unreadable) { saved = null; DiagnosticLog.failure("mail.settings", unreadable); }
        if (saved == null) saved = new Smtp.Config();
        LinearLayout page = page(t("Nastavení e-mailu"), "mail");
        EditText recipient = field(page, "E-mail příjemce", saved.recipient,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        RadioGroup method = choice(page, "Odeslat e-mailem", new String[]{"Moje poštovní aplikace", "Nastavený SMTP server"},
                "smtp".equals(prefs.getString("mailMethod", "app")) ? 1 : 0);
        paragraph(page, t("Při použití vlastní poštovní aplikace stačí příjemce. Odesílatele vyberete ve své poště."));
        TextView advanced = text(t("Rozšířené nastavení SMTP"), 16, INK);
        advanced.setTypeface(null, Typeface.BOLD);
        advanced.setPadding(0, dp(12), 0, 0);
        add(page, advanced, WRAP_CONTENT);
        EditText sender = field(page, "E-mail odesílatele", saved.sender,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        // The field is filled only when a login override was saved; left empty, the sender is used
        // as the login.
        EditText login = field(page, "Přihlašovací jméno (prázdné = odesílatel)",
                saved.loginOverride ? saved.login : "", InputType.TYPE_CLASS_TEXT);
        SmtpPasswordEditor password = new SmtpPasswordEditor(this, saved.password);
        add(page, password, WRAP_CONTENT);
        EditText host = field(page, "SMTP server", saved.host, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        EditText port = field(page, "Port", String.valueOf(saved.port), InputType.TYPE_CLASS_NUMBER);
        RadioGroup security = choice(page, "Zabezpečení", new String[]{"SSL/TLS", "STARTTLS"},
                "STARTTLS".equals(saved.security) ? 1 : 0);
        // Runs synchronously on the UI thread through valid(); a port that is not a number becomes
        // an IllegalArgumentException with a translated message.
        Task<Smtp.Config> form = () -> {
            Smtp.Config config = new Smtp.Config();
            config.recipient = recipient.getText().toString().trim();
            config.sender = sender.getText().toString().trim();
            config.loginOverride = !login.getText().toString().trim().isEmpty();
            config.login = config.loginOverride ? login.getText().toString().trim() : config.sender;
            config.password = password.value();
            config.host = host.getText().toString().trim();
            try { config.port = Integer.parseInt(port.getText().toString().trim()); }
            catch (NumberFormatException invalid) { throw new IllegalArgumentException(t("Zadejte platný SMTP port.")); }
            // Id 2 is the second radio option, STARTTLS; anything else gives SSL/TLS.
            config.security = security.getCheckedRadioButtonId() == 2 ? "STARTTLS" : "SSL/TLS";
            return config;
        };
        add(page, button(t("Uložit nastavení"), () -> {
            Smtp.Config config = valid(form);
            if (config == null) return;
            // The same id rule applies: the second option selects SMTP.
            String chosen = method.getCheckedRadioButtonId() == 2 ? "smtp" : "app";
            task(() -> {
                // commit runs synchronously on the io thread and a false result becomes an error
                // dialog; the password editor learns the saved value only after success.
                if (!prefs.edit().putString("smtp", Vault.seal(config.json().toString()))
                        .putString("mailMethod", chosen).commit())
                    throw new IllegalStateException(t("Nastavení se nepodařilo uložit."));
                return true;
            }, ok -> { password.saved(config.password); toast("Nastavení uloženo."); });
        }), WRAP_CONTENT);
        add(page, button(t("Ověřit připojení"), () -> {
            Smtp.Config config = valid(form);
            if (config == null) return;
            // Only connects and logs in; nothing is sent.
            task(() -> { try (Smtp smtp = new Smtp()) { smtp.connect(config); } return true; },
                    ok -> message("SMTP ověřeno", "Připojení a přihlášení jsou v pořádku. Žádný e-mail nebyl odeslán."));
        }), WRAP_CONTENT);
        add(page, button(t("Odeslat zkušební e-mail"), () -> {
            Smtp.Config config = valid(form);
            if (config == null) return;
            // The test message is sent only after a confirmation that shows sender and recipient.
            new AlertDialog.Builder(this).setTitle(t("Odeslat zkušební e-mail?"))
                    .setMessage(t("Z: ") + config.sender + t("\nKomu: ") + config.recipient
                            + t("\n\nOdešle se jedna zpráva bez odečtů a bez přílohy."))
                    .setNegativeButton(t("Zpět"), null)
                    .setPositiveButton(t("Odeslat"), (d, w) -> task(() -> {
                        try (Smtp smtp = new Smtp()) { smtp.connect(config); smtp.sendTest(config); }
                        return true;
                    }, ok -> message("Zkušební zpráva předána SMTP", "SMTP server přijal zkušební zprávu. Zkontrolujte schránku příjemce, případně složku Spam.")))
                    .show();
        }), WRAP_CONTENT);
        paragraph(page, t("Seznam: smtp.seznam.cz, 465, SSL/TLS. Při dvoufázovém ověření použijte heslo pro poštovní protokoly.\n\nGmail: smtp.gmail.com, 465 SSL/TLS nebo 587 STARTTLS. Účet může vyžadovat heslo aplikace.\n\nTelefon nemusí mít přihlášený Google účet. Odesílání potřebuje internet. Přihlašovací údaje jsou v telefonu šifrované."));
    }

    // ---- Licence and device ----

    private void licence() {
        LinearLayout page = page(t("Licence a zařízení"), "licence");
        LicenseManager manager = LicenseManager.get(this);
        LicenseManager.State current = manager.state();
        // Shows one of three states: a permanent licence with customer and e-mail, a trial with
        // days left and end date, or the refusal reason.
        paragraph(page, current.licensed ? t("✓ Trvalá licence\n") + current.customer + "\n" + current.email
                : current.allowed ? t("Zkušební verze · zbývá ") + current.days + t(" dní\nPlatí do ")
                + DateFormat.getDateInstance(DateFormat.MEDIUM, I18n.locale()).format(new Date(current.ends))
                : current.reason);
        String device;
        // If the device id cannot be read, the field stays empty and the error is shown, but the
        // page is still built.
        try { device = manager.deviceId(); } catch (Exception unavailable) { device = ""; error(unavailable); }
        String id = device;
        info(page, "ID zařízení", id);
        add(page, button(t("Kopírovat ID zařízení"), () -> copy("VODAPP ID zařízení", id)), WRAP_CONTENT);
        paragraph(page, t("Pro licenci pošlete ID zařízení a své fakturační údaje na ") + AppVersion.LICENSE_EMAIL
                + t(". Licence je určena pro toto zařízení a po aktivaci funguje bez internetu."));
        EditText key = field(page, "Licenční klíč", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        key.setHint(t("Vložte celý klíč VODAPP1.…"));
        add(page, button(t("Aktivovat licenci"), () -> activate(key.getText().toString())), WRAP_CONTENT);
        add(page, button(t("Načíst licenční soubor"), () -> startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), LICENCE_FILE)), WRAP_CONTENT);
        add(page, button(t("Načíst QR z obrázku"), () -> startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("image/*"), LICENCE_IMAGE)), WRAP_CONTENT);
        add(page, button(t("Načíst QR kód"), () -> startActivityForResult(
                new Intent(this, LicenseQrActivity.class), LICENCE_CAMERA)), WRAP_CONTENT);
        paragraph(page, t("Po skončení zkušební doby zůstanou uložené výsledky dostupné pro zobrazení a export. Obnovení továrního nastavení, jiný uživatelský profil nebo jiné zařízení mohou vyžadovat nový klíč."));
        TextView heading = text(t("Žádost o licenci"), 16, INK);
        heading.setTypeface(null, Typeface.BOLD);
        heading.setPadding(0, dp(12), 0, 0);
        add(page, heading, WRAP_CONTENT);
        paragraph(page, t("Vyplňte firmu a kontakt. Žádost odešleme přes uložené SMTP; příjemce odečtů se nezmění."));
        EditText company = field(page, "Firma / zákazník", prefs.getString("licenceCompany", ""), InputType.TYPE_CLASS_TEXT);
        EditText contact = field(page, "Kontaktní osoba", prefs.getString("licenceContact", ""), InputType.TYPE_CLASS_TEXT);
        EditText email = field(page, "Kontaktní e-mail", prefs.getString("licenceEmail", ""),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        EditText phone = field(page, "Telefon (volitelné)", prefs.getString("licencePhone", ""), InputType.TYPE_CLASS_PHONE);
        EditText billing = field(page, "Fakturační údaje (volitelné)", prefs.getString("licenceBilling", ""),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        Task<LicenseRequest> request = () -> {
            // Building the request first commits the contact fields on the calling thread, so they
            // are prefilled next time; if they cannot be saved, the request is refused.
            if (!prefs.edit().putString("licenceCompany", company.getText().toString())
                    .putString("licenceContact", contact.getText().toString())
                    .putString("licenceEmail", email.getText().toString())
                    .putString("licencePhone", phone.getText().toString())
                    .putString("licenceBilling", billing.getText().toString()).commit())
                throw new IllegalStateException(t("Kontaktní údaje se nepodařilo uložit."));
            return new LicenseRequest(id, company.getText().toString(), contact.getText().toString(),
                    email.getText().toString(), phone.getText().toString(), billing.getText().toString());
        };
        add(page, button(t("Odeslat žádost přes SMTP"), () -> {
            LicenseRequest filled;
            Smtp.Config config;
            try {
                filled = request.run();
                config = config();
            } catch (Exception invalid) { error(invalid); return; }
            // The SMTP route needs a sender and password stored in the mail settings; the
            // recipient is the fixed licence address.
            if (config == null || config.sender.isEmpty() || config.password.isEmpty()) {
                message("Žádost o licenci", "Nejprve uložte odesílatele a heslo v Nastavení e-mailu → Rozšířené nastavení SMTP.");
                return;
            }
            new AlertDialog.Builder(this).setTitle(t("Odeslat žádost o licenci?"))
                    .setMessage(t("Komu: ") + AppVersion.LICENSE_EMAIL + t("\nPředmět: ") + filled.subject())
                    .setNegativeButton(t("Zpět"), null)
                    .setPositiveButton(t("Odeslat"), (d, w) -> task(() -> {
                        try (Smtp smtp = new Smtp()) { smtp.connect(config); smtp.sendLicenseRequest(config, filled); }
                        return true;
                    }, ok -> message("Žádost předána SMTP", "SMTP server přijal žádost o licenci. Odpověď zašleme na uvedený kontaktní e-mail.")))
                    .show();
        }), WRAP_CONTENT);
        add(page, button(t("Otevřít v poštovní aplikaci"), () -> {
            LicenseRequest filled = valid(request);
            if (filled == null) return;
            try {
                // The mail app route puts the request into a mailto draft and uses no SMTP
                // settings.
                startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + AppVersion.LICENSE_EMAIL))
                        .putExtra(Intent.EXTRA_SUBJECT, filled.subject()).putExtra(Intent.EXTRA_TEXT, filled.body()));
            } catch (ActivityNotFoundException missing) {
                message("Žádost o licenci", "V telefonu není dostupná poštovní aplikace. Použijte odeslání přes SMTP.");
            }
        }), WRAP_CONTENT);
        add(page, button(t("Kopírovat žádost o licenci"), () -> {
            LicenseRequest filled = valid(request);
            if (filled == null) return;
            copy("Žádost o licenci VODAPP", filled.body());
        }), WRAP_CONTENT);
    }

    private void copy(String label, String value) {
        getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText(t(label), value));
        toast("Zkopírováno.");
    }

    private void activate(String token) {
        task(() -> LicenseManager.get(this).activate(token), license -> {
            toast("Trvalá licence byla aktivována.");
            // The licence page is rebuilt to show the new state.
            licence();
        });
    }

    private void confirmQr(String token) {
        // The decoded token is shown before activation.
        new AlertDialog.Builder(this).setTitle(t("Aktivovat licenci z QR kódu?")).setMessage(token)
                .setNegativeButton(t("Zpět"), null)
                .setPositiveButton(t("Aktivovat licenci"), (d, w) -> activate(token)).show();
    }

    // ---- Updates, settings, diagnostics ----

    private void updates() {
        LinearLayout page = page(t("Aktualizace VODAPP"), "updates");
        paragraph(page, t("Nainstalovaná verze: ") + AppVersion.NAME + t("\nWeb: ") + AppVersion.WEBSITE);
        TextView result = paragraph(page, "");
        LinearLayout actions = column();
        add(page, actions, WRAP_CONTENT);
        add(page, button(t("Zkontrolovat aktualizace"), () -> {
            result.setText(t("Kontrola aktualizací…"));
            // Clears a download button left over from an earlier check.
            actions.removeAllViews();
            task(() -> Updates.check(this), release -> {
                // A release whose code is not above the installed code counts as current.
                if (release.code <= AppVersion.CODE) { result.setText(t("Používáte aktuální verzi.")); return; }
                // The size is in bytes: 5242880 shows as 5.0 MB.
                result.setText(t("Nová verze VODAPP ") + release.version + t("\nDatum: ") + release.date
                        + t("\nVelikost: ") + String.format(I18n.locale(), "%.1f MB", release.size / 1048576.0)
                        + "\n\n" + release.notes);
                add(actions, button(t("Stáhnout a nainstalovat"), () -> download(release, result)), WRAP_CONTENT);
            });
        }), WRAP_CONTENT);
        add(page, button(t("Otevřít stránku ke stažení"), () -> {
            try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppVersion.WEBSITE))); }
            catch (ActivityNotFoundException missing) { toast("V telefonu není dostupný prohlížeč."); }
        }), WRAP_CONTENT);
    }

    private void download(Updates.Release release, TextView result) {
        // Blocked during reception.
        if (ReadingService.running) { toast("Před aktualizací zastavte příjem odečtů."); return; }
        result.setText(t("Stahování a ověřování aktualizace…"));
        task(() -> Updates.download(this, release), apk -> new AlertDialog.Builder(this)
                .setTitle(t("Aktualizace je ověřená"))
                .setMessage(t("Instalaci potvrdíte v systémovém okně Androidu. Data a licence zůstanou zachovány."))
                .setNegativeButton(t("Zpět"), null)
                .setPositiveButton(t("Pokračovat"), (d, w) -> install()).show());
    }

    private void install() {
        // The downloaded file must still be in the cache at updates/vodapp-update.apk.
        if (!new File(getCacheDir(), "updates/vodapp-update.apk").isFile()) { toast("Nejprve stáhněte aktualizaci znovu."); return; }
        // Without permission to install from this app, the system settings page is opened, and the
        // user comes back afterwards.
        if (!getPackageManager().canRequestPackageInstalls()) {
            new AlertDialog.Builder(this).setTitle(t("Povolení aktualizace"))
                    .setMessage(t("Android vyžaduje povolit instalaci aktualizace ze zdroje VODAPP. Po povolení se vraťte sem."))
                    .setNegativeButton(t("Zpět"), null)
                    .setPositiveButton(t("Otevřít nastavení"), (d, w) -> startActivity(new Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName())))).show();
            return;
        }
        // The installer reads the package through a content URI under the authority package name
        // plus .updates, with read permission granted.
        startActivity(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.parse("content://" + getPackageName() + ".updates/update.apk"),
                        "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
    }

    private void settings() {
        LinearLayout page = page(t("Nastavení"), "settings");
        String saved = prefs.getString("language", "");
        // The empty code follows the phone language; codes and labels share indices.
        String[] codes = {"", "cs", "en", "it"};
        int selected = 0;
        // An unknown saved code leaves the first option selected.
        for (int i = 0; i < codes.length; i++) if (codes[i].equals(saved)) selected = i;
        RadioGroup language = choice(page, "Jazyk aplikace",
                new String[]{"Podle jazyka telefonu", "čeština", "English", "italiano"}, selected);
        language.setOnCheckedChangeListener((group, checked) -> {
            // checked - 1 turns the button id back into an index; the language is committed
            // synchronously before recreate() rebuilds the activity.
            if (!prefs.edit().putString("language", codes[checked - 1]).commit()) {
                toast("Nastavení jazyka nelze uložit.");
                return;
            }
            recreate();
        });
        paragraph(page, t("Automaticky: italština a angličtina podle hlavního jazyka telefonu, jinak čeština."));
        paragraph(page, t("Jazyk se uloží pro další spuštění."));
    }

    private void diagnostics() {
        LinearLayout page = page(t("Diagnostika aplikace"), "diagnostics");
        paragraph(page, t("Aplikace průběžně ukládá technický záznam problémů s Bluetooth, odečty, e-mailem a neočekávaným ukončením. Historie zůstává v telefonu i po restartu aplikace a její velikost je omezená."));
        paragraph(page, t("Záznam neobsahuje hesla, šifrovací klíče, jména, adresy zákazníků ani původní telegramy. Nic se neposílá automaticky."));
        paragraph(page, t("Při potížích uložte nebo sdílejte diagnostiku a připište, kdy a při jaké činnosti problém nastal."));
        add(page, button(t("Uložit diagnostiku"), () -> diagnosticsFile(false)), WRAP_CONTENT);
        add(page, button(t("Sdílet diagnostiku"), () -> diagnosticsFile(true)), WRAP_CONTENT);
    }

    private void diagnosticsFile(boolean share) {
        String name = "VODAPP_diagnostika_" + stamp() + ".txt";
        // The report is written as UTF-8 into the cache and saved to export, then optionally
        // shared through a chooser.
        save(name, "text/plain", output -> output.write(DiagnosticLog.report().getBytes(StandardCharsets.UTF_8)), uri -> {
            if (!share) { Toast.makeText(this, t("Uloženo do VODAPP/export: ") + name, Toast.LENGTH_LONG).show(); return; }
            startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_SUBJECT, t("VODAPP – diagnostika aplikace"))
                    .putExtra(Intent.EXTRA_TEXT, t("V příloze je diagnostika VODAPP. Popište prosím problém a čas, kdy nastal."))
                    .putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                    t("Sdílet diagnostiku")));
        });
    }

    // ---- Picker results ----

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Cancelled pickers and results without data are ignored.
        if (result != RESULT_OK || data == null) return;
        // The camera screen returns the token as a string extra rather than a URI.
        if (request == LICENCE_CAMERA) {
            String token = data.getStringExtra("licenseQr");
            if (token != null) confirmQr(token);
            return;
        }
        Uri uri = data.getData();
        if (uri == null) return;
        // Each picker's URI is routed by its request code.
        if (request == PICK_LIST) load(uri, displayName(uri));
        else if (request == FOLDER) chooseTree(uri);
        else if (request == LICENCE_FILE) task(() -> {
            try (InputStream input = getContentResolver().openInputStream(uri)) {
                // Licence files are read with a limit of 16384 bytes and decoded as UTF-8 before
                // activation.
                return new String(TableIO.bytes(input, 16384), StandardCharsets.UTF_8);
            }
        }, this::activate);
        else if (request == LICENCE_IMAGE) task(() -> {
            try (InputStream input = getContentResolver().openInputStream(uri)) {
                // Images are read with a 32 MiB limit and decoded for a QR token, which is
                // confirmed before activation.
                return LicenseQr.image(TableIO.bytes(input, 32 * 1024 * 1024));
            }
        }, this::confirmQr);
    }

    private String displayName(Uri uri) {
        // The provider's display name is preferred; a failing query is logged.
        try (Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) return cursor.getString(0);
        } catch (Exception unavailable) { DiagnosticLog.failure("import.name", unavailable); }
        String last = uri.getLastPathSegment();
        // The fallback keeps the text after the last slash, so a segment a/b.csv gives b.csv; with
        // no segment at all, the name is import.xlsx.
        return last == null ? "import.xlsx" : last.substring(last.lastIndexOf('/') + 1);
    }
}
