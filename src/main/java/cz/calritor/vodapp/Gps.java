/*
 * Turns a latitude and longitude pair of text values into an immutable coordinate, or into null
 * when both values are blank. of takes the pair from a meter's fields, matched by names as folded
 * by TableIO.fold, and hands it to parse. parse checks the number format first, then world ranges,
 * then a bounding box around the Czech Republic.
 */
package cz.calritor.vodapp;

import static cz.calritor.vodapp.I18n.t;

import java.util.Map;

/** Neměnné a ověřené souřadnice stanoviště. */
public final class Gps {
    public final double lat;
    public final double lon;

    private Gps(double lat, double lon) {
        this.lat = lat;
        this.lon = lon;
    }

    public static Gps parse(String lat, String lon) {
        lat = lat.trim();
        lon = lon.trim();
        // Only the case where both values are blank yields null; a single blank value fails the
        // pattern check below.
        if (lat.isEmpty() && lon.isEmpty()) return null;
        // Allows an optional sign, digits, and an optional fraction after a dot or a comma;
        // "50,08" becomes 50.08, while exponents or "50." are rejected.
        if (!lat.matches("[+-]?[0-9]+([.,][0-9]+)?")
                || !lon.matches("[+-]?[0-9]+([.,][0-9]+)?"))
            throw new IllegalArgumentException(t("GPS Lat / GPS Long: použijte dvě čísla v desetinných stupních WGS84."));

        double latitude = Double.parseDouble(lat.replace(',', '.'));
        double longitude = Double.parseDouble(lon.replace(',', '.'));
        // Latitudes beyond ±85 are rejected, and so is the exact point 0,0.
        if (!Double.isFinite(latitude) || !Double.isFinite(longitude)
                || Math.abs(latitude) > 85 || Math.abs(longitude) > 180
                || (latitude == 0 && longitude == 0))
            throw new IllegalArgumentException(t("GPS Lat / GPS Long: souřadnice jsou mimo platný rozsah."));
        // The box is latitude 48.4–51.2 and longitude 12.0–19.0; swapped input such as lat 14.4,
        // lon 50.1 fails here.
        if (latitude < 48.4 || latitude > 51.2 || longitude < 12.0 || longitude > 19.0)
            throw new IllegalArgumentException(t("GPS Lat / GPS Long: bod neleží v oblasti České republiky. Zkontrolujte pořadí šířka / délka a formát WGS84."));
        return new Gps(latitude, longitude);
    }

    public static Gps of(Meter meter) {
        String lat = "";
        String lon = "";
        // When several columns match, the last one visited by the map's iteration wins.
        for (Map.Entry<String, String> field : meter.fields.entrySet()) {
            String name = TableIO.fold(field.getKey());
            if (name.equals("gps lat") || name.equals("latitude")) lat = field.getValue();
            if (name.equals("gps long") || name.equals("longitude")) lon = field.getValue();
        }
        return parse(lat, lon);
    }

}
