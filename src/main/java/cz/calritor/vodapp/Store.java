/*
 * Keeps reading sessions and their meters in a SQLite database through one process-wide helper. A
 * session is created in one transaction together with all its meters. Each meter's descriptive
 * data goes into a JSON meta column and its key is stored as returned by Vault.seal, while the
 * reading column stays null until the first reading is saved. Later calls look meters up by
 * session and address, hand out the key only while no reading exists, copy sessions with readings
 * cleared, and build an export table. Readings round-trip through json and reading, which must
 * agree on field names.
 */
package cz.calritor.vodapp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Store extends SQLiteOpenHelper {
    /**
     * Volatile so that the double-checked locking in get never lets another thread see a partly
     * built instance.
     */
    private static volatile Store instance;

    /**
     * Passes the application context rather than the caller's, so the shared helper is tied to the
     * application and not to a short-lived component.
     */
    public static Store get(Context c) {
        if (instance == null) synchronized (Store.class) {
            if (instance == null) instance = new Store(c.getApplicationContext());
        }
        return instance;
    }

    private Store(Context c) {
        // Schema version 1. Raising it without a working onUpgrade makes opening an existing
        // database throw.
        super(c, "vodapp.db", null, 1);
        setWriteAheadLoggingEnabled(true);
    }
    /**
     * SQLite leaves foreign keys off for each connection unless asked, so this is what enforces
     * meters.session referencing an existing session.
     */
    @Override public void onConfigure(SQLiteDatabase db) { db.setForeignKeyConstraintsEnabled(true); }
    @Override public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE sessions(id INTEGER PRIMARY KEY,name TEXT NOT NULL,created INTEGER NOT NULL)");
        // UNIQUE(session,address) allows one row per address in a session. Lookups by session and
        // address rely on this, and a batch with a duplicate address fails insertOrThrow, rolling
        // back the whole create.
        db.execSQL("CREATE TABLE meters(id INTEGER PRIMARY KEY,session INTEGER REFERENCES sessions(id),address TEXT,meta TEXT,key TEXT,reading TEXT,UNIQUE(session,address))");
    }
    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { throw new IllegalStateException("Nepodporovaná verze databáze"); }

    /**
     * Returns the new session id. Any throw from an insert, the JSON build or Vault.seal ends the
     * transaction without success, so no partial session remains. As a side effect, each meter in
     * the batch has its key set to "" once its row is written, and keys already cleared stay
     * cleared if a later row fails.
     */
    public synchronized long create(String name, List<Meter> batch) throws Exception {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues s = new ContentValues();
            s.put("name", name);
            s.put("created", System.currentTimeMillis());
            long session = db.insertOrThrow("sessions", null, s);
            for (Meter m : batch) {
                // routeName compares this serialized meta text between sessions, so its content
                // decides whether two imports count as the same set of meters.
                JSONObject meta = new JSONObject()
                        .put("serial", m.serial).put("name", m.name).put("street", m.street)
                        .put("house", m.house).put("town", m.town).put("note", m.note)
                        .put("row", m.sourceRow).put("fields", new JSONObject(m.fields));
                ContentValues row = new ContentValues();
                row.put("session", session);
                row.put("address", m.address);
                row.put("meta", meta.toString());
                row.put("key", Vault.seal(m.key));
                db.insertOrThrow("meters", null, row);
                // Kdyz je to uz v databazi, neni duvod klic mit krome sifrovaneho zaznamu.
                m.key = "";
            }
            db.setTransactionSuccessful();
            return session;
        } finally { db.endTransaction(); }
    }

    public String sessionName(long session) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT name FROM sessions WHERE id=?",
                new String[]{session + ""})) {
            // An unknown id yields "" rather than null.
            return c.moveToFirst() ? c.getString(0) : "";
        }
    }

    /** U automaticky pojmenované dávky vrátí název nejnovější starší importované dávky se stejnými vodoměry. */
    public String routeName(long session) {
        String name = sessionName(session);
        // Names other than the automatic defaults, which may carry a " · " suffix, are returned
        // unchanged. For example, "Nový odečet · 3" continues below, while "route.xlsx" returns at
        // once.
        if (!name.matches("(?iu)^(Nový odečet|New reading|Nuova lettura)( · .*)?$")) return name;
        // Picks the newest earlier session whose name ends in .xlsx or .csv, ignoring case, that
        // has the same meter count and holds a meter with the same address and identical meta for
        // every meter of this session. Since addresses are unique per session, equal counts make
        // this an exact match of meter sets. An empty session never matches because of the EXISTS
        // check.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT s.name FROM sessions s" +
                        " WHERE s.id<? AND (LOWER(s.name) LIKE '%.xlsx' OR LOWER(s.name) LIKE '%.csv')" +
                        " AND EXISTS(SELECT 1 FROM meters WHERE session=?)" +
                        " AND (SELECT COUNT(*) FROM meters WHERE session=s.id)=(SELECT COUNT(*) FROM meters WHERE session=?)" +
                        " AND NOT EXISTS(SELECT 1 FROM meters m WHERE m.session=? AND NOT EXISTS(" +
                        "SELECT 1 FROM meters old WHERE old.session=s.id AND old.address=m.address AND old.meta=m.meta))" +
                        " ORDER BY s.id DESC LIMIT 1",
                new String[]{session + "", session + "", session + "", session + ""})) {
            return c.moveToFirst() ? c.getString(0) : name;
        }
    }
    /**
     * Rows are {id, display name, created millis}, newest first. Each row costs one extra
     * routeName query.
     */
    public List<String[]> sessions() {
        List<String[]> out = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT id,name,created FROM sessions ORDER BY id DESC", null)) {
            while (c.moveToNext()) {
                out.add(new String[]{c.getString(0), routeName(c.getLong(0)), c.getString(2)});
            }
        }
        return out;
    }
    /**
     * Rebuilds meters in insertion order. The key column is not read. A meta object missing any of
     * the required names makes getString or getInt throw.
     */
    public List<Meter> meters(long session) throws Exception {
        List<Meter> out = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT id,address,meta,reading FROM meters WHERE session=? ORDER BY id",
                new String[]{session + ""})) {
            while (c.moveToNext()) {
                Meter m = new Meter();
                m.id = c.getLong(0);
                m.session = session;
                m.address = c.getString(1);
                JSONObject meta = new JSONObject(c.getString(2));
                m.serial = meta.getString("serial");
                m.name = meta.getString("name");
                m.street = meta.getString("street");
                m.house = meta.getString("house");
                m.note = meta.getString("note");
                m.town = meta.getString("town");
                m.sourceRow = meta.getInt("row");
                JSONObject fields = meta.getJSONObject("fields");
                for (Iterator<String> it = fields.keys(); it.hasNext();) {
                    String key = it.next();
                    m.fields.put(key, fields.getString(key));
                }
                // A null reading column means the meter is still unread, so m.reading is left as
                // Meter sets it.
                if (!c.isNull(3)) m.reading = reading(new JSONObject(c.getString(3)));
                out.add(m);
            }
        }
        return out;
    }
    /**
     * Returns the opened key only while the meter has no reading. It returns null when the address
     * is unknown or a reading is already stored.
     */
    public String key(long session, String address) throws Exception {
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT key FROM meters WHERE session=? AND address=? AND reading IS NULL",
                new String[]{session + "", address})) {
            return c.moveToFirst() ? Vault.open(c.getString(0)) : null;
        }
    }
    // Uloží jen první odečet; již uložený odečet se nepřepíše.
    public boolean saveFirst(long session, String address, Aquo.Reading r) throws Exception {
        ContentValues v = new ContentValues();
        v.put("reading", json(r).toString());
        return getWritableDatabase().update("meters", v,
                "session=? AND address=? AND reading IS NULL",
                new String[]{session + "", address}) == 1;
    }
    /**
     * Returns Entry(found, hasReading, key). An unknown address gives (false, false, ""), and a
     * meter that already has a reading gives an empty key without calling Vault.open.
     */
    ReadingProcessor.Entry lookup(long session, String address) throws Exception {
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT key,reading FROM meters WHERE session=? AND address=?",
                new String[]{session + "", address})) {
            if (!c.moveToFirst()) return new ReadingProcessor.Entry(false, false, "");
            boolean hasReading = !c.isNull(1);
            return new ReadingProcessor.Entry(true, hasReading,
                    hasReading ? "" : Vault.open(c.getString(0)));
        }
    }
    /**
     * COUNT(reading) skips nulls, so the result is {all meters, read meters}. An unknown session
     * gives {0, 0}.
     */
    int[] progress(long session) {
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT COUNT(*),COUNT(reading) FROM meters WHERE session=?",
                new String[]{session + ""})) {
            c.moveToFirst();
            return new int[]{c.getInt(0), c.getInt(1)};
        }
    }
    /**
     * meters() does not load keys, so each key is reread by row id and opened before the reading
     * is dropped. create then seals the keys again under the new session and clears them in the
     * list.
     */
    long copySession(long oldSession, String name) throws Exception {
        List<Meter> copy = meters(oldSession);
        for (Meter m : copy) {
            try (Cursor c = getReadableDatabase().rawQuery("SELECT key FROM meters WHERE id=?",
                    new String[]{m.id + ""})) {
                c.moveToFirst();
                m.key = Vault.open(c.getString(0));
            }
            m.reading = null;
        }
        return create(name, copy);
    }

    /**
     * BigDecimals are stored with toPlainString, for example 1000 rather than 1E+3, so reading can
     * parse them back exactly. A null temperature, reverse volume or billing entry becomes JSON
     * null.
     */
    static JSONObject json(Aquo.Reading r) throws Exception {
        JSONObject o = new JSONObject();
        o.put("volume", r.volume.toPlainString())
         .put("temperature", r.temperature == null ? JSONObject.NULL : r.temperature.toPlainString())
         .put("meterTime", r.meterTime).put("received", r.received).put("status", r.status)
         .put("errors", r.errors).put("battery", r.battery).put("rssi", r.rssi)
         .put("sourceVif", r.sourceVif).put("sourceValue", r.sourceValue).put("events", r.events);
        JSONArray h = new JSONArray();
        for (Aquo.Historical x : r.history)
            h.put(new JSONObject().put("date", x.date).put("volume", x.volume.toPlainString()));
        o.put("history", h);
        o.put("reverseVolume", r.reverseVolume == null ? JSONObject.NULL : r.reverseVolume.toPlainString());
        o.put("billing1", historyJson(r.billing1)).put("billing2", historyJson(r.billing2))
         .put("monthly", historyJson(r.monthly));
        return o;
    }
    /**
     * Inverse of json. Required names throw JSONException when absent, while reverseVolume and the
     * billing and monthly entries may be missing and then load as null.
     */
    static Aquo.Reading reading(JSONObject o) throws Exception {
        Aquo.Reading r = new Aquo.Reading();
        r.volume = new BigDecimal(o.getString("volume"));
        r.temperature = o.isNull("temperature") ? null : new BigDecimal(o.getString("temperature"));
        r.meterTime = o.getString("meterTime");
        r.received = o.getLong("received");
        r.status = o.getInt("status");
        r.errors = o.getInt("errors");
        r.battery = o.getInt("battery");
        r.rssi = o.getInt("rssi");
        r.sourceVif = o.getString("sourceVif");
        r.sourceValue = o.getString("sourceValue");
        r.events = o.getString("events");
        JSONArray h = o.getJSONArray("history");
        for (int i = 0; i < h.length(); ++i) {
            JSONObject x = h.getJSONObject(i);
            r.history.add(new Aquo.Historical(x.getString("date"), new BigDecimal(x.getString("volume"))));
        }
        r.reverseVolume = o.has("reverseVolume") && !o.isNull("reverseVolume") ? new BigDecimal(o.getString("reverseVolume")) : null;
        r.billing1 = historyReading(o.optJSONObject("billing1"));
        r.billing2 = historyReading(o.optJSONObject("billing2"));
        r.monthly = historyReading(o.optJSONObject("monthly"));
        return r;
    }
    private static Object historyJson(Aquo.Historical h) throws Exception {
        return h == null ? JSONObject.NULL : new JSONObject().put("date", h.date).put("volume", h.volume.toPlainString()); }
    private static Aquo.Historical historyReading(JSONObject o) throws Exception { return o == null ? null : new Aquo.Historical(o.getString("date"), new BigDecimal(o.getString("volume"))); }
    /**
     * A reading is legacy when it has only the generic history list and none of the three named
     * entries. output adds the two extra history column pairs only if at least one meter is
     * legacy.
     */
    static boolean legacyHistory(Aquo.Reading r) { return r != null && r.billing1 == null && r.billing2 == null && r.monthly == null && !r.history.isEmpty(); }
    /**
     * A missing or empty date gives an empty cell. Any other value must be an ISO date, or
     * LocalDate.parse throws.
     */
    static Object historyDate(Aquo.Historical h) { return h == null || h.date == null || h.date.isEmpty() ? "" : LocalDate.parse(h.date); }
    static Object historyVolume(Aquo.Historical h) { return h == null ? "" : h.volume; }

    /** Sjednocene vysledky vcetne inicialnich meta-hodnot nactenych vstupnim souborem. */
    public List<List<Object>> output(long session) throws Exception {
        List<Meter> meters = meters(session);
        // Field columns are the union of all meters' field names in first-seen order. A meter
        // lacking a field gets "" in that column.
        LinkedHashSet<String> fields = new LinkedHashSet<>();
        boolean showLegacyHistory = false;
        for (Meter m : meters) {
            fields.addAll(m.fields.keySet());
            showLegacyHistory |= legacyHistory(m.reading);
        }
        List<List<Object>> table = new ArrayList<>();
        List<Object> header = new ArrayList<>(fields);
        Collections.addAll(header, I18n.t("WMBUS adresa"), I18n.t("Stav"), I18n.t("Objem [m³]"),
                I18n.t("Čas příjmu"), I18n.t("Čas vodoměru"), I18n.t("Alarmy"),
                I18n.t("Billing 1 datum"), I18n.t("Billing 1 [m³]"),
                I18n.t("Billing 2 datum"), I18n.t("Billing 2 [m³]"),
                I18n.t("Měsíční historie datum"), I18n.t("Měsíční historie [m³]"),
                I18n.t("Celkový zpětný tok [m³]"), I18n.t("Teplota [°C]"));
        if (showLegacyHistory) Collections.addAll(header, I18n.t("Historie 1 datum"),
                I18n.t("Historie 1 [m³]"), I18n.t("Historie 2 datum"), I18n.t("Historie 2 [m³]"));
        table.add(header);
        for (Meter m : meters) {
            List<Object> row = new ArrayList<>();
            for (String field : fields) row.add(m.fields.getOrDefault(field, ""));
            Aquo.Reading r = m.reading;
            // Status is unread when there is no reading, automatic when alarms() is empty, and
            // with alarm otherwise. The alarm cell for an unread meter says unknown.
            Collections.addAll(row, m.address,
                    I18n.t(r == null ? "Neodečtený" : r.alarms().isEmpty() ? "Odečten automaticky" : "Odečten s alarmem"),
                    r == null ? "" : r.volume,
                    r == null ? "" : Instant.ofEpochMilli(r.received).atZone(ZoneId.systemDefault()).toLocalDateTime(),
                    r == null || r.meterTime.isEmpty() ? "" : LocalDateTime.parse(r.meterTime),
                    r == null ? I18n.t("Neznámé") : String.join("; ", I18n.list(r.alarms())));
            // Trojice rezervovanych historii ma vzdy identickou sirku bez ohledu na prazdne bloky.
            for (Aquo.Historical h : new Aquo.Historical[]{r == null ? null : r.billing1,
                    r == null ? null : r.billing2, r == null ? null : r.monthly}) {
                row.add(historyDate(h)); row.add(historyVolume(h));
            }
            row.add(r == null || r.reverseVolume == null ? "" : r.reverseVolume);
            row.add(r == null || r.temperature == null ? "" : r.temperature);
            // Whenever the header has the legacy pairs, every row gets them, with "" in non-legacy
            // rows. For example, a legacy meter with one history entry fills the first pair and
            // leaves the second empty.
            if (showLegacyHistory) for (int i = 0; i < 2; ++i) {
                Aquo.Historical h = legacyHistory(r) && r.history.size() > i ? r.history.get(i) : null;
                row.add(historyDate(h)); row.add(historyVolume(h));
            }
            table.add(row);
        }
        return table;
    }
}
