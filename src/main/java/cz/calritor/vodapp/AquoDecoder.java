/*
 * Turns a received frame plus a key into an Aquo.Reading, choosing decryption by the header's
 * mode. Mode 0 is used as is, mode 7 goes to OmsMode7, and mode 5 goes through the MBus parser;
 * the plain frame then goes to Aquo.decode. The parser's key store is emptied on creation, before
 * and after each mode-5 attempt, and on close, so no key stays registered between calls. Every
 * error becomes ReadingProcessor.Failure: its flag is true for mode-5 decryption failures and
 * copied from OmsMode7 for mode 7.
 */
package cz.calritor.vodapp;

import com.velvemex.mbusracxv2.MBus;

final class AquoDecoder implements ReadingProcessor.Decoder, AutoCloseable {
    private final MBus parser;

    AquoDecoder(android.content.Context context) {
        byte[] random = new byte[16];
        new java.security.SecureRandom().nextBytes(random);
        parser = new MBus(context, random);
        clear();
    }

    private void clear() {
        // Deletes index 0 repeatedly for key types 0 to 3 until each count reaches zero.
        for (int type = 0; type < 4; type++) {
            while (parser.CryptoKeysGetKeyCount(type) > 0) parser.CryptoKeysDelete(type, 0);
        }
    }

    @Override public Aquo.Reading decode(byte[] frame, String key) throws ReadingProcessor.Failure {
        int mode;
        try { mode = Aquo.encryptionMode(frame); }
        catch (Exception e) { throw new ReadingProcessor.Failure(false, "Nepodporovaná hlavička AQUO."); }
        if (mode != 0 && mode != 0x05 && mode != 0x07)
            throw new ReadingProcessor.Failure(false, "Nepodporovaný režim šifrování.");

        if (mode == 0x07) {
            try { frame = OmsMode7.decrypt(frame, key); }
            catch (OmsMode7.Failure e) {
                throw new ReadingProcessor.Failure(e.authentication, e.getMessage());
            }
        } else if (mode != 0) {
            try {
                clear();
                // The decrypted frame must come from the same FIO meter the key was registered for.
                String address = Aquo.id(frame);
                // A rejected key, failed parse, invalid or undeciphered frame, other manufacturer
                // or mismatched address all throw here, so the catch maps them to one key message.
                if (!parser.CryptoKeysAddOrModify(3, -1, key, address) ||
                        !parser.Interpret(frame, 0, frame.length, false) ||
                        !parser.IsValid || !parser.CIPDeciphOK ||
                        !"FIO".equals(parser.ManFieldTPL) ||
                        !address.equals(parser.AdrFieldTPL)) {
                    throw new IllegalArgumentException();
                }
                frame = parser.FrameDeCiphered.clone();
            } catch (Exception e) {
                throw new ReadingProcessor.Failure(true,
                        "Nelze dešifrovat telegram. Zkontrolujte WMBUS klíč.");
            } finally {
                clear();
            }
        }

        // Aquo's own IllegalArgumentException messages pass through unchanged; any other error
        // gets a generic text.
        try { return Aquo.decode(frame); }
        catch (Exception e) {
            throw new ReadingProcessor.Failure(false, e instanceof IllegalArgumentException
                    ? e.getMessage() : "Nepodporovaný nebo neúplný formát dat AQUO.");
        }
    }

    @Override public void close() {
        clear();
        parser.Destroy();
    }
}
