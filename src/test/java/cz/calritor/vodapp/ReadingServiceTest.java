package cz.calritor.vodapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import cz.calritor.stubs.MbwblueStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReadingServiceTest {
    static final String KEY = Telegrams.KEY;
    private Application app;
    private MbwblueStandIn receiver;

    @Before public void setUp() throws Exception {
        app = Host.prepare();
        receiver = MbwblueStandIn.pair(app, "MBWBLUE 868", "00:11:22:33:44:55");
    }

    @After public void tearDown() {
        Host.stop();
    }

    private void start(String action, long session) {
        // The session id travels as the "session" extra, and Host.serve follows each start so the
        // service has handled the intent before anything is asserted.
        app.startService(new Intent(app, ReadingService.class).setAction(action).putExtra("session", session));
        Host.serve();
    }

    private void connect() throws Exception {
        app.startForegroundService(new Intent(app, ReadingService.class).setAction("connect"));
        Host.serve();
        // Connecting completes asynchronously, so the static flag is polled instead of asserted at
        // once.
        Host.await(() -> ReadingService.connected);
    }

    /**
     * Both meters use their serial as the WMBUS address; the second is only ever sent as mode 7,
     * so the list key must be used to decrypt it.
     */
    @Test public void aListReadingSavesEachListedMeterOnce() throws Exception {
        Meter plain = new Meter();
        plain.serial = plain.address = "12345678";
        plain.key = KEY;
        Meter secret = new Meter();
        secret.serial = secret.address = "23456789";
        secret.key = KEY;
        long id = Store.get(app).create("seznam.csv", Arrays.asList(plain, secret));
        connect();
        assertEquals("MBWBLUE připojen · připraven k odečtu", ReadingService.status);
        assertEquals("Standardní RFCOMM", ReadingService.method);
        assertEquals(0, receiver.mode);
        start("begin", id);
        assertEquals("Odečet probíhá · MBWBLUE připojen", ReadingService.status);
        // The same meter is offered again with 99999 litres and a stronger signal; the assertions
        // below expect the first reading, 12345 litres at -70, to be the one kept.
        receiver.offer(Telegrams.plain("12345678", 12345), -70);
        receiver.offer(Telegrams.plain("12345678", 99999), -60);
        // A meter missing from the list is offered too, and the batch must still complete on the
        // two listed ones.
        receiver.offer(Telegrams.plain("99999999", 1), -60);
        receiver.offer(Telegrams.mode7("23456789", 4321, KEY), -80);
        // The batch ends by itself once both listed meters have a reading, which also clears
        // running.
        Host.await(() -> "Dávka je kompletní · MBWBLUE připojen".equals(ReadingService.status));
        assertEquals(false, ReadingService.running);
        assertArrayEquals(new int[]{4, 2, 1, 1, 0, 0, 0}, ReadingService.counts());
        List<Meter> meters = Store.get(app).meters(id);
        // Litres are stored as cubic metres: 12345 litres becomes 12.345.
        assertEquals(new BigDecimal("12.345"), meters.get(0).reading.volume);
        assertEquals(-70, meters.get(0).reading.rssi);
        assertEquals(new BigDecimal("4.321"), meters.get(1).reading.volume);
    }

    @Test public void easyRecordsEveryTelegramAndDecodesItOnceTheKeyIsImported() throws Exception {
        long id = EasyStore.get(app).create("Easy · test");
        connect();
        start("beginEasy", id);
        assertEquals("Easy zaznamenává · MBWBLUE připojen", ReadingService.status);
        receiver.offer(Telegrams.plain("12345678", 500), -70);
        receiver.offer(Telegrams.mode5("23456789", 777, KEY), -75);
        receiver.offer(Telegrams.plain("12345678", 501), -71);
        // Waits for all three telegrams, the encrypted one included, to be recorded before the
        // session is ended.
        Host.await(() -> EasyStore.get(app).counts(id)[0] == 3);
        ReadingService.pauseNow();
        assertEquals("Záznam Easy ukončen · MBWBLUE připojen", ReadingService.status);
        // The preview lists newest first here: index 0 is the 501-litre telegram, index 1 the mode
        // 5 one recorded while no key was known.
        List<EasyTelegram> saved = EasyStore.get(app).preview(id, false);
        assertEquals("encrypted", saved.get(1).state);
        assertNull(saved.get(1).reading);
        assertEquals(new BigDecimal("0.501"), saved.get(0).reading.volume);

        File keys = new File(app.getCacheDir(), "keys.xlsx");
        try (OutputStream out = new FileOutputStream(keys)) {
            TableIO.xlsx(out, Arrays.asList(Arrays.asList("Serial number", "Encryption key"),
                    Arrays.asList("23456789", KEY)));
        }
        // EasyActivity opens the session stored under easySession, so it must point at this id
        // before the activity is built.
        app.getSharedPreferences("vodapp", 0).edit().putLong("easySession", id).commit();
        EasyActivity easy = Robolectric.buildActivity(EasyActivity.class).setup().get();
        Host.menu(easy, "Načíst šifrovací klíče");
        // The menu item asks for a file, and Host.answer returns the key workbook's URI as that
        // request's result; the import then decodes the stored telegram in place.
        Host.answer(easy, new Intent().setData(Uri.fromFile(keys)));
        EasyTelegram decoded = EasyStore.get(app).preview(id, false).get(1);
        assertEquals("decoded", decoded.state);
        assertEquals(new BigDecimal("0.777"), decoded.reading.volume);
    }

    @Test public void aSecondGenerationReceiverIsRefused() throws Exception {
        // Version bytes starting with '2' mark a second-generation unit, which connecting must
        // reject.
        receiver.version = new byte[]{'2', '1', '0', '0'};
        app.startForegroundService(new Intent(app, ReadingService.class).setAction("connect"));
        Host.serve();
        Host.await(() -> "Vyžadován MBWBLUE generace 3 nebo 4".equals(ReadingService.status));
        assertEquals("Vyžadován MBWBLUE generace 3 nebo 4", ReadingService.lastError);
        assertEquals("Čtení verze přijímače", ReadingService.failedStage);
        // The error is also persisted in the vodapp preferences, not only kept in the service's
        // static fields.
        assertEquals("Vyžadován MBWBLUE generace 3 nebo 4", app.getSharedPreferences("vodapp", 0).getString("receiverError", ""));
        assertEquals(false, ReadingService.connected);
    }
}
