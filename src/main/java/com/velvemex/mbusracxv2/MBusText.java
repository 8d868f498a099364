/*
 * Unit texts and decimal places of the value information codes (EN 13757-3), computed from the
 * code ranges. Index 0-127 is the primary VIF, 128-255 the 0xFB extension, 256-383 the 0xFD
 * extension and 384-511 the primary VIF in non-metric units (VIFE 0x3D). VIFMulti holds the number
 * of decimal places MBus puts in the value, that is the negated decimal exponent: VIF 0x13
 * (volume 10^-3 m³) gives 3, so the raw value 12345 reads 12.345.
 */
package com.velvemex.mbusracxv2;

/**
 * Built once and afterwards only read through its two public arrays; all 512 slots are filled by
 * the constructor, because each of the three generators ends in a catch-all branch.
 */
final class MBusText
{
  /**
   * Indexed by the slot layout described above; where the quantity has a unit, the text carries
   * it.
   */
  public final String[] VIFText = new String[512];
  /**
   * A negative entry means trailing zeros rather than decimals: primary VIF 0x07 (Wh, exponent 4)
   * stores -4, so a raw 5 stands for 50000 Wh.
   */
  public final int[] VIFMulti = new int[512];

  /**
   * Selected by the low two bits of a code: 0 seconds, 1 minutes, 2 hours, 3 days.
   */
  private static final String[] DURATION = {"s", "min", "h", "d"};

  MBusText()
  {
    // Each of the 128 seven-bit codes fills one slot in each of the four blocks, so the offsets 0,
    // 128, 256 and 384 must match the index layout.
    for (int Code = 0; Code < 128; Code++)
    {
      Primary(Code, Code, true);
      Extension(128 + Code, Code);
      Other(256 + Code, Code);
      Primary(384 + Code, Code, false);
    }
  }

  /**
   * Stores the exponent negated, so every generator passes the decimal exponent itself and never
   * the place count.
   */
  private void Set(int Indx, String Text, int Exponent)
  {
    this.VIFText[Indx] = Text;
    this.VIFMulti[Indx] = -Exponent;
  }

  /**
   * With Metric false, the code ranges and exponents stay the same and only the unit text changes.
   */
  private void Primary(int Indx, int Code, boolean Metric)
  {
    // N3 selects the exponent within the eight-code groups and N2 within the four-code groups; the
    // unit is computed for every code but only the duration ranges use it.
    int N3 = Code & 7, N2 = Code & 3;
    String Unit = DURATION[N2];
    // Each eight-code range adds a fixed offset to N3: code 0x03 gives exponent 0, whole Wh, and
    // 0x13 gives 3 - 6 = -3, three decimals of m³; the four-code time and duration ranges carry no
    // exponent, only a DURATION unit.
    if (Code < 0x08) Set(Indx, "Energy " + (Metric ? "Wh" : "BTU"), N3 - 3);
    else if (Code < 0x10) Set(Indx, "Energy " + (Metric ? "J" : "BTU"), N3);
    else if (Code < 0x18) Set(Indx, "Volume " + (Metric ? "m³" : "US gal"), N3 - 6);
    else if (Code < 0x20) Set(Indx, "Mass " + (Metric ? "kg" : "lb"), N3 - 3);
    else if (Code < 0x24) Set(Indx, "On time " + Unit, 0);
    else if (Code < 0x28) Set(Indx, "Operating time " + Unit, 0);
    else if (Code < 0x30) Set(Indx, "Power " + (Metric ? "W" : "BTU/h"), N3 - 3);
    else if (Code < 0x38) Set(Indx, "Power " + (Metric ? "J/h" : "BTU/h"), N3);
    else if (Code < 0x40) Set(Indx, "Volume flow " + (Metric ? "m³/h" : "US gal/h"), N3 - 6);
    else if (Code < 0x48) Set(Indx, "Volume flow " + (Metric ? "m³/min" : "US gal/min"), N3 - 7);
    else if (Code < 0x50) Set(Indx, "Volume flow " + (Metric ? "m³/s" : "US gal/s"), N3 - 9);
    else if (Code < 0x58) Set(Indx, "Mass flow " + (Metric ? "kg/h" : "lb/h"), N3 - 3);
    else if (Code < 0x6C)
    {
      // The range 0x58-0x6B is five groups of four codes, and (Code - 0x58) >> 2 picks the group:
      // 0x5E gives group 1, return temperature, with N2 2, exponent -1 and one decimal, so a raw
      // 215 reads 21.5.
      String[] Names = {"Flow temperature ", "Return temperature ", "Temperature difference ",
              "External temperature ", "Pressure "};
      // Names and Units are read with the same index, so they must keep the same length and order.
      String[] Units = Metric ? new String[]{"°C", "°C", "K", "°C", "bar"}
              : new String[]{"°F", "°F", "°F", "°F", "psi"};
      Set(Indx, Names[(Code - 0x58) >> 2] + Units[(Code - 0x58) >> 2], N2 - 3);
    }
    else if (Code < 0x70)
    {
      // Codes 0x6C-0x6F map one to one onto these four names, with no exponent.
      String[] Names = {"Date", "Date and time", "Units for H.C.A.", "Reserved"};
      Set(Indx, Names[Code - 0x6C], 0);
    }
    else if (Code < 0x74) Set(Indx, "Averaging duration " + Unit, 0);
    else if (Code < 0x78) Set(Indx, "Actuality duration " + Unit, 0);
    else
    {
      // Codes 0x78-0x7F, indexed by Code - 0x78.
      String[] Names = {"Fabrication number", "Enhanced identification", "Bus address",
              "Extension 0xFB", "Plain text unit", "Extension 0xFD", "Any VIF", "Manufacturer specific"};
      Set(Indx, Names[Code - 0x78], 0);
    }
  }

