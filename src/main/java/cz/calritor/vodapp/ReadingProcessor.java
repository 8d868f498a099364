/*
 * Routes each received frame through a fixed pipeline and tallies the outcome. process takes a
 * ticket from the shared ReadingBatch, extracts the serial and looks it up in the repository. It
 * decodes with the stored key, then commits the save through the batch, so a pause or restart in
 * the meantime cancels it. Counters and a per-serial problem map are guarded by this object's
 * lock, and counts and problems return copies.
 */
package cz.calritor.vodapp;

import java.util.LinkedHashMap;
import java.util.Map;

final class ReadingProcessor {
    static final class Entry {
        final boolean known, read;
        final String key;

        Entry(boolean known, boolean read, String key) {
            this.known = known;
            this.read = read;
            this.key = key;
        }
    }

    enum Result {
        PAUSED, OUTSIDE, DUPLICATE, CRYPTO, FORMAT, STORAGE,
        CANCELLED, SAVED, COMPLETE
    }

    static final class Failure extends Exception {
        final boolean crypto;

        Failure(boolean crypto, String message) {
            super(message);
            this.crypto = crypto;
        }
    }

    interface Decoder {
        Aquo.Reading decode(byte[] frame, String key) throws Failure;
    }

    interface Repository {
        Entry lookup(long session, String serial) throws Exception;

        boolean save(long session, String serial, Aquo.Reading reading)
                throws Exception;
    }

    private final ReadingBatch batch;
    private final Repository repository;
    private final Decoder decoder;
    /**
     * Insertion-ordered; holds the latest message per serial and drops it once that serial is
     * saved.
     */
    private final LinkedHashMap<String, String> problems =
            new LinkedHashMap<>();
    private int frames,saved,outside,duplicates,crypto,format,storage;

    ReadingProcessor(ReadingBatch batch, Repository repository,
                     Decoder decoder) {
        this.batch = batch;
        this.repository = repository;
        this.decoder = decoder;
    }

    synchronized void reset() {
        frames=saved=outside=duplicates=crypto=format=storage=0;
        problems.clear();
    }

    Result process(byte[] frame, int rssi) {
        // The ticket is taken before any slow work, so a pause during lookup or decoding makes the
        // later commit return CANCELLED.
        ReadingBatch.Ticket ticket = batch.ticket();
        if (ticket == null) return Result.PAUSED;
        synchronized (this) { frames++; }
        String serial;
        try {
            serial = Aquo.id(frame);
        } catch (Exception e) {
            synchronized (this) { outside++; }
            return Result.OUTSIDE;
        }
        Entry entry;
        try {
            entry = repository.lookup(ticket.session, serial);
        } catch (Exception e) {
            DiagnosticLog.failure("reading.lookup", e);
            problem(serial, "Chyba úložiště.");
            synchronized (this) { storage++; }
            return Result.STORAGE;
        }
        if (!entry.known) {
            synchronized (this) { outside++; }
            return Result.OUTSIDE;
        }
        if (entry.read) {
            synchronized (this) { duplicates++; }
            return Result.DUPLICATE;
        }
        Aquo.Reading reading;
        try {
            reading = decoder.decode(frame, entry.key);
            reading.rssi = rssi;
        } catch (Failure failure) {
            int mode = -1;
            try { mode = Aquo.encryptionMode(frame); }
            catch (Exception ignored) {}
            // The message carries the encryption mode, -1 when it cannot be read, and for mode 7
            // the extra security info.
            problem(serial, failure.getMessage() + " [AES " + mode +
                    (mode == 7 ? "; " + Aquo.securityInfo(frame) : "") + "]");
            synchronized (this) {
                if (failure.crypto) crypto++;
                else format++;
            }
            return failure.crypto ? Result.CRYPTO : Result.FORMAT;
        }
        try {
            // Holding the batch lock across commit and the counter update keeps a begin or pause
            // from slipping in between; locks are taken batch first, then this.
            synchronized (batch) {
                int status = batch.commit(ticket, () ->
                        repository.save(ticket.session, serial, reading));
                // Status 0 also covers save returning false, and such a frame is counted in none
                // of the outcome counters.
                if (status == 0) return Result.CANCELLED;
                synchronized (this) {
                    saved++;
                    problems.remove(serial);
                }
                return status == 2 ? Result.COMPLETE : Result.SAVED;
            }
        } catch (Exception e) {
            DiagnosticLog.failure("reading.save", e);
            problem(serial, "Chyba úložiště.");
            synchronized (this) { storage++; }
            return Result.STORAGE;
        }
    }

    private synchronized void problem(String serial, String message) {
        problems.put(serial, message);
    }

    synchronized String problem(String serial) {
        return problems.getOrDefault(serial, "");
    }

    /**
     * Order is frames, saved, outside, duplicates, crypto, format, storage; frames counts each
     * frame processed while a ticket was available.
     */
    synchronized int[] counts() {
        return new int[]{frames,saved,outside,duplicates,crypto,format,
                storage};
    }

    synchronized Map<String, String> problems() {
        return new LinkedHashMap<>(problems);
    }
}
