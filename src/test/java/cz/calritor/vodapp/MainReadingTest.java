/*
 * Checks reading from the main screen: connecting a paired receiver, running and ending a reading
 * in ReadingService, refusing a start without a receiver, and saving results as XLSX or an Easy
 * session as CSV under Documents/VODAPP/export. Service state is read from ReadingService's static
 * fields. Host.await waits for that state to change, and tick lets the screen catch up. tearDown
 * calls Host.stop after every test. Sessions come from MainActivityTest.session and are chosen
 * through the "session" preference.
 */
package cz.calritor.vodapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.ListView;

import cz.calritor.stubs.MbwblueStandIn;
import cz.calritor.stubs.MediaStoreStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainReadingTest {
    private Application app;

    @Before public void setUp() throws Exception {
        app = Host.prepare();
    }

    @After public void tearDown() {
        Host.stop();
    }

    private void open(long id) {
        app.getSharedPreferences("vodapp", 0).edit().putLong("session", id).commit();
    }

    private static void tick(MainActivity activity) throws Exception {
        // Advances the main looper by one second so work posted with a delay of up to that long
        // runs, then settles the activity before its texts are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Host.settle(activity);
    }

    private File exported(String prefix) {
        File[] files = new File(MediaStoreStandIn.volume(app), "Documents/VODAPP/export")
                .listFiles((dir, name) -> name.startsWith(prefix));
        // Exactly one exported file may carry the prefix; finding none or several fails the test.
        assertEquals(1, files.length);
        return files[0];
    }

    @Test public void readingsRunFromTheMainScreen() throws Exception {
        // Pairs a receiver under this name and hardware address.
        MbwblueStandIn receiver = MbwblueStandIn.pair(app, "MBWBLUE 868", "00:11:22:33:44:55");
        open(MainActivityTest.session("seznam.xlsx", "12345678", "23456789", "34567890"));
        MainActivity activity = Host.main();
        Host.menu(activity, "Přijímač MBWBLUE");
        Host.click(activity, "Připojit MBWBLUE");
        Host.serve();
        Host.await(() -> ReadingService.connected);
        tick(activity);
        // Waits for ReadingService.connected first, so the tick shows the connection method.
        assertTrue(Host.texts(activity).contains("Způsob připojení: Standardní RFCOMM"));
        Host.click(activity, "Zpět na seznam vodoměrů");
        Host.click(activity, "Začít odečet");
        Host.serve();
        assertTrue(ReadingService.running);
        // While reading runs, the window keeps the screen on; the flag is cleared once the reading
        // ends.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        receiver.offer(Telegrams.plain("12345678", 1200), -70);
        receiver.offer(Telegrams.mode5("23456789", 3400, MainActivityTest.KEY), -70);
        // One unencrypted telegram and one mode 5 telegram encrypted with KEY, the key every meter
        // of the session has. Both are stored, so counts()[1] reaches 2 and none is rejected.
        Host.await(() -> ReadingService.counts()[1] == 2);
        tick(activity);
        assertTrue(Host.texts(activity).contains("Přijaté telegramy: 2 · Uložené: 2 · Odmítnuté: 0"));
        Host.click(activity, "Odečtené");
        assertEquals(2, Host.first(activity, ListView.class).getAdapter().getCount());
        Host.click(activity, "Ukončit odečet");
        assertEquals("Odečet byl ukončen. Uložené hodnoty zůstávají zachované.", ShadowToast.getTextOfLatestToast());
        // Ending keeps the stored values and the receiver connection.
        assertEquals("Odečet ukončen · MBWBLUE připojen", ReadingService.status);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == 0);
    }

    @Test public void startIsRefusedWithoutAReceiver() throws Exception {
        open(MainActivityTest.session("seznam.xlsx", "12345678"));
        MainActivity activity = Host.main();
        Host.click(activity, "Začít odečet");
        assertEquals("Nejprve připojte přijímač MBWBLUE.", ShadowToast.getTextOfLatestToast());
        // No service start is recorded without a connected receiver.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test public void resultsAreSavedAsXlsx() throws Exception {
        long id = MainActivityTest.session("seznam.xlsx", "12345678", "23456789");
        Store.get(app).saveFirst(id, "23456789", Aquo.decode(Telegrams.plain("23456789", 12345)));
        open(id);
        MainActivity activity = Host.main();
        Host.click(activity, "Zobrazit výsledky");
        assertTrue(Host.texts(activity).contains("Celý odečet: 2 vodoměrů\nOdečteno: 1\nNeodečteno: 1"));
        Host.click(activity, "Uložit Excel (.xlsx)");
        File saved = exported("VODAPP_");
        assertEquals("Uloženo do VODAPP/export: " + saved.getName(), ShadowToast.getTextOfLatestToast());
        TableIO.Table table;
        try (FileInputStream input = new FileInputStream(saved)) { table = TableIO.read(input, saved.getName()); }
        int address = table.headers.indexOf("WMBUS adresa");
        int volume = table.headers.indexOf("Objem [m³]");
        assertEquals("12345678", table.records.get(0).get(address));
        // Rows follow the list order: unread 12345678 has an empty volume, and the telegram value
        // 12345 of 23456789 reads 12.345.
        assertEquals("", table.records.get(0).get(volume));
        assertEquals("23456789", table.records.get(1).get(address));
        assertEquals("12.345", table.records.get(1).get(volume));
    }

    @Test public void anEasyExportRequestIsSavedAsCsv() throws Exception {
        long id = EasyStore.get(app).create("Easy · test");
        // The try block closes the decoder once the telegram is saved.
        try (AquoDecoder decoder = new AquoDecoder(app)) {
            EasyTelegram telegram = EasyTelegram.from(Telegrams.plain("12345678", 2500), -65);
            telegram.session = id;
            // Decoding before the save gives the CSV row its decoded status and the volume 2500 as
            // "2.500".
            telegram.decode(decoder, "");
            EasyStore.get(app).save(telegram);
        }
        Host.main(new Intent(app, MainActivity.class).putExtra("easyExport", id)
                .putExtra("easyFirst", false).putExtra("easyCsv", true).putExtra("easyEmail", false));
        String csv = new String(Files.readAllBytes(exported("VODAPP_Easy_").toPath()), StandardCharsets.UTF_8);
        // The file starts with a UTF-8 byte order mark, followed by semicolon-separated headers.
        assertTrue(csv.startsWith("\uFEFFČas příjmu;Výrobce;WMBUS adresa;"));
        assertTrue(csv, csv.contains(";FIO;12345678;1;7;0;Dekódováno;2.500;"));
    }
}
