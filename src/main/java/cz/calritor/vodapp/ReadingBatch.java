/*
 * Tracks one reading session's progress and lets a save count only if the batch was not restarted
 * or paused since the caller took a ticket. begin and pause bump epoch, which invalidates older
 * tickets, and commit runs the save and counts it under the object lock.
 */
package cz.calritor.vodapp;

final class ReadingBatch {
    private boolean active;
    private long session, epoch;
    private int total, read;

    synchronized void begin(long sessionId, int expected, int completed) {
        if (sessionId <= 0 || expected <= 0 || completed < 0 || completed >= expected) {
            throw new IllegalArgumentException("Dávka nemá neodečtené vodoměry.");
        }
        session = sessionId;
        total = expected;
        read = completed;
        epoch++;
        active = true;
    }

    synchronized void pause() {
        active = false;
        epoch++;
    }

    synchronized Ticket ticket() {
        return active ? new Ticket(session, epoch) : null;
    }

    /**
     * Returns 0 when the ticket is stale or save reports false, 1 after counting a save, and 2
     * when that save reaches the total and ends the batch.
     */
    synchronized int commit(Ticket ticket, Save save) throws Exception {
        if (!active || ticket == null || ticket.session != session
                || ticket.epoch != epoch || !save.run()) return 0;
        read++;
        if (read >= total) {
            active = false;
            return 2;
        }
        return 1;
    }

    synchronized boolean active() {
        return active;
    }

    synchronized int total() {
        return total;
    }

    synchronized int read() {
        return read;
    }

    interface Save {
        boolean run() throws Exception;
    }

    static final class Ticket {
        final long session, epoch;
        Ticket(long session, long epoch) {
            this.session = session;
            this.epoch = epoch;
        }
    }
}
