/*
 * Exercises the app's SMTP mail paths inside Robolectric against a local GreenMail server. setUp
 * picks two free ports and starts an SMTPS and a plain SMTP server on loopback with the single
 * mailbox READER, and tearDown stops them. Tests either fill the e-mail settings screen through
 * Host and read the latest dialog, or write sealed settings straight into the "vodapp" preferences
 * with settings(). They then send from the settings screen, the results screen or an export intent
 * and inspect what GreenMail received. The last test checks Smtp's address rule and subject
 * folding without any mail traffic.
 */
package cz.calritor.vodapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.BodyPart;
import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** GreenMail's TLS offers cipher suites that Conscrypt refuses, so Java's own TLS serves here. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MailTest {
    /**
     * Serves as sender, recipient and GreenMail mailbox at once, so each sent message appears in
     * getReceivedMessages.
     */
    static final String READER = "reader@example.test";
    private Application app;
    private GreenMail mail;
    private int tls;
    private int plain;

    /**
     * Port 0 lets the system choose an unused port; the socket closes on leaving the try block so
     * GreenMail can bind that number.
     */
    static int port() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) { return socket.getLocalPort(); }
    }

    @Before public void setUp() throws Exception {
        app = Host.prepare();
        Tls.trust();
        tls = port();
        plain = port();
        mail = new GreenMail(new ServerSetup[]{new ServerSetup(tls, "127.0.0.1", ServerSetup.PROTOCOL_SMTPS),
                new ServerSetup(plain, "127.0.0.1", ServerSetup.PROTOCOL_SMTP)});
        mail.start();
        // Address, then login, then password, matching the login "reader" and password "secret"
        // used by fill and settings.
        mail.setUser(READER, "reader", "secret");
    }

    @After public void tearDown() {
        mail.stop();
    }

    /** SMTP settings as the settings screen saves them. */
    static void settings(Application app, int port) throws Exception {
        Smtp.Config config = new Smtp.Config();
        config.sender = config.recipient = READER;
        config.login = "reader";
        config.loginOverride = true;
        config.password = "secret";
        config.host = "localhost";
        config.port = port;
        // The config JSON is sealed with Vault before it is stored; commit writes synchronously,
        // so an activity started next sees both values.
        app.getSharedPreferences("vodapp", 0).edit().putString("smtp", Vault.seal(config.json().toString()))
                .putString("mailMethod", "smtp").commit();
    }

    private MainActivity settingsScreen() throws Exception {
        MainActivity activity = Host.main();
        Host.menu(activity, "Nastavení e-mailu");
        return activity;
    }

    private static void type(MainActivity activity, String label, String value) {
        Host.field(activity, label).setText(value);
    }

    private void fill(MainActivity activity, String password) {
        type(activity, "E-mail příjemce", READER);
        type(activity, "E-mail odesílatele", READER);
        type(activity, "Přihlašovací jméno (prázdné = odesílatel)", "reader");
        type(activity, "Heslo", password);
        type(activity, "SMTP server", "localhost");
        // fill targets the SMTPS port; a test that needs the plain server changes Port afterwards.
        type(activity, "Port", String.valueOf(tls));
    }

    private static String dialog() {
        ShadowAlertDialog latest = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // Title and message are joined by "|" so one assertEquals checks both.
        return latest.getTitle() + "|" + latest.getMessage();
    }

    @Test public void settingsAreSavedSealedAndShownWithoutThePassword() throws Exception {
        MainActivity activity = settingsScreen();
        fill(activity, "secret");
        Host.click(activity, "Nastavený SMTP server");
        Host.click(activity, "Uložit nastavení");
        String sealed = app.getSharedPreferences("vodapp", 0).getString("smtp", "");
        // The stored value must hide both the password and the host, yet Vault.open must return
        // exactly what was typed.
        assertFalse(sealed.contains("secret") || sealed.contains("localhost"));
        Smtp.Config saved = Smtp.Config.from(Vault.open(sealed));
        assertEquals("secret", saved.password);
        assertEquals("reader", saved.login);
        assertEquals(tls, saved.port);
        assertEquals("smtp", app.getSharedPreferences("vodapp", 0).getString("mailMethod", ""));

        Host.menu(activity, "Nastavení e-mailu");
        EditText password = Host.field(activity, "Heslo");
        // When reopened, the screen leaves the password field empty and only signals through the
        // hint that a password is stored.
        assertEquals("", password.getText().toString());
        assertEquals("Heslo je uloženo", password.getHint().toString());
        assertEquals("localhost", Host.field(activity, "SMTP server").getText().toString());
        assertTrue(Host.field(activity, "E-mail odesílatele").getText().toString().equals(READER));
    }

    @Test public void verifyingTheConnectionReportsTheServersAnswer() throws Exception {
        MainActivity activity = settingsScreen();
        fill(activity, "secret");
        Host.click(activity, "Ověřit připojení");
        assertEquals("SMTP ověřeno|Připojení a přihlášení jsou v pořádku. Žádný e-mail nebyl odeslán.", dialog());
        type(activity, "Heslo", "wrong");
        Host.click(activity, "Ověřit připojení");
        // 535 is the SMTP reply for rejected credentials; the app maps it to this message.
        assertEquals("Operaci nelze dokončit|SMTP spojení funguje, ale server odmítl přihlášení (535). Zkontrolujte celé přihlašovací jméno a heslo. Při dvoufázovém ověření použijte heslo pro poštovní aplikace.", dialog());
        // GreenMail offers no STARTTLS, which the app then refuses to do without.
        type(activity, "Heslo", "secret");
        type(activity, "Port", String.valueOf(plain));
        Host.click(activity, "STARTTLS");
        Host.click(activity, "Ověřit připojení");
        assertEquals("Operaci nelze dokončit|SMTP server nenabízí požadované STARTTLS.", dialog());
        // Verifying only connects and logs in, so none of the three checks delivered a message.
        assertEquals(0, mail.getReceivedMessages().length);
    }

    @Test public void aTestMessageArrives() throws Exception {
        MainActivity activity = settingsScreen();
        fill(activity, "secret");
        Host.click(activity, "Odeslat zkušební e-mail");
        assertEquals("Odeslat zkušební e-mail?|Z: " + READER + "\nKomu: " + READER
                + "\n\nOdešle se jedna zpráva bez odečtů a bez přílohy.", dialog());
        // Nothing is sent until the confirmation, which names sender and recipient, is accepted.
        Host.press(activity, AlertDialog.BUTTON_POSITIVE);
        assertTrue(dialog().startsWith("Zkušební zpráva předána SMTP|"));
        MimeMessage message = mail.getReceivedMessages()[0];
        assertEquals("VODAPP – zkouška odesílání", message.getSubject());
        assertEquals(READER, message.getAllRecipients()[0].toString());
        assertTrue(message.getContent().toString().startsWith("Toto je zkušební e-mail aplikace VODAPP."));
    }

    @Test public void resultsSentBySmtpArriveWithTheWorkbookIntact() throws Exception {
        settings(app, tls);
        long id = MainActivityTest.session("seznam.xlsx", "12345678");
        // Telegram value 6789 becomes the volume "6.789" that is checked in the workbook below.
        Store.get(app).saveFirst(id, "12345678", Aquo.decode(Telegrams.plain("12345678", 6789)));
        app.getSharedPreferences("vodapp", 0).edit().putLong("session", id).commit();
        MainActivity activity = Host.main();
        Host.click(activity, "Zobrazit výsledky");
        Host.click(activity, "Uložit Excel a odeslat e-mailem");
        assertTrue(dialog().startsWith("Zpráva předána SMTP|"));
        MimeMessage message = mail.getReceivedMessages()[0];
        assertTrue(message.getSubject().startsWith("VODAPP – výsledky odečtů –"));
        // Part 1 of the multipart message carries the attachment; its name is VODAPP_, eight
        // digits, an underscore, six digits, then .xlsx.
        BodyPart attachment = ((Multipart) message.getContent()).getBodyPart(1);
        assertTrue(attachment.getFileName().matches("VODAPP_\\d{8}_\\d{6}\\.xlsx"));
        TableIO.Table table;
        try (InputStream input = attachment.getInputStream()) { table = TableIO.read(input, attachment.getFileName()); }
        // Reading the attachment back with TableIO shows that the workbook survived transfer
        // encoding.
        assertEquals("6.789", table.records.get(0).get(table.headers.indexOf("Objem [m³]")));
    }

    @Test public void anEasyCsvExportIsSentBySmtp() throws Exception {
        settings(app, tls);
        long id = EasyStore.get(app).create("Easy · test");
        EasyTelegram telegram = EasyTelegram.from(Telegrams.plain("12345678", 2500), -65);
        telegram.session = id;
        EasyStore.get(app).save(telegram);
        // These extras make MainActivity export the Easy session as CSV and mail it on start, so
        // no button is clicked before the message is checked.
        Host.main(new Intent(app, MainActivity.class).putExtra("easyExport", id)
                .putExtra("easyFirst", true).putExtra("easyCsv", true).putExtra("easyEmail", true));
        MimeMessage message = mail.getReceivedMessages()[0];
        assertTrue(message.getSubject().startsWith("VODAPP – Easy –"));
        BodyPart attachment = ((Multipart) message.getContent()).getBodyPart(1);
        assertTrue(attachment.getFileName().matches("VODAPP_Easy_\\d{8}_\\d{6}\\.csv"));
        String csv = new String(attachment.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(csv.contains(";FIO;12345678;"));
    }

    @Test public void addressRulesAndSubjectFolding() {
        for (String good : new String[]{READER, "a.b+c@mail.example.cz", "x_y@sub-domain.example"})
            assertTrue(good, Smtp.email(good));
        // Rejected: empty, no domain or no local part, a space, a domain without a dot, an address
        // followed by CRLF and another header, and one in angle brackets.
        for (String bad : new String[]{"", "reader", "reader@", "@example.test", "a b@example.test",
                "reader@example", "reader@example.test\r\nBcc: x@example.test", "<reader@example.test>"})
            assertFalse(bad, Smtp.email(bad));
        String subject = "VODAPP – žádost o licenci – ŽŠČŘĎŤŇ ěščřžýáíé ůú 😀 zařízení ABCDEF";
        String folded = Smtp.encodedSubject(subject);
        StringBuilder decoded = new StringBuilder();
        // encodedSubject returns RFC 2047 encoded-words joined by CRLF and a space, the header
        // folding sequence, so splitting on it yields one word each.
        for (String word : folded.split("\r\n ")) {
            assertTrue(word, word.startsWith("=?UTF-8?B?") && word.endsWith("?="));
            // The prefix "=?UTF-8?B?" is 10 characters and "?=" is 2. At most 45 bytes gives at
            // most 60 Base64 characters, or 72 with the wrappers, within the 75-character
            // encoded-word limit.
            byte[] bytes = Base64.getDecoder().decode(word.substring(10, word.length() - 2));
            assertTrue(bytes.length <= 45);
            // Each word is decoded alone, so the joined text equals the subject only if no split
            // cuts a multi-byte character such as the 4-byte emoji.
            decoded.append(new String(bytes, StandardCharsets.UTF_8));
        }
        assertEquals(subject, decoded.toString());
        assertTrue(folded.split("\r\n ").length > 1);
    }
}
