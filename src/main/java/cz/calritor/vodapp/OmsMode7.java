/*
 * Checks, authenticates and decrypts one frame under a fixed security profile. decrypt validates
 * the header and derives separate encryption and MAC keys from the hex key through derive. It then
 * compares a truncated cmac tag, AES-CBC-decrypts the encrypted region and returns a copy of the
 * frame with the plaintext in place. cmac implements AES-CMAC with subkeys from doubleBlock.
 */
package cz.calritor.vodapp;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class OmsMode7 {

    /**
     * The authentication flag is true for a malformed key, a tag mismatch or a failed plaintext
     * check, and false for rejected layouts, bad lengths or missing AES support.
     */
    static final class Failure extends Exception {
        final boolean authentication;
        Failure(boolean authentication, String message) { super(message); this.authentication = authentication; }
    }

    static byte[] decrypt(byte[] input, String hexKey) throws Failure {
        // The first byte must equal the count of bytes after it, so a 40-byte frame needs 39
        // there.
        if (input.length < 36 || ub(input,0) + 1 != input.length) throw new Failure(false, "Nepodporovaný profil zabezpečení AES 7.");
        if (ub(input,1) != 0x44 || ub(input,10) != 0x8C || ub(input,13) != 0x90 || ub(input,14) != 0x0F || ub(input,15) != 0x00 || ub(input,16) != 0x2C || ub(input,17) != 0x25 || ub(input,30) != 0x7A || (ub(input,34) & 0x1F) != 7 || ub(input,35) != 0x10) throw new Failure(false, "Nepodporovaný profil zabezpečení AES 7.");
        // The high nibble of byte 33 counts 16-byte blocks, so 0x30 gives 48 encrypted bytes from
        // offset 36; any later bytes pass through unchanged.
        int encryptedLength = ((ub(input,33) >> 4) & 0x0F) * 16;
        if (encryptedLength == 0 || 36 + encryptedLength > input.length) throw new Failure(false, "Neplatná délka šifrovaných dat AES 7.");
        if (hexKey == null || !hexKey.matches("(?i)[0-9a-f]{32}")) throw new Failure(true, "Neplatný WMBUS klíč.");
        byte[] base = new byte[16], aesKey = null, macKey = null, output = null;
        try {
            for (int i = 0; i < 16; i++) base[i] = (byte) Integer.parseInt(hexKey.substring(i * 2, i * 2 + 2), 16);
            byte[] id = Arrays.copyOfRange(input, 18, 22), manufacturer = Arrays.copyOfRange(input, 4, 8);
            // Both keys use the same base key and the bytes at 18 to 21 and 4 to 7, differing only
            // in purpose: 0 for decryption, 1 for the MAC.
            aesKey = derive(base, 0, id, manufacturer);
            macKey = derive(base, 1, id, manufacturer);
            // The MAC covers bytes 17 to 21 followed by everything from byte 30 on, ciphertext
            // included; a 100-byte frame gives 5 + 70 = 75 bytes.
            int authenticatedLength = input.length + 5 - 30;
            byte[] authenticated = new byte[authenticatedLength];
            System.arraycopy(input, 17, authenticated, 0, 5);
            System.arraycopy(input, 30, authenticated, 5, input.length - 30);
            // Only the first 8 CMAC bytes are compared, against bytes 22 to 29, before any
            // decryption happens.
            if (!MessageDigest.isEqual(Arrays.copyOf(cmac(macKey, authenticated), 8), Arrays.copyOfRange(input, 22, 30))) throw new Failure(true, "Ověření pravosti AES 7 selhalo. Ověřte WMBUS klíč.");
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(new byte[16]));
            output = cipher.doFinal(input, 36, encryptedLength);
            if (output[0] != 0x2F || output[1] != 0x2F) throw new Failure(true, "Kontrola dešifrovaných dat AES 7 selhala.");
            // The result is a separate copy, so wiping output in the finally block leaves it
            // intact.
            byte[] result = input.clone();
            System.arraycopy(output, 0, result, 36, encryptedLength);
            return result;
        } catch (GeneralSecurityException e) {
            throw new Failure(false, "Šifrování AES není v zařízení dostupné.");
        } finally {
            // Wipe key material and plaintext
            byte[][] buffers = {base, aesKey, macKey, output};
            for (byte[] buffer : buffers) if (buffer != null) Arrays.fill(buffer, (byte) 0);
        }
    }

    private static int ub(byte[] bytes, int index) { return bytes[index] & 0xFF; }

    /**
     * Block layout is purpose in byte 0, id in bytes 1 to 4, manufacturer in bytes 5 to 8 and 0x07
     * in bytes 9 to 15; its CMAC under the base key is the derived key.
     */
    static byte[] derive(byte[] base, int purpose, byte[] id, byte[] manufacturer) throws GeneralSecurityException {
        if (id.length != 4 || manufacturer.length != 4) throw new IllegalArgumentException();
        byte[] block = new byte[16];
        Arrays.fill(block, (byte) 0x07);
        block[0] = (byte) purpose;
        System.arraycopy(id, 0, block, 1, 4);
        System.arraycopy(manufacturer, 0, block, 5, 4);
        return cmac(base, block);
    }

    // Doubling in GF(2^128) used for CMAC subkey generation
    private static byte[] doubleBlock(byte[] input) {
        // Shifts the block left one bit, walking from the last byte back; a bit lost off the first
        // byte is folded in by XORing 0x87 into the last, so 0x80 followed by zeros becomes zeros
        // ending in 0x87.
        byte[] output = new byte[16];
        int carry = 0;
        for (int i = 15; i >= 0; i--) {
            int value = input[i] & 0xFF;
            output[i] = (byte) ((value << 1) | carry);
            carry = value >>> 7;
        }
        if (carry != 0) output[15] ^= 0x87;
        return output;
    }

    // AES-CMAC over the message
    static byte[] cmac(byte[] key, byte[] message) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        byte[] l = cipher.doFinal(new byte[16]);
        byte[] k1 = doubleBlock(l), k2 = doubleBlock(k1);
        byte[] x = new byte[16], block = new byte[16];
        try {
            // An empty message still runs one block; 20 bytes give two blocks, the last holding 4
            // bytes plus the 0x80 marker and masked with K2, while exactly 32 bytes mask the full
            // last block with K1.
            int blocks = Math.max(1, (message.length + 15) / 16);
            boolean complete = message.length > 0 && message.length % 16 == 0;
            for (int index = 0; index < blocks; index++) {
                Arrays.fill(block, (byte) 0);
                int start = index * 16, length = Math.min(16, message.length - start);
                if (length > 0) System.arraycopy(message, start, block, 0, length);
                if (index == blocks - 1) {
                    if (!complete) block[length] = (byte) 0x80;
                    byte[] subkey = complete ? k1 : k2;
                    for (int i = 0; i < 16; i++) block[i] ^= subkey[i];
                }
                for (int i = 0; i < 16; i++) block[i] ^= x[i];
                byte[] next = cipher.doFinal(block);
                Arrays.fill(x, (byte) 0);
                x = next;
            }
            return x.clone();
        } finally {
            byte[][] buffers = {l, k1, k2, x, block};
            for (byte[] buffer : buffers) Arrays.fill(buffer, (byte) 0);
        }
    }

    private OmsMode7() {}
}
