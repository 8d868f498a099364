/*
 * Implements a minimal SMTP client over a raw socket that sends one of three kinds of mail.
 * connect opens TCP with timeouts, switches to TLS either at once or after STARTTLS, reads the
 * greeting, sends EHLO and then logs in with AUTH PLAIN or AUTH LOGIN, depending on what EHLO
 * advertises. Afterwards sendTest, sendLicenseRequest or send issues MAIL FROM, RCPT TO and DATA
 * and writes a complete MIME message ending in a lone dot line. Every exchange goes through
 * command and response, which share the socket, reader and out fields that tls replaces after the
 * handshake, so connect must succeed before any send call. Config carries the settings, validates
 * them and round-trips through JSON.
 */
package cz.calritor.vodapp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;
import java.util.UUID;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;

/**
 * One instance holds one session; try-with-resources calls close, which releases the socket.
 */
public final class Smtp implements AutoCloseable {
    private Socket socket;
    private BufferedReader reader;
    private OutputStream out;
    private boolean dataStarted = false;

    static boolean email(String value) {
        return value.matches("[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}");
    }

    /**
     * Must run again after every socket replacement, so that reads and writes go through the
     * current (possibly TLS) socket.
     */
    private void streams() throws IOException {
        reader = new BufferedReader(new InputStreamReader(
                socket.getInputStream(), StandardCharsets.US_ASCII));
        out = socket.getOutputStream();
    }

    /** Reads a (possibly multi-line) SMTP reply and fails unless its code is one of the expected ones. */
    private String response(int... expected) throws IOException {
        StringBuilder text = new StringBuilder();
        // At most 100 reply lines are read. End of stream, or a line under 3 or over 8192
        // characters, counts as a broken connection.
        for (int line = 0; line < 100; line++) {
            String current = reader.readLine();
            if (current == null || current.length() < 3 || current.length() > 8192) {
                throw new IOException(I18n.t("SMTP spojení bylo přerušeno."));
            }
            int code;
            try { code = Integer.parseInt(current.substring(0, 3)); }
            catch (Exception e) { throw new IOException(I18n.t("Nesprávná odpověď SMTP.")); }
            text.append(current).append('\n');
            // A line ends the reply when it is exactly three characters or its fourth character is
            // not '-'. "250-PIPELINING" continues the reply, "250 OK" ends it. Only the code of
            // this final line is checked against expected.
            if (current.length() == 3 || current.charAt(3) != '-') {
                boolean ok = false;
                for (int value : expected) ok |= code == value;
                if (!ok) DiagnosticLog.event("smtp.response." + code);
                if (!ok) {
                    // 535 gets a login-specific message, any other code of 500 or more is reported
                    // as a rejection, and lower codes such as 421 as a temporary fault.
                    throw new IOException(code == 535
                            ? I18n.t("SMTP spojení funguje, ale server odmítl přihlášení (535). Zkontrolujte celé přihlašovací jméno a heslo. Při dvoufázovém ověření použijte heslo pro poštovní aplikace.")
                            : code >= 500
                                ? I18n.t("SMTP odmítlo požadavek (") + code + I18n.t("). Zkontrolujte účet a adresy.")
                                : I18n.t("SMTP dočasně neodpovídá správně (") + code + ").");
                }
                // Returns every line joined with '\n', so callers can search EHLO extensions or
                // test for a "334" prefix.
                return text.toString();
            }
        }
        throw new IOException(I18n.t("Příliš dlouhá odpověď SMTP."));
    }

    /**
     * Writes one CRLF-terminated ASCII line and flushes before blocking on the reply, which must
     * carry exactly okCode.
     */
    private String command(String value, int okCode) throws IOException {
        out.write((value + "\r\n").getBytes(StandardCharsets.US_ASCII));
        out.flush();
        return response(okCode);
    }

