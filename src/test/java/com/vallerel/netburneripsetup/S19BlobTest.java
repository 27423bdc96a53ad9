/*
 * Tests S19Blob.S19FromFile on files written to a temporary folder from lines built by srec. One
 * case checks the layout of data records of all three address widths, the 0xFF gap fill, the
 * checksum over the blob and the S0 text. Another checks that a bad checksum, a wrong count, an
 * unknown type, a non-hex digit, plain text or a file without data records gives an invalid blob.
 * A last case checks that paths that can't be read give null.
 */
package com.vallerel.netburneripsetup;

import static com.vallerel.netburneripsetup.AppTestSupport.srec;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The rules of reading an S19 file: address widths, gaps, record checks and the S0 value. */
public class S19BlobTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Lines are joined with "\r\n" and have no trailing line break, so the parser's trim and its
     * handling of the last line are exercised.
     */
    S19Blob read(String... lines) throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), String.join("\r\n", lines).getBytes(StandardCharsets.US_ASCII));
        return S19Blob.S19FromFile(file.getPath());
    }

    /**
     * Narrows each int, so values up to 0xFF fit Java's signed bytes.
     */
    static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) b[i] = (byte) values[i];
        return b;
    }

    @Test
    public void dataOfEachAddressWidthLiesFromLowestToHighestWithGapsOfFF() throws Exception {
        // Records come out of address order and include a blank line. The S5, S7, S8 and S9
        // records carry no data and must not grow the blob.
        S19Blob blob = read(srec(0, 0, bytes('M', 'O', 'D', 0, 'x')),
                srec(2, 0x010014, bytes(0x30)),
                srec(1, 0x0010, bytes(0x10, 0x11)),
                "",
                srec(3, 0x00010012, bytes(0x20)),
                srec(5, 3, new byte[0]),
                srec(7, 0, new byte[0]), srec(8, 0, new byte[0]), srec(9, 0, new byte[0]));

        assertTrue(blob.IsValid());
        assertEquals(0x0010, blob.BlobStartAddress);
        // The lowest address is 0x10 and the highest end is 0x010014 + 1, so the length is
        // 0x010015 - 0x10 = 0x010005.
        assertEquals(0x010015 - 0x0010, blob.Blob.length);
        assertEquals(0x10, blob.Blob[0]);
        assertEquals(0x11, blob.Blob[1]);
        // Address 0x12 has no data, so it keeps the 0xFF fill.
        assertEquals((byte) 0xFF, blob.Blob[2]);
        assertEquals(0x20, blob.Blob[0x00010012 - 0x10]);
        assertEquals(0x30, blob.Blob[0x010014 - 0x10]);
        // Four data bytes, and every other byte of the blob is 0xFF.
        assertEquals((0x10 + 0x11 + 0x20 + 0x30 + 0xFF * (blob.Blob.length - 4)) & 0xFFFFFFFFL, blob.GetCsum());
        // The S0 data "MOD", 0, "x" is cut at the zero byte.
        assertEquals("MOD", blob.getS0Value());
    }

    @Test
    public void badChecksumCountTypeOrDigitsAndNoDataMakeItInvalid() throws Exception {
        String good = srec(1, 0x0100, bytes(1, 2, 3));
        assertTrue(read(good).IsValid());
        assertNull(read(good).getS0Value());
        // Replacing the last hex pair breaks the checksum.
        assertFalse(read(good.substring(0, good.length() - 2) + "00").IsValid());
        // The correct count is 06 (two address bytes, three data bytes and the checksum), so 07 is
        // rejected.
        assertFalse(read("S1" + "07" + good.substring(4)).IsValid());
        // S4 and S6 are not among the accepted record types.
        assertFalse(read("S4" + good.substring(2)).IsValid());
        assertFalse(read("S6" + good.substring(2)).IsValid());
        // "G" is not a hex digit.
        assertFalse(read(good.replace("0102", "01G2")).IsValid());
        // Rejected because the line does not start with 'S'.
        assertFalse(read("plain text").IsValid());
        // S0 and S9 carry no data records, so nothing is laid out and the blob stays invalid.
        assertFalse(read(srec(0, 0, bytes('A')), srec(9, 0, new byte[0])).IsValid());
    }

    @Test
    public void unreadableFileGivesNull() {
        assertNull(S19Blob.S19FromFile(new File(folder.getRoot(), "missing.s19").getPath()));
        // An empty path can't be opened, so S19FromFile returns null here as well.
        assertNull(S19Blob.S19FromFile(""));
    }
}
