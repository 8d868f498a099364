/*
 * Keeps capture sessions, their telegrams and per-address meter keys in one SQLite database shared
 * through a single instance. A session row from create must exist before save, because
 * telegrams.session is a foreign key. save and redecode write the decode state and reading
 * produced by EasyTelegram.decode. preview and export read rows back through one cursor builder
 * that can limit the rows to the first telegram per identity.
 */
package cz.calritor.vodapp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.OutputStream;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.json.JSONObject;

/** SQLite úložiště zachycených telegramů Easy a klíčů měřidel. */
final class EasyStore extends SQLiteOpenHelper implements EasyProcessor.Repository {
    private static volatile EasyStore instance;

    static EasyStore get(Context context) {
        // This is double-checked locking on the volatile field, so at most one helper is built. It
        // uses the application context so that no shorter-lived context is held.
        if (instance == null) synchronized (EasyStore.class) {
            if (instance == null) instance = new EasyStore(context.getApplicationContext());
        }
        return instance;
    }

    private EasyStore(Context context) {
        // Only schema version 1 exists. Any upgrade request fails in onUpgrade instead of
        // migrating.
        super(context, "vodapp-easy.db", null, 1);
        setWriteAheadLoggingEnabled(true);
    }

    /**
     * Foreign keys are enabled for each connection, so inserting a telegram whose session has no
     * captures row makes insertOrThrow throw.
     */
    @Override public void onConfigure(SQLiteDatabase database) {database.setForeignKeyConstraintsEnabled(true);}

