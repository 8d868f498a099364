package cz.calritor.vodapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class TableIOTest {
    @Test public void czechHeaderIsGuessed() throws Exception {
        TableIO.Table table = TableIO.read(new ByteArrayInputStream(
                "Výrobní  číslo;Šifrovací klíč;Jméno\n12345678;00112233445566778899AABBCCDDEEFF;Novák\n"
                        .getBytes(StandardCharsets.UTF_8)), "list.csv");
        assertArrayEquals(new int[]{0, 1, 2, -1, -1, -1, -1}, table.guess());
    }
}