  /**
   * Fills the codes that follow the 0xFB extension byte; any code outside the listed ranges falls
   * to Reserved with exponent 0.
   */
  private void Extension(int Indx, int Code)
  {
    // N1 chooses between the two codes of a pair and N2 among four; from 0x70 the lower four codes
    // are °F limits and the upper four are °C, and every code from 0x78 on shares one text with
    // exponent (Code & 7) - 3.
    int N1 = Code & 1, N2 = Code & 3;
    // Pairs use exponent N1 - 1 or N1 + 2. For example, 0x00 means one decimal of MWh, and 0x11
    // has exponent 3, so a raw 7 stands for 7000 m³. Codes such as 0x02-0x07 match no range and
    // become Reserved.
    if (Code < 0x02) Set(Indx, "Energy MWh", N1 - 1);
    else if (Code >= 0x08 && Code < 0x0A) Set(Indx, "Energy GJ", N1 - 1);
    else if (Code >= 0x10 && Code < 0x12) Set(Indx, "Volume m³", N1 + 2);
    else if (Code >= 0x18 && Code < 0x1A) Set(Indx, "Mass t", N1 + 2);
    else if (Code == 0x21) Set(Indx, "Volume feet³", -1);
    else if (Code == 0x22 || Code == 0x23) Set(Indx, "Volume US gal", Code == 0x22 ? -1 : 0);
    else if (Code == 0x24 || Code == 0x25) Set(Indx, "Volume flow US gal/min", Code == 0x24 ? -3 : 0);
    else if (Code == 0x26) Set(Indx, "Volume flow US gal/h", 0);
    else if (Code >= 0x28 && Code < 0x2A) Set(Indx, "Power MW", N1 - 1);
    else if (Code >= 0x30 && Code < 0x32) Set(Indx, "Power GJ/h", N1 - 1);
    else if (Code >= 0x58 && Code < 0x68)
    {
      // Codes 0x58-0x67 form four groups of four, with the group chosen by (Code - 0x58) >> 2 and
      // the exponent given by N2 - 3.
      String[] Names = {"Flow temperature °F", "Return temperature °F",
              "Temperature difference °F", "External temperature °F"};
      Set(Indx, Names[(Code - 0x58) >> 2], N2 - 3);
    }
    else if (Code >= 0x70 && Code < 0x78) Set(Indx, "Cold / warm temperature limit " + (Code < 0x74 ? "°F" : "°C"), N2 - 3);
    else if (Code >= 0x78) Set(Indx, "Cumulative count max power W", (Code & 7) - 3);
    else Set(Indx, "Reserved", 0);
  }

