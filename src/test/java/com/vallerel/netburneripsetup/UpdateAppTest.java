/*
 * Drives the application upload screen against a StandInModule. A test writes an S19 file into a
 * temporary folder, hands it to ActivityUpdateApp1 as if it had been picked in the system chooser,
 * presses Upload Now, and reads the status text after the background task stops. The success test
 * compares the module's received start address and image with the bytes written, then returns
 * RESULT_OK to ActivityMain. The failure test tries no file, a file that is not S-records, a
 * record with a changed last byte, and a file for another platform.
 */
package com.vallerel.netburneripsetup;

import static com.vallerel.netburneripsetup.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInModule;

@RunWith(RobolectricTestRunner.class)
public class UpdateAppTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    StandInModule module;

    @After
    public void stopStandIn() {
        if (module != null) module.close();
    }

    /** An S19 file: an S0 naming the platform (none when null), S3 records of 32 bytes, an S7. */
    File s19(String name, String platform, long start, byte[] image) throws Exception {
        StringBuilder text = new StringBuilder();
        // The platform name is written NUL-terminated in an S0 record at address 0.
        if (platform != null) text.append(srec(0, 0, (platform + "\0").getBytes(StandardCharsets.US_ASCII))).append('\n');
        // For 3000 bytes this gives 94 S3 records: 93 of 32 bytes and a last one of 24 bytes, cut
        // short by Math.min.
        for (int i = 0; i < image.length; i += 32) {
            text.append(srec(3, start + i, Arrays.copyOfRange(image, i, Math.min(i + 32, image.length)))).append('\n');
        }
        text.append(srec(7, start, new byte[0])).append('\n');
        File file = folder.newFile(name);
        Files.write(file.toPath(), text.toString().getBytes(StandardCharsets.US_ASCII));
        return file;
    }

    /** Selects the file through the system's chooser, as ACTION_GET_CONTENT returns it. */
    static void choose(ActivityUpdateApp1 update, File file) {
        update.btnSelectFile.performClick();
        // The click must start an ACTION_GET_CONTENT request, which the test answers with a file
        // URI.
        Intent request = shadowOf(update).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        shadowOf(update).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    static String upload(ActivityUpdateApp1 update) throws InterruptedException {
        update.btnUploadNow.performClick();
        // The upload runs as a task, and its end is detected through the fragment's isRunning
        // flag.
        waitFor(() -> !update.mTaskFragment.isRunning);
        return update.textStatus.getText().toString();
    }

    ActivityUpdateApp1 openUpdate(ActivityMain main, Intent[] started) {
        // The neutral button on the module's row opens the update screen.
        started[0] = press(main, tapRow(main, "MOD5441X"), AlertDialog.BUTTON_NEUTRAL);
        return Robolectric.buildActivity(ActivityUpdateApp1.class, started[0]).setup().get();
    }

    @Test
    public void applicationUploadsAndMainAsksForRescan() throws Exception {
        module = startStandIn();
        ActivityMain main = startMainAndScan();
        Intent[] started = new Intent[1];
        ActivityUpdateApp1 update = openUpdate(main, started);
        byte[] image = new byte[3000];
        // A fixed seed gives the same image on every run.
        new Random(7).nextBytes(image);

        choose(update, s19("app.s19", "MOD5441X", 0x02000000L, image));
        assertEquals("app.s19", update.textFilename.getText().toString());
        String status = upload(update);

        assertTrue(status, status.endsWith("Upload Complete. Please wait a few seconds for module to reboot."));
        assertEquals(100, update.progressBar.getProgress());
        // The module takes imageStart from the START request and fills image only from DATA
        // packets that arrive in order, so these match only when every record came in sequence.
        assertEquals(0x02000000L, module.imageStart);
        assertArrayEquals(image, module.image);
        update.btnClose.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(update).getResultCode());
        shadowOf(main).receiveResult(started[0], Activity.RESULT_OK, null);
        assertTrue(main.textLog.getText().toString().startsWith("Changes were made to a device in this list."));
    }

    @Test
    public void unreadableUnparsableAndOtherPlatformFilesAreRefused() throws Exception {
        module = startStandIn();
        ActivityMain main = startMainAndScan();
        // Closing without an upload returns RESULT_CANCELED.
        ActivityUpdateApp1 closed = openUpdate(main, new Intent[1]);
        closed.btnClose.performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(closed).getResultCode());

        ActivityUpdateApp1 update = openUpdate(main, new Intent[1]);
        // Uploading before any file is chosen fails at the read step.
        assertTrue(upload(update).endsWith("Error: Failed to read file."));

        File text = folder.newFile("notes.txt");
        Files.write(text.toPath(), "not an S-record".getBytes(StandardCharsets.US_ASCII));
        choose(update, text);
        assertTrue(upload(update).endsWith("Error: Failed to parse file."));

        File bad = s19("bad.s19", "MOD5441X", 0x1000, new byte[64]);
        String lines = new String(Files.readAllBytes(bad.toPath()), StandardCharsets.US_ASCII);
        // The pattern matches the last two characters of the first line, which in S-record format
        // are the S0 checksum, and replaces them with 00.
        Files.write(bad.toPath(), lines.replaceFirst("..\n", "00\n").getBytes(StandardCharsets.US_ASCII));
        choose(update, bad);
        assertTrue(upload(update).endsWith("Error: Failed to parse file."));
        // No file so far got past parsing, so the module's image is still null.
        assertNull(module.image);

        choose(update, s19("other.s19", "MOD54415", 0x1000, new byte[64]));
        String status = upload(update);
        // The status names both the device's module name and the platform taken from the S19
        // file's S0 record.
        assertTrue(status, status.contains("\nError: Platform Mismatch Device =MOD5441X S19 =MOD54415"));
    }
}
