package com.vallerel.netburneripsetup;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInModule;

/** Drives the app as a user would: the scan, the list rows, the dialogs and the screens they start. */
class AppTestSupport {

    static StandInModule startStandIn() throws Exception {
        return new StandInModule(System.getProperty("broadcast.address")).start();
    }

    /** Runs the main looper until the condition holds, while the app's background tasks work. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The limit is 20 seconds. The AssertionError turns a hang into a failed test.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // idle runs the task callbacks posted to the paused main looper, and the sleep gives
            // the background threads time to work.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Opens ActivityMain, whose scan starts by itself, and waits for the scan to end. */
    static ActivityMain startMainAndScan() throws InterruptedException {
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
        ActivityMain main = controller.get();
        // Waiting for the start first keeps the second wait from passing before the scan has
        // begun.
        waitFor(() -> main.mTaskFragment.isRunning);
        waitFor(() -> !main.mTaskFragment.isRunning);
        return main;
    }

    /** Taps the list row with this title and returns the dialog it opens. */
    static AlertDialog tapRow(ActivityMain main, String title) {
        ListView list = main.listView;
        for (int i = 0; i < main.mTaskFragment.list.size(); i++) {
            if (main.mTaskFragment.list.get(i).getTitle().equals(title)) {
                View row = list.getAdapter().getView(i, null, list);
                list.performItemClick(row, i, i);
                // This is the dialog the click just opened.
                return (AlertDialog) ShadowAlertDialog.getLatestDialog();
            }
        }
        throw new AssertionError("no row " + title);
    }

    static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    /** Presses a dialog button and returns the activity start it asked for. */
    static Intent press(ActivityMain main, AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // idle runs the click's posted work before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(main).getNextStartedActivity();
    }

    /** One S-record line: type, count, address of the type's width, data and checksum. */
    static String srec(int type, long address, byte[] data) {
        // These widths match S19Blob's table.
        int width = (type == 2 || type == 8) ? 3 : (type == 3 || type == 7) ? 4 : 2;
        byte[] rec = new byte[1 + width + data.length];
        // The count covers the address, data and checksum. For example, S1 with 3 data bytes gives
        // 2 + 3 + 1 = 6.
        rec[0] = (byte) (width + data.length + 1);
        // The address is big-endian, with its lowest byte at rec[width].
        for (int i = 0; i < width; i++) rec[width - i] = (byte) (address >> (8 * i));
        System.arraycopy(data, 0, rec, 1 + width, data.length);
        StringBuilder line = new StringBuilder("S" + type);
        int sum = 0;
        for (byte b : rec) {
            line.append(String.format("%02X", b & 0xFF));
            sum += b & 0xFF;
        }
        // Complementing the low byte makes all bytes after the type sum to 0xFF modulo 256.
        return line.append(String.format("%02X", ~sum & 0xFF)).toString();
    }
}