  private void Other(int Indx, int Code)
  {
    // Fills the codes that follow the 0xFD extension byte; only the four-code duration ranges use
    // this unit.
    String Unit = DURATION[Code & 3];
    // Entry i names code 0x08 + i, so the 28 entries cover 0x08-0x23; inserting or dropping one
    // would shift every later code.
    String[] Named = {"Access number", "Medium", "Manufacturer", "Parameter set identification",
            "Model / version", "Hardware version", "Firmware version", "Software version",
            "Customer location", "Customer", "Access code user", "Access code operator",
            "Access code system operator", "Access code developer", "Password", "Error flags",
            "Error mask", "Reserved", "Digital output", "Digital input", "Baud rate",
            "Response delay time", "Retry", "Reserved", "First storage number",
            "Last storage number", "Size of storage block", "Reserved"};
    // Credit and debit carry exponents -3 to 0. Further on, voltage runs from exponent -9 at 0x40
    // (nine decimals) to whole volts at 0x49, and current from -12 at 0x50 to whole amperes at
    // 0x5C.
    if (Code < 0x04) Set(Indx, "Credit", (Code & 3) - 3);
    else if (Code < 0x08) Set(Indx, "Debit", (Code & 3) - 3);
    else if (Code < 0x24) Set(Indx, Named[Code - 0x08], 0);
    else if (Code < 0x28) Set(Indx, "Storage interval " + Unit, 0);
    else if (Code < 0x2C)
    {
      // Codes 0x28-0x2B, indexed by Code - 0x28; only the last four-code step of 0x24-0x27 uses
      // the DURATION unit.
      String[] Names = {"Storage interval months", "Storage interval years",
              "Operator specific data", "Time point second"};
      Set(Indx, Names[Code - 0x28], 0);
    }
    else if (Code < 0x30) Set(Indx, "Duration since last readout " + Unit, 0);
    else if (Code == 0x30) Set(Indx, "Start of tariff", 0);
    else if (Code < 0x34) Set(Indx, "Duration of tariff " + Unit, 0);
    else if (Code < 0x38) Set(Indx, "Period of tariff " + Unit, 0);
    else if (Code < 0x3B)
    {
      // Codes 0x38-0x3A; 0x3B-0x3F are Reserved.
      String[] Names = {"Period of tariff months", "Period of tariff years", "Dimensionless"};
      Set(Indx, Names[Code - 0x38], 0);
    }
    else if (Code < 0x40) Set(Indx, "Reserved", 0);
    else if (Code < 0x50) Set(Indx, "Voltage V", (Code & 15) - 9);
    else if (Code < 0x60) Set(Indx, "Current A", (Code & 15) - 12);
    else if (Code < 0x68)
    {
      String[] Names = {"Reset counter", "Cumulation counter", "Control signal", "Day of week",
              "Week number", "Time point of day change", "State of parameter activation",
              "Special supplier information"};
      Set(Indx, Names[Code - 0x60], 0);
    }
    else if (Code < 0x6C) Set(Indx, "Duration since last cumulation " + Unit, 0);
    else if (Code < 0x70) Set(Indx, "Operating time battery " + Unit, 0);
    else if (Code < 0x77)
    {
      // Covers only codes 0x70-0x76; 0x77 and above are Reserved.
      String[] Names = {"Date and time of battery change", "RSSI dBm", "Daylight saving",
              "Listening window management", "Remaining battery life time d",
              "Number of times the meter was stopped", "Data container"};
      Set(Indx, Names[Code - 0x70], 0);
    }
    else Set(Indx, "Reserved", 0);
  }
}
