package com.vallerel.netburneripsetup;

import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/** The rules of a record that the scan relies on: the sort order and the wireless fields. */
public class ConfigRecordTest {

    /** A record as a module sends it, with this core MAC byte 3 and this file name field. */
    static ConfigRecord received(int coreMacByte3, byte[] fileName) {
        // A 153-byte all-zero record with a zero address.
        ConfigRecord r = new ConfigRecord(new byte[153], new byte[4]);
        r.core_mac_address[3] = (byte) coreMacByte3;
        System.arraycopy(fileName, 0, r.m_FileName, 0, fileName.length);
        // The round trip through ToByteArray makes the fields parse the way they do for a received
        // record.
        return new ConfigRecord(r.ToByteArray(), new byte[4]);
    }

    @Test
    public void sortKeepsOneOrderForCoreMacBytesOnBothSidesOf0x80() {
        // 0x80 is negative as a Java byte. The expected order puts it first, and compare must
        // agree with sort.
        ConfigRecord high = received(0x7F, new byte[0]), zero = received(0x00, new byte[0]),
                low = received(0x80, new byte[0]);
        ArrayList<ConfigRecord> list = new ArrayList<>(Arrays.asList(high, zero, low));
        // The sort runs on records whose item type is set.
        for (ConfigRecord r : list) r.SetItemType(1);
        Collections.sort(list, new ConfigRecord.CompId());
        assertEquals(Arrays.asList(low, zero, high), list);
        assertTrue(new ConfigRecord.CompId().compare(low, high) < 0);
    }

    @Test
    public void wirelessFieldsEndAtTheTerminatorOrTheEndOfTheText() {
        // Text after the \0 is ignored, so no WEP part is found.
        ConfigRecord afterTerminator = received(0, "SSID:home\0old,WEP:abc".getBytes(StandardCharsets.US_ASCII));
        assertEquals("home", afterTerminator.wifiSSID);
        assertEquals("", afterTerminator.wifiKey);

        // SSID and key fill the whole field, so it has no terminator.
        String key = "k".repeat(80 - "SSID:Café,WEP:".getBytes(StandardCharsets.UTF_8).length);
        ConfigRecord full = received(0, ("SSID:Café,WEP:" + key).getBytes(StandardCharsets.UTF_8));
        assertEquals("Café", full.wifiSSID);
        assertEquals(key, full.wifiKey);
    }
}
