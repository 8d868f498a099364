/*
 * Decodes wireless M-Bus water-meter telegrams from one fixed manufacturer and medium into a
 * Reading. id validates the header and builds the meter address, and encryptionMode reads the mode
 * from the 0x7A header. decode walks the data records using the u, number, volume, date and time
 * helpers, collecting current, reverse, stored and monthly-profile volumes plus the manufacturer
 * alarm block. decode expects an already-plain payload and only checks the 0x2F 0x2F marker after
 * the header. Malformed input ends in IllegalArgumentException everywhere except securityInfo,
 * which returns an empty string.
 */
package cz.calritor.vodapp;

import java.math.BigDecimal;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class Aquo {
    /**
     * A dated volume. The date is an ISO yyyy-MM-dd string, or empty when the telegram gave no
     * usable date for a stored register.
     */
    public static class Historical {
        public String date;
        public BigDecimal volume;

        Historical(String date, BigDecimal volume) {
            this.date = date;
            this.volume = volume;
        }
    }

    /**
     * Result of decode. volume is always set on a returned reading. reverseVolume, the billing and
     * monthly registers and temperature stay null when absent, and meterTime stays empty.
     */
    public static class Reading {
        public BigDecimal volume;
        public BigDecimal reverseVolume;
        public Historical billing1;
        public Historical billing2;
        public Historical monthly;
        public String meterTime = "";
        public BigDecimal temperature;
        /**
         * Raw status byte from the 0x7A header; bits 2 to 7 feed alarms, and bit 2 also demands an
         * event date.
         */
        public int status;
        /**
         * Manufacturer error byte. Bits 0 to 5 feed alarms, and bits 6 and 7 add resolved notes to
         * events.
         */
        public int errors;
        public String sourceVif = "";
        public String sourceValue = "";
        public String events = "";
        /**
         * Stays -1 only on a reading that never went through decode, because decode rejects
         * telegrams without the manufacturer block.
         */
        public int battery = -1;
        public int rssi;
        /**
         * Decode time in epoch milliseconds, not the meter's own time.
         */
        public long received;
        /**
         * After decode, sorted newest first, with at most one entry per date.
         */
        public final List<Historical> history = new ArrayList<>();

        /**
         * Bit i+2 of status selects status label i and bit i of errors selects error label i,
         * status labels first. For example, status 0x0C with errors 0x01 yields the first two
         * status labels, then the first error label.
         */
        public List<String> alarms() {
            List<String> out = new ArrayList<>();
            String[] status = {"Slabá baterie", "Nutný servis", "Dočasná chyba",
                    "Chyba měřicí desky", "Bez vody", "Obrácená montáž"};
            for (int i = 0; i < 6; i++) if ((this.status & (1 << (i + 2))) != 0) out.add(status[i]);
            String[] errors = {"Únik vody", "Prasklé potrubí", "Nadměrný průtok",
                    "Zpětný průtok", "Manipulace", "Nízká teplota vody"};
            for (int i = 0; i < 6; i++) if ((this.errors & (1 << i)) != 0) out.add(errors[i]);
            return out;
        }
    }

    /**
     * Reads one unsigned byte and turns an out-of-range offset into IllegalArgumentException, so
     * every truncation surfaces as the same exception type.
     */
    static int u(byte[] telegram, int offset) {
        if (offset < 0 || offset >= telegram.length)
            throw new IllegalArgumentException("Neúplný telegram");
        return telegram[offset] & 0xFF;
    }

    /**
     * Reads size bytes little-endian, as plain binary or as BCD with two digits per byte. For
     * example, BCD bytes 45 23 01 give 45 + 23·100 + 1·10000 = 12345; any nibble above 9 throws.
     */
    static long number(byte[] telegram, int offset, int size, boolean bcd) {
        long value = 0, factor = 1;
        for (int i = 0; i < size; i++) {
            int part = u(telegram, offset + i);
            if (bcd) {
                if ((part & 0x0F) > 9 || (part >> 4) > 9)
                    throw new IllegalArgumentException("Neplatná hodnota BCD");
                value += ((part & 0x0F) + (part >> 4) * 10L) * factor;
                factor *= 100;
            } else {
                value |= (long) part << (8 * i);
            }
        }
        return value;
    }


    /**
     * Scales by 10 to the power of (the low three bits of vif − 6). For example, vif 0x13 with
     * value 12345 gives 12.345.
     */
    static BigDecimal volume(long value, int vif) {
        return BigDecimal.valueOf(value).scaleByPowerOfTen((vif & 0x07) - 6);
    }

    /**
     * Day is in bits 0–4 of low and month in bits 0–3 of high. The year offset from 2000 takes
     * low's bits 5–7 as its low bits and high's bits 4–7 above them. For example, low 0x6F and
     * high 0x24 give day 15, month 4, year offset 3 + 16 = 19.
     */
    static String date(byte[] telegram, int offset) {
        int low = u(telegram, offset), high = u(telegram, offset + 1);
        if (low == 0xFF && high == 0xFF) return "";
        try {
            return LocalDate.of(2000 + ((low & 0xE0) >> 5) + ((high & 0xF0) >> 1), high & 0x0F, low & 0x1F).toString();
        } catch (DateTimeException e) {
            return "";
        }
    }

    /**
     * Invalid or reserved values return an empty string.
     */
    static String time(byte[] telegram, int offset) {
        // Minute is the low six bits of byte 0 and hour the low five bits of byte 1, with bit 7 of
        // byte 0 rejecting the value. The date follows in the next two bytes, and the result looks
        // like a date followed by T08:30.
        if ((u(telegram, offset) & 0x80) != 0) return "";
        String date = date(telegram, offset + 2);
        if (date.isEmpty()) return "";
        try {
            return LocalDate.parse(date).atTime(u(telegram, offset + 1) & 0x1F,
                    u(telegram, offset) & 0x3F).toString();
        } catch (DateTimeException e) {
            return "";
        }
    }

    /**
     * Pairs a storage's value with its date. Returns null when the storage has no value and uses
     * "" when no date record was seen.
     */
    private static Historical register(java.util.Map<Integer, String> dates,
            java.util.Map<Integer, BigDecimal> values, int storage) {
        BigDecimal value = values.get(storage);
        return value == null ? null : new Historical(dates.getOrDefault(storage, ""), value);
    }

    /**
     * Event dates are three plain bytes: years since 2000, month in the low five bits, and day. An
     * impossible date still yields a labelled text instead of an exception.
     */
    private static String event(String name, byte[] telegram, int offset) {
        try {
            return name + ": " + LocalDate.of(2000 + u(telegram, offset), u(telegram, offset + 1) & 0x1F, u(telegram, offset + 2));
        } catch (DateTimeException e) {
            return name + ": datum není platné";
        }
    }

    /**
     * Requires at least 10 bytes and fixed values at bytes 2, 3 and 9, then prints bytes 7 down to
     * 4 as hex. Every nibble must be a decimal digit, so bytes 78 56 34 12 give "12345678".
     */
    public static String id(byte[] telegram) {
        if (telegram.length < 10 || u(telegram, 2) != 0x2F || u(telegram, 3) != 0x19 || u(telegram, 9) != 0x07)
            throw new IllegalArgumentException("Nepodporovaný výrobce nebo médium");
        StringBuilder id = new StringBuilder();
        for (int i = 7; i >= 4; i--) {
            int v = u(telegram, i);
            if ((v & 0x0F) > 9 || (v >> 4) > 9) throw new IllegalArgumentException("Neplatná adresa BCD");
            id.append(String.format(Locale.ROOT, "%02X", v));
        }
        return id.toString();
    }

    public static int encryptionMode(byte[] telegram) {
        // Called only for its validation; the address is discarded.
        id(telegram);
        // Byte 0 counts the bytes after itself, so the used length is one more, and trailing bytes
        // beyond it are ignored.
        int expectedLength = u(telegram, 0) + 1;
        if (expectedLength > telegram.length) throw new IllegalArgumentException("Neúplný telegram");
        int p = 10;
        // An optional three-byte ELL block tagged 0x8C, then an optional AFL block tagged 0x90
        // whose second byte gives its remaining length, may precede the 0x7A header. decode and
        // securityInfo skip them the same way.
        if (u(telegram, p) == 0x8C) p += 3;
        if (u(telegram, p) == 0x90) p += 2 + u(telegram, p + 1);
        if (p + 4 >= expectedLength || u(telegram, p) != 0x7A)
            throw new IllegalArgumentException("Nepodporovaná hlavička AQUO");
        return u(telegram, p + 4) & 0x1F;
    }

    /**
     * Renders the optional ELL, AFL and 0x7A header bytes as hex labels for display. Any read past
     * the end is swallowed and the whole result becomes "".
     */
    static String securityInfo(byte[] telegram) {
        try {
            StringBuilder result = new StringBuilder();
            int p = 10;
            if (u(telegram, p) == 0x8C) {
                result.append(String.format(Locale.ROOT, "ELL=8C/%02X ", u(telegram, p + 1)));
                p += 3;
            }
            if (u(telegram, p) == 0x90) {
                result.append(String.format(Locale.ROOT, "AFL=%02X/%02X%02X/%02X ",
                        u(telegram, p + 1), u(telegram, p + 2),
                        u(telegram, p + 3), u(telegram, p + 4)));
                p += 2 + u(telegram, p + 1);
            }
            if (u(telegram, p) == 0x7A)
                result.append(String.format(Locale.ROOT, "CFG=%02X%02X%02X",
                        u(telegram, p + 3), u(telegram, p + 4), u(telegram, p + 5)));
            return result.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public static Reading decode(byte[] telegram) {
        id(telegram);
        int dataStart = 10;
        int expectedLength = u(telegram, 0) + 1;
        if (expectedLength > telegram.length || expectedLength < 16)
            throw new IllegalArgumentException("Neúplný telegram");
        if (u(telegram, dataStart) == 0x8C) dataStart += 3;
        if (u(telegram, dataStart) == 0x90) dataStart += 2 + u(telegram, dataStart + 1);
        if (u(telegram, dataStart) != 0x7A)
            throw new IllegalArgumentException("Nepodporovaná hlavička AQUO");
        Reading reading = new Reading();
        // Relative to the 0x7A byte, offset 2 is the status byte and offset 4 carries the
        // encryption mode in its low five bits.
        reading.status = u(telegram, dataStart + 2);
        int access = dataStart + 4;
        int encryption = u(telegram, access) & 0x1F;
        int pos = access + 1;

        if (encryption == 0x07) pos++;
        if (encryption != 0 && encryption != 0x05 && encryption != 0x07)
            throw new IllegalArgumentException("Nepodporovaný režim šifrování");
        // For modes 5 and 7 the caller must already have decrypted the payload. A missing 0x2F
        // 0x2F marker is reported as a decryption error.
        if (encryption != 0) {
            if (u(telegram, pos) != 0x2F || u(telegram, pos + 1) != 0x2F)
                throw new IllegalArgumentException("Chyba dešifrování");
            pos += 2;
        }
        // Stored values and dates are keyed by storage number and only paired after the loop, so
        // their record order does not matter. Profiles, however, need their anchor date to appear
        // earlier.
        java.util.Map<Integer, String> dates = new java.util.HashMap<>();
        java.util.Map<Integer, BigDecimal> values = new java.util.HashMap<>();
        List<Historical> monthly = new ArrayList<>();
        boolean complete = false;
        while (pos < expectedLength) {
            int field = u(telegram, pos++);
            if (field == 0x2F) continue;
            if (field == 0x0F) {
                // A manufacturer-data record is mandatory for a meter value. Once
                // the terminator is reached, all remaining bytes must be padding.
                reading.battery = u(telegram, pos++);
                reading.errors = u(telegram, pos++);
                List<String> events = new ArrayList<>();
                // Each alarm group present is followed by one three-byte event date, read in a
                // fixed order: errors 0x01/0x40, then 0x02/0x80, then error bits 2–5 or status bit
                // 2.
                if ((reading.errors & (0x01 | 0x40)) != 0) {
                    events.add(event("Únik", telegram, pos));
                    pos += 3;
                }
                if ((reading.errors & (0x02 | 0x80)) != 0) {
                    events.add(event("Prasklé potrubí", telegram, pos));
                    pos += 3;
                }
                if ((reading.errors & 0x3C) != 0 || (reading.status & (1 << 2)) != 0) {
                    events.add(event("Událost", telegram, pos));
                    pos += 3;
                }
                // Checked only after all event dates are consumed, because u itself bounds reads
                // by the array length, not the used length.
                if (pos > expectedLength) throw new IllegalArgumentException("Neúplné údaje alarmů");
                reading.events = String.join("; ", events);
                if ((reading.errors & 0x40) != 0) reading.events += " Únik vody vyřešen.";
                if ((reading.errors & 0x80) != 0) reading.events += " Prasklé potrubí – alarm vyřešen.";
                while (pos < expectedLength) {
                    if (u(telegram, pos++) != 0x2F)
                        throw new IllegalArgumentException("Nepodporovaná data výrobce");
                }
                // Only this path sets complete, so a telegram without the manufacturer block is
                // rejected after the loop.
                complete = true;
                break;
            }

            // The storage number starts with DIF bit 6, and each DIFE adds four bits at positions
            // 1, 5, 9 and 13; a fifth DIFE throws. For example, DIF 0xCC followed by DIFE 0x01
            // gives storage 1 | 1<<1 = 3.
            int storage = (field >> 6) & 1;
            int extension = field;
            for (int position = 1; (extension & 0x80) != 0; position += 4) {
                extension = u(telegram, pos++);
                storage |= (extension & 0x0F) << position;
                if (position + 4 > 17) throw new IllegalArgumentException("Nepodporovaný DIFE");
            }
            int vif = u(telegram, pos++);
            int vife = vif;
            int firstVifeExtension = -1;
            // Up to eight VIFEs are consumed. Only the low seven bits of the first are kept, and
            // they choose between reverse volume and profile direction.
            for (int count = 0; (vife & 0x80) != 0; count++) {
                vife = u(telegram, pos++);
                if (count == 0) firstVifeExtension = vife & 0x7F;
                if (count + 1 > 8)
                    throw new IllegalArgumentException("Nepodporovaný VIFE");
            }

            int dataType = field & 0x0F;
            // The DIF low nibble indexes the data length: 0 means no data, -1 means a length byte
            // follows, and -2 marks a coding this decoder rejects. Nibbles 9–12 and 14 are BCD.
            int size = new int[]{0, 1, 2, 3, 4, 4, 6, 8, 0, 1, 2, 3, 4, -1, 6, -2}[dataType];
            boolean bcd = (dataType >= 9 && dataType <= 12) || dataType == 14;
            if (size == -2) throw new IllegalArgumentException("Nepodporovaný DIF");
            if (size == -1) {
                size = u(telegram, pos++);
                if (size > 0xBF) throw new IllegalArgumentException("Nepodporovaný variabilní záznam");
            }
            int valueOffset = pos;
            pos += size;
            // Every record must end within the used length, which also bounds the value reads
            // below.
            if (pos > expectedLength) throw new IllegalArgumentException("Neúplný datový záznam");

            int measure = vif & 0x7F;
            if (measure == 0x7D || measure == 0x7B)
                throw new IllegalArgumentException("Nepodporovaná zákaznická varianta AQUO");
            // A plain volume needs VIF 0x10–0x17, 1–4 data bytes, DIF bits 4–5 at zero, and either
            // no VIFE or a first VIFE of 0x3C. Anything else falls to the branches below.
            if (measure >= 0x10 && measure <= 0x17 && size > 0 && size <= 4 && (field >> 4 & 3) == 0 &&
                    (firstVifeExtension < 0 || firstVifeExtension == 0x3C)) {
                boolean empty = true;
                // A value made entirely of 0xFF bytes counts as absent and is skipped without
                // error.
                for (int i = 0; i < size; i++) if (u(telegram, valueOffset + i) != 0xFF) empty = false;
                if (!empty) {
                    long value = number(telegram, valueOffset, size, bcd);
                    BigDecimal volume = volume(value, measure);
                    // First VIFE 0x3C marks reverse volume. Only storage 0 is kept; stored reverse
                    // values are dropped.
                    if (firstVifeExtension == 0x3C) {
                        if (storage == 0) {
                            if (reading.reverseVolume != null) {
                                throw new IllegalArgumentException("Nejednoznačný zpětný stav");
                            }
                            reading.reverseVolume = volume;
                        }
                    } else if (storage == 0) {
                        if (reading.volume != null) {
                            throw new IllegalArgumentException("Nejednoznačný aktuální stav");
                        }
                        reading.volume = volume;
                        reading.sourceVif = String.format(Locale.ROOT, "0x%02X", vif);
                        reading.sourceValue = Long.toString(value);
                    } else values.put(storage, volume);
                }
            } else if (measure == 0x6C && size == 2) dates.put(storage, date(telegram, valueOffset));
            else if (measure == 0x6D && size == 4) reading.meterTime = time(telegram, valueOffset);
            else if (measure == 0x5B && size == 1) reading.temperature = BigDecimal.valueOf(number(telegram, valueOffset, size, bcd));
            else if (dataType == 0x0D && measure >= 0x10 && measure <= 0x17
                    && (firstVifeExtension == 0x13 || firstVifeExtension == 0x1F)) {
                // Historic profile: a 0x33 0xFE header followed by 3-byte monthly values.
                if (size < 2 || (size - 2) % 3 != 0 || u(telegram, valueOffset) != 0x33
                        || u(telegram, valueOffset + 1) != 0xFE) {
                    throw new IllegalArgumentException("Nepodporovaná historie AQUO");
                }
                // The anchor is the same storage's date record seen earlier in the telegram.
                // Without it the profile is skipped rather than rejected.
                String anchor = dates.get(storage);
                if (anchor == null || anchor.isEmpty()) continue;
                LocalDate month = LocalDate.parse(anchor);
                for (int offset = 2; offset < size; offset += 3) {
                    long raw = number(telegram, valueOffset + offset, 3, false);
                    // 0xFFFFFF marks an empty month. It is skipped without shifting later months,
                    // because each step is computed from the offset.
                    if (raw == 0xFFFFFF) continue;
                    // 0x13 counts months backwards from the anchor date, 0x1F forwards.
                    LocalDate shifted = month.plusMonths((firstVifeExtension == 0x13 ? -1 : 1) * ((offset - 2) / 3 + 1));
                    // Dated to the last day of the shifted month. With 0x13, the value at offset 5
                    // steps back two months from the anchor's month and takes that month's final
                    // day.
                    Historical old = new Historical(
                            shifted.withDayOfMonth(1).plusMonths(1).minusDays(1).toString(),
                            volume(raw, measure));
                    reading.history.add(old);
                    // Storage-4 profile entries compete with the storage-4 register for the
                    // monthly slot.
                    if (storage == 4) monthly.add(old);
                }
            } else if (dataType == 0x0D && measure >= 0x10 && measure <= 0x17) {
                throw new IllegalArgumentException("Pořadí historického profilu zatím není podporováno");
            }
        }
        if (reading.volume == null || !complete)
            throw new IllegalArgumentException("Telegram nemá platný stav a úplné alarmy");
        reading.billing1 = register(dates, values, 2);
        reading.billing2 = register(dates, values, 3);
        reading.monthly = register(dates, values, 4);
        // Only stored values with a non-empty date join history, and storage-4 ones become monthly
        // candidates. HashMap iteration order is harmless because history is sorted afterwards.
        for (int storage : values.keySet()) {
            String date = dates.get(storage);
            if (date == null || date.isEmpty()) continue;
            Historical old = new Historical(date, values.get(storage));
            reading.history.add(old);
            if (storage == 4) monthly.add(old);
        }
        // ISO date strings compare chronologically, so the newest storage-4 entry replaces the
        // register. A register with an empty date loses to any dated entry.
        for (Historical old : monthly) {
            if (reading.monthly == null || old.date.compareTo(reading.monthly.date) > 0)
                reading.monthly = old;
        }
        // Newest first; only the first entry per date is kept.
        reading.history.sort((a, b) -> b.date.compareTo(a.date));
        java.util.Set<String> seen = new java.util.HashSet<>();
        // List.sort is stable, so among equal dates the profile entries added during the loop win
        // over registers added afterwards.
        reading.history.removeIf(old -> !seen.add(old.date));
        reading.received = System.currentTimeMillis();
        return reading;
    }
}
