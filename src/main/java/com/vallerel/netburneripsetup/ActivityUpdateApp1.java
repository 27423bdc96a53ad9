/*
 * Uploads an application file to a module chosen on an earlier screen. The system content picker
 * returns a document, which is copied into the app's cache directory; its path is stored in
 * cr.fileToUpload. Upload Now passes cr to a retained TaskFragmentSendApp. Each of the fragment's
 * callbacks, and onCreate, repaint the progress bar and status text from the fragment's
 * PercentComplete and StatusText fields, so a recreated screen shows a running upload. Close
 * answers RESULT_OK only when the fragment has finished. The chosen path survives recreation
 * through the saved state.
 */
package com.vallerel.netburneripsetup;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ActivityUpdateApp1 extends FragmentActivity
        implements TaskFragmentSendApp.TaskCallbacks {

    /**
     * Matched in onActivityResult so only the picker's answer is handled.
     */
    private static final int REQUEST_SELECT_FILE = 1;
    private static final String TAG_TASK_FRAGMENT = "update_task_fragment";
    TaskFragmentSendApp mTaskFragment;

    TextView textFilename, textStatus;
    Button btnSelectFile, btnUploadNow, btnClose;
    ProgressBar progressBar;

    /**
     * fileToUpload is empty until a file is chosen, then holds the path of the cached copy.
     */
    ConfigRecord cr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update_app1);

        textFilename = (TextView)findViewById(R.id.textFilename);
        btnSelectFile = (Button)findViewById(R.id.btnSelectFile);
        btnUploadNow = (Button)findViewById(R.id.btnUploadNow);
        progressBar = (ProgressBar)findViewById(R.id.progressBar);
        textStatus = (TextView)findViewById(R.id.textStatus);
        btnClose = (Button)findViewById(R.id.btnClose);

        // The record's m_dwIP_used is the address the module answered from
        cr = new ConfigRecord(ConfigRecord.hexStringToByteArray(getIntent().getStringExtra("SelectedCR")), new byte[] {0, 0, 0, 0});
        if (savedInstanceState != null) {
            // The "" default keeps the length check below safe when the key is absent.
            cr.fileToUpload = savedInstanceState.getString("fileToUpload", "");
            // the copy in the cache directory carries the chosen name
            if (cr.fileToUpload.length() > 0) textFilename.setText(new File(cr.fileToUpload).getName());
        }

        btnSelectFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                // Any MIME type is offered. CATEGORY_OPENABLE limits the picker to content that
                // can be opened as a stream, which onActivityResult needs.
                intent.setType("*/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                startActivityForResult(intent, REQUEST_SELECT_FILE);
            }
        });

        btnUploadNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTaskFragment.start(cr);
            }
        });

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an upload that ran to its end asks the main screen for a rescan
                setResult(mTaskFragment.hasFinished ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
                finish();
            }
        });

        // Async task fragment, found by tag when it is retained across a configuration change
        FragmentManager fm = getSupportFragmentManager();
        mTaskFragment = (TaskFragmentSendApp) fm.findFragmentByTag(TAG_TASK_FRAGMENT);
        if (mTaskFragment == null) {
            mTaskFragment = new TaskFragmentSendApp();
            fm.beginTransaction().add(mTaskFragment, TAG_TASK_FRAGMENT).commit();
        }
        // Runs after the fragment is found, so a retained upload's progress and status appear at
        // once.
        ShowProgress();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putString("fileToUpload", cr.fileToUpload);

        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores other requests, a cancelled picker and an answer without a content address.
        if (requestCode != REQUEST_SELECT_FILE || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        // The chosen content is copied into the cache directory, since the upload reads a file path
        Uri uri = data.getData();
        // The copy is named after the document, so choosing a file of the same name again
        // overwrites the earlier copy.
        File file = new File(getCacheDir(), DisplayName(uri));
        // try-with-resources closes both streams, also when reading or writing fails.
        try (InputStream in = getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        } catch (IOException e) {
            Toast.makeText(getApplicationContext(), "Failed to read file.", Toast.LENGTH_SHORT).show();
            // On failure cr.fileToUpload and the shown name keep their earlier values.
            return;
        }
        cr.fileToUpload = file.getPath();
        textFilename.setText(file.getName());
    }

    /**
     * The name the provider gives the content, else the last segment of its address.
     */
    String DisplayName(Uri uri) {
        String name = null;
        Cursor c = getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null);
        if (c != null) {
            // Only the first row's single requested column is read.
            if (c.moveToFirst()) name = c.getString(0);
            c.close();
        }
        if (name == null) name = uri.getLastPathSegment();
        // getName drops any directory part. For example, "a/b.s19" becomes "b.s19", so the copy
        // stays directly in the cache directory.
        return new File(name).getName();
    }

    /**
     * Shows the fragment's progress and status, also after the screen is recreated.
     */
    public void ShowProgress() {
        progressBar.setProgress(mTaskFragment.PercentComplete);
        // trim drops leading and trailing whitespace and line breaks from the fragment's status.
        textStatus.setText(mTaskFragment.StatusText.trim());
    }

    @Override
    public void onPreExecute() {
        ShowProgress();
    }

    @Override
    public void onProgressUpdate(Integer percent) {
        // The percent argument is ignored; the fragment's fields are read instead, as in every
        // callback.
        ShowProgress();
    }

    @Override
    public void onCancelled() {
        ShowProgress();
    }

    @Override
    public void onPostExecute() {
        ShowProgress();
    }
}