    private void tls(String host, int port) throws IOException {
        // Layers TLS over the already connected socket; autoClose true makes closing the TLS
        // socket also close the plain one.
        SSLSocket secure = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                .createSocket(socket, host, port, true);
        SSLParameters parameters = secure.getSSLParameters();
        // The "HTTPS" identification algorithm makes the handshake check the certificate against
        // host, not just its chain.
        parameters.setEndpointIdentificationAlgorithm("HTTPS");
        secure.setSSLParameters(parameters);
        secure.setSoTimeout(20_000);
        // Handshakes explicitly so certificate and protocol failures surface here rather than on
        // the first read.
        secure.startHandshake();
        socket = secure;
        streams();
    }

    public void connect(Config config) throws Exception {
        DiagnosticLog.event("smtp.connect.start");
        try {
            connectInternal(config);
            DiagnosticLog.event("smtp.connect.accepted");
        } catch (Exception e) {
            DiagnosticLog.failure("smtp.connect", e);
            throw e;
        }
    }

    private void connectInternal(Config config) throws Exception {
        config.validate();
        socket = new Socket();
        // 15 s limit for connecting and 20 s for each read, the latter re-applied to the TLS
        // socket in tls.
        socket.connect(new InetSocketAddress(config.host, config.port), 15_000);
        socket.setSoTimeout(20_000);
        // "SSL/TLS" encrypts before the greeting. "STARTTLS" reads the greeting and the first EHLO
        // in plaintext; validate permits no other mode.
        if (config.security.equals("SSL/TLS")) tls(config.host, config.port);
        else streams();
        response(220);
        String ehlo = command("EHLO vodapp.local", 250);
        if (config.security.equals("STARTTLS")) {
            // This is a case-insensitive substring test over the whole EHLO reply text.
            if (!ehlo.toUpperCase(Locale.ROOT).contains("STARTTLS")) {
                throw new IOException(I18n.t("SMTP server nenabízí požadované STARTTLS."));
            }
            command("STARTTLS", 220);
            tls(config.host, config.port);
            // EHLO is repeated over TLS as SMTP requires, and the login choice below uses only
            // this second reply.
            ehlo = command("EHLO vodapp.local", 250);
        }
        String advertised = ehlo.toUpperCase(Locale.ROOT);
        // PLAIN is tried first. Like the STARTTLS test, it matches the word anywhere in the reply.
        if (advertised.contains("PLAIN")) {
            // SASL PLAIN layout: empty authorization id, NUL, login, NUL, password, encoded as
            // UTF-8 and then base64.
            String secret = "\0" + config.login + "\0" + config.password;
            String token = Base64.getEncoder().encodeToString(
                    secret.getBytes(StandardCharsets.UTF_8));
            out.write(("AUTH PLAIN " + token + "\r\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
            // A server may accept the initial token at once (235) or ask for it with 334, in which
            // case the same token is sent again on its own line.
            if (response(235, 334).startsWith("334")) command(token, 235);
        } else if (advertised.contains("LOGIN")) {
            // LOGIN answers two 334 prompts, first with the base64 login and then with the base64
            // password; 235 confirms.
            command("AUTH LOGIN", 334);
            command(Base64.getEncoder().encodeToString(config.login.getBytes(StandardCharsets.UTF_8)), 334);
            command(Base64.getEncoder().encodeToString(config.password.getBytes(StandardCharsets.UTF_8)), 235);
        } else {
            throw new IOException(I18n.t("SMTP nenabízí podporované přihlášení heslem."));
        }
    }

    public void sendTest(Config config) throws Exception {
        DiagnosticLog.event("smtp.sendTest.start");
        try {
            sendTestInternal(config);
            DiagnosticLog.event("smtp.sendTest.accepted");
        } catch (Exception e) {
            DiagnosticLog.failure("smtp.sendTest", e);
            throw e;
        }
    }

    private void sendTestInternal(Config config) throws Exception {
        // Envelope addresses were checked by Config.validate during connect.
        command("MAIL FROM:<" + config.sender + ">", 250);
        command("RCPT TO:<" + config.recipient + ">", 250);
        command("DATA", 354);
        dataStarted = true;
        // The subject is a single RFC 2047 encoded word, so the header stays ASCII.
        String subject = "=?UTF-8?B?" + Base64.getEncoder().encodeToString(
                I18n.t("VODAPP – zkouška odesílání").getBytes(StandardCharsets.UTF_8)) + "?=";
        String body = I18n.t("Toto je zkušební e-mail aplikace VODAPP.\r\n\r\nOdesílání přes nastavený SMTP server funguje.\r\nZpráva neobsahuje odečty vodoměrů, šifrovací klíče ani přihlašovací údaje.\r\n");
        // Headers, a blank line, then the body as base64 in 76-character CRLF lines. Base64 never
        // contains '.', so no line needs dot-stuffing before the final CRLF.CRLF that ends DATA.
        String message = "From: <" + config.sender + ">\r\nTo: <" + config.recipient + ">\r\n"
                + "Subject: " + subject + "\r\nDate: "
                + ZonedDateTime.now().format(DateTimeFormatter.RFC_1123_DATE_TIME) + "\r\n"
                + "Message-ID: <" + UUID.randomUUID() + "@vodapp.local>\r\n"
                + "MIME-Version: 1.0\r\nContent-Type: text/plain; charset=UTF-8\r\n"
                + "Content-Transfer-Encoding: base64\r\n\r\n"
                + Base64.getMimeEncoder(76, new byte[]{'\r', '\n'}).encodeToString(body.getBytes(StandardCharsets.UTF_8))
                + "\r\n.\r\n";
        // US-ASCII encoding is enough because all non-ASCII text has already been base64-encoded.
        out.write(message.getBytes(StandardCharsets.US_ASCII));
        out.flush();
        try {
            // Once the whole message is written, a failure while waiting for 250 leaves delivery
            // unknown, so the user is told to check before retrying.
            response(250);
        } catch (Exception uncertain) {
            throw new IOException(I18n.t("Výsledek zkušebního odeslání není potvrzen. Před opakováním zkontrolujte schránku příjemce."));
        }
        dataStarted = false;
    }

    public void sendLicenseRequest(Config config, LicenseRequest request) throws Exception {
        DiagnosticLog.event("smtp.sendLicenseRequest.start");
        try {
            sendLicenseRequestInternal(config, request);
            DiagnosticLog.event("smtp.sendLicenseRequest.accepted");
        } catch (Exception e) {
            DiagnosticLog.failure("smtp.sendLicenseRequest", e);
            throw e;
        }
    }

    private void sendLicenseRequestInternal(Config config, LicenseRequest request) throws Exception {
        command("MAIL FROM:<" + config.sender + ">", 250);
        // The recipient is the fixed AppVersion.LICENSE_EMAIL rather than config.recipient.
        // Reply-To carries the requester's address.
        command("RCPT TO:<" + AppVersion.LICENSE_EMAIL + ">", 250);
        command("DATA", 354);
        dataStarted = true;
        String message = "From: <" + config.sender + ">\r\nTo: <" + AppVersion.LICENSE_EMAIL
                + ">\r\nReply-To: <" + request.email + ">\r\n"
                + "Subject: " + encodedSubject(request.subject()) + "\r\n"
                + "Date: " + ZonedDateTime.now().format(DateTimeFormatter.RFC_1123_DATE_TIME) + "\r\n"
                + "Message-ID: <" + UUID.randomUUID() + "@vodapp.local>\r\n"
                + "MIME-Version: 1.0\r\n"
                + "Content-Type: text/plain; charset=UTF-8\r\n"
                + "Content-Transfer-Encoding: base64\r\n\r\n"
                + Base64.getMimeEncoder(76, new byte[]{'\r', '\n'}).encodeToString(
                        request.body().getBytes(StandardCharsets.UTF_8))
                + "\r\n.\r\n";
        out.write(message.getBytes(StandardCharsets.US_ASCII));
        out.flush();
        try {
            response(250);
        } catch (Exception uncertain) {
            throw new IOException(I18n.t("Přijetí žádosti SMTP serverem není potvrzeno. Před opakováním ověřte, zda žádost dorazila. Aplikace ji sama znovu neodesílá."));
        }
        dataStarted = false;
    }

    /** Encodes the subject as folded UTF-8 encoded words of at most 45 bytes, never splitting a code point. */
    static String encodedSubject(String value) {
        StringBuilder result = new StringBuilder();
        StringBuilder word = new StringBuilder();
        int bytes = 0;
        // Walks the string by code point, so a surrogate pair is measured and stored as one
        // symbol.
        for (int index = 0; index < value.length();) {
            int code = value.codePointAt(index);
            String symbol = new String(Character.toChars(code));
            int encodedBytes = symbol.getBytes(StandardCharsets.UTF_8).length;
            // Flushes the current word when the next symbol would push it past 45 bytes; 45 bytes
            // become 60 base64 characters. Example: 46 ASCII characters give one 45-byte word and
            // one 1-byte word. A flush never happens while the word is empty, because one symbol
            // is at most 4 bytes.
            if (bytes + encodedBytes > 45) {
                // Words after the first are placed on header continuation lines (CRLF plus space).
                if (result.length() > 0) result.append("\r\n ");
                result.append("=?UTF-8?B?").append(Base64.getEncoder()
                        .encodeToString(word.toString().getBytes(StandardCharsets.UTF_8))).append("?=");
                word.setLength(0);
                bytes = 0;
            }
            word.append(symbol);
            bytes += encodedBytes;
            index += Character.charCount(code);
        }
        // Empty input yields an empty string.
        if (word.length() > 0) {
            if (result.length() > 0) result.append("\r\n ");
            result.append("=?UTF-8?B?").append(Base64.getEncoder()
                    .encodeToString(word.toString().getBytes(StandardCharsets.UTF_8))).append("?=");
        }
        return result.toString();
    }

    public void send(Config config, File attachment, String name, String mime) throws Exception {
        DiagnosticLog.event("smtp.send.start");
        try {
            sendInternal(config, attachment, name, mime);
            DiagnosticLog.event("smtp.send.accepted");
        } catch (Exception e) {
            DiagnosticLog.failure("smtp.send", e);
            throw e;
        }
    }

    private void sendInternal(Config config, File attachment, String name, String mime) throws Exception {
        command("MAIL FROM:<" + config.sender + ">", 250);
        command("RCPT TO:<" + config.recipient + ">", 250);
        command("DATA", 354);
        dataStarted = true;
        // The underscore in the prefix is outside the base64 alphabet, so no encoded line can
        // equal the boundary.
        String boundary = "vodapp_" + UUID.randomUUID().toString().replace("-", "");
        String subject = "=?UTF-8?B?" + Base64.getEncoder().encodeToString(
                I18n.t(name.startsWith("VODAPP_Easy_") ? "VODAPP – Easy –" : "VODAPP – výsledky odečtů –")
                        .getBytes(StandardCharsets.UTF_8)) + "?=";
        String period = LocalDate.now().format(DateTimeFormatter.ofPattern("dd. MM. yyyy", Locale.ROOT));
        // The date goes on a folded continuation line of the Subject header. The text part is a
        // single short base64 line, followed by the attachment part's headers; the attachment's
        // base64 lines are streamed after this header.
        String header = "From: <" + config.sender + ">\r\nTo: <" + config.recipient + ">\r\n"
                + "Subject: " + subject + "\r\n " + period + "\r\nDate: "
                + ZonedDateTime.now().format(DateTimeFormatter.RFC_1123_DATE_TIME) + "\r\n"
                + "Message-ID: <" + UUID.randomUUID() + "@vodapp.local>\r\nMIME-Version: 1.0\r\n"
                + "Content-Type: multipart/mixed; boundary=\"" + boundary + "\"\r\n\r\n--" + boundary
                + "\r\nContent-Type: text/plain; charset=UTF-8\r\nContent-Transfer-Encoding: base64\r\n\r\n"
                + Base64.getEncoder().encodeToString(I18n.t(name.startsWith("VODAPP_Easy_")
                        ? "V příloze je záznam telegramů Easy.\n"
                        : "V příloze jsou výsledky odečtů VODAPP.\n").getBytes(StandardCharsets.UTF_8))
                + "\r\n--" + boundary + "\r\n" + "Content-Type: " + mime + "\r\n"
                + "Content-Disposition: attachment; filename=\"" + name + "\"\r\n"
                + "Content-Transfer-Encoding: base64\r\n\r\n";
        out.write(header.getBytes(StandardCharsets.US_ASCII));
        // The attachment is streamed in 57-byte blocks, each giving one 76-character base64 line.
        try (InputStream in = new FileInputStream(attachment)) {
            byte[] block = new byte[57];
            for (;;) {
                int loaded = 0;
                // read may return fewer bytes than asked for, so the loop fills the block
                // completely unless the stream ends.
                while (loaded < block.length) {
                    int read = in.read(block, loaded, block.length - loaded);
                    if (read < 0) break;
                    loaded += read;
                }
                // Zero bytes means the file ended exactly on a block boundary; an empty file
                // produces no body lines.
                if (loaded == 0) break;
                // A short final block is trimmed so its padding reflects only the bytes actually
                // loaded.
                out.write(Base64.getEncoder().encode(loaded == block.length ? block
                        : Arrays.copyOf(block, loaded)));
                out.write(new byte[]{'\r', '\n'});
                // A partial block can only come from end of stream, so no further read is
                // attempted.
                if (loaded < block.length) break;
            }
        }
        // The closing boundary precedes the dot line that ends DATA.
        out.write(("--" + boundary + "--\r\n.\r\n").getBytes(StandardCharsets.US_ASCII));
        out.flush();
        try {
            response(250);
        } catch (Exception uncertain) {
            throw new IOException(I18n.t("Výsledek odeslání není potvrzen. Soubor zůstává v exportu. Před opakováním zkontrolujte poštu příjemce."));
        }
        dataStarted = false;
    }

    @Override
    public void close() {
        // socket is still null if connect failed before creating it; close errors are ignored.
        if (socket != null) {
            try { socket.close(); } catch (IOException ignored) {}
        }
    }

    /**
     * Defaults select implicit TLS on port 465; the empty strings fail validate until they are
     * filled in.
     */
    public static class Config {
        public String sender = "", password = "", recipient = "", host = "",
                login = "", security = "SSL/TLS";
        public int port = 465;
        /**
         * The shown code only stores and serializes this flag.
         */
        public boolean loginOverride = false;

        public void validate() {
            if (!Smtp.email(sender) || !Smtp.email(recipient)) {
                throw new IllegalArgumentException(I18n.t("Zkontrolujte e-mail odesílatele a příjemce."));
            }
            // The host may contain only letters, digits, dots and hyphens, and the port must be in
            // 1–65535. The login must be non-empty and free of CR and LF.
            if (host.isEmpty() || host.matches(".*[^A-Za-z0-9.-].*") || port < 1 || port > 65535
                    || login.isEmpty() || password.isEmpty() || login.contains("\r") || login.contains("\n")) {
                throw new IllegalArgumentException(I18n.t("Doplňte SMTP server, port, přihlášení a heslo."));
            }
            // Only the two TLS modes pass, so a plaintext session is refused before any socket is
            // opened.
            if (!security.equals("SSL/TLS") && !security.equals("STARTTLS")) {
                throw new IllegalArgumentException(I18n.t("Je vyžadováno TLS."));
            }
        }

        public JSONObject json() throws Exception {
            // The password is stored as an ordinary field in this JSON.
            return new JSONObject().put("sender", sender).put("password", password)
                    .put("recipient", recipient).put("host", host).put("port", port)
                    .put("login", login).put("loginOverride", loginOverride)
                    .put("security", security);
        }

        public static Config from(String text) throws Exception {
            JSONObject object = new JSONObject(text);
            Config config = new Config();
            // getString and getInt throw when a key is missing. security is not checked here;
            // validate runs at connect.
            config.sender = object.getString("sender");
            config.password = object.getString("password");
            config.recipient = object.getString("recipient");
            config.host = object.getString("host");
            config.port = object.getInt("port");
            config.login = object.getString("login");
            // When the key is absent, the flag becomes true exactly when login differs from
            // sender.
            config.loginOverride = object.optBoolean("loginOverride", !config.login.equals(config.sender));
            config.security = object.getString("security");
            return config;
        }
    }
}
