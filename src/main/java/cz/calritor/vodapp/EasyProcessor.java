/*
 * Decodes and stores received Easy telegrams only while a capture session is active, and counts
 * the stored ones. begin and pause switch the session under the object lock. process does the key
 * lookup and decoding outside the lock, then stores only if the session it started under is still
 * current.
 */
package cz.calritor.vodapp;

/** Zpracování přijatých telegramů Easy v rámci aktivní relace: dekódování, uložení a počítadlo. */
final class EasyProcessor {
    interface Repository {
        String key(String address) throws Exception;
        void save(EasyTelegram telegram) throws Exception;
    }

    private final Repository repository;
    private final ReadingProcessor.Decoder decoder;
    private long session;
    private long epoch;
    private boolean active;
    private long count;

    EasyProcessor(Repository repository, ReadingProcessor.Decoder decoder) {
        this.repository = repository;
        this.decoder = decoder;
    }

    synchronized void begin(long id, long current) {
        if (id <= 0) throw new IllegalArgumentException();
        // The count resumes from current, and epoch is bumped so that a process call still running
        // from an earlier session will not store.
        session = id; count = current; epoch++; active = true;
    }

    synchronized void pause() {
        active = false; epoch++;
    }

    synchronized boolean active() {return active;}

    synchronized long count() {return count;}

    boolean process(byte[] payload, int rssi) throws Exception {
        final long owner;
        final long generation;
        synchronized (this) {
            if (!active) return false;
            owner = session;
            generation = epoch;
        }
        EasyTelegram telegram = EasyTelegram.from(payload, rssi);
        telegram.session = owner;
        String key = "";
        try {if (telegram.encryption > 0) key = repository.key(telegram.address);}
        catch (Exception ignored) {/* klíč nedostupný, telegram se uloží jako zašifrovaný */}
        telegram.decode(decoder, key);
        synchronized (this) {
            // If pause or begin ran in the meantime, the epoch no longer matches. For example, a
            // call starts at epoch 3, pause makes it 4, and the telegram is dropped with false. A
            // throwing save leaves count unchanged.
            if (!active || session != owner || epoch != generation) return false;
            repository.save(telegram);
            count++;
            return true;
        }
    }
}
