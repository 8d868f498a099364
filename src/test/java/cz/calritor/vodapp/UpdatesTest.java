package cz.calritor.vodapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import cz.calritor.stubs.MediaStoreStandIn;
import cz.calritor.stubs.UpdateSiteStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class UpdatesTest {
    private static final String APK = "/vodapp/downloads/vodapp-0.16.0.apk";
    private Application app;
    private UpdateSiteStandIn site;
    private KeyPair keys;

    @Before public void setUp() throws Exception {
        app = Host.prepare();
        Tls.trust();
        site = new UpdateSiteStandIn(Tls.keystore(), Tls.PASSWORD);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        // A fresh 2048-bit key for each test, so no key the app ships can verify these signatures.
        keys = generator.generateKeyPair();
    }

    @After public void tearDown() {
        site.close();
    }

    private static String b64(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /** Update information as the site publishes it, signed with this run's own key. */
    private String information(String url, String sha, long size, int minSdk) throws Exception {
        // The fields, in order: a format marker, version code 23, version name, URL, SHA-256 hex,
        // size, minimum SDK, two further fixed values and the base64url notes. The signature
        // covers these exact UTF-8 bytes.
        String payload = "VODAPP-UPDATE-V1\n23\n0.16.0\n" + url + "\n" + sha + "\n" + size + "\n" + minSdk
                + "\n36\n2026-12-01\n" + b64("Opravy a vylepšení".getBytes(StandardCharsets.UTF_8)) + "\n";
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(payload.getBytes(StandardCharsets.UTF_8));
        // Both the payload and the signature are base64url without padding, under schema 1.
        return new JSONObject().put("schema", 1).put("payload", b64(payload.getBytes(StandardCharsets.UTF_8)))
                .put("signature", b64(signer.sign())).toString();
    }

    private static String sha(byte[] content) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(content));
    }

    @Test public void theCheckFromTheMainScreenRefusesInformationNotSignedByTheShippedKey() throws Exception {
        // The hash of a single zero byte only fills the field, since the check is expected to stop
        // at the signature.
        site.put("/vodapp/latest.json", information("https://updates.example" + APK, sha(new byte[1]), 20_000, 29)
                .getBytes(StandardCharsets.UTF_8));
        MainActivity activity = Host.main();
        Host.menu(activity, "Aktualizace");
        // Before any check, the update screen shows the installed version 0.15.0 and the website.
        assertTrue(Host.texts(activity).contains("Nainstalovaná verze: 0.15.0\nWeb: " + AppVersion.WEBSITE));
        Host.click(activity, "Zkontrolovat aktualizace");
        assertEquals("Digitální podpis není platný.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test public void updateInformationIsCheckedField() throws Exception {
        // Parse gets a crypto built from this run's key, so the signature passes and the field
        // checks are reached.
        LicenseCrypto crypto = LicenceTest.crypto(keys);
        Updates.Release release = Updates.parse(information("https://updates.example" + APK, sha(new byte[1]), 20_000, 29), crypto);
        assertEquals(23, release.code);
        assertEquals("0.16.0", release.version);
        assertEquals("Opravy a vylepšení", release.notes);
        String[][] refused = {
                {information("https://updates.example" + APK, sha(new byte[1]), 20_000, 28), "Aktualizace není určena pro tento Android."},
                {information("https://elsewhere.example" + APK, sha(new byte[1]), 20_000, 29), "Aktualizace má nepovolenou adresu."},
                {information("https://updates.example" + APK, sha(new byte[1]), 9_999, 29), "Neplatné údaje aktualizace."},
        };
        for (String[] information : refused) {
            try {
                Updates.parse(information[0], crypto);
                fail(information[1]);
            } catch (java.io.IOException expected) {
                assertEquals(information[1], expected.getMessage());
            }
        }
    }

    @Test public void aDownloadWithTheWrongHashOrLengthLeavesNoFile() throws Exception {
        byte[] content = new byte[12_000];
        Arrays.fill(content, (byte) 7);
        site.put(APK, content);
        File updates = new File(app.getCacheDir(), "updates");
        // The first hash is of 12,000 zero bytes while the content is sevens; the second hash
        // matches, but the promised length is 500 bytes more than the site serves.
        Object[][] cases = {{sha(new byte[12_000]), 12_000L, "Kontrolní součet aktualizace neodpovídá."},
                {sha(content), 12_500L, "Aktualizace nebyla stažena celá."}};
        for (Object[] attempt : cases) {
            Updates.Release release = new Updates.Release();
            release.code = 23;
            release.url = "https://updates.example" + APK;
            release.sha = (String) attempt[0];
            release.size = (Long) attempt[1];
            try {
                Updates.download(app, release);
                fail();
            } catch (java.io.IOException expected) {
                assertEquals(attempt[2], expected.getMessage());
            }
            // list() returns null for a missing folder, so this also requires the updates folder
            // to exist and be empty after each failure.
            assertArrayEquals(new String[0], updates.list());
        }
    }

    @Test public void theProviderServesOnlyTheCachedUpdateReadOnly() throws Exception {
        // The provider maps update.apk to this cached file and reports its own display name and
        // the real size, 3 bytes.
        File apk = new File(app.getCacheDir(), "updates/vodapp-update.apk");
        assertTrue(apk.getParentFile().mkdirs());
        Files.write(apk.toPath(), "apk".getBytes(StandardCharsets.UTF_8));
        Robolectric.setupContentProvider(UpdateApkProvider.class, "cz.calritor.vodapp.updates");
        Uri uri = Uri.parse("content://cz.calritor.vodapp.updates/update.apk");
        try (InputStream input = app.getContentResolver().openInputStream(uri)) {
            assertEquals("apk", new String(input.readAllBytes(), StandardCharsets.UTF_8));
        }
        try (Cursor cursor = app.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("VODAPP-update.apk", cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
            assertEquals(3, cursor.getLong(cursor.getColumnIndexOrThrow(OpenableColumns.SIZE)));
        }
        // An unknown name and both write modes must be refused with FileNotFoundException.
        for (Runnable refused : new Runnable[]{
                () -> open(Uri.parse("content://cz.calritor.vodapp.updates/other.apk"), "r"),
                () -> open(uri, "w"), () -> open(uri, "rw")}) {
            refused.run();
        }
    }

    private void open(Uri uri, String mode) {
        try {
            // Any other IOException fails the test, so a refusal must come as not-found.
            app.getContentResolver().openFileDescriptor(uri, mode).close();
            fail(uri + " " + mode);
        } catch (FileNotFoundException expected) {
            // refused as not found
        } catch (java.io.IOException other) {
            throw new AssertionError(other);
        }
    }

    @Test public void theLanguageSwitchesToEnglish() throws Exception {
        MainActivity activity = Host.main();
        Host.menu(activity, "Nastavení");
        Host.click(activity, "English");
        // The choice is stored under language in the vodapp preferences, and a newly built main
        // screen reads it.
        assertEquals("en", app.getSharedPreferences("vodapp", 0).getString("language", ""));
        MainActivity english = Host.main();
        // The overflow menu's first two items must now be in English.
        Host.click(english, "⋮");
        assertEquals(Arrays.asList("Import meter list", "Saved reading sessions"), Arrays.asList(
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()).subList(0, 2).stream()
                .map(CharSequence::toString).collect(java.util.stream.Collectors.toList()));
    }

    @Test public void diagnosticsAreSavedToTheExportFolder() throws Exception {
        MainActivity activity = Host.main();
        Host.menu(activity, "Diagnostika aplikace");
        Host.click(activity, "Uložit diagnostiku");
        File[] saved = new File(MediaStoreStandIn.volume(app), "Documents/VODAPP/export")
                .listFiles((dir, name) -> name.startsWith("VODAPP_diagnostika_"));
        assertEquals(1, saved.length);
        String report = new String(Files.readAllBytes(saved[0].toPath()), StandardCharsets.UTF_8);
        // The report must contain the app start entry with version 0.15.0 and no NOTICE text.
        assertTrue(report.contains(" app.start.0.15.0\n"));
        assertFalse(report.contains("NOTICE"));
    }
}
