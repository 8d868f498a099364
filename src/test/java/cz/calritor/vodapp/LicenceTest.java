/*
 * Tests the licensing paths: the trial state and device id on the licence screen, token checks in
 * LicenseCrypto, QR text and frame parsing in LicenseQr, the camera permission flow of
 * LicenseQrActivity, the reading gate after the trial, and a licence request sent over SMTPS to a
 * local GreenMail server. Tokens are built here as "VODAPP1." followed by the base64url payload, a
 * dot and a base64url SHA256withRSA signature over a line-based licence text, signed with a key
 * pair made for the run. crypto(keys) builds a LicenseCrypto that accepts that pair's public key,
 * whereas the screens check against the key the app ships with, so tokens signed here are refused
 * there. Host prepares the state and drives the screens.
 */
package cz.calritor.vodapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Button;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;

import javax.imageio.ImageIO;

/**
 * Conscrypt is switched off, so Robolectric runs on the JVM's default security providers.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class LicenceTest {
    private Application app;

    @Before public void setUp() throws Exception {
        app = Host.prepare();
    }

    /** A key pair made for this run only; its private half is never written anywhere. */
    private static KeyPair keys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    private static String b64(byte[] bytes) {
        // URL-safe alphabet without padding ("-" and "_" instead of "+" and "/", no trailing "="),
        // the alphabet LicenseQr.token accepts; "VODAPP1.a+.b" is refused there.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static String token(KeyPair keys, String payload) throws Exception {
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(payload.getBytes(StandardCharsets.UTF_8));
        // The signature covers the payload's UTF-8 bytes, not their base64 text.
        return "VODAPP1." + b64(payload.getBytes(StandardCharsets.UTF_8)) + "." + b64(signer.sign());
    }

    /**
     * Lines in order: a format tag, licence id L-1, device id, customer and e-mail in base64url, a
     * date, and the licence type "perpetual". verifyLicense hands customer, e-mail and id back
     * decoded.
     */
    private static String licence(String device) {
        return "VODAPP-LICENSE-V1\nL-1\n" + device + "\n" + b64("Vodárny a.s.".getBytes(StandardCharsets.UTF_8))
                + "\n" + b64("info@example.test".getBytes(StandardCharsets.UTF_8)) + "\n2026-12-01\nperpetual\n";
    }

    static LicenseCrypto crypto(KeyPair keys) throws Exception {
        RSAPublicKey key = (RSAPublicKey) keys.getPublic();
        // BigInteger.toByteArray is big-endian two's complement, so a 2048-bit modulus gains a
        // leading zero byte. Both parts use the standard padded Base64 alphabet, unlike the
        // tokens.
        return new LicenseCrypto(Base64.getEncoder().encodeToString(key.getModulus().toByteArray()),
                Base64.getEncoder().encodeToString(key.getPublicExponent().toByteArray()));
    }

    private static String dialog() {
        ShadowAlertDialog latest = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // Title and message are joined with "|" so a test can compare both in one assertion.
        return latest.getTitle() + "|" + latest.getMessage();
    }

    @Test public void theTrialAndTheDeviceIdAreShown() throws Exception {
        MainActivity activity = Host.main();
        Host.menu(activity, "Licence a zařízení");
        String texts = Host.texts(activity);
        // A fresh install shows 15 days of trial left.
        assertTrue(texts, texts.contains("Zkušební verze · zbývá 15 dní\nPlatí do "));
        String device = LicenseManager.get(app).deviceId();
        assertTrue(device.matches("[2-9A-HJ-NP-Z]{6}"));
        assertTrue(texts.contains("ID zařízení\n" + device + "\n"));
    }

    /**
     * Native graphics mode gives the app real pixel decoding for the PNG it loads.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test public void aKeyOrQrImageNotSignedByTheShippedKeyIsRefused() throws Exception {
        String token = token(keys(), licence(LicenseManager.get(app).deviceId()));
        MainActivity activity = Host.main(new Intent(app, MainActivity.class).putExtra("easyLicence", true));
        Host.field(activity, "Licenční klíč").setText(token);
        Host.click(activity, "Aktivovat licenci");
        assertEquals("Operaci nelze dokončit|Digitální podpis není platný.", dialog());

        // The same token drawn as a 600×600 QR code, with dark modules 0 and light ones FFFFFFh.
        BitMatrix code = new QRCodeWriter().encode(token, BarcodeFormat.QR_CODE, 600, 600);
        BufferedImage image = new BufferedImage(600, 600, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 600; x++) for (int y = 0; y < 600; y++) image.setRGB(x, y, code.get(x, y) ? 0 : 0xFFFFFF);
        File png = new File(app.getCacheDir(), "licence.png");
        ImageIO.write(image, "png", png);
        Host.click(activity, "Načíst QR z obrázku");
        // Answers the image request with a file URI; before activating, the app asks for
        // confirmation and shows the token.
        Host.answer(activity, new Intent().setData(Uri.fromFile(png)));
        assertEquals("Aktivovat licenci z QR kódu?|" + token, dialog());
        Host.press(activity, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Operaci nelze dokončit|Digitální podpis není platný.", dialog());
        // Neither the typed key nor the QR image left the device licensed.
        assertTrue(!LicenseManager.get(app).state().licensed);
    }

    /** After a denied camera, resuming from the prompt asks no more; "Zkusit znovu" asks again. */
    @Test public void aDeniedCameraIsAskedForOnlyOnTryAgain() throws Exception {
        MainActivity main = Host.main(new Intent(app, MainActivity.class).putExtra("easyLicence", true));
        Host.click(main, "Načíst QR kód");
        // The started activity's intent is built into a LicenseQrActivity; its setup makes the
        // permission request being checked here.
        ActivityController<LicenseQrActivity> camera = Robolectric.buildActivity(LicenseQrActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup();
        ShadowActivity.PermissionsRequest asked = shadowOf(camera.get()).getLastRequestedPermission();
        assertEquals(41, asked.requestCode);
        camera.get().onRequestPermissionsResult(41, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        // Pausing and resuming acts like returning from the permission prompt. assertSame shows
        // that resuming made no new request.
        camera.pause().resume();
        assertSame(asked, shadowOf(camera.get()).getLastRequestedPermission());
        assertTrue(Host.texts(camera.get()).contains("Fotoaparát není povolený."));
        // The first Button in breadth-first order is the one that asks again.
        Host.first(camera.get(), Button.class).performClick();
        assertNotSame(asked, shadowOf(camera.get()).getLastRequestedPermission());
    }

    @Test public void theGateRefusesReadingsAfterTheTrial() throws Exception {
        // Sixteen days ago, one past the 15-day trial; maxSeen equals the start.
        long started = System.currentTimeMillis() - 16L * 24 * 60 * 60 * 1000;
        // The trial record is sealed with Vault and written before the first screen is built.
        app.getSharedPreferences("vodapp.license.v1", 0).edit().putString("trial", Vault.seal(
                new JSONObject().put("started", started).put("maxSeen", started).toString())).commit();
        // A stored session and a connected receiver, so the only thing that can stop the reading
        // is the expired trial.
        app.getSharedPreferences("vodapp", 0).edit().putLong("session",
                MainActivityTest.session("seznam.xlsx", "12345678")).commit();
        ReadingService.connected = true;
        MainActivity activity = Host.main();
        Host.click(activity, "Začít odečet");
        assertEquals("15denní zkušební doba skončila. Pro další odečty aktivujte licenci. Uložené výsledky zůstávají dostupné.",
                ShadowToast.getTextOfLatestToast());
        assertTrue(Host.texts(activity).contains("Licence a zařízení"));
        // No service start was queued, so the reading never began.
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    @Test public void aLicenceRequestReachesTheLicenceAddress() throws Exception {
        Tls.trust();
        int port = MailTest.port();
        // SMTPS on the loopback address, at the port MailTest.port() returns.
        GreenMail mail = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTPS));
        mail.start();
        try {
            mail.setUser(MailTest.READER, "reader", "secret");
            MailTest.settings(app, port);
            MainActivity activity = Host.main();
            Host.menu(activity, "Licence a zařízení");
            Host.field(activity, "Firma / zákazník").setText("Vodárny a.s.");
            Host.field(activity, "Kontaktní osoba").setText("Jana Nová");
            Host.field(activity, "Kontaktní e-mail").setText("jana@vodarny.example");
            Host.click(activity, "Odeslat žádost přes SMTP");
            String device = LicenseManager.get(app).deviceId();
            assertEquals("Odeslat žádost o licenci?|Komu: " + AppVersion.LICENSE_EMAIL
                    + "\nPředmět: VODAPP – žádost o licenci – " + device, dialog());
            Host.press(activity, AlertDialog.BUTTON_POSITIVE);
            assertTrue(dialog().startsWith("Žádost předána SMTP|"));
            MimeMessage message = mail.getReceivedMessages()[0];
            assertEquals(AppVersion.LICENSE_EMAIL, message.getAllRecipients()[0].toString());
            assertEquals("jana@vodarny.example", message.getReplyTo()[0].toString());
            assertEquals("VODAPP – žádost o licenci – " + device, message.getSubject());
            assertTrue(message.getContent().toString().contains("Kontaktní osoba: Jana Nová"));
            // The company typed into the form is also kept in the app's preferences.
            assertEquals("Vodárny a.s.", app.getSharedPreferences("vodapp", 0).getString("licenceCompany", ""));
        } finally {
            // Runs even when an assertion fails, so the server stops and frees its port.
            mail.stop();
        }
    }

    @Test public void licenceTokensAreCheckedForFormDeviceAndSignature() throws Exception {
        KeyPair keys = keys();
        LicenseCrypto crypto = crypto(keys);
        // Each row holds a token and the exact message verifyLicense must throw: too few parts, a
        // wrong prefix, another device, the type "trial", and a signature from another key pair.
        String[][] refused = {
                {"VODAPP1.abc", "Licenční klíč nemá platný formát."},
                {"VODAPP2.abc.def", "Licenční klíč nemá platný formát."},
                {token(keys, licence("222223")), "Tato licence patří jinému zařízení. Pošlete své ID vydavateli licence."},
                {token(keys, licence("ABCDEF").replace("perpetual", "trial")), "Nepodporovaný typ licence."},
                {token(keys(), licence("ABCDEF")), "Digitální podpis není platný."},
        };
        for (String[] attempt : refused) {
            try {
                crypto.verifyLicense(attempt[0], "ABCDEF");
                // fail throws AssertionError, which the catch doesn't take, so an accepted token
                // fails the test and names the message that was expected.
                fail(attempt[1]);
            } catch (IllegalArgumentException expected) {
                assertEquals(attempt[1], expected.getMessage());
            }
        }
        // A newline and a space are inserted after every 40 characters, and the device id is given
        // in lower case; the token is still accepted, so whitespace is ignored and the device
        // comparison doesn't depend on case.
        String spaced = token(keys, licence("ABCDEF")).replaceAll("(.{40})", "$1\n ");
        LicenseCrypto.License accepted = crypto.verifyLicense(spaced, "abcdef");
        assertEquals("Vodárny a.s.", accepted.customer);
        assertEquals("info@example.test", accepted.email);
        assertEquals("L-1", accepted.id);
    }

    @Test public void qrTokensAreTakenOnlyInTheirFormat() throws Exception {
        // Surrounding whitespace and the embedded newline are removed, while "_" and "-" are kept.
        assertEquals("VODAPP1.abc_-.x9", LicenseQr.token(" VODAPP1.abc_-\n.x9 "));
        // Too few parts, a URL, too many parts and a "+" character all give the same message.
        for (String bad : new String[]{"VODAPP1.abc", "https://example.test", "VODAPP1.a.b.c", "VODAPP1.a+.b"}) {
            try {
                LicenseQr.token(bad);
                fail(bad);
            } catch (IllegalArgumentException expected) {
                assertEquals("QR kód neobsahuje licenci VODAPP.", expected.getMessage());
            }
        }
        // frame reads the QR code from one frame's luminance bytes at the given width and height.
        assertEquals("VODAPP1.payload.signature", LicenseQr.frame(gray("VODAPP1.payload.signature", 320, 240), 320, 240));
        try {
            LicenseQr.frame(gray("not a licence", 200, 200), 200, 200);
            fail();
        } catch (IllegalArgumentException expected) {
            assertEquals("QR kód neobsahuje licenci VODAPP.", expected.getMessage());
        }
    }

    /** A camera frame's luminance bytes showing this text as a QR code. */
    private static byte[] gray(String text, int width, int height) throws Exception {
        // The array is sized from the matrix rather than from the arguments; it is filled row by
        // row, one byte per pixel, with dark 0 and light 255.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height);
        byte[] out = new byte[code.getWidth() * code.getHeight()];
        for (int y = 0; y < code.getHeight(); y++)
            for (int x = 0; x < code.getWidth(); x++) out[y * code.getWidth() + x] = (byte) (code.get(x, y) ? 0 : 255);
        return out;
    }
}
