/*
 * An activity that builds its whole interface in code for an Easy capture mode, with a list screen
 * of recent telegrams and a detail screen for one telegram. Both screens rebuild the content view
 * through frame() and then fill the body area. All store work runs on one background thread, and
 * results return to the UI thread through runOnUiThread; the busy flag lets only one such job run
 * at a time. While the activity is resumed, a one-second poll refreshes the list and the status
 * lines. The selected session id and the first-only filter are kept in SharedPreferences. Starting
 * and stopping capture goes to ReadingService, while connecting, licensing, export and mail
 * settings are handed to MainActivity through intent extras.
 */
package cz.calritor.vodapp;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class EasyActivity extends Activity {
    /**
     * Task runs on the io thread and may throw, and its exception is shown through error(); Done
     * then receives the result on the UI thread, and its exceptions are shown the same way.
     */
    interface Task<T> { T run() throws Exception; }
    interface Done<T> { void accept(T value) throws Exception; }

    /**
     * With a single thread, store reads and writes run one at a time in the order they are
     * submitted; onDestroy shuts it down, so nothing may be submitted after that.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Runs the poll loop and delayed refreshes on the main thread; onDestroy removes all of its
     * pending callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private SharedPreferences prefs;
    private EasyStore store;
    private LinearLayout root;
    private LinearLayout body;
    private ListView list;
    private ImageView bluetooth;
    private ArrayAdapter<EasyTelegram> adapter;
    /**
     * Backing list of the adapter, and the item click listener indexes into it; it is changed only
     * on the UI thread, followed by notifyDataSetChanged.
     */
    private List<EasyTelegram> shown = new ArrayList<>();
    /**
     * Mirrors the easyFirst preference; refresh() passes it to the store preview, and exports pass
     * it as the easyFirst extra.
     */
    private boolean first;
    /**
     * Set when a background job is submitted and cleared on the UI thread when it ends; while set,
     * refresh() skips its turn and task() refuses to start.
     */
    private boolean busy;
    /**
     * True while the detail screen is shown; back() then returns to the list, and refresh() does
     * nothing.
     */
    private boolean detail;

    @Override
    protected void attachBaseContext(Context base) {
        // The language is set before the wrapped context is created, so resources loaded through
        // this activity use the chosen locale; copying the configuration leaves the base context's
        // configuration unchanged.
        I18n.setLanguage(AppLanguage.resolve(base));
        Configuration config = new Configuration(base.getResources().getConfiguration());
        config.setLocale(I18n.locale());
        super.attachBaseContext(base.createConfigurationContext(config));
    }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        prefs = getSharedPreferences("vodapp", MODE_PRIVATE);
        store = EasyStore.get(this);
        // A value of 0 means no session has been chosen yet, and both capture() and results() test
        // for it.
        session = prefs.getLong("easySession", 0L);
        first = prefs.getBoolean("easyFirst", false);
        getWindow().setStatusBarColor(Color.WHITE);
        getWindow().setNavigationBarColor(Color.WHITE);
        // From API 33 the back gesture goes through the dispatcher, and older versions use
        // onBackPressed; both paths end in back().
        if (Build.VERSION.SDK_INT >= 33)
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::back);
        show();
    }

    @Override public void onResume() {
        super.onResume();
        // Removing the callback before posting stops repeated resumes from starting two
        // self-rescheduling poll chains.
        handler.removeCallbacks(poll);
        handler.post(poll);
    }

    @Override public void onPause() {
        handler.removeCallbacks(poll);
        // Clears the reading-screen state while the activity is not visible; the poll sets it
        // again after resume.
        MainActivity.updateReadingScreen(getWindow(), false);
        super.onPause();
    }

    @Override public void onBackPressed() { back(); }
    /**
     * Dropping every handler message stops the poll and any delayed refresh; shutdown still runs
     * queued jobs, but their UI callbacks check isDestroyed first.
     */
    @Override public void onDestroy() { handler.removeCallbacksAndMessages(null); io.shutdown(); super.onDestroy(); }

    private void back() {
        // While Easy capture is running, leaving asks for confirmation, and the positive choice
        // pauses the service before finishing.
        if (detail) show();
        else if (ReadingService.running && ReadingService.easyMode) {
            new AlertDialog.Builder(this).setTitle(I18n.t("Ukončit záznam Easy?"))
                    .setMessage(I18n.t("Všechny uložené telegramy zůstanou zachované."))
                    .setNegativeButton(I18n.t("Zpět"), null)
                    .setPositiveButton(I18n.t("Ukončit a přejít na seznam"), (d, w) -> {
                        ReadingService.pauseNow();
                        finish();
                    }).show();
        } else finish();
    }

    private int dp(float value) {
        // Converts dp to pixels at the screen density, rounded; for example, 44 dp at density 2.75
        // gives 121 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    // Refreshes the list and status once a second while the activity is visible.
    private final Runnable poll = new Runnable() {
        @Override public void run() {
            // Keeps the reading-screen state in step with ReadingService.running on each tick.
            MainActivity.updateReadingScreen(getWindow(), ReadingService.running);
            if (!detail) refresh();
            // Reschedules itself, so the chain ends only when onPause, onResume or onDestroy
            // removes the callback.
            handler.postDelayed(this, 1000);
        }
    };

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
        // The ripple draws over a background inset 4 dp at top and bottom, so stacked buttons show
        // a gap inside their 44 dp minimum height.
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x22007da5),
                new InsetDrawable(background, 0, dp(4), 0, dp(4)), null));
        button.setElevation(0f);
        button.setOnClickListener(v -> action.run());
        return button;
    }

    /**
     * Non-negative heights are dp and get converted. Negative values pass through unchanged as
     * layout constants (MATCH_PARENT fills the parent, WRAP_CONTENT wraps the content).
     */
    private void add(LinearLayout parent, View view, int heightDp) {
        // For example, 46 gives dp(46) pixels, while WRAP_CONTENT, being negative, is passed
        // through as-is.
        parent.addView(view, new LinearLayout.LayoutParams(MATCH_PARENT,
                heightDp >= 0 ? dp(heightDp) : heightDp));
    }

    private final int BLUE = 0xff007da5;
    private final int INK = 0xff172f3c;
    private final int MUTED = 0xff607782;

    /**
     * Each call replaces the whole content view and reassigns root, body and bluetooth, so any
     * views from the previous screen are discarded.
     */
    private void frame(String title) {
        root = column();
        root.setBackgroundColor(Color.WHITE);
        // Pads root by the system bars, the display cutout and the keyboard from API 30, and by
        // the older system-window insets below that; the insets are returned unconsumed.
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            if (Build.VERSION.SDK_INT >= 30) {
                Insets inset = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
                v.setPadding(inset.left, inset.top, inset.right, inset.bottom);
            } else {
                v.setPadding(insets.getSystemWindowInsetLeft(),
                        insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(),
                        insets.getSystemWindowInsetBottom());
            }
            return insets;
        });
        setContentView(root);
        // Asks again for insets, so the listener runs for this newly attached root.
        root.requestApplyInsets();
        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        Button back = button("‹", this::back);
        back.setBackgroundColor(Color.TRANSPARENT);
        back.setTextSize(25);
        back.setContentDescription(I18n.t("Zpět"));
        top.addView(back, new LinearLayout.LayoutParams(dp(42), dp(46)));
        TextView heading = text(title, 18, INK);
        heading.setTypeface(null, Typeface.BOLD);
        // With weight 1, the heading takes the width left over by the fixed 42, 46 and 42 dp
        // controls.
        top.addView(heading, new LinearLayout.LayoutParams(0, dp(46), 1));
        bluetooth = new ImageView(this);
        bluetooth.setImageResource(R.drawable.ico_bluetooth);
        bluetooth.setPadding(dp(12), dp(10), dp(12), dp(10));
        bluetooth.setContentDescription(I18n.t("Bluetooth · připojit MBWBLUE"));
        // Opens MainActivity with the easyConnect extra so the Bluetooth connection can be set up
        // there.
        bluetooth.setOnClickListener(v -> startActivity(new Intent(this, MainActivity.class)
                .putExtra("easyConnect", true)));
        top.addView(bluetooth, new LinearLayout.LayoutParams(dp(46), dp(46)));
        Button menu = button("⋮", this::menu);
        menu.setBackgroundColor(Color.TRANSPARENT);
        menu.setTextSize(25);
        menu.setContentDescription(I18n.t("Nabídka"));
        top.addView(menu, new LinearLayout.LayoutParams(dp(42), dp(46)));
        add(root, top, 46);
        body = column();
        // A height of 0 with weight 1 makes the body fill all of the space below the 46 dp top
        // bar.
        root.addView(body, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
    }

    /**
     * The screen views are recreated by each show() and written by refresh().
     */
    private TextView counts;
    private TextView connection;
    private Button start;
    /**
     * Id of the selected Easy session in the store; 0 means none.
     */
    private long session;

    /**
     * Builds the list screen; leaving detail mode first lets refresh() run again.
     */
    private void show() {
        detail = false;
        frame("VODAPP · Easy");
        CheckBox firstOnly = new CheckBox(this);
        firstOnly.setText(I18n.t("Pouze první telegram měřidla"));
        firstOnly.setTextSize(13);
        firstOnly.setChecked(first);
        firstOnly.setPadding(dp(10), 0, 0, 0);
        firstOnly.setOnCheckedChangeListener((v, checked) -> {
            first = checked;
            // Saved at once, and refresh() reads the new value when it submits; results from a
            // fetch still running with the old value are dropped.
            prefs.edit().putBoolean("easyFirst", checked).apply(); refresh();
        });
        add(body, firstOnly, 42);
        counts = text("", 12, MUTED);
        counts.setPadding(dp(12), 0, dp(12), 0);
        add(body, counts, 34);
        connection = text("", 11, MUTED);
        connection.setPadding(dp(12), 0, dp(12), 0);
        add(body, connection, 28);
        FrameLayout listHolder = new FrameLayout(this);
        list = new ListView(this);
        list.setDivider(new ColorDrawable(0xffe0ebf0));
        list.setDividerHeight(dp(1));
        // getView ignores the recycled view and builds a new row each time, so the layout resource
        // given here is never inflated.
        adapter = new ArrayAdapter<EasyTelegram>(this, android.R.layout.simple_list_item_1, shown) {
            @Override public View getView(int position, View convert, ViewGroup parent) {
                EasyTelegram item = getItem(position);
                LinearLayout row = column();
                row.setPadding(dp(12), dp(6), dp(12), dp(6));
                row.setMinimumHeight(dp(56));
                row.setBackgroundColor(Color.WHITE);
                LinearLayout line = new LinearLayout(EasyActivity.this);
                // An empty address is shown as a dash.
                TextView address = text(item.manufacturer + " · "
                        + (item.address.isEmpty() ? "—" : item.address), 14, INK);
                address.setTypeface(null, Typeface.BOLD);
                line.addView(address, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
                // Three decimals in the app locale; for example, volume 12.3456 becomes 12.346
                // followed by m³, with the locale's decimal separator.
                line.addView(text(item.reading != null
                        ? String.format(I18n.locale(), "%.3f m³", item.reading.volume) : "—",
                        14, Color.BLACK), new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
                EasyActivity.this.add(row, line, WRAP_CONTENT);
                // received is read as epoch milliseconds and shown as time of day only.
                TextView meta = text(new SimpleDateFormat("HH:mm:ss", I18n.locale()).format(
                        new Date(item.received)) + " · " + I18n.t(item.label()), 12, MUTED);
                meta.setSingleLine();
                meta.setEllipsize(TextUtils.TruncateAt.END);
                EasyActivity.this.add(row, meta, WRAP_CONTENT);
                return row;
            }
        };
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> showDetail(shown.get(position)));
        listHolder.addView(list, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        TextView empty = text(I18n.t("Zachyťte telegramy z okolí. Import není nutný."), 14, MUTED);
        empty.setGravity(Gravity.CENTER);
        empty.setPadding(dp(24), 0, dp(24), 0);
        listHolder.addView(empty, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // The list view shows this text instead of itself whenever the adapter is empty.
        list.setEmptyView(empty);
        body.addView(listHolder, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        LinearLayout main = new LinearLayout(this);
        start = button(I18n.t("Začít záznam"), this::capture);
        Button results = button(I18n.t("Výsledky a export"), this::results);
        main.addView(start, new LinearLayout.LayoutParams(0, dp(50), 1));
        main.addView(results, new LinearLayout.LayoutParams(0, dp(50), 1));
        add(body, main, 50);
        // Fills the new screen at once rather than waiting up to a second for the next poll tick.
        refresh();
    }

    private void refresh() {
        if (busy || detail || isFinishing() || isDestroyed()) return;
        // The session and filter are copied at submit time, so the UI callback can tell whether
        // its result is stale.
        busy = true; long selected = session; boolean only = first;
        io.execute(() -> { try {
            long[] count = store.counts(selected);
            List<EasyTelegram> latest = store.preview(selected, only);
            // busy is cleared before the checks, so a dropped result does not block the next tick;
            // the result is ignored if the activity is closing, detail is shown, or the session or
            // filter changed meanwhile.
            runOnUiThread(() -> { busy = false; if (isFinishing() || isDestroyed()
                    || detail || session != selected || first != only) return;
                shown.clear(); shown.addAll(latest); adapter.notifyDataSetChanged();
                counts.setText(I18n.t("Telegramy: ") + count[0] + I18n.t(" · Měřidla: ")
                        + count[1] + (count[only ? 1 : 0] > 500
                        ? I18n.t(" · Zobrazeno posledních 500") : ""));
                connection.setText(I18n.t(ReadingService.running && ReadingService.easyMode
                        ? "Easy zaznamenává · MBWBLUE připojen" : ReadingService.status));
                // The Bluetooth icon turns green while connected and stays blue otherwise.
                bluetooth.setColorFilter(ReadingService.connected ? 0xff16865d : BLUE);
                start.setText(I18n.t(ReadingService.running && ReadingService.easyMode
                        ? "Ukončit záznam" : "Začít záznam"));
                start.setTextColor(Color.WHITE);
                start.setBackgroundTintList(ColorStateList.valueOf(ReadingService.running
                        && ReadingService.easyMode ? 0xffc2700d : BLUE));
            });
        } catch (Exception exception) { runOnUiThread(() -> { busy = false; if (!isFinishing() && !isDestroyed()) error(exception); }); }});
    }

    /**
     * Unlike refresh(), this refuses with a toast while another job runs instead of skipping
     * quietly, and it does not check whether the result became stale.
     */
    private <T> void task(Task<T> operation, Done<T> done) {
        if (busy) { Toast.makeText(this, I18n.t("Počkejte na dokončení operace."),
                Toast.LENGTH_SHORT).show(); return; }
        busy = true;
        io.execute(() -> { try {
            T result = operation.run();
            // busy is cleared before done runs, so done may start refresh() or another task.
            runOnUiThread(() -> { busy = false;
                if (!isFinishing() && !isDestroyed()) {
                    try { done.accept(result); } catch (Exception error) { error(error); }
                }});
        } catch (Exception error) { runOnUiThread(() -> { busy = false; if (!isFinishing() && !isDestroyed()) error(error); }); }});
    }

    private void error(Exception exception) {
        // Logs the failure and then shows the exception message, passed through I18n.t, in a
        // dialog.
        DiagnosticLog.failure("easy.operation", exception);
        new AlertDialog.Builder(this).setTitle(I18n.t("Operaci nelze dokončit"))
                .setMessage(I18n.t(exception.getMessage())).setPositiveButton(I18n.t("Rozumím"), null).show();
    }

    /**
     * Toggles capture. A running Easy capture is paused, a running list-based reading is refused,
     * and otherwise the licence is checked before the connection, then a new or existing session
     * is chosen.
     */
    private void capture() {
        if (ReadingService.running) {
            if (ReadingService.easyMode) {
                ReadingService.pauseNow();
                MainActivity.updateReadingScreen(getWindow(), false);
                refresh();
            } else Toast.makeText(this, I18n.t("Nejprve ukončete odečet podle seznamu."),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        if (!LicenseManager.get(this).state().allowed) {
            Toast.makeText(this, LicenseManager.get(this).state().reason,
                    Toast.LENGTH_LONG).show();
            startActivity(new Intent(this, MainActivity.class).putExtra("easyLicence", true));
            return;
        }
        if (!ReadingService.connected) {
            startActivity(new Intent(this, MainActivity.class).putExtra("easyConnect", true));
            return;
        }
        // With no session yet, one is created and started at once; otherwise a dialog offers to
        // continue the current session or start a new one.
        if (session == 0) create(true);
        else new AlertDialog.Builder(this).setTitle(I18n.t("Pokračovat, nebo nový záznam Easy?"))
                .setMessage(I18n.t("Nový záznam zachová původní telegramy v archivu Easy."))
                .setNegativeButton(I18n.t("Zpět"), null)
                .setNeutralButton(I18n.t("Nový záznam"), (d, w) -> create(true))
                .setPositiveButton(I18n.t("Pokračovat"), (d, w) -> begin()).show();
    }

    private void begin() {
        // Quietly does nothing if the connection dropped while a dialog was open.
        if (!ReadingService.connected) return;
        startService(new Intent(this, ReadingService.class).setAction("beginEasy")
                .putExtra("session", session));
        // A refresh 200 ms later shows the service's new state without waiting for the next poll
        // tick.
        handler.postDelayed(this::refresh, 200);
    }

    private void create(boolean begin) {
        // Creates a session named with the current date and time in the app locale; the new id
        // becomes the selected session and is saved.
        task(() -> store.create("Easy · " + new SimpleDateFormat("dd. MM. yyyy HH:mm",
                I18n.locale()).format(new Date())), id -> {
                    session = id;
                    prefs.edit().putLong("easySession", session).apply();
                    // begin() runs only when requested, and refresh() runs either way.
                    if (begin) begin(); refresh();
                });
    }

    private void menu() {
        new AlertDialog.Builder(this).setTitle("VODAPP · Easy").setItems(new String[] {
                    I18n.t("Načíst šifrovací klíče"), I18n.t("Uložené záznamy Easy"),
                    I18n.t("Nový záznam"), I18n.t("Odečet podle seznamu"), I18n.t("Nastavení e-mailu") }, (dialog, choice) -> {
                        // Choice indexes follow the item array: 3 leaves the screen through
                        // back(), 4 opens mail settings, and the rest are blocked while the
                        // service runs, so 0 imports keys, 1 opens the archive and 2 creates a
                        // session without starting it.
                        if (choice == 3) { back(); return; } if (choice == 4) {
                            startActivity(new Intent(this, MainActivity.class)
                                    .putExtra("easyMailSettings", true)); return; }
                        if (ReadingService.running) { Toast.makeText(this,
                                I18n.t("Nejprve ukončete záznam."), Toast.LENGTH_SHORT).show(); return; }
                        if (choice == 0) importKeys(); else if (choice == 1) archive(); else create(false);
                    }).show();
    }

    private void archive() {
        // Each item is a string array whose element 0 is the session id, parsed as a long on
        // selection, and whose element 1 is shown as its name.
        task(store::sessions, items -> {
            if (items.isEmpty()) { Toast.makeText(this, I18n.t("Zatím není uložen žádný záznam Easy."),
                    Toast.LENGTH_SHORT).show(); return; }
            new AlertDialog.Builder(this).setTitle(I18n.t("Uložené záznamy Easy"))
                    .setItems(items.stream().map(item -> item[1] + " · #" + item[0])
                            .toArray(String[]::new), (dialog, choice) -> {
                                session = Long.parseLong(items.get(choice)[0]);
                                // Switching sessions saves the choice and rebuilds the list
                                // screen, which then refreshes for the new session.
                                prefs.edit().putLong("easySession", session).apply(); show();
                            }).show();
        });
    }

    private void importKeys() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
            "text/csv", "text/comma-separated-values", "application/octet-stream" });
        // Request code 1 is the one onActivityResult accepts for key imports.
        startActivityForResult(intent, 1);
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request != 1 || result != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        task(() -> {
            // Used when the provider returns no display name for the picked document.
            String name = "keys.xlsx";
            try (Cursor cursor = getContentResolver().query(uri,
                    new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) name = cursor.getString(0);
            }
            TableIO.Table table;
            try (InputStream input = getContentResolver().openInputStream(uri)) {
                table = TableIO.read(input, name);
            }
            // Rows are validated against the guessed column mapping, and the valid meters replace
            // the stored keys.
            List<Meter> valid = table.validate(table.guess());
            store.replaceKeys(valid);
            // Telegrams of the current session are decoded again with the new keys; the decoder is
            // closed by try-with-resources even if decoding throws.
            long recovered; try (AquoDecoder decoder = new AquoDecoder(this)) {
                recovered = store.redecode(session, decoder); }
            // Element 0 is the number of keys loaded and element 1 is the number of telegrams
            // newly decoded; the toast shows both.
            return new long[] { valid.size(), recovered };
        }, loaded -> {
            Toast.makeText(this, I18n.t("Načtené klíče: ") + loaded[0]
                    + I18n.t(" · Dodatečně dekódováno: ") + loaded[1], Toast.LENGTH_LONG).show();
            refresh();
        });
    }

    private void results() {
        // Export is refused while any reading runs, and also when no session exists yet.
        if (ReadingService.running) { Toast.makeText(this, I18n.t("Před exportem ukončete záznam."),
                Toast.LENGTH_SHORT).show(); return; }
        if (session == 0) { Toast.makeText(this, I18n.t("Nejprve spusťte záznam Easy."),
                Toast.LENGTH_SHORT).show(); return; }
        // Odd items export CSV, even items Excel; the last two send the export by e-mail.
        new AlertDialog.Builder(this).setTitle(I18n.t("Výsledky Easy"))
                .setMessage(I18n.t(first ? "Export obsahuje první telegram každého měřidla."
                        : "Export obsahuje všechny telegramy včetně opakování."))
                .setNegativeButton(I18n.t("Zpět"), null)
                .setPositiveButton(I18n.t("Vybrat export"), (dialog, choice) ->
                        new AlertDialog.Builder(this).setTitle(I18n.t("Export Easy"))
                                .setItems(new String[] { I18n.t("Uložit Excel (.xlsx)"),
                                        I18n.t("Uložit CSV"), I18n.t("Odeslat Excel e-mailem"),
                                        I18n.t("Odeslat CSV e-mailem") }, (inner, part) ->
                                startActivity(new Intent(this, MainActivity.class)
                                        .putExtra("easyExport", session).putExtra("easyFirst", first)
                                        .putExtra("easyCsv", part % 2 == 1).putExtra("easyEmail", part >= 2))).show()).show();
    }

    /**
     * Adds a label and value pair; the value is selectable, so it can be copied.
     */
    private void info(LinearLayout parent, String label, String value) {
        TextView labelView = text(I18n.t(label), 12, MUTED);
        labelView.setPadding(0, dp(10), 0, 0);
        add(parent, labelView, WRAP_CONTENT);
        TextView valueView = text(value, 15, INK);
        valueView.setTextIsSelectable(true);
        add(parent, valueView, WRAP_CONTENT);
    }

    /**
     * Builds the detail screen; setting detail first stops poll refreshes, and back() returns
     * through show(), which rebuilds the list.
     */
    private void showDetail(EasyTelegram item) {
        detail = true;
        frame(I18n.t("Telegram Easy"));
        ScrollView scroll = new ScrollView(this); LinearLayout content = column();
        content.setPadding(dp(16), dp(10), dp(16), dp(24));
        scroll.addView(content); add(body, scroll, MATCH_PARENT);
        info(content, "WMBUS adresa", item.address);
        info(content, "Výrobce", item.manufacturer);
        info(content, "Čas příjmu", DateFormat.getDateTimeInstance(DateFormat.SHORT,
                DateFormat.MEDIUM, I18n.locale()).format(new Date(item.received)));
        info(content, "Dekódování", I18n.t(item.label()));
        // A negative encryption value hides this row, 0 shows no encryption, and any other value
        // is shown after AES.
        if (item.encryption >= 0) info(content, "Šifrování", item.encryption == 0
                ? I18n.t("Bez šifrování") : "AES " + item.encryption);
        info(content, "Signál", item.rssi + " dBm");
        if (item.reading != null) {
            info(content, "Aktuální stav", String.format(I18n.locale(), "%.3f m³", item.reading.volume));
            // Active alarms are translated and joined with commas; an empty list shows the
            // no-alarm text.
            info(content, "Alarmy", item.reading.alarms().isEmpty()
                    ? I18n.t("Bez aktivního alarmu") : String.join(", ",
                    I18n.list(item.reading.alarms())));
        }
        // Shows the full raw telegram as hex text.
        info(content, "Telegram HEX", EasyTelegram.hex(item.raw));
    }
}
