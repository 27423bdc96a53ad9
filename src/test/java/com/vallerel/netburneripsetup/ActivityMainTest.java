/*
 * Robolectric tests of ActivityMain's scan, list and dialogs, driven through the AppTestSupport
 * helpers. With a StandInModule answering, the scan must list three records in order: the module,
 * its wired interface and its wireless interface, each with a set title, description and icon.
 * Without an answer, the list is empty and the log reports none found. Other tests cancel and
 * restart a scan and check the text of the dialogs and the browser intent a row opens. The module
 * is closed after each test, so a test that starts none scans with nothing answering.
 */
package com.vallerel.netburneripsetup;

import static com.vallerel.netburneripsetup.AppTestSupport.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInModule;

@RunWith(RobolectricTestRunner.class)
public class ActivityMainTest {
    /**
     * Null in tests that run without an answering module.
     */
    StandInModule module;

    @After
    public void stopStandIn() {
        // Closed so a later test that starts no module finds none answering.
        if (module != null) module.close();
    }

    @Test
    public void scanListsModuleAndEachInterface() throws Exception {
        module = startStandIn();
        ActivityMain main = startMainAndScan();

        // Both counts are checked, so the adapter must show the fragment's whole list.
        assertEquals(3, main.mTaskFragment.list.size());
        assertEquals(3, main.listView.getAdapter().getCount());
        // Index 0 is the module, then the wired and wireless interfaces, as the scan sorts them.
        ConfigRecord core = main.mTaskFragment.list.get(0);
        assertEquals("MOD5441X", core.getTitle());
        assertEquals(module.appName, core.getDesc());
        assertEquals(R.drawable.ifcore, core.getImageId());
        ConfigRecord wired = main.mTaskFragment.list.get(1);
        assertEquals("127.0.0.2", wired.getTitle());
        // "\\24" is a Java escape, so the shown text holds a single backslash: "Mask= \24".
        assertEquals("Mask= \\24, GW= x.x.x.1", wired.getDesc());
        assertEquals(R.drawable.if0up, wired.getImageId());
        ConfigRecord wireless = main.mTaskFragment.list.get(2);
        assertEquals("(AutoIP) 169.254.12.34", wireless.getTitle());
        assertEquals("Mask= \\16, No Gateway", wireless.getDesc());
        // The wired row has the if0up icon, while this AutoIP row has if1down.
        assertEquals(R.drawable.if1down, wireless.getImageId());
    }

    @Test
    public void scanWithNoModuleSaysNoneFound() throws Exception {
        // No module is started here, so the scan hears no answer.
        ActivityMain main = startMainAndScan();

        assertTrue(main.mTaskFragment.list.isEmpty());
        // The status line and the result line are joined with "\r\n".
        assertEquals("Search finished\r\nNo Netburner devices found.", main.textLog.getText().toString());
        assertEquals(View.VISIBLE, main.imgScannerIcon.getVisibility());
        // When the scan is over, the spinner is hidden and the search icon is shown in its place.
        assertEquals(View.GONE, main.spinner.getVisibility());
    }

    @Test
    public void spinnerCancelsAndSearchIconRescans() throws Exception {
        // Waits only until the scan is running, so the spinner can still be tapped mid-scan.
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        waitFor(() -> main.mTaskFragment.isRunning);
        assertEquals(View.VISIBLE, main.spinner.getVisibility());

        // Tapping the spinner cancels the running scan.
        main.spinner.performClick();
        waitFor(() -> main.imgScannerIcon.getVisibility() == View.VISIBLE);
        assertFalse(main.mTaskFragment.isRunning);
        assertEquals("Search canceled\r\nNo Netburner devices found.", main.textLog.getText().toString());

        // Started only after the cancel, so the rescan below finds the module.
        module = startStandIn();
        main.imgScannerIcon.performClick();
        // Checked before any looper idle: the click itself must start the new scan and reset the
        // log.
        assertTrue(main.mTaskFragment.isRunning);
        assertEquals("Searching for Netburner devices...", main.textLog.getText().toString());
        waitFor(() -> !main.mTaskFragment.isRunning);
        assertEquals(3, main.mTaskFragment.list.size());
    }

    @Test
    public void moduleRowShowsModuleDialog() throws Exception {
        module = startStandIn();
        ActivityMain main = startMainAndScan();

        AlertDialog dialog = tapRow(main, "MOD5441X");
        // Lines are joined with "\n", with a blank line after the application name.
        assertEquals("Application: " + module.appName + "\n\nSerial # 0003F40A0B0C"
                + "\nMonitor Port: UART0\nBaud Rate: 115200 bps\nBoot delay: 2 seconds\nBoot Message: On"
                + "\nWatchdog: Disabled\nDual Wired Ethernet: Separate", message(dialog));
        assertEquals("Change Settings", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Load Application", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        assertEquals("Close", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
    }

    @Test
    public void interfaceRowShowsItsSettingsAndOpensItsWebPage() throws Exception {
        module = startStandIn();
        ActivityMain main = startMainAndScan();

        AlertDialog wireless = tapRow(main, "(AutoIP) 169.254.12.34");
        assertEquals("IP Configuration: Auto IP\nIP Address: 169.254.12.34\nSubnet Mask: 255.255.0.0"
                + "\nGateway: 0.0.0.0\nDNS: 0.0.0.0\nMAC Address: 0003F40A0B0D\nSSID = StandInNet", message(wireless));
        wireless.dismiss();

        AlertDialog wired = tapRow(main, "127.0.0.2");
        assertEquals("IP Configuration: Static IP\nIP Address: 127.0.0.2\nSubnet Mask: 255.255.255.0"
                + "\nGateway: 127.0.0.1\nDNS: 127.0.0.53\nMAC Address: 0003F40A0B0C", message(wired));
        // press returns the activity start the button asked for. The neutral button opens the
        // interface's address in a browser.
        Intent browser = press(main, wired, AlertDialog.BUTTON_NEUTRAL);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://127.0.0.2", browser.getDataString());
    }
}
