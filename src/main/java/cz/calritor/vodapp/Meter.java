package cz.calritor.vodapp;

import java.util.LinkedHashMap;

/** Jeden vodoměr importovaného seznamu: adresa, klíč, zdrojové údaje a případný odečet. */
public final class Meter {
    public long id;
    public long session;
    public String address = "";
    public String key = "";
    public String serial = "";
    public String name = "";
    public String street = "";
    public String house = "";
    public String town = "";
    public String note = "";
    public int sourceRow;
    /** Every source column by its header, in file order. */
    public final LinkedHashMap<String, String> fields = new LinkedHashMap<>();
    public Aquo.Reading reading;
}
