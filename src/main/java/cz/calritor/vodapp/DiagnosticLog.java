/*
 * Appends short, sanitized diagnostic lines to current.txt in a directory set by `init`. When the
 * file would exceed LIMIT bytes it is rotated to previous.txt, keeping at most two files. Until
 * `init` succeeds, entries are silently dropped. An in-memory map of recent keys throttles
 * repeated count and failure entries to one per minute. `report` joins both files, oldest first,
 * behind a header. All methods that touch the shared state are synchronized on the class.
 */
package cz.calritor.vodapp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;

/** Small local diagnostic history without customer or credential values. */
public final class DiagnosticLog {
    static final int LIMIT = 131072;
    private static final LinkedHashMap<String, Long> recent = new LinkedHashMap<>();
    /**
     * Null until `init` succeeds; `write` treats null as "logging disabled".
     */
    private static File current;
    private static File previous;
    /**
     * Once set, this flag is never cleared, so `report` shows the notice for the rest of the
     * process.
     */
    private static boolean writeFailed;

    public static synchronized void init(File directory) {
        try {
            if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException();
            current = new File(directory, "current.txt");
            previous = new File(directory, "previous.txt");
        } catch (Exception e) { writeFailed = true; }
    }

    private static String code(String text) {
        // Every character outside letters, digits, underscore, dot and hyphen becomes an
        // underscore, and the result is cut to 80 characters. Null becomes "unknown".
        return text == null ? "unknown" : text.replaceAll("[^A-Za-z0-9_.-]", "_").substring(0, Math.min(80, text.length()));
    }

    /**
     * Plain events are never throttled; only count and failure entries are.
     */
    public static void event(String code) { write(code(code), "", false); }
    public static void count(String code, int seen, int kept, int invalid) {
        write(code(code), " frames=" + seen + " saved=" + kept + " rejected=" + invalid, true);
    }

    public static void failure(String code, Throwable error) {
        StringBuilder suffix = new StringBuilder();
        // At most four causes, each with up to twelve frames from this app
        int depth = 0;
        // Stops after four levels of cause, or when a throwable names itself as its own cause.
        // Only type names and frames from this app's package are kept, and exception messages are
        // never written.
        for (Throwable cursor = error; cursor != null && depth < 4; depth++, cursor = cursor.getCause()) {
            suffix.append(" type=").append(code(cursor.getClass().getName()));
            int lines = 0;
            for (StackTraceElement item : cursor.getStackTrace()) {
                if (item.getClassName().startsWith("cz.calritor.vodapp.")) {
                    // Only the first 12 matching frames are appended for each cause; later ones
                    // are still counted but skipped.
                    if (lines++ < 12) suffix.append("\n at ").append(code(item.getClassName())).append('.')
                            .append(code(item.getMethodName())).append(':').append(item.getLineNumber());
                }
            }
            if (cursor.getCause() == cursor) break;
        }
        write("error." + code(code), suffix.toString(), true);
    }

    private static synchronized void write(String signature, String suffix, boolean throttle) {
        if (current == null) return;
        try {
            long now = System.currentTimeMillis();
            // Error keys include the stack suffix, so failures from different call sites are
            // throttled separately.
            String key = signature + (signature.startsWith("error.") ? suffix : "");
            Long seen = recent.get(key);
            // The `now >= seen` test means that a clock moved backwards does not suppress entries.
            if (throttle && seen != null && now >= seen && now - seen < 60000L) return;
            recent.put(key, now);
            // The map keeps insertion order, and re-putting a key does not move it. The evicted
            // entry is therefore the one first added, which caps the map at 100 keys.
            if (recent.size() > 100) recent.remove(recent.keySet().iterator().next());
            String stamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.ROOT).format(new Date(now));
            byte[] bytes = (stamp + " " + signature + suffix + "\n").getBytes(StandardCharsets.UTF_8);
            // Rotation happens before appending: previous.txt is deleted, then current.txt is
            // renamed to it, and the append below creates a new current.txt. Any failed step marks
            // writeFailed and skips the entry.
            if (current.length() + bytes.length > LIMIT) {
                if (previous.exists() && !previous.delete()) throw new IOException();
                if (current.exists() && !current.renameTo(previous)) throw new IOException();
            }
            try (FileOutputStream out = new FileOutputStream(current, true)) { out.write(bytes); }
        } catch (Exception e) { writeFailed = true; }
    }

    public static synchronized String report() {
        StringBuilder text = new StringBuilder("Local diagnostic history (oldest first). Times include UTC offset.\nException messages, credentials, customer data and radio payloads are excluded.\n");
        if (current == null || writeFailed) text.append("NOTICE: Some diagnostic entries could not be written. Check free storage.\n");
        // Reads previous before current so the text runs oldest first. Each file is read up to
        // LIMIT bytes, and an unreadable file adds a line instead of failing the report.
        for (File file : new File[]{previous, current}) {
            if (file == null || !file.isFile()) continue;
            try (InputStream in = new FileInputStream(file)) {
                byte[] data = new byte[LIMIT];
                int total = 0, next;
                while (total < data.length && (next = in.read(data, total, data.length - total)) > 0) total += next;
                text.append(new String(data, 0, total, StandardCharsets.UTF_8));
            } catch (Exception e) { text.append("History file unavailable.\n"); }
        }
        return text.toString();
    }
    private DiagnosticLog() {}
}
