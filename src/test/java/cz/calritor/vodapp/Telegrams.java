/*
 * Builds wireless M-Bus telegrams the way a meter sends them, starting with a ten-byte link header
 * that carries the serial as the address. After it comes either a plain transport header with
 * records, the same records padded and AES-CBC encrypted in mode 5 or mode 7, or a long extended
 * link layer encrypted with AES-CTR. Records hold the volume in litres, which the tests expect to
 * see as cubic metres. Mode 7 derives its encryption and MAC keys from the given key with the
 * local AES-CMAC. Every key is passed as a 32-character hex string.
 */
package cz.calritor.vodapp;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** SSM-AQUO telegrams as a meter sends them: plain, AES mode 5 and AES mode 7 (OMS profile). */
final class Telegrams {
    /**
     * One fixed key shared by the reading, import and telegram tests.
     */
    static final String KEY = "0102030405060708090A0B0C0D0E0F10";

    /** Volume record (litres, VIF 0x13), a billing date and the manufacturer record without alarms. */
    static byte[] records(long litres) {
        // The litre count goes in as four little-endian bytes, so only its low 32 bits survive;
        // 12345 litres becomes 39 30 00 00.
        return new byte[]{0x04, 0x13, (byte) litres, (byte) (litres >> 8), (byte) (litres >> 16), (byte) (litres >> 24),
                0x42, 0x6C, (byte) 0x1F, (byte) 0x35, 0x0F, 0x0C, 0x00};
    }

    private static byte[] header(String serial, int length) {
        byte[] head = new byte[10];
        // The first byte is the frame length minus one, so callers pass the finished frame's total
        // length; a plain telegram with 13 record bytes is 28 bytes long and starts with 27.
        head[0] = (byte) (length - 1);
        head[1] = 0x44;
        head[2] = 0x2F;
        head[3] = 0x19;
        // The eight serial digits are read as hex pairs from the right, so "12345678" is stored as
        // 78 56 34 12; a shorter or non-hex serial throws.
        for (int i = 0; i < 4; i++) head[4 + i] = (byte) Integer.parseInt(serial.substring(6 - 2 * i, 8 - 2 * i), 16);
        head[8] = 0x01;
        head[9] = 0x07;
        return head;
    }

    static byte[] plain(String serial, long litres) {
        return plain(serial, records(litres));
    }

    static byte[] plain(String serial, byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Ten header bytes plus the five-byte transport header make up the 15 added to the data
        // length.
        out.writeBytes(header(serial, 15 + data.length));
        out.writeBytes(new byte[]{0x7A, 0x21, 0x00, 0x00, 0x00});
        out.writeBytes(data);
        return out.toByteArray();
    }

    private static byte[] padded(long litres) {
        byte[] data = records(litres);
        // Rounds the records plus two leading filler bytes up to whole AES blocks: 13 record bytes
        // give (13 + 2 + 15) / 16 * 16 = 16, with every unused byte left as 0x2F.
        byte[] block = new byte[(data.length + 2 + 15) / 16 * 16];
        Arrays.fill(block, (byte) 0x2F);
        System.arraycopy(data, 0, block, 2, data.length);
        return block;
    }