    @Override public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE captures(id INTEGER PRIMARY KEY,name TEXT NOT NULL,created INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE telegrams(id INTEGER PRIMARY KEY,session INTEGER NOT NULL REFERENCES captures(id),received INTEGER NOT NULL,identity TEXT NOT NULL,address TEXT NOT NULL,manufacturer TEXT NOT NULL,version INTEGER,medium INTEGER,encryption INTEGER,rssi INTEGER NOT NULL,raw BLOB NOT NULL,state TEXT NOT NULL,reading TEXT)");
        // This index covers the per-session, per-identity lookup used by the unique filter in
        // where.
        db.execSQL("CREATE INDEX capture_identity ON telegrams(session,identity,id)");
        db.execSQL("CREATE TABLE keys(address TEXT PRIMARY KEY,key TEXT NOT NULL)");
    }

    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        throw new IllegalStateException("Nepodporovaná verze úložiště Easy");
    }

    long create(String name) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("created", System.currentTimeMillis());
        // The returned row id is the session id that EasyProcessor.begin expects, and it is always
        // positive.
        return getWritableDatabase().insertOrThrow("captures", null, values);
    }

    List<String[]> sessions() {
        List<String[]> result = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().rawQuery(
            "SELECT id,name,created FROM captures ORDER BY id DESC", null)) {
            // Every column is read as text, so created comes back as epoch milliseconds in decimal
            // form.
            while (cursor.moveToNext()) result.add(new String[]{
                cursor.getString(0), cursor.getString(1), cursor.getString(2)});
        }
        return result;
    }

    long[] counts(long session) {
        try (Cursor cursor = getReadableDatabase().rawQuery(
            "SELECT COUNT(*),COUNT(DISTINCT identity) FROM telegrams WHERE session=?",
            new String[]{"" + session})) {
            cursor.moveToFirst();
            // This returns the total number of telegrams and the number of distinct identities. A
            // session with no rows gives {0, 0}.
            return new long[]{cursor.getLong(0), cursor.getLong(1)};
        }
    }

    long keyCount() {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM keys", null)) {
            cursor.moveToFirst();
            return cursor.getLong(0);
        }
    }

    void replaceKeys(List<Meter> meters) throws Exception {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // All old keys are removed and the new set is written in one transaction. A throwing
            // seal or insert, including a duplicate address that breaks the primary key, rolls
            // back and keeps the previous keys.
            db.delete("keys", null, null);
            for (Meter meter : meters) {
                ContentValues values = new ContentValues();
                values.put("address", meter.address);
                values.put("key", Vault.seal(meter.key));
                db.insertOrThrow("keys", null, values);
            }
            db.setTransactionSuccessful();
        } finally {db.endTransaction();}
    }

    @Override public String key(String address) throws Exception {
        try (Cursor cursor = getReadableDatabase().rawQuery(
            "SELECT key FROM keys WHERE address=?", new String[]{address})) {
            // An unknown address yields an empty string, which EasyTelegram.decode treats as
            // having no key.
            return cursor.moveToFirst() ? Vault.open(cursor.getString(0)) : "";
        }
    }

    @Override public void save(EasyTelegram telegram) throws Exception {
        // Start from the state and reading columns shared with redecode, then add the columns that
        // are fixed at capture time.
        ContentValues proof = values(telegram);
        proof.put("session", telegram.session);
        proof.put("received", telegram.received);
        proof.put("identity", telegram.identity);
        proof.put("address", telegram.address);
        proof.put("manufacturer", telegram.manufacturer);
        proof.put("version", telegram.version);
        proof.put("medium", telegram.medium);
        proof.put("encryption", telegram.encryption);
        proof.put("rssi", telegram.rssi);
        proof.put("raw", telegram.raw);
        // The new row id is written back into the telegram.
        telegram.id = getWritableDatabase().insertOrThrow("telegrams", null, proof);
    }

    private ContentValues values(EasyTelegram telegram) throws Exception {
        ContentValues values = new ContentValues();
        values.put("state", telegram.state);
        // A missing reading is stored as SQL NULL. redecode relies on this to pick the rows that
        // are still undecoded.
        if (telegram.reading == null) values.putNull("reading");
        else values.put("reading", Store.json(telegram.reading).toString());
        return values;
    }

    private String where(boolean unique) {
        // In unique mode only the lowest id per identity in the session is kept. This needs the
        // session bound twice, once for each placeholder.
        return unique ? "session=? AND id IN (SELECT MIN(id) FROM telegrams WHERE session=? GROUP BY identity)" : "session=?";
    }

    private String[] args(long session, boolean unique) {
        // This must give one argument per placeholder produced by where for the same flag.
        return unique ? new String[]{"" + session, "" + session} : new String[]{"" + session};
    }

    private Cursor cursor(long session, boolean unique, boolean newest) {
        // The newest mode returns at most 500 rows, latest first. Otherwise all rows come in
        // capture order.
        return getReadableDatabase().query("telegrams", null, where(unique),
            args(session, unique), null, null, newest ? "id DESC" : "id ASC", newest ? "500" : null);
    }

    private EasyTelegram read(Cursor cursor) throws Exception {
        // The header fields are derived again from the stored raw bytes rather than read from
        // their columns. received, state and reading then override the values set by from.
        EasyTelegram telegram = EasyTelegram.from(cursor.getBlob(cursor.getColumnIndexOrThrow("raw")),
            cursor.getInt(cursor.getColumnIndexOrThrow("rssi")));
        telegram.id = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
        telegram.session = cursor.getLong(cursor.getColumnIndexOrThrow("session"));
        telegram.received = cursor.getLong(cursor.getColumnIndexOrThrow("received"));
        telegram.state = cursor.getString(cursor.getColumnIndexOrThrow("state"));
        String json = cursor.getString(cursor.getColumnIndexOrThrow("reading"));
        if (json != null) telegram.reading = Store.reading(new JSONObject(json));
        return telegram;
    }

    List<EasyTelegram> preview(long session, boolean unique) throws Exception {
        List<EasyTelegram> result = new ArrayList<>();
        try (Cursor cursor = cursor(session, unique, true)) {
            while (cursor.moveToNext()) result.add(read(cursor));
        }
        return result;
    }

    long redecode(long session, ReadingProcessor.Decoder decoder) throws Exception {
        long fixed = 0;
        try (Cursor cursor = cursor(session, false, false)) {
            while (cursor.moveToNext()) {
                EasyTelegram telegram = read(cursor);
                // Rows that already have a reading are skipped, so running this again only retries
                // telegrams that failed before.
                if (telegram.reading != null) continue;
                // Each row looks up its key again, so keys replaced since capture are used. A
                // throwing key lookup ends the loop, and rows updated before it stay updated,
                // since no transaction is used.
                telegram.decode(decoder, key(telegram.address));
                getWritableDatabase().update("telegrams", values(telegram),
                    "id=?", new String[]{"" + telegram.id});
                // Only rows that now have a reading are counted. A row that stays encrypted or
                // unsupported still gets its state rewritten.
                if (telegram.reading != null) fixed++;
            }
        }
        return fixed;
    }

    void export(long session, boolean unique, OutputStream output, boolean csv) throws Exception {
        try (Cursor c = cursor(session, unique, false)) {
            // Each iterator() call creates a new iterator that moves the cursor back to the first
            // row. The rows must be consumed inside this try, before the cursor closes.
            Iterable<List<Object>> rows = () -> new Iterator<List<Object>>() {
                boolean header = true;
                boolean ready = c.moveToFirst();
                // The header row comes first, even for an empty session, so CSV and XLSX output
                // always has at least one row.
                @Override public boolean hasNext() {return header || ready;}

                @Override public List<Object> next() {
                    if (header) {
                        header = false;
                        List<Object> names = new ArrayList<>();
                        for (String name : new String[]{"Čas příjmu", "Výrobce", "WMBUS adresa",
                            "Verze měřidla", "Typ média", "Šifrování", "Dekódování", "Objem [m³]",
                            "Teplota [°C]", "Čas vodoměru", "Alarmy", "Historie 1 datum",
                            "Historie 1 [m³]", "Historie 2 datum", "Historie 2 [m³]",
                            "Billing 1 datum", "Billing 1 [m³]", "Billing 2 datum", "Billing 2 [m³]",
                            "Měsíční historie datum", "Měsíční historie [m³]", "Celkový zpětný tok [m³]",
                            "Signál [dBm]", "Telegram HEX"}) names.add(I18n.t(name));
                        return names;
                    }
                    if (!ready) throw new NoSuchElementException();
                    try {
                        EasyTelegram t = read(c);
                        Aquo.Reading r = t.reading;
                        // A version or medium of -1 is written as an empty cell, and an encryption
                        // of -1 as the translated unknown label. Without a reading, the reading
                        // columns stay empty.
                        List<Object> row = new ArrayList<>(Arrays.asList(
                            Instant.ofEpochMilli(t.received).atZone(
                                ZoneId.systemDefault()).toLocalDateTime(),
                            t.manufacturer, t.address, t.version < 0 ? "" : t.version,
                            t.medium < 0 ? "" : t.medium, t.encryption < 0 ? I18n.t("Neznámé") : t.encryption,
                            I18n.t(t.label()), r == null ? "" : r.volume,
                            r == null || r.temperature == null ? "" : r.temperature,
                            r == null ? "" : r.meterTime,
                            r == null ? "" : String.join("; ", I18n.list(r.alarms()))));
                        // The two legacy history columns are filled only when Store.legacyHistory
                        // accepts the reading and it has enough entries. With one entry, the
                        // second pair stays empty.
                        for (int i = 0; i < 2; i++) {
                            Aquo.Historical v = Store.legacyHistory(r) && r.history.size() > i ?
                                r.history.get(i) : null;
                            row.add(v == null ? "" : LocalDate.parse(v.date));
                            row.add(v == null ? "" : v.volume);
                        }
                        for (Aquo.Historical v : new Aquo.Historical[]{
                            r == null ? null : r.billing1, r == null ? null : r.billing2, r == null ? null : r.monthly}) {
                            row.add(Store.historyDate(v)); row.add(Store.historyVolume(v));
                        }
                        row.add(r == null || r.reverseVolume == null ? "" : r.reverseVolume);
                        // The row now has 24 cells, matching the 24 header names.
                        row.add(t.rssi); row.add(EasyTelegram.hex(t.raw));
                        ready = c.moveToNext();
                        return row;
                    } catch (Exception e) {throw new IllegalStateException(I18n.t("Export se nepodařil."), e);}
                }
            };
            if (csv) TableIO.csv(output, rows);
            else TableIO.xlsx(output, rows);
        }
    }
}
