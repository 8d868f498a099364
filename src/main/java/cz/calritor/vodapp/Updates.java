/*
 * Checks for a signed release description over HTTPS, then downloads and verifies the APK it
 * names. check fetches a fixed JSON address through open and passes the body to parse. parse
 * verifies the signature envelope with the given LicenseCrypto and turns the payload lines into a
 * Release. download needs a Release from parse: it streams the APK into a part file while
 * enforcing size and SHA-256, then runs verifyPackage against the installed app before renaming
 * the file to its final name. Failures are thrown as IOException with a translated message.
 */
package cz.calritor.vodapp;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.Base64;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public final class Updates {
    /**
     * Required first payload line, so a validly signed payload of some other kind is still
     * rejected.
     */
    private static final String SIGN = "VODAPP-UPDATE-V1";

    /**
     * Filled only by parse: sha is 64 lowercase hex digits and size is the exact byte count that
     * download enforces.
     */
    public static final class Release {
        public int code;
        public String version, url, sha, date, notes;
        public long size;
    }

    public static Release parse(String text, LicenseCrypto verifier) throws Exception {
        JSONObject api = new JSONObject(text);
        if (api.getInt("schema") != 1) {
            throw new IOException(I18n.t(
                    "Nepodporovaná informace o aktualizaci."));
        }
        final String payload = verifier.verifyEnvelope(
                api.getString("payload"), api.getString("signature"));
        // The -1 limit keeps trailing empty strings. Ten field lines ending in a newline give
        // exactly 11 elements with an empty f[10]; the default split would drop that element and
        // fail the length check.
        final String[] f = payload.split("\n", -1);
        if (f.length != 11 || !f[0].equals(SIGN) || !f[10].isEmpty()) {
            throw new IOException(I18n.t("Neplatná informace o aktualizaci."));
        }
        final Release r = new Release();
        r.code = Integer.parseInt(f[1]);
        r.version = f[2];
        r.url = f[3];
        // Lowercased because hex() emits lowercase, so the digest comparison in download matches
        // however the payload wrote it.
        r.sha = f[4].toLowerCase(Locale.ROOT);
        r.size = Long.parseLong(f[5]);
        // Accepted sizes run from 10,000 bytes to 67,108,864 bytes (64 MiB). The version must be
        // three dotted numbers such as 1.4.2.
        if (r.code < 1 || !r.version.matches("[0-9]+\\.[0-9]+\\.[0-9]+")
                || !r.sha.matches("[a-f0-9]{64}") || r.size < 10_000
                || r.size > 64 * 1024 * 1024) {
            throw new IOException(I18n.t("Neplatné údaje aktualizace."));
        }
        final int min = Integer.parseInt(f[6]);
        final int max = Integer.parseInt(f[7]);
        // Rejects a minimum API level below 29 or above the running device's level; max is only
        // required not to be below min.
        if (min < 29 || max < min || Build.VERSION.SDK_INT < min) {
            throw new IOException(I18n.t("Aktualizace není určena pro tento Android."));
        }
        // LocalDate.parse throws on anything that is not an ISO yyyy-MM-dd date.
        r.date = LocalDate.parse(f[8]).toString();
        // Notes are URL-safe Base64. Malformed input throws IllegalArgumentException, so parse
        // fails just as it does for the other checks.
        r.notes = new String(Base64.getUrlDecoder().decode(f[9]), StandardCharsets.UTF_8);
        // Checked with the download prefix here, so a bad address fails during check. open
        // validates each hop again during download.
        validUrl(new URL(r.url), true);
        return r;
    }

    /**
     * Allows only https on the default or 443 port, the listed hosts, and no user info, query,
     * fragment, ".." or backslash. With download true the path needs the downloads prefix, so
     * "/vodapp/latest.json" passes only when download is false.
     */
    static void validUrl(URL u, boolean download) throws IOException {
        final String host = u.getHost().toLowerCase(Locale.ROOT);
        if (!u.getProtocol().equals("https")
                || (!host.equals("updates.example") && !host.equals("www.updates.example"))
                || u.getUserInfo() != null
                || (u.getPort() != -1 && u.getPort() != 443) || u.getQuery() != null
                || u.getRef() != null
                || !u.getPath().startsWith(download
                        ? "/vodapp/downloads/" : "/vodapp/")
                || u.getPath().contains("..") || u.getPath().contains("\\")) {
            throw new IOException(I18n.t("Aktualizace má nepovolenou adresu."));
        }
    }

    private static HttpsURLConnection open(URL url, boolean download) throws Exception {
        // Redirects are followed manually so that every hop is validated
        for (int redirects = 0; redirects < 4; redirects++) {
            validUrl(url, download);
            final HttpsURLConnection c = (HttpsURLConnection) url.openConnection();
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(7000);
            c.setReadTimeout(12_000);
            c.setRequestProperty("User-Agent", "VODAPP/" + AppVersion.NAME);
            c.setUseCaches(false);
            // getResponseCode sends the request. Turning off automatic redirects above means a 3xx
            // answer arrives here instead of being followed unchecked.
            final int response = c.getResponseCode();
            if (response == HttpsURLConnection.HTTP_MOVED_PERM
                    || response == HttpsURLConnection.HTTP_MOVED_TEMP
                    || response == HttpsURLConnection.HTTP_SEE_OTHER
                    || response == 307 || response == 308) {
                final String location = c.getHeaderField("Location");
                c.disconnect();
                if (location == null) {
                    throw new IOException(I18n.t("Chybné přesměrování webu."));
                }
                // Resolved against the current URL so relative Location values work; the next
                // iteration validates the result before connecting.
                url = new URL(url, location);
                continue;
            }
            if (response != HttpsURLConnection.HTTP_OK) {
                c.disconnect();
                if (response == HttpsURLConnection.HTTP_NOT_FOUND) {
                    throw new IOException(I18n.t(
                            "Soubor aktualizace zatím není na webu. Zkuste to později."));
                }
                throw new IOException(I18n.t("Web aktualizací není dostupný (")
                        + response + ").");
            }
            // The caller owns the open connection and must disconnect it, as check and download do
            // in finally.
            return c;
        }
        throw new IOException(I18n.t("Web aktualizací se opakovaně přesměrovává."));
    }

    public static Release check(Context context) throws Exception {
        final HttpsURLConnection c = open(new URL("https://updates.example/vodapp/latest.json"), false);
        try (InputStream in = c.getInputStream()) {
            // The signature is verified with the license verifier of the app before any field is
            // trusted.
            return parse(new String(TableIO.bytes(in, 32 * 1024), StandardCharsets.UTF_8),
                    LicenseManager.get(context).verifier());
        } finally {
            c.disconnect();
        }
    }

    public static File download(Context context, Release release) throws Exception {
        final File dir = new File(context.getCacheDir(), "updates");
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException(I18n.t("Nelze připravit aktualizaci."));
        }
        // Bytes go to download.part first, so an incomplete or unverified file never sits under
        // the final APK name.
        final File part = new File(dir, "download.part");
        final File out = new File(dir, "vodapp-update.apk");
        final HttpsURLConnection c = open(new URL(release.url), true);
        final MessageDigest md = MessageDigest.getInstance("SHA-256");
        try (InputStream in = c.getInputStream();
             OutputStream o = new FileOutputStream(part)) {
            final byte[] b = new byte[8192];
            long total = 0L;
            for (int n; (n = in.read(b)) != -1; ) {
                total += n;
                // Stops as soon as more bytes arrive than promised. With size 50,000 and full
                // 8,192-byte reads, the seventh read reaches 57,344 and fails.
                if (total > release.size) {
                    throw new IOException(I18n.t("Velikost aktualizace neodpovídá."));
                }
                md.update(b, 0, n);
                o.write(b, 0, n);
            }
            if (total != release.size) {
                throw new IOException(I18n.t("Aktualizace nebyla stažena celá."));
            }
            // The digest covers exactly the bytes written to the part file, so a match vouches for
            // that file.
            if (!hex(md.digest()).equals(release.sha)) {
                throw new IOException(I18n.t("Kontrolní součet aktualizace neodpovídá."));
            }
        } catch (Exception e) {
            // Removes the partial file before rethrowing, so a failed attempt leaves nothing for
            // the next run to pick up.
            part.delete();
            throw e;
        } finally {
            c.disconnect();
        }
        try {
            // The package is checked before the rename, so only a verified APK ever takes the
            // final name.
            verifyPackage(context, part, release.code);
            // The old APK is removed first because File.renameTo is not guaranteed to replace an
            // existing file.
            if (out.exists() && !out.delete()) {
                throw new IOException(I18n.t("Starou aktualizaci nelze nahradit."));
            }
            if (!part.renameTo(out)) {
                throw new IOException(I18n.t("Aktualizaci nelze uložit."));
            }
            return out;
        } catch (Exception e) {
            part.delete();
            throw e;
        }
    }

    /**
     * The candidate must have the same package name as the installed app, a version code equal to
     * the signed code, and a higher version code than the installed one. With 41 installed and
     * code 42, a candidate built as 42 passes, while one built as 41 fails.
     */
    public static void verifyPackage(Context context, File apk, int code) throws Exception {
        final PackageManager pm = context.getPackageManager();
        // getPackageArchiveInfo returns null when the file cannot be read as a package, and that
        // case is rejected below.
        final PackageInfo candidate = pm.getPackageArchiveInfo(apk.getAbsolutePath(),
                PackageManager.GET_SIGNING_CERTIFICATES);
        final PackageInfo current = pm.getPackageInfo(context.getPackageName(),
                PackageManager.GET_SIGNING_CERTIFICATES);
        if (candidate == null || !context.getPackageName().equals(candidate.packageName)
                || candidate.getLongVersionCode() != code
                || candidate.getLongVersionCode() <= current.getLongVersionCode()) {
            throw new IOException(I18n.t("Balík aktualizace není správný."));
        }
        if (candidate.signingInfo == null || current.signingInfo == null) {
            throw new IOException(I18n.t("Podpis aktualizace nelze ověřit."));
        }
        // The update must be signed by exactly the same set of certificates as the installed app
        final Set<String> newSigners = new HashSet<>();
        final Set<String> currentSigners = new HashSet<>();
        // Each certificate is reduced to a SHA-256 hex string. The sets ignore order, so only the
        // same collection of signers on both sides passes.
        for (Signature signature : candidate.signingInfo.getApkContentsSigners()) {
            newSigners.add(hex(MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())));
        }
        for (Signature signature : current.signingInfo.getApkContentsSigners()) {
            currentSigners.add(hex(MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())));
        }
        if (!newSigners.equals(currentSigners)) {
            throw new IOException(I18n.t(
                    "Aktualizace není podepsaná stejným vydavatelem."));
        }
    }

    private static String hex(byte[] data) {
        final StringBuilder s = new StringBuilder();
        // Masking with 0xff avoids sign extension of negative bytes. A 32-byte SHA-256 digest
        // becomes 64 lowercase characters, matching the format parse requires.
        for (byte b : data) s.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return s.toString();
    }
}