    static byte[] mode5(String serial, long litres, String key) throws Exception {
        byte[] clear = padded(litres);
        int access = 0x42;
        byte[] head = header(serial, 15 + clear.length);
        byte[] iv = new byte[16];
        // The CBC IV is header bytes 2 to 9, which include the address, followed by eight copies
        // of the access number, so the transport header must carry that same access number.
        System.arraycopy(head, 2, iv, 0, 8);
        Arrays.fill(iv, 8, 16, (byte) access);
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(hex(key), "AES"), new IvParameterSpec(iv));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(head);
        // The fourth byte holds the number of encrypted blocks in its high nibble: one 16-byte
        // block gives 0x10.
        out.writeBytes(new byte[]{0x7A, (byte) access, 0x00, (byte) (clear.length / 16 << 4), 0x05});
        out.writeBytes(cipher.doFinal(clear));
        return out.toByteArray();
    }

    /** The layout OmsMode7 takes: short ELL, AFL with counter and 8-byte MAC, TPL with mode 7. */
    static byte[] mode7(String serial, long litres, String key) throws Exception {
        byte[] clear = padded(litres);
        // Layout: 10 header bytes, 12 fixed bytes at offset 10, the 8-byte MAC at 22, the 6-byte
        // transport header at 30 and the ciphertext at 36.
        byte[] frame = new byte[36 + clear.length];
        System.arraycopy(header(serial, frame.length), 0, frame, 0, 10);
        byte[] fixed = {(byte) 0x8C, 0x20, 0x33, (byte) 0x90, 0x0F, 0x00, 0x2C, 0x25, 0x07, 0x00, 0x00, 0x00};
        System.arraycopy(fixed, 0, frame, 10, fixed.length);
        byte[] tpl = {0x7A, 0x33, 0x00, (byte) (clear.length / 16 << 4), 0x07, 0x10};
        System.arraycopy(tpl, 0, frame, 30, tpl.length);
        byte[] base = hex(key);
        // Both session keys are CMACs of the base key over derivation blocks that differ only in
        // their first byte, 0 for encryption and 1 for the MAC.
        byte[] aes = cmac(base, derivation(0, frame));
        byte[] mac = cmac(base, derivation(1, frame));
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        // Encryption uses a zero IV and must happen before the MAC, because the MAC is computed
        // over the ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aes, "AES"), new IvParameterSpec(new byte[16]));
        System.arraycopy(cipher.doFinal(clear), 0, frame, 36, clear.length);
        ByteArrayOutputStream signed = new ByteArrayOutputStream();
        // The MAC covers frame bytes 17 to 21 plus everything from the transport header on, and
        // only its first 8 bytes are stored, at offset 22.
        signed.write(frame, 17, 5);
        signed.write(frame, 30, frame.length - 30);
        System.arraycopy(cmac(mac, signed.toByteArray()), 0, frame, 22, 8);
        return frame;
    }

    /**
     * The long extended link layer (CI 0x8F: second manufacturer and address, version 0x05, device
     * 0x16, session number) with AES-CTR from the payload CRC on, as OMS mode 2 frames are sent.
     */
    static byte[] ell(String serial, long litres, String key) throws Exception {
        byte[] data = records(litres);
        // Layout: 10 header bytes, the 15-byte link layer at offset 10, the CRC at 25 and 26, 0x78
        // at 27 and the records from 28.
        byte[] frame = new byte[28 + data.length];
        System.arraycopy(header(serial, frame.length), 0, frame, 0, 10);
        byte[] link = {(byte) 0x8F, 0x20, 0x11, 0x2F, 0x19, 0x66, 0x77, (byte) 0x88, (byte) 0x99, 0x05, 0x16,
                0x03, 0x00, 0x00, 0x20};
        System.arraycopy(link, 0, frame, 10, link.length);
        frame[27] = 0x78;
        System.arraycopy(data, 0, frame, 28, data.length);
        int crc = 0;
        // A CRC-16 with polynomial 0x3D65 and initial value 0 is taken from byte 27 to the end,
        // and its complement is stored low byte first.
        for (int i = 27; i < frame.length; i++) {
            crc ^= (frame[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) crc = ((crc & 0x8000) != 0 ? crc << 1 ^ 0x3D65 : crc << 1) & 0xFFFF;
        }
        frame[25] = (byte) ~crc;
        frame[26] = (byte) (~crc >> 8);
        byte[] counter = new byte[16];
        // The counter block is header bytes 2 to 9, frame byte 11 and frame bytes 21 to 24, then a
        // block number in the last byte that starts at 0.
        System.arraycopy(frame, 2, counter, 0, 8);
        counter[8] = frame[11];
        System.arraycopy(frame, 21, counter, 9, 4);
        Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(hex(key), "AES"));
        // Encryption starts at the CRC, and the final block XORs only as many keystream bytes as
        // remain in the frame.
        for (int at = 25, block = 0; at < frame.length; at += 16, block++) {
            counter[15] = (byte) block;
            byte[] stream = aes.doFinal(counter);
            for (int i = 0; i < 16 && at + i < frame.length; i++) frame[at + i] ^= stream[i];
        }
        return frame;
    }

    private static byte[] derivation(int purpose, byte[] frame) {
        byte[] block = new byte[16];
        // Unused bytes stay 0x07; byte 0 is the purpose, bytes 1 to 4 come from frame offset 18
        // and bytes 5 to 8 are the four address bytes.
        Arrays.fill(block, (byte) 0x07);
        block[0] = (byte) purpose;
        System.arraycopy(frame, 18, block, 1, 4);
        System.arraycopy(frame, 4, block, 5, 4);
        return block;
    }

    /** AES-CMAC (RFC 4493), written apart from the app's own. */
    static byte[] cmac(byte[] key, byte[] message) throws Exception {
        Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        // The two subkeys come from encrypting a zero block and doubling it once for K1 and again
        // for K2.
        byte[] k1 = shift(aes.doFinal(new byte[16]));
        byte[] k2 = shift(k1);
        // An empty message still counts as one block; a whole final block is XORed with K1,
        // otherwise it is padded with 0x80 then zeros and XORed with K2. The 27-byte mode 7 MAC
        // input gives two blocks, with 0x80 at index 11 of the second.
        int blocks = Math.max(1, (message.length + 15) / 16);
        boolean whole = message.length > 0 && message.length % 16 == 0;
        byte[] last = Arrays.copyOfRange(message, (blocks - 1) * 16, blocks * 16);
        if (!whole) last[message.length - (blocks - 1) * 16] = (byte) 0x80;
        byte[] state = new byte[16];
        for (int b = 0; b < blocks; b++) {
            byte[] block = b == blocks - 1 ? last : Arrays.copyOfRange(message, b * 16, b * 16 + 16);
            for (int i = 0; i < 16; i++) {
                state[i] ^= block[i];
                if (b == blocks - 1) state[i] ^= (whole ? k1 : k2)[i];
            }
            state = aes.doFinal(state);
        }
        return state;
    }

    private static byte[] shift(byte[] value) {
        byte[] out = new byte[16];
        // Shifts the 128-bit value left by one bit, pulling the top bit of each following byte
        // into the current one; when the bit shifted out was set, 0x87 is folded into the last
        // byte.
        for (int i = 0; i < 16; i++) out[i] = (byte) (value[i] << 1 | (i < 15 ? (value[i + 1] & 0xFF) >>> 7 : 0));
        if ((value[0] & 0x80) != 0) out[15] ^= (byte) 0x87;
        return out;
    }

    static byte[] hex(String text) {
        byte[] out = new byte[text.length() / 2];
        // Reads two hex digits per byte, so an odd last character is ignored, and any non-hex pair
        // throws NumberFormatException.
        for (int i = 0; i < out.length; i++) out[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        return out;
    }

    private Telegrams() {}
}
