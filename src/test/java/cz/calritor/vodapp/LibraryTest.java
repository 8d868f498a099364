/*
 * Drives the receiver library's MBus and MBWBLUE classes directly, without any screen. The MBus
 * tests build telegrams with Telegrams, register keys per meter address, interpret frames and read
 * the decoded record arrays. They also write the key file and read it back through new MBus
 * objects made with the same file key and with a different one. The MBWBLUE tests pair a receiver
 * from MbwblueStandIn under a Bluetooth name and address, connect, run commands, and check both
 * the library's fields and what the receiver recorded.
 */
package cz.calritor.vodapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.velvemex.mbusracxv2.MBWBLUE;
import com.velvemex.mbusracxv2.MBus;

import cz.calritor.stubs.MbwblueStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The vendored receiver library as a caller uses it: MBus telegrams and keys, MBWBLUE commands. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    /**
     * The file key every MBus here is built with. theKeyStoreIsWrittenAndReadBackWithTheFileKey
     * shows that a different file key reads none of the keys written with this one.
     */
    private static final byte[] FILE_KEY = Telegrams.hex("A0A1A2A3A4A5A6A7A8A9AAABACADAEAF");
    private Application app;

    @Before public void setUp() throws Exception {
        app = Host.prepare();
    }

    @Test public void plainAndMode5TelegramsAreInterpretedIntoTheirRecords() throws Exception {
        MBus bus = new MBus(app, FILE_KEY);
        byte[] plain = Telegrams.plain("12345678", 98765);
        assertTrue(bus.Interpret(plain, 0, plain.length, false));
        assertTrue(bus.CIPDeciphOK);
        assertEquals("12345678", bus.AdrFieldLL);
        assertEquals(7, bus.DevFieldLL);
        // The raw value 98765 is shown with 3 decimals, the count GetVifComma returns for VIF 13h,
        // giving "98.765".
        assertEquals("98.765", bus.DRValueStr[0]);
        assertEquals(3, bus.GetVifComma(0x13));
        // A 16-byte binary record (LVAR F0h) is skipped whole; a sub-zero temperature stays negative.
        byte[] records = new byte[29];
        // Bytes 0 to 2 hold DIF 0Dh, VIF 13h and LVAR F0h; bytes 3 to 18 are the 16 skipped bytes.
        // Bytes 21 and 22 (06 FF) read little-endian as FF06h = -250, shown as "-2.50". Bytes 25
        // to 28 (39 30 00 00) give 3039h = 12345, shown as "12.345".
        records[0] = 0x0D;
        records[1] = 0x13;
        records[2] = (byte) 0xF0;
        System.arraycopy(new byte[]{0x02, 0x65, 0x06, (byte) 0xFF, 0x04, 0x13, 0x39, 0x30, 0x00, 0x00}, 0, records, 19, 10);
        byte[] signed = Telegrams.plain("12345678", records);
        assertTrue(bus.Interpret(signed, 0, signed.length, false));
        // The skipped binary record still counts as record 0, which is why the two values sit at
        // indexes 1 and 2.
        assertEquals(3, bus.DRCount);
        assertEquals("-2.50", bus.DRValueStr[1]);
        assertEquals("12.345", bus.DRValueStr[2]);
        // Index -1 adds a new entry to key group 3, here bound to meter address 23456789.
        assertTrue(bus.CryptoKeysAddOrModify(3, -1, Telegrams.KEY, "23456789"));
        byte[] telegram = Telegrams.mode5("23456789", 4321, Telegrams.KEY);
        assertTrue(bus.Interpret(telegram, 0, telegram.length, false));
        assertTrue(bus.CIPDeciphOK);
        assertEquals("FIO", bus.ManFieldTPL);
        assertEquals("23456789", bus.AdrFieldTPL);
        assertEquals(0x2F, bus.FrameDeCiphered[15]);
        assertEquals(3, bus.DRCount);
        assertEquals("Volume m³", bus.DRVIFTxt[0]);
        assertEquals("4.321", bus.DRValueStr[0]);
        assertEquals("Date", bus.DRVIFTxt[1]);
        // The date record carries storage number 1, unlike the current volume at index 0.
        assertEquals(1, bus.DRDIF_Storage[1]);
        assertEquals("2024-05-31", bus.DRValueStr[1]);
        assertEquals(0x0F, bus.DRDIF_Dat[2]);
        // Deleting entry 0 of group 3 leaves no key for this address. The same frame still parses
        // (Interpret returns true), but deciphering fails and no records are produced.
        bus.CryptoKeysDelete(3, 0);
        assertTrue(bus.Interpret(telegram, 0, telegram.length, false));
        assertFalse(bus.CIPDeciphOK);
        assertEquals(0, bus.DRCount);
    }

    /** AFL mode 7 anywhere in the buffer, the long ELL with its session number, the hour of day. */
    @Test public void framesAreDecipheredWhereverTheyStart() throws Exception {
        MBus bus = new MBus(app, FILE_KEY);
        bus.CryptoKeysAddOrModify(3, -1, Telegrams.KEY, "34567890");
        byte[] mode7 = Telegrams.mode7("34567890", 555, Telegrams.KEY);
        // At start 7 the frame sits inside a buffer with 7 leading and 3 trailing bytes, so
        // Interpret must honour the offset and length it is given, not the buffer's bounds.
        for (int start : new int[]{0, 7}) {
            byte[] buffer = new byte[start + mode7.length + 3];
            System.arraycopy(mode7, 0, buffer, start, mode7.length);
            // The hour is read before Interpret and again after it, and either value is accepted,
            // so a run that crosses the hour boundary still passes.
            int hour = LocalTime.now().getHour();
            assertTrue(bus.Interpret(buffer, start, mode7.length, false));
            assertTrue("mode 7 at " + start, bus.CIPDeciphOK);
            assertEquals("0.555", bus.DRValueStr[0]);
            assertTrue(bus.RecHour == hour || bus.RecHour == LocalTime.now().getHour());
        }
        // The clear text under a MAC made for the cipher text is refused.
        byte[] clear = Arrays.copyOf(bus.FrameDeCiphered, mode7.length);
        assertTrue(bus.Interpret(clear, 0, clear.length, false));
        assertFalse(bus.CIPDeciphOK);
        byte[] ell = Telegrams.ell("34567890", 777, Telegrams.KEY);
        assertTrue(bus.Interpret(ell, 0, ell.length, false));
        // The long ELL header is parsed into its type, version and device fields before the
        // payload is deciphered.
        assertEquals(4, bus.ELLType);
        assertEquals(0x05, bus.ELLVer);
        assertEquals(0x16, bus.ELLDev);
        assertTrue(bus.CIPDeciphOK);
        assertEquals("0.777", bus.DRValueStr[0]);
    }

    @Test public void theKeyStoreIsWrittenAndReadBackWithTheFileKey() throws Exception {
        MBus bus = new MBus(app, FILE_KEY);
        assertTrue(bus.CryptoKeysAddOrModify(0, -1, "000102030405060708090A0B0C0D0E0F", ""));
        assertTrue(bus.CryptoKeysAddOrModify(2, -1, "101112131415161718191A1B1C1D1E1F", "FIO"));
        assertTrue(bus.CryptoKeysAddOrModify(3, -1, "202122232425262728292A2B2C2D2E2F", "12345678"));
        assertTrue(bus.CryptoKeysAddOrModify(3, -1, "303132333435363738393A3B3C3D3E3F", "87654321"));
        // Deleting entry 0 removes the key for 12345678, which leaves the key for 87654321 at
        // index 0. Deleting index 5, past the end, returns false and changes nothing.
        assertTrue(bus.CryptoKeysDelete(3, 0));
        assertFalse(bus.CryptoKeysDelete(3, 5));
        assertTrue(bus.CryptoKeysWrite());
        // A new MBus with the same file key loads the written file: one key each in groups 0, 2
        // and 3 and none in group 1.
        MBus again = new MBus(app, FILE_KEY);
        assertEquals(1, again.CryptoKeysGetKeyCount(0));
        assertEquals(0, again.CryptoKeysGetKeyCount(1));
        assertEquals(1, again.CryptoKeysGetKeyCount(2));
        assertEquals(1, again.CryptoKeysGetKeyCount(3));
        assertEquals("101112131415161718191A1B1C1D1E1F", again.CryptoKeysGetKey(2, 0));
        assertEquals("FIO", again.CryptoKeysGetKey2(2, 0));
        assertEquals("303132333435363738393A3B3C3D3E3F", again.CryptoKeysGetKey(3, 0));
        assertEquals("87654321", again.CryptoKeysGetKey2(3, 0));
        // With a different file key the constructor still succeeds, but no keys are loaded.
        MBus stranger = new MBus(app, Telegrams.hex("B0B1B2B3B4B5B6B7B8B9BABBBCBDBEBF"));
        assertEquals(0, stranger.CryptoKeysGetKeyCount(3));
        // A key file that can't be written is reported, and the keys in memory are kept.
        java.io.File file = app.getFileStreamPath("MBusRacXV2Keys");
        // Replacing the key file with a directory of the same name makes the next write fail.
        // Because of the &&, the assertion also fails if the file was never written.
        assertTrue(file.delete() && file.mkdir());
        assertTrue(again.CryptoKeysAddOrModify(3, -1, Telegrams.KEY, "23456789"));
        assertFalse(again.CryptoKeysWrite());
        // The count is 2: the key read back from the file plus the one just added in memory.
        assertEquals(2, again.CryptoKeysGetKeyCount(3));
        assertEquals(Telegrams.KEY, again.CryptoKeysGetKey(3, 1));
    }

    @Test public void theReceiverAnswersTheCommandRound() throws Exception {
        MbwblueStandIn receiver = MbwblueStandIn.pair(app, "MBWBLUE 868 V3", "00:11:22:33:44:66");
        receiver.serial = "MB123456";
        MBWBLUE blue = new MBWBLUE("");
        blue.AvailableDevicesList();
        assertEquals(1, blue.AvailableDevicesCount());
        assertEquals("MBWBLUE 868 V3", blue.AvailableDevicesName(0));
        // The address is looked up from part of the paired name ("868" within "MBWBLUE 868 V3").
        assertTrue(blue.BTConnect(blue.AvailableDevicesGetAddressFromName("868")));
        assertTrue(blue.BTCMDRequestFirmwareVersionLeg());
        assertEquals("3.042", blue.BTFWVersion);
        assertEquals("MBWBLUE 868 V3", blue.BTDevType);
        assertEquals(1, blue.BTGen3);
        assertTrue(blue.BTCMDReadROMLeg());
        assertEquals("MB123456", blue.BTSerialNumber);
        blue.BTCurReceiveMode = 1;
        assertTrue(blue.BTCMDReceiverModeLeg());
        assertEquals(1, receiver.mode);
        receiver.offer(Telegrams.plain("12345678", 1), -90);
        // Clearing the radio frame buffer drops the telegram offered at -90, so the read that
        // follows finds nothing and returns false.
        assertTrue(blue.BTCMDClearRadioFrameBuffer());
        assertEquals(0, receiver.waiting());
        assertFalse(blue.BTCMDReadRadio());
        receiver.offer(Telegrams.plain("12345678", 1), -70);
        assertTrue(blue.BTCMDReadRadio());
        // -70 as a signed byte is BAh, so the RSSI arrives as the raw byte; the later -60 gives
        // C4h.
        assertEquals(0xBA, blue.BTTelgRSSI);
        LocalDate today = LocalDate.now();
        // The telegram's date fields follow the current date, with the year kept as two digits.
        assertEquals(today.getYear() % 100, blue.BTTelgYear);
        assertEquals(today.getMonthValue(), blue.BTTelgMonth);
        assertEquals(today.getDayOfMonth(), blue.BTTelgDay);
        assertEquals(1, blue.BTStatisticsGoodFrameTS);
        receiver.offer(Telegrams.plain("12345678", 2), -60);
        assertTrue(blue.BTCMDReadRadioLeg());
        assertEquals(0xC4, blue.BTTelgRSSI);
        assertTrue(blue.BTCMDSwitchOff());
        assertTrue(receiver.switchedOff);
        blue.BTDisConnect();
        assertFalse(blue.BTIsConnected());
        // After disconnecting, a command returns false rather than throwing.
        assertFalse(blue.BTCMDRequestFirmwareVersionLeg());
    }

    @Test public void theFirmwareGoesOnlyToAnOlderReceiverAndWholly() throws Exception {
        MbwblueStandIn receiver = MbwblueStandIn.pair(app, "MBWBLUE 868", "00:11:22:33:44:77");
        MBWBLUE blue = new MBWBLUE("MBWBLUE");
        assertTrue(blue.BTConnect("00:11:22:33:44:77"));
        // A receiver reporting "3042" or "1000" gets no update, and not even one write reaches its
        // flash; "0900" below is updated.
        for (String current : new String[]{"3042", "1000"}) {
            receiver.version = current.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
            assertFalse(current, blue.BTCMDMBWBLUEFirmwareUpdate());
            assertTrue(receiver.writes.isEmpty());
        }
        receiver.version = new byte[]{'0', '9', '0', '0'};
        assertTrue(blue.BTCMDMBWBLUEFirmwareUpdate());
        assertEquals(100, blue.BTProgress);
        // The first write goes to its own address, ahead of the image.
        assertEquals(Long.valueOf(0x3F800), receiver.writes.get(0));
        List<Long> image = new ArrayList<>();
        // The image follows in 80h-byte packets from 20000h up to, but not including, 40000h:
        // 20000h / 80h = 1024 packets, in rising order.
        for (long address = 0x20000; address < 0x40000; address += 0x80) image.add(address);
        assertEquals(image, receiver.writes.subList(1, receiver.writes.size()));
        byte[] erased = new byte[128];
        Arrays.fill(erased, (byte) 0xFF);
        // Every stored packet is 128 bytes of FFh.
        for (byte[] packet : receiver.flash.values()) assertArrayEquals(erased, packet);
    }

    @Test public void aRefusedFirmwareWriteStopsTheUpdate() throws Exception {
        MbwblueStandIn receiver = MbwblueStandIn.pair(app, "MBWBLUE 868", "00:11:22:33:44:78");
        MBWBLUE blue = new MBWBLUE("MBWBLUE");
        assertTrue(blue.BTConnect("00:11:22:33:44:78"));
        receiver.version = new byte[]{'0', '9', '0', '0'};
        receiver.refuseWrites = true;
        assertFalse(blue.BTCMDMBWBLUEFirmwareUpdate());
        // Progress stops short of 100 once a write is refused.
        assertTrue(blue.BTProgress < 100);
        // Only one write was attempted, so the update stopped at the first refusal.
        assertEquals(1, receiver.writes.size());
    }
}
