/*
 * Exercises TableIO, which reads meter lists from CSV or XLSX into headers, records and sheet row
 * numbers, guesses which column holds each meter field, validates rows into Meter objects, and
 * writes tables back out. The tests cover Czech and English header guessing, refusal messages that
 * name the failing row, and round trips through both writers. They also cover workbook reading
 * that takes the first filled sheet and refuses formulas without values, DOCTYPE declarations and
 * workbooks with no filled sheet.
 */
package cz.calritor.vodapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class TableIOTest {
    private static TableIO.Table csv(String text) throws Exception {
        // The text is fed as UTF-8 bytes under a .csv name.
        return TableIO.read(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), "list.csv");
    }

    @Test public void czechAndEnglishHeadersAreGuessed() throws Exception {
        // The leading byte-order mark and the semicolon separator must both be handled for the
        // first header to be recognised.
        TableIO.Table czech = csv("\uFEFFObec;VYROBNI  cislo;Šifrovací klíč;Jméno;GPS Lat\n"
                + "Praha;123 456 78;00112233445566778899AABBCCDDEEFF;Novák;\n");
        // Guess gives one column index per field slot, or -1 when no header matches; the slots are
        // serial, key, name, street, house number, note and town, as the English case maps them 0
        // to 6. Here "VYROBNI  cislo", with its double space and missing accents, still maps to
        // column 1, Obec in column 0 fills the town slot, and GPS Lat is ignored.
        assertArrayEquals(new int[]{1, 2, 3, -1, -1, -1, 0}, czech.guess());
        TableIO.Table english = csv("Serial number,Encryption key,Name,Street,House number,Note,Town\n"
                + "12345678,00112233445566778899AABBCCDDEEFF,\"Smith, John\",Main,1,,Brno\n");
        assertArrayEquals(new int[]{0, 1, 2, 3, 4, 5, 6}, english.guess());
        List<Meter> meters = english.validate(english.guess());
        // The quoted field keeps its comma, rows count from the header as row 1, and fields keeps
        // every column except the key, in file order.
        assertEquals("12345678", meters.get(0).address);
        assertEquals("Smith, John", meters.get(0).name);
        assertEquals(2, meters.get(0).sourceRow);
        assertEquals(Arrays.asList("Serial number", "Name", "Street", "House number", "Note", "Town"),
                Arrays.asList(meters.get(0).fields.keySet().toArray()));
    }

    @Test public void refusalsNameTheirRow() throws Exception {
        String head = "Výrobní číslo;Šifrovací klíč\n12345678;00112233445566778899AABBCCDDEEFF\n";
        // Each message names the file row, counting the header as row 1; in the duplicate case the
        // blank line still takes row 3, so the repeat is reported at row 4.
        String[][] cases = {
                {head + "87654321;0011\n", "Řádek 3: Klíč musí mít 32 hexadecimálních znaků"},
                {head + "\n12345678;00112233445566778899AABBCCDDEEFF\n", "Řádek 4: Duplicitní WMBUS adresa 12345678"},
                {head + "1234567X;00112233445566778899AABBCCDDEEFF\n", "Řádek 3: Neplatné výrobní číslo / adresa SSM-AQUO"},
        };
        for (String[] refused : cases) {
            TableIO.Table table = csv(refused[0]);
            try {
                table.validate(table.guess());
                fail(refused[1]);
            } catch (IllegalArgumentException expected) {
                // Validation appends a line saying the file was not imported to every row refusal.
                assertEquals(refused[1] + "\nSoubor nebyl importován.", expected.getMessage());
            }
        }
        try {
            // An unclosed quote fails while reading, before any guessing or validation.
            csv("Výrobní číslo;Šifrovací klíč;Poznámka\n\"12345678;x\n");
            fail();
        } catch (IllegalArgumentException expected) {
            assertEquals("Neuzavřené uvozovky v CSV.", expected.getMessage());
        }
    }

    @Test public void writtenTablesAreReadBack() throws Exception {
        // One row holds each cell type: text, a decimal, a date, and text with CSV and XML special
        // characters.
        List<List<Object>> rows = Arrays.asList(
                Arrays.asList("Výrobní číslo", "Objem [m³]", "Datum", "Poznámka"),
                Arrays.asList("12345678", new BigDecimal("12.345"), LocalDate.of(2024, 5, 31), "a;\"b\" <c> & d"));
        ByteArrayOutputStream xlsx = new ByteArrayOutputStream();
        TableIO.xlsx(xlsx, rows);
        TableIO.Table fromXlsx = TableIO.read(new ByteArrayInputStream(xlsx.toByteArray()), "out.xlsx");
        // The headers come back as equal strings, so the List<Object> compares equal.
        assertEquals(rows.get(0), fromXlsx.headers);
        // 45443 days after 1899-12-30, Excel's day count for 31 May 2024.
        assertEquals(Arrays.asList("12345678", "12.345", "45443", "a;\"b\" <c> & d"), fromXlsx.records.get(0));
        ByteArrayOutputStream csv = new ByteArrayOutputStream();
        TableIO.csv(csv, rows);
        // The CSV writer starts with a UTF-8 byte-order mark and separates fields with semicolons.
        assertTrue(csv.toString(StandardCharsets.UTF_8).startsWith("\uFEFFVýrobní číslo;"));
        TableIO.Table fromCsv = TableIO.read(new ByteArrayInputStream(csv.toByteArray()), "out.csv");
        // Unlike the workbook, the CSV keeps the date as ISO text.
        assertEquals(Arrays.asList("12345678", "12.345", "2024-05-31", "a;\"b\" <c> & d"), fromCsv.records.get(0));
    }

    /** A workbook of two sheets (the first empty) as a spreadsheet program writes it. */
    private static byte[] workbook(String sharedStrings, String secondSheet) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            String[][] parts = {
                    {"xl/workbook.xml", "<workbook xmlns:r=\"r\"><sheets><sheet name=\"Prázdný\" r:id=\"rId1\"/>"
                            + "<sheet name=\"Vodoměry\" r:id=\"rId2\"/></sheets></workbook>"},
                    {"xl/_rels/workbook.xml.rels", "<Relationships><Relationship Id=\"rId1\" Target=\"worksheets/sheet1.xml\"/>"
                            + "<Relationship Id=\"rId2\" Target=\"/xl/worksheets/sheet2.xml\"/></Relationships>"},
                    {"xl/sharedStrings.xml", sharedStrings},
                    {"xl/worksheets/sheet1.xml", "<worksheet><sheetData/></worksheet>"},
                    {"xl/worksheets/sheet2.xml", secondSheet}};
            for (String[] part : parts) {
                zip.putNextEntry(new ZipEntry(part[0]));
                zip.write(part[1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    @Test public void workbooksAreReadFromTheirFirstFilledSheetWithoutFormulasOrDoctypes() throws Exception {
        // The second shared string is split into two rich-text runs, which must be joined into one
        // header.
        String strings = "<sst><si><t>Výrobní číslo</t></si><si><r><t>Šifrovací </t></r><r><t>klíč</t></r></si></sst>";
        // The headers sit on sheet row 3 and come from two shared strings and one inline string;
        // C4 holds a formula whose cached value is slotted in through %s.
        String sheet = "<worksheet><sheetData><row r=\"3\"><c r=\"A3\" t=\"s\"><v>0</v></c><c r=\"B3\" t=\"s\"><v>1</v></c>"
                + "<c r=\"C3\" t=\"inlineStr\"><is><t>Poznámka</t></is></c></row>"
                + "<row r=\"4\"><c r=\"A4\"><v>12345678</v></c><c r=\"B4\" t=\"str\"><v>" + MainActivityTest.KEY
                + "</v></c><c r=\"C4\"><f>1+1</f>%s</c></row></sheetData></worksheet>";
        TableIO.Table table = TableIO.read(new ByteArrayInputStream(workbook(strings,
                String.format(sheet, "<v>2</v>"))), "seznam.xlsx");
        assertEquals(Arrays.asList("Výrobní číslo", "Šifrovací klíč", "Poznámka"), table.headers);
        // The formula cell yields its cached value 2, and records keep the sheet row number 4
        // rather than their position.
        assertEquals(Arrays.asList("12345678", MainActivityTest.KEY, "2"), table.records.get(0));
        assertEquals(Integer.valueOf(4), table.rows.get(0));
        String[][] refused = {
                {strings, String.format(sheet, ""), "Sloupec Poznámka: použijte hodnoty místo vzorců."},
                {"<!DOCTYPE sst [<!ENTITY x SYSTEM \"file:///etc/passwd\">]>" + strings, String.format(sheet, "<v>2</v>"),
                        "Externí XML není povoleno"},
                {strings, "<worksheet><sheetData/></worksheet>", "List vodoměrů nebyl nalezen."}};
        for (String[] workbook : refused) {
            try {
                TableIO.read(new ByteArrayInputStream(workbook(workbook[0], workbook[1])), "seznam.xlsx");
                fail(workbook[2]);
            } catch (IllegalArgumentException expected) {
                assertEquals(workbook[2], expected.getMessage());
            }
        }
    }
}
