/*
 * Decides whether the app may work, based on a stored device-bound license or on a 15-day trial,
 * through one instance per process. state first runs initialize, which either verifies the sealed
 * license or loads the sealed trial record, creating that record on first use. state then reports
 * the license, or computes the trial end, the days left and a reason. It also raises a clock
 * watermark, which is saved roughly once a minute. activate verifies a key and stores it, after
 * which the license takes precedence over the trial.
 */
package cz.calritor.vodapp;

import static cz.calritor.vodapp.I18n.t;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONObject;

/** Perzistentní 15denní zkušební doba + volitelná perpetual licence vázaná na zařízení. */
public final class LicenseManager {
    /**
     * A fresh object is built on every state call; for a license, days and ends stay 0.
     */
    public static final class State {
        public boolean allowed;
        public boolean licensed;
        public int days;
        public long ends;
        public String customer = "";
        public String email = "";
        public String reason = "";
    }

    private final Context context;
    private final SharedPreferences preferences;
    /**
     * started is the trial start in ms, and maxSeen is the latest wall-clock time seen.
     * lastPersist is the maxSeen value last written and is used to limit how often writes happen.
     */
    private long started;
    private long maxSeen;
    private boolean initialized;
    private LicenseCrypto.License license;
    private LicenseCrypto crypto;
    private String device;
    private long lastPersist;
    private static volatile LicenseManager instance;

    /**
     * Double-checked locking on a volatile field; the context given is used only when the instance
     * is first created.
     */
    public static LicenseManager get(Context context) {
        if (instance == null) {
            synchronized (LicenseManager.class) {
                if (instance == null) {
                    instance = new LicenseManager(context, "vodapp.license.v1");
                }
            }
        }
        return instance;
    }

    LicenseManager(Context context, String name) {
        // Keeping the application context avoids holding a reference to the caller's short-lived
        // context.
        this.context = context.getApplicationContext();
        preferences = this.context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public synchronized String deviceId() throws Exception {
        if (device == null) {
            String android = Settings.Secure.getString(
                    context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // A missing or empty ANDROID_ID, or that one listed value, is replaced by a random
            // UUID that is saved once. A failed synchronous commit throws, so an id that was never
            // stored is never used.
            if (android == null || android.isEmpty()
                    || android.equals("9774d56d682e549c")) {
                android = preferences.getString("fallback", "");
                if (android.isEmpty()) {
                    android = UUID.randomUUID().toString();
                    if (!preferences.edit().putString("fallback", android).commit())
                        throw new IllegalStateException(t("ID zařízení nelze uložit."));
                }
            }
            // Only the hashed six-character code is kept and exposed; it is cached for the life of
            // the instance.
            device = LicenseCrypto.deviceId(android);
        }
        return device;
    }

    public synchronized LicenseCrypto verifier() throws Exception {
        if (crypto == null) {
            JSONObject key;
            // The public key is read from a JSON asset once and cached along with the built
            // verifier.
            try (InputStream input = context.getAssets().open("license-public.json")) {
                key = new JSONObject(new String(
                        TableIO.bytes(input, 8192), StandardCharsets.UTF_8));
            }
            crypto = new LicenseCrypto(key.getString("modulus"), key.getString("exponent"));
        }
        return crypto;
    }

    private void initialize() throws Exception {
        if (initialized) return;
        // A stored license wins over the trial. If its check throws, initialized stays false, so
        // state reports a failure and retries on its next call.
        String savedLicense = preferences.getString("license", "");
        if (!savedLicense.isEmpty()) {
            license = verifier().verifyLicense(Vault.open(savedLicense), deviceId());
            initialized = true;
            return;
        }
        String savedTrial = preferences.getString("trial", "");
        if (savedTrial.isEmpty()) {
            // On first use the trial starts now and is written at once, so reinstalling the data
            // later cannot restart it silently.
            started = maxSeen = System.currentTimeMillis();
            persist();
        } else {
            JSONObject trial = new JSONObject(Vault.open(savedTrial));
            started = trial.getLong("started");
            maxSeen = trial.getLong("maxSeen");
        }
        initialized = true;
    }

    private void persist() throws Exception {
        String encrypted = Vault.seal(new JSONObject()
                .put("started", started).put("maxSeen", maxSeen).toString());
        if (!preferences.edit().putString("trial", encrypted).commit())
            throw new IllegalStateException(t("Stav zkušební doby nelze uložit."));
        // Records the watermark that was written, which state compares against to decide when to
        // write again.
        lastPersist = maxSeen;
    }

    public synchronized State state() {
        State result = new State();
        try {
            initialize();
            if (license != null) {
                result.licensed = true;
                result.allowed = true;
                result.customer = license.customer;
                result.email = license.email;
                return result;
            }
            long now = System.currentTimeMillis();
            result.ends = LicenseCrypto.trialEnd(started);
            result.allowed = LicenseCrypto.trialAllowed(started, maxSeen, now);
            // Rounds the remaining ms up to whole days: 1 ms left gives 1, 86,400,000 gives 1, and
            // 86,400,001 gives 2. Past the end the value is clamped to 0.
            result.days = (int) Math.max(0, (result.ends
                    - Math.max(now, maxSeen) + 86_399_999) / 86_400_000);
            // A clock more than 5 minutes behind the watermark or the start gives the clock
            // message, which takes precedence over the expiry message.
            if (now < maxSeen - 5 * 60 * 1000L || now < started - 5 * 60 * 1000L)
                result.reason = t("Zkontrolujte datum a čas telefonu nebo vložte platnou licenci.");
            else if (!result.allowed)
                result.reason = t("15denní zkušební doba skončila. Pro další odečty aktivujte licenci. Uložené výsledky zůstávají dostupné.");
            // The watermark only moves forward. Because lastPersist is 0 after loading a saved
            // trial, the first state call in a process always writes.
            if (now > maxSeen) maxSeen = now;
            if (maxSeen - lastPersist >= 60_000L) persist();
        } catch (Exception ignored) {
            result.allowed = false;
            result.reason = t("Stav licence nelze ověřit. Vložte svůj licenční klíč znovu. Uložené výsledky zůstávají dostupné.");
        }
        return result;
    }

    public synchronized LicenseCrypto.License activate(String token) throws Exception {
        // The key is verified before it is stored, and what is saved is the whitespace-stripped
        // key from the verified license.
        LicenseCrypto.License verified = verifier().verifyLicense(token, deviceId());
        String encrypted = Vault.seal(verified.token);
        if (!preferences.edit().putString("license", encrypted).commit())
            throw new IllegalStateException(t("Licenci nelze uložit."));
        // Memory changes only after the commit succeeds; the trial record stays stored but is
        // ignored while a license is present.
        license = verified;
        initialized = true;
        return verified;
    }

}
