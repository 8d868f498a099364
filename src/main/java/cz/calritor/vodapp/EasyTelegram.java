/*
 * Holds one captured Easy telegram and derives its header fields from the raw bytes. It also turns
 * the result of a decoder into a state string that is stored and labelled for display.
 */
package cz.calritor.vodapp;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;

/** Záznam zachyceného telegramu Easy včetně plného raw telegramu. */
final class EasyTelegram {
    long id;
    long session;
    long received;
    String identity = "";
    String address = "";
    String manufacturer = "";
    /**
     * The value -1 means the field was not found in the payload, because it was shorter than 10
     * bytes or the encryption mode could not be determined.
     */
    int version = -1;
    int medium = -1;
    int encryption = -1;
    int rssi;
    byte[] raw;
    Aquo.Reading reading;
    String state = "raw";

    static String hex(byte[] bytes) {
        StringBuilder result = new StringBuilder(bytes.length * 2);
        // Each byte becomes two uppercase hex digits, so 3 bytes give 6 characters.
        for (byte value : bytes) result.append(String.format(Locale.ROOT, "%02X", value & 0xff));
        return result.toString();
    }

    static EasyTelegram from(byte[] payload, int rssi) {
        EasyTelegram telegram = new EasyTelegram();
        telegram.raw = payload.clone();
        telegram.received = System.currentTimeMillis();
        telegram.rssi = rssi;
        if (payload.length >= 10) {
            int identification = (payload[2] & 0xff) | ((payload[3] & 0xff) << 8);
            StringBuilder name = new StringBuilder();
            // Three 5-bit groups become letters, where 1 is A and 26 is Z, and any other value is
            // a question mark. For example, identification 0x0421 has groups 1, 1, 1 and gives
            // AAA.
            for (int shift : new int[]{10, 5, 0}) {
                int value = (identification >> shift) & 0x1f;
                name.append(value >= 1 && value <= 26 ? (char) ('A' + value - 1) : '?');
            }
            telegram.manufacturer = name.toString();
            telegram.version = payload[8] & 0xff;
            telegram.medium = payload[9] & 0xff;
            StringBuilder number = new StringBuilder();
            // Bytes 7 down to 4 are printed in reverse order, so the last of them comes first in
            // the address.
            for (int i = 7; i >= 4; i--) number.append(String.format(Locale.ROOT, "%02X", payload[i] & 0xff));
            telegram.address = number.toString();
            // The identity is the 8 bytes from index 2 to 9 as 16 hex digits. It groups repeats
            // from the same device in counts and in the unique filter.
            telegram.identity = hex(Arrays.copyOfRange(payload, 2, 10));
        } else {
            try {
                // Payloads that are too short to carry a header are identified by a hash of their
                // whole content, prefixed with RAW:, so identical payloads still group together.
                telegram.identity = "RAW:" + hex(MessageDigest.getInstance("SHA-256").digest(payload));
            } catch (Exception error) {throw new IllegalStateException(error);}
        }
        try {telegram.encryption = Aquo.encryptionMode(payload);}
        catch (Exception ignored) {/* šifrování zůstane neznámé (-1) */}
        return telegram;
    }

    void decode(ReadingProcessor.Decoder decoder, String key) {
        if (encryption < 0) {state = "unsupported"; return;}
        // An encrypted telegram with a null or empty key is not passed to the decoder.
        if (encryption != 0 && (key == null || key.isEmpty())) {state = "encrypted"; return;}
        try {
            // The decoder gets a copy, so the stored raw bytes stay unchanged whatever it does.
            reading = decoder.decode(raw.clone(), key == null ? "" : key);
            reading.rssi = rssi;
            reading.received = received;
            state = "decoded";
        } catch (ReadingProcessor.Failure error) {
            reading = null;
            // A failure flagged as crypto marks a wrong key. Every other error leaves the telegram
            // as unsupported with no reading.
            state = error.crypto ? "key-error" : "unsupported";
        } catch (Exception error) {reading = null; state = "unsupported";}
    }

    String label() {
        switch (state) {
        case "decoded": return "Dekódováno";
        case "encrypted": return "Zašifrováno · chybí klíč";
        case "key-error": return "Klíč neodpovídá";
        // The raw and unsupported states both show this label.
        default: return "Uložen původní telegram";
        }
    }
}
