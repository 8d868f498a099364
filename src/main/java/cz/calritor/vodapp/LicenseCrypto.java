/*
 * Checks license keys offline against an RSA public key built from a Base64 modulus and exponent,
 * and derives short device codes. verifyLicense splits the key, checks its signature through
 * verifyEnvelope and parses the signed eight-line payload. It then compares the payload's device
 * field with the caller's id, after passing both through normalizeDevice. Static helpers also hash
 * an installation id into a six-character code and compute the trial window.
 */
package cz.calritor.vodapp;

import static cz.calritor.vodapp.I18n.t;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;
import java.time.LocalDate;
import java.util.Base64;
import java.util.Locale;

/** Offline ověřování licenčního klíče podepsaného RSA. */
public final class LicenseCrypto {
    /**
     * Filled only by verifyLicense; token holds the key with whitespace removed, ready to be
     * stored again.
     */
    public static final class License {
        public String id;
        public String device;
        public String customer;
        public String email;
        public String issued;
        public String token;
    }

    /**
     * There are 32 symbols, so each carries 5 bits, and normalizeDevice's character class matches
     * exactly this set.
     */
    private static final String CODE_ALPHABET = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ";
    private final PublicKey authority;

    public LicenseCrypto(String modulus, String exponent) throws Exception {
        // The signum of 1 reads the decoded bytes as an unsigned big-endian number, so a high
        // first bit cannot make the modulus negative.
        authority = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(
                new BigInteger(1, Base64.getDecoder().decode(modulus)),
                new BigInteger(1, Base64.getDecoder().decode(exponent))));
    }

    /** Veřejné ID je deterministickým otiskem soukromé instalační identity. */
    public static String deviceId(String secretInstallationId) throws Exception {
        // A fixed prefix is hashed together with the id. The first four digest bytes form a 32-bit
        // big-endian value, and & 0xFFL stops sign extension.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(
                ("cz.calritor.vodapp/device/v1/" + secretInstallationId)
                        .getBytes(StandardCharsets.UTF_8));
        long value = 0;
        for (int i = 0; i < 4; i++) value = (value << 8) | (digest[i] & 0xFFL);
        return shortCode(value);
    }

    private static String shortCode(long value) {
        // Keeps the low 30 bits (6 × 5) and fills from the right, so the last character holds the
        // lowest 5 bits: 0 gives "222222" and 31 gives "22222Z".
        long rest = value & 0x3FFFFFFFL;
        char[] chars = new char[6];
        for (int i = 5; i >= 0; i--) {
            chars[i] = CODE_ALPHABET.charAt((int) (rest & 31));
            rest >>>= 5;
        }
        return new String(chars);
    }

    public static String normalizeDevice(String value) {
        String normalized = value.trim().toUpperCase(Locale.ROOT).replaceAll("\\s", "");
        // The long form is VP- followed by six groups of four hex digits. Only the first two
        // groups are read, as one 32-bit number, and reduced to the short code, so
        // "VP-0000-001F-…" gives 31, which is "22222Z".
        if (normalized.matches("VP(?:-[0-9A-F]{4}){6}")) {
            return shortCode(Long.parseLong(
                    normalized.substring(3, 7) + normalized.substring(8, 12), 16));
        }
        if (!normalized.matches("[2-9A-HJ-NP-Z]{6}"))
            throw new IllegalArgumentException(t("ID zařízení musí mít šest znaků z aplikace VODAPP."));
        return normalized;
    }

    public String verifyEnvelope(String encodedPayload, String encodedSignature) throws Exception {
        // Length caps are checked before decoding so that oversized input is never decoded.
        if (encodedPayload.length() > 18_000 || encodedSignature.length() > 1024)
            throw new IllegalArgumentException(t("Podpis nebo obsah je příliš dlouhý."));
        byte[] payload = Base64.getUrlDecoder().decode(encodedPayload);
        byte[] signature = Base64.getUrlDecoder().decode(encodedSignature);
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(authority);
        verifier.update(payload);
        // The payload text is returned only after the signature has been verified.
        if (!verifier.verify(signature))
            throw new IllegalArgumentException(t("Digitální podpis není platný."));
        return new String(payload, StandardCharsets.UTF_8);
    }

    public License verifyLicense(String token, String deviceId) throws Exception {
        if (token == null || token.length() > 12_000)
            throw new IllegalArgumentException(t("Vložte celý licenční klíč."));
        // Whitespace is stripped so that keys wrapped over several lines still parse; the length
        // cap above applies before stripping.
        token = token.replaceAll("\\s", "");
        // A limit of -1 keeps trailing empty parts, so "a.b.c.d" is rejected and an empty
        // signature still reaches verification.
        String[] parts = token.split("\\.", -1);
        if (parts.length != 3 || !parts[0].equals("VODAPP1"))
            throw new IllegalArgumentException(t("Licenční klíč nemá platný formát."));
        // The payload must have exactly eight lines: a header, an id, a device, a Base64url
        // customer, a Base64url email, an issue date, "perpetual", and an empty last element,
        // which means the text ends with a newline.
        String[] fields = verifyEnvelope(parts[1], parts[2]).split("\n", -1);
        if (fields.length != 8 || !fields[0].equals("VODAPP-LICENSE-V1")
                || !fields[6].equals("perpetual") || !fields[7].isEmpty())
            throw new IllegalArgumentException(t("Nepodporovaný typ licence."));
        if (!normalizeDevice(fields[2]).equals(normalizeDevice(deviceId)))
            throw new IllegalArgumentException(t("Tato licence patří jinému zařízení. Pošlete své ID vydavateli licence."));
        License license = new License();
        license.id = fields[1];
        license.device = fields[2];
        license.customer = decode(fields[3]);
        license.email = decode(fields[4]);
        license.issued = fields[5];
        license.token = token;
        if (license.id.isEmpty() || license.id.length() > 100 || license.customer.length() > 200
                || license.email.length() > 254)
            throw new IllegalArgumentException(t("Neplatné údaje licence."));
        // The issue date must be an ISO date such as yyyy-MM-dd, or parse throws; the parsed value
        // itself is discarded.
        LocalDate.parse(license.issued);
        return license;
    }

    private static String decode(String value) {
        return new String(Base64.getUrlDecoder().decode(value), StandardCharsets.UTF_8);
    }

    public static long trialEnd(long start) {
        // 15 days is 1,296,000,000 ms; addExact throws on overflow instead of wrapping around.
        return Math.addExact(start, 15L * 24L * 60L * 60L * 1000L);
    }

    public static boolean trialAllowed(long start, long watermark, long now) {
        // The trial is allowed when start is set, the clock is no more than 5 minutes behind start
        // or behind the watermark, and the later of now and the watermark is before the end. For
        // example, now = watermark − 4 min still passes.
        return start > 0 && now >= start - 5 * 60 * 1000L && now >= watermark - 5 * 60 * 1000L
                && Math.max(now, watermark) < trialEnd(start);
    }
}
