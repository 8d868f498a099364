/*
 * Runs the opening exchange with an MBWBLUE receiver through a caller-supplied Exchange:
 * `initialize` reads the firmware version with command 9, reports it to the Observer, rejects
 * generations below 3, then calls `mode` to send command 21. Observer stages are announced before
 * each step so a failure can be attributed to one. `reason` turns any exception from this
 * sequence, or from the framing layer, into a user-facing Czech message.
 */
package cz.calritor.vodapp;

import java.io.IOException;
import java.util.Locale;

/** Initial command sequence with an MBWBLUE receiver and user-facing error texts. */
public final class BlueHandshake {
    public interface Exchange { byte[] send(int command, int... params) throws Exception; }
    public interface Observer { void stage(String label); void firmware(Info info); }

    public static final class Info {
        public final int major;
        public final String version;
        public final int deviceType;
        Info(byte[] Response) {
            // Version bytes are either ASCII digits or raw numbers
            boolean textual = true;
            for (int i = 4; i < 8; i++) if (Response[i] < '0' || Response[i] > '9') textual = false;
            major = textual ? Response[4] - '0' : Response[4] & 0xFF;
            version = textual
                    ? major + "." + (char) Response[5] + (char) Response[6] + (char) Response[7]
                    : (Response[4] & 0xFF) + "." + (Response[5] & 0xFF) + "." + (Response[6] & 0xFF)
                    + "." + (Response[7] & 0xFF);
            deviceType = Response[8] & 0xFF;
        }
        /**
         * Shows the device type byte as hex and decimal; for example, 0x21 becomes "0x21 (33)".
         */
        public String type() { return String.format(Locale.ROOT, "0x%02X (%d)", deviceType, deviceType); }
    }

    public static Info initialize(Exchange conn, Observer observer) throws Exception {
        observer.stage("Čtení verze přijímače");
        byte[] versionReply = conn.send(9);
        if (versionReply.length != 11) throw new IOException("Neplatná odpověď na dotaz verze přijímače");
        Info info = new Info(versionReply);
        // The observer receives the firmware before the generation check, so the version can be
        // shown even when it is rejected.
        observer.firmware(info);
        if (info.major < 3) throw new IOException("Vyžadován MBWBLUE generace 3 nebo 4");
        observer.stage("Nastavení T1/C1 868 MHz");
        mode(conn);
        return info;
    }

    public static void mode(Exchange conn) throws Exception {
        // Sends command 21 with one parameter of 0. Success needs a 7-byte reply whose status byte
        // 4 is zero.
        byte[] modeReply = conn.send(21, 0);
        if (modeReply.length != 7 || modeReply[4] != 0) throw new IOException("Nelze nastavit T1/C1 868 MHz");
    }

    /**
     * Checks permission failures first, by type. Known messages from this class and from
     * BlueProtocol then pass through unchanged. Anything else is described by the stage that
     * failed, and the last line is a generic fallback. A null message matches none of the
     * literals.
     */
    public static String reason(Exception e, String stage) {
        if (e instanceof SecurityException) return "Chybí oprávnění Bluetooth. Povolte je v aplikaci.";
        String m = e.getMessage();
        if ("Zapněte Bluetooth".equals(m)) return m;
        if ("Přijímač neodpověděl včas".equals(m)) return m;
        if ("Přijímač byl odpojen".equals(m)) return m;
        if ("Nesprávná hlavička přijímače".equals(m)) return m;
        if ("Neočekávaná odpověď přijímače".equals(m)) return m;
        if ("Nesprávná délka odpovědi".equals(m)) return m;
        if ("Chyba CRC přijímače".equals(m)) return m;
        if ("Neplatná odpověď na dotaz verze přijímače".equals(m)) return m;
        if ("Vyžadován MBWBLUE generace 3 nebo 4".equals(m)) return m;
        if ("Nelze nastavit T1/C1 868 MHz".equals(m)) return m;
        if ("Přijímač vrátil chybu".equals(m)) return m;
        if ("Připojení Bluetooth".equals(stage)) return "Bluetooth spojení se nepodařilo otevřít";
        if ("Příprava dekodéru".equals(stage)) return "Dekodér se nepodařilo připravit";
        if ("Příprava úložiště".equals(stage)) return "Úložiště se nepodařilo připravit";
        return "Komunikace s přijímačem selhala";
    }
    private BlueHandshake() {}
}
