/*
 * Drives the interface and module settings screens under Robolectric against a StandInModule on
 * UDP, then checks what the module holds and what the main screen shows. Each test scans from
 * ActivityMain, taps a row, presses a dialog button and builds the next activity from the Intent
 * that button started. That same Intent is later returned to ActivityMain with RESULT_OK, which
 * makes the main screen ask for a rescan. Saves reach the module on its own thread, so a test
 * first waits on one field the save changes and only then asserts the rest.
 */
package com.vallerel.netburneripsetup;

import static com.vallerel.netburneripsetup.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.StandInModule;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    StandInModule module;

    /**
     * Closes the module's socket after each test so the next test can bind the same address and
     * port 20034 again; module stays null when startStandIn threw.
     */
    @After
    public void stopStandIn() {
        if (module != null) module.close();
    }

    /**
     * The int-to-byte casts keep the low eight bits, so 255 becomes byte -1 and compares equal to
     * the module's stored arrays.
     */
    static byte[] ip(int a, int b, int c, int d) {
        return new byte[] {(byte) a, (byte) b, (byte) c, (byte) d};
    }

    /** Taps an interface row and its dialog's Change Settings, and opens the screen it starts. */
    static ActivitySettingsInterface openInterface(ActivityMain main, String row, Intent[] started) {
        // The started Intent is handed out through started[0] so the test can later return a
        // result for exactly that request.
        started[0] = press(main, tapRow(main, row), AlertDialog.BUTTON_POSITIVE);
        return Robolectric.buildActivity(ActivitySettingsInterface.class, started[0]).setup().get();
    }

    @Test
    public void staticAddressReachesModuleAndMainAsksForRescan() throws Exception {
        module = startStandIn();
        ActivityMain main = startMainAndScan();
        Intent[] started = new Intent[1];
        ActivitySettingsInterface settings = openInterface(main, "127.0.0.2", started);
        assertEquals(ActivitySettingsInterface.class.getName(), started[0].getComponent().getClassName());
        assertEquals("127.0.0.2", settings.value_ip_address.getText().toString());

        settings.value_ip_address.setText("127.0.0.9");
        settings.value_subnet_mask.setText("255.255.0.0");
        settings.value_default_gateway.setText("127.0.0.254");
        settings.value_dns.setText("127.0.0.8");
        settings.btnSave.performClick();
        assertFalse(settings.btnSave.isEnabled());
        waitFor(settings::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        // Only the ip is waited on; the other fields are checked after it.
        waitFor(() -> Arrays.equals(ip(127, 0, 0, 9), module.wired.ip));
        assertArrayEquals(ip(255, 255, 0, 0), module.wired.mask);
        assertArrayEquals(ip(127, 0, 0, 254), module.wired.gateway);
        assertArrayEquals(ip(127, 0, 0, 8), module.wired.dns);
        assertArrayEquals(ip(127, 0, 0, 9), module.wired.ipUsed);

        // The main screen empties its list as soon as the result arrives, and shows the rescan
        // notice once the looper has run.
        shadowOf(main).receiveResult(started[0], Activity.RESULT_OK, null);
        assertEquals(0, main.listView.getCount());
        shadowOf(main.getMainLooper()).idle();
        assertTrue(main.mTaskFragment.list.isEmpty());
        assertEquals(View.VISIBLE, main.textLog.getVisibility());
        assertTrue(main.textLog.getText().toString().startsWith("Changes were made to a device in this list."));
    }

    @Test
    public void dhcpChoiceSendsZeroAndWirelessSendsSsidAndKey() throws Exception {
        module = startStandIn();
        ActivityMain main = startMainAndScan();
        Intent[] started = new Intent[1];

        // One click on IP Configuration switches the wired interface from static to DHCP / AutoIP
        // and hides the address fields.
        ActivitySettingsInterface wired = openInterface(main, "127.0.0.2", started);
        assertEquals(View.GONE, wired.sectionWifi.getVisibility());
        wired.btnIPConfiguration.performClick();
        assertEquals("DHCP / AutoIP", wired.btnIPConfiguration.getText().toString());
        assertEquals(View.GONE, wired.sectionIP.getVisibility());
        wired.btnSave.performClick();
        // DHCP is written as all-zero addresses, and the module stores them as the configured
        // values.
        waitFor(() -> Arrays.equals(new byte[4], module.wired.ip));
        assertArrayEquals(new byte[4], module.wired.mask);

        // The wireless interface starts with all-zero configured addresses, so it opens already on
        // DHCP; its SSID comes from the module's file-name field.
        ActivitySettingsInterface wireless = openInterface(main, "(AutoIP) 169.254.12.34", started);
        assertEquals("DHCP / AutoIP", wireless.btnIPConfiguration.getText().toString());
        assertEquals("StandInNet", wireless.value_wifiSSID.getText().toString());
        wireless.value_wifiSSID.setText("OtherNet");
        wireless.value_wifiKey.setText("k3y");
        wireless.btnSave.performClick();
        // SSID and key go back in the file-name field as SSID:<ssid>,WEP:<key>.
        waitFor(() -> module.wireless.fileName.equals("SSID:OtherNet,WEP:k3y"));
        assertArrayEquals(new byte[4], module.wireless.ip);
    }

    @Test
    public void emptyAddressOrNoNetmaskIsRefusedAndNothingIsSent() throws Exception {
        module = startStandIn();
        ActivityMain main = startMainAndScan();
        ActivitySettingsInterface settings = openInterface(main, "127.0.0.2", new Intent[1]);

        // Each case is fixed before the next one is tried, so every save fails on a different
        // check: empty address, empty gateway, then the mask 255.0.255.0.
        settings.value_ip_address.setText("");
        settings.btnSave.performClick();
        assertEquals("IP Address is invalid.", ShadowToast.getTextOfLatestToast());
        settings.value_ip_address.setText("127.0.0.2");
        settings.value_default_gateway.setText("");
        settings.btnSave.performClick();
        assertEquals("Gateway IP Address is invalid.", ShadowToast.getTextOfLatestToast());
        settings.value_default_gateway.setText("127.0.0.1");
        settings.value_subnet_mask.setText("255.0.255.0");
        settings.btnSave.performClick();
        assertEquals("Subnet Mask is out of range.", ShadowToast.getTextOfLatestToast());
        // After these refusals no task has started and the screen stays open; the module still
        // holds its starting mask 255.255.255.0.
        assertFalse(settings.mTaskFragment.hasStarted);
        assertTrue(settings.btnSave.isEnabled());
        assertFalse(settings.isFinishing());
        assertArrayEquals(ip(255, 255, 255, 0), module.wired.mask);
    }

    @Test
    public void moduleSettingsReachModuleAndShowAfterRescan() throws Exception {
        module = startStandIn();
        ActivityMain main = startMainAndScan();
        Intent started = press(main, tapRow(main, "MOD5441X"), AlertDialog.BUTTON_POSITIVE);
        assertEquals("MOD5441X", started.getStringExtra("moduleName"));
        ActivitySettingsModule settings = Robolectric.buildActivity(ActivitySettingsModule.class, started).setup().get();
        // The spinners start from the module's defaults: port 0, 115200 bps and 2 seconds.
        assertEquals("Monitor Port: UART0", settings.spinnerMonitorPort.getSelectedItem());
        assertEquals("Baud Rate: 115200 bps", settings.spinnerBaudRate.getSelectedItem());
        assertEquals("Boot delay: 2 seconds", settings.spinnerBootDelay.getSelectedItem());
        assertEquals(View.VISIBLE, settings.sectionDualEthernet.getVisibility());

        settings.spinnerMonitorPort.setSelection(2);
        settings.spinnerBaudRate.setSelection(settings.baudRates.indexOf(9600));
        settings.spinnerBootDelay.setSelection(settings.bootDelays.indexOf(5));
        // Each button toggles once: boot message becomes silent (1), watchdog sets bit 0 and dual
        // Ethernet switched sets bit 1, so flags becomes 1 + 2 = 3.
        settings.btnBootMessage.performClick();
        settings.btnWatchdog.performClick();
        settings.btnDualEthernet.performClick();
        assertEquals("Watchdog: Enabled", settings.btnWatchdog.getText().toString());
        settings.btnSave.performClick();
        waitFor(settings::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        waitFor(() -> module.baudRate == 9600);
        assertEquals(2, module.monitorPort);
        assertEquals(5, module.bootDelay);
        assertEquals(1, module.bootMessage);
        assertEquals(3, module.flags);

        shadowOf(main).receiveResult(started, Activity.RESULT_OK, null);
        main.imgScannerIcon.performClick();
        waitFor(() -> !main.mTaskFragment.isRunning);
        // The serial number is the module's core MAC 00:03:F4:0A:0B:0C written as hex digits.
        assertEquals("Application: " + module.appName + "\n\nSerial # 0003F40A0B0C"
                + "\nMonitor Port: UART2\nBaud Rate: 9600 bps\nBoot delay: 5 seconds\nBoot Message: Silent"
                + "\nWatchdog: Enabled\nDual Wired Ethernet: Switched", message(tapRow(main, "MOD5441X")));
    }
}
