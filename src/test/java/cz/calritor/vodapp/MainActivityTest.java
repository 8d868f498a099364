/*
 * Drives MainActivity in Robolectric through the Host helpers. It covers importing CSV and XLSX
 * meter lists through the column mapping, refusing a bad list, searching and filtering, a read
 * meter's detail, switching and copying sessions, and preparing the import and export folders.
 * Several tests build a session with session(), store a reading for one serial with saveFirst, and
 * write the session's id into the "session" preference before starting the activity, which then
 * opens that session. KEY and session() are also used by the mail and reading tests.
 */
package cz.calritor.vodapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.widget.EditText;
import android.widget.ListView;

import cz.calritor.stubs.ExternalStorageStandIn;
import cz.calritor.stubs.MediaStoreStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Holds 32 hexadecimal digits, the length the importer demands; every meter built by session()
     * carries it.
     */
    static final String KEY = "00112233445566778899AABBCCDDEEFF";
    private Application app;

    @Before public void setUp() throws Exception {
        app = Host.prepare();
    }

    /**
     * Places content in the app cache so the import can be handed a file Uri.
     */
    private File file(String name, byte[] content) throws Exception {
        File file = new File(app.getCacheDir(), name);
        Files.write(file.toPath(), content);
        return file;
    }

    /**
     * Builds one meter per serial, with the address equal to the serial and the shared KEY. Index
     * parity picks the street, so three serials get Lipová, Dubová, Lipová and houses 10, 11, 12.
     * GPS values use a decimal comma. Returns the id of the new session named name.
     */
    static long session(String name, String... serials) throws Exception {
        List<Meter> meters = new java.util.ArrayList<>();
        for (int i = 0; i < serials.length; i++) {
            Meter meter = new Meter();
            meter.serial = meter.address = serials[i];
            meter.key = KEY;
            meter.name = "Novák " + i;
            meter.street = i % 2 == 0 ? "Lipová" : "Dubová";
            meter.house = String.valueOf(10 + i);
            meter.fields.put("Výrobní číslo", serials[i]);
            meter.fields.put("GPS Lat", "50,05079");
            meter.fields.put("GPS Long", "14,76246");
            meters.add(meter);
        }
        return Store.get(RuntimeEnvironment.getApplication()).create(name, meters);
    }

    /**
     * Uses a fixed meter time and RSSI -71, shown as "-71 dBm" in the detail; only the volume
     * varies.
     */
    private static Aquo.Reading reading(String volume) {
        Aquo.Reading reading = new Aquo.Reading();
        reading.volume = new java.math.BigDecimal(volume);
        reading.meterTime = "2024-05-31T10:15";
        reading.received = System.currentTimeMillis();
        reading.rssi = -71;
        return reading;
    }

    private static int shown(MainActivity activity) {
        // Counts the rows left in the first ListView after search and filters apply.
        return Host.first(activity, ListView.class).getAdapter().getCount();
    }

    /** Also the README's start: prints the texts of the first screen. */
    @Test public void startsOnAnEmptyStore() throws Exception {
        MainActivity activity = Host.main();
        String texts = Host.texts(activity);
        System.out.println(texts);
        assertTrue(texts.contains("VODAPP"));
        assertTrue(texts.contains("Načtěte seznam vodoměrů z nabídky ⋮"));
        assertTrue(texts.contains("Celkem vodoměrů: 0 · Odečteno 0"));
        assertTrue(DiagnosticLog.report().contains("app.start.0.15.0"));
    }

    @Test public void csvAndXlsxListsAreImportedThroughTheMapping() throws Exception {
        MainActivity activity = Host.main();
        File csv = file("seznam.csv", ("Jméno;Výrobní číslo;Šifrovací klíč;Ulice\n"
                + "Novák;12345678;" + KEY + ";Lipová\nSvoboda;87654321;" + KEY + ";Dubová\n").getBytes(StandardCharsets.UTF_8));
        Host.menu(activity, "Načíst seznam měřidel");
        Host.answer(activity, new Intent().setData(Uri.fromFile(csv)));
        // A CSV import first asks for the column mapping, then for confirmation with the count;
        // both are accepted with the positive button.
        assertEquals("Přiřazení sloupců", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        Host.press(activity, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Importovat 2 vodoměrů?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        Host.press(activity, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Načteno 2 vodoměrů.", ShadowToast.getTextOfLatestToast());
        assertTrue(Host.texts(activity).contains("seznam.csv"));
        assertEquals(2, shown(activity));

        // With a chosen Documents tree the XLSX comes from its VODAPP/import folder.
        Host.menu(activity, "Složky import / export");
        Host.click(activity, "Vybrat složku Dokumenty");
        Host.answer(activity, new Intent().setData(
                DocumentsContract.buildTreeDocumentUri(ExternalStorageStandIn.AUTHORITY, "primary:Documents")));
        // Choosing the tree created Documents/VODAPP/import on this volume, where the list file is
        // written.
        File imports = new File(MediaStoreStandIn.volume(app), "Documents/VODAPP/import");
        try (OutputStream out = new FileOutputStream(new File(imports, "list.xlsx"))) {
            // English headers: the mapping must still put "Town" into meter.town.
            TableIO.xlsx(out, Arrays.asList(Arrays.asList("Serial number", "Encryption key", "Town"),
                    Arrays.asList("11112222", KEY, "Brno")));
        }
        Host.menu(activity, "Načíst seznam měřidel");
        // Host.item picks the file by name from the offered list; the two presses accept the
        // mapping and the confirmation.
        Host.item(activity, "list.xlsx");
        Host.press(activity, AlertDialog.BUTTON_POSITIVE);
        Host.press(activity, AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, shown(activity));
        // The second import adds a session instead of replacing the first, and the screen shows
        // only its one meter.
        assertEquals(2, Store.get(app).sessions().size());
        Meter meter = Store.get(app).meters(activity.getSharedPreferences("vodapp", 0).getLong("session", 0)).get(0);
        assertEquals("Brno", meter.town);
        // The key is looked up per session and serial.
        assertEquals(KEY, Store.get(app).key(meter.session, "11112222"));
    }

    @Test public void aRefusedImportNamesItsRowAndStoresNothing() throws Exception {
        MainActivity activity = Host.main();
        File csv = file("chyba.csv", ("Výrobní číslo;Šifrovací klíč\n12345678;" + KEY + "\n87654321;XYZ\n")
                .getBytes(StandardCharsets.UTF_8));
        Host.menu(activity, "Načíst seznam měřidel");
        Host.answer(activity, new Intent().setData(Uri.fromFile(csv)));
        Host.press(activity, AlertDialog.BUTTON_POSITIVE);
        // The header counts as row 1, so the second data row with key "XYZ" is row 3. The valid
        // first row is dropped too: no session exists afterwards.
        assertEquals("Řádek 3: Klíč musí mít 32 hexadecimálních znaků\nSoubor nebyl importován.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(Store.get(app).sessions().isEmpty());
    }

    @Test public void searchAndFilterNarrowTheList() throws Exception {
        long id = session("seznam.xlsx", "12345678", "23456789", "34567890");
        Store.get(app).saveFirst(id, "23456789", reading("1.5"));
        activityOn(id);
        MainActivity activity = Host.main();
        assertEquals(3, shown(activity));
        // Neither case nor accent match, yet "lipova" finds the two Lipová meters at index 0 and
        // 2, so the search ignores both.
        Host.first(activity, EditText.class).setText("lipova");
        assertEquals(2, shown(activity));
        Host.first(activity, EditText.class).setText("");
        Host.click(activity, "Odečtené");
        // Filter read shows only 23456789 and filter unread the other two, while the summary keeps
        // counting all three.
        assertEquals(1, shown(activity));
        Host.click(activity, "Neodečtené");
        assertEquals(2, shown(activity));
        assertTrue(Host.texts(activity).contains("Celkem vodoměrů: 3 · Odečteno 1"));
    }

    @Test public void theDetailOfAReadMeterShowsItsReading() throws Exception {
        long id = session("seznam.xlsx", "12345678");
        Aquo.Reading reading = reading("12.345");
        // Status bit 2 (value 4) is expected to show as low battery along with the alarm marker.
        reading.status = 1 << 2;
        reading.history.add(new Aquo.Historical("2024-04-30", new java.math.BigDecimal("11.5")));
        Store.get(app).saveFirst(id, "12345678", reading);
        activityOn(id);
        MainActivity activity = Host.main();
        ListView list = Host.first(activity, ListView.class);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Host.settle(activity);
        String texts = Host.texts(activity);
        assertTrue(texts, texts.contains("Výrobní číslo: 12345678\nTyp: SSM-AQUO"));
        assertTrue(texts.contains("! Odečten s alarmem"));
        // The current volume appears with a decimal comma while the history entry keeps "11.5",
        // and the comma GPS values come back with dots.
        assertTrue(texts.contains("12,345 m³"));
        assertTrue(texts.contains("Slabá baterie"));
        assertTrue(texts.contains("-71 dBm"));
        assertTrue(texts.contains("2024-04-30 · 11.5 m³"));
        assertTrue(texts.contains("50.05079, 14.76246"));
    }

    @Test public void sessionsAreSwitchedAndCopied() throws Exception {
        long first = session("duben.xlsx", "12345678");
        long second = session("kveten.xlsx", "87654321", "11112222");
        Store.get(app).saveFirst(second, "87654321", reading("2"));
        activityOn(second);
        MainActivity activity = Host.main();
        Host.menu(activity, "Uložené odečty");
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // The dialog lists the later session first, so item 1 is duben.xlsx; item 0 is chosen
        // below to return to kveten.xlsx.
        assertTrue(dialog.getItems()[1].toString().startsWith("duben.xlsx · "));
        dialog.clickOnItem(1);
        Host.settle(activity);
        assertEquals(1, shown(activity));
        assertTrue(Host.texts(activity).contains("duben.xlsx"));
        assertEquals(first, activity.getSharedPreferences("vodapp", 0).getLong("session", 0));

        Host.menu(activity, "Uložené odečty");
        Host.item(activity, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[0].toString());
        Host.menu(activity, "Nový odečet stejného seznamu");
        Host.press(activity, AlertDialog.BUTTON_POSITIVE);
        long copy = activity.getSharedPreferences("vodapp", 0).getLong("session", 0);
        // The copy gets a larger id, a name starting with "Nový odečet · ", the source's route and
        // meters, and no readings although the source had one.
        assertTrue(copy > second);
        assertTrue(Store.get(app).sessionName(copy).startsWith("Nový odečet · "));
        assertEquals("kveten.xlsx", Store.get(app).routeName(copy));
        assertEquals(2, shown(activity));
        assertEquals(0, Store.get(app).progress(copy)[1]);
    }

    @Test public void foldersAreMadeAutomaticallyAndInAChosenTree() throws Exception {
        MainActivity activity = Host.main();
        Host.menu(activity, "Složky import / export");
        // Before a tree is chosen, folders go to internal storage under Documents/VODAPP, and
        // preparing them writes VODAPP.txt into import and export.
        assertTrue(Host.texts(activity).contains("Umístění: Interní úložiště/Documents/VODAPP"));
        Host.click(activity, "Připravit složky VODAPP");
        File volume = MediaStoreStandIn.volume(app);
        assertTrue(new File(volume, "Documents/VODAPP/import/VODAPP.txt").isFile());
        assertTrue(new File(volume, "Documents/VODAPP/export/VODAPP.txt").isFile());
        assertEquals("Složky import a export jsou připravené.", ShadowToast.getTextOfLatestToast());

        Host.click(activity, "Vybrat složku Dokumenty");
        Uri tree = DocumentsContract.buildTreeDocumentUri(ExternalStorageStandIn.AUTHORITY, "primary:Work");
        // The tree's directory exists before the picker answers; choosing it creates VODAPP/import
        // and export inside it and saves the tree Uri as "folderTree".
        assertTrue(new File(volume, "Work").mkdirs());
        Host.answer(activity, new Intent().setData(tree));
        assertTrue(new File(volume, "Work/VODAPP/import").isDirectory());
        assertTrue(new File(volume, "Work/VODAPP/export").isDirectory());
        assertEquals(tree.toString(), activity.getSharedPreferences("vodapp", 0).getString("folderTree", ""));
        assertTrue(Host.texts(activity).contains("Změnit umístění"));
    }

    /**
     * Sets the "session" preference, which the session switch above also updates, so the next
     * Host.main opens id.
     */
    private void activityOn(long id) {
        app.getSharedPreferences("vodapp", 0).edit().putLong("session", id).commit();
    }
}
