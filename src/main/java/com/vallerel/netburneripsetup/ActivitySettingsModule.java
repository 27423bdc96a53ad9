/*
 * Lets the user edit a module's serial monitor port, baud rate, boot delay, boot message and flag
 * bits, then hands the edited ConfigRecord to a TaskFragmentSendConfig to send. The record comes
 * in as a hex string extra. The two-state buttons change cr at once and repaint through
 * ShowStates. Spinner choices reach cr only in WriteChanges, through the value lists that run
 * parallel to the spinner labels. The retained task fragment's callbacks and its hasStarted and
 * hasFinished flags lock the screen while sending and close it with RESULT_OK when done, also
 * after a recreation.
 */
package com.vallerel.netburneripsetup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;

public class ActivitySettingsModule extends FragmentActivity
        implements TaskFragmentSendConfig.TaskCallbacks {

    Spinner spinnerMonitorPort, spinnerBaudRate, spinnerBootDelay;
    Button btnBootMessage, btnWatchdog, btnDualEthernet, btnSave;
    LinearLayout sectionDualEthernet;

    /**
     * Each list runs parallel to its spinner's labels, so a spinner position indexes the list for
     * the value that WriteChanges copies back into cr.
     */
    ArrayList<Integer> monitorPorts, baudRates, bootDelays;

    /**
     * The record being edited: toggle buttons change it immediately, while spinner values are
     * written into it only on save.
     */
    ConfigRecord cr;

    /**
     * The fixed tag lets a recreated activity find the same retained fragment instead of adding a
     * second one.
     */
    private static final String TAG_TASK_FRAGMENT = "module_task_fragment";
    TaskFragmentSendConfig mTaskFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_module);

        spinnerMonitorPort = (Spinner)findViewById(R.id.spinnerMonitorPort);
        spinnerBaudRate = (Spinner)findViewById(R.id.spinnerBaudRate);
        spinnerBootDelay = (Spinner)findViewById(R.id.spinnerBootDelay);
        btnBootMessage = (Button)findViewById(R.id.btnBootMessage);
        btnWatchdog = (Button)findViewById(R.id.btnWatchdog);
        sectionDualEthernet = (LinearLayout)findViewById(R.id.SectionDualEthernet);
        btnDualEthernet = (Button)findViewById(R.id.btnDualEthernet);
        btnSave = (Button)findViewById(R.id.btnSave);

        // get intent from previous activity
        Intent i = getIntent();
        // The record holds the 153 bytes only, so the module name comes as an extra of its own
        cr = new ConfigRecord(ConfigRecord.hexStringToByteArray(i.getStringExtra("SelectedCR")), new byte[] {0, 0, 0, 0});
        // Only decides whether the dual Ethernet section stays visible.
        String moduleName = i.getStringExtra("moduleName");

        // Toggled states survive a recreation, as ActivitySettingsInterface keeps its IP toggle
        if (savedInstanceState != null) {
            cr.m_q_boot = savedInstanceState.getByte("m_q_boot");
            cr.m_Flags = savedInstanceState.getByte("m_Flags");
        }

        // Each list holds the record's current value, which is selected at start
        monitorPorts = Choices(new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9}, cr.ser_port);
        ArrayList<String> labels = new ArrayList<String>();
        for (int v : monitorPorts) labels.add("Monitor Port: UART" + v);
        // The (int) cast makes indexOf box an Integer; a byte would box to Byte, which never
        // equals the Integer entries. Choices guarantees the index is never -1.
        FillSpinner(spinnerMonitorPort, labels, monitorPorts.indexOf((int) cr.ser_port));

        baudRates = Choices(new int[] {1200, 2400, 4800, 9600, 19200, 38400, 57600, 115200, 230400}, cr.baud_rate);
        labels = new ArrayList<String>();
        for (int v : baudRates) labels.add("Baud Rate: " + v + " bps");
        FillSpinner(spinnerBaudRate, labels, baudRates.indexOf(cr.baud_rate));

        bootDelays = Choices(new int[] {0, 1, 2, 3, 4, 5, 10, 15, 20, 30}, cr.wait_seconds);
        labels = new ArrayList<String>();
        // Gives "1 second" but "0 seconds" and "2 seconds".
        for (int v : bootDelays) labels.add("Boot delay: " + v + (v == 1 ? " second" : " seconds"));
        FillSpinner(spinnerBootDelay, labels, bootDelays.indexOf((int) cr.wait_seconds));

        btnBootMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any value other than 1, including garbage, becomes 1, so the toggle settles on 0
                // and 1.
                cr.m_q_boot = (byte) (cr.m_q_boot == 1 ? 0 : 1);
                ShowStates();
            }
        });

        btnWatchdog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Bit 0 of m_Flags is the watchdog
                cr.m_Flags ^= 0x01;
                // XOR flips only bit 0, so bit 1 and the other bits of m_Flags are kept.
                ShowStates();
            }
        });

        btnDualEthernet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Bit 1 of m_Flags is dual wired Ethernet, on the MOD5441X only
                cr.m_Flags ^= 0x02;
                ShowStates();
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WriteChanges();
            }
        });

        // With the literal on the left, a missing moduleName extra (null) compares false and hides
        // the section instead of throwing.
        if (!"MOD5441X".equals(moduleName)) sectionDualEthernet.setVisibility(View.GONE);
        // Run after the restore above, so the labels show the restored toggle states.
        ShowStates();

        // Async task fragment, found by tag when it is retained across a configuration change
        FragmentManager fm = getSupportFragmentManager();
        mTaskFragment = (TaskFragmentSendConfig) fm.findFragmentByTag(TAG_TASK_FRAGMENT);
        // The fragment is added only on the first creation; after a configuration change the
        // retained one is reused.
        if (mTaskFragment == null) {
            mTaskFragment = new TaskFragmentSendConfig();
            fm.beginTransaction().add(mTaskFragment, TAG_TASK_FRAGMENT).commit();
        }

        // Did the mTaskFragment finish while the app was not visible ?
        if (mTaskFragment.hasFinished) {
            setResult(Activity.RESULT_OK);
            finish();
        } else if (mTaskFragment.hasStarted) {
            DisableEditing();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Only the toggled bytes are saved; spinner values are read from the spinners when saving.
        savedInstanceState.putByte("m_q_boot", cr.m_q_boot);
        savedInstanceState.putByte("m_Flags", cr.m_Flags);

        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * The offered values, with the current one added when it is not among them.
     */
    ArrayList<Integer> Choices(int[] values, int current) {
        ArrayList<Integer> list = new ArrayList<Integer>();
        for (int v : values) list.add(v);
        // contains compares Integer values, so the current value is never listed twice. An
        // appended value such as 250000 goes last, out of sorted order.
        if (!list.contains(current)) list.add(current);
        return list;
    }

    /**
     * selected must be a valid index into labels. The callers get it from indexOf on a list that
     * Choices built to contain the value.
     */
    void FillSpinner(Spinner spinner, ArrayList<String> labels, int selected) {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setSelection(selected);
    }

    /**
     * The two-state buttons say their state in the words of ActivityMain's module dialog.
     */
    public void ShowStates() {
        btnBootMessage.setText("Boot Message: " + (cr.m_q_boot == 1 ? "Silent" : "On"));
        // Only bit 0 is tested and bit 1 only on the line below. For example, m_Flags 0x03 shows
        // "Enabled" and "Switched".
        btnWatchdog.setText("Watchdog: " + ((cr.m_Flags & 0x01) == 1 ? "Enabled" : "Disabled"));
        btnDualEthernet.setText("Dual Wired Ethernet: " + ((cr.m_Flags & 0x02) == 2 ? "Switched" : "Separate"));
    }

    /**
     * Copies the spinner selections into cr, stamps the write key and action, locks the screen and
     * starts the send. (int) unboxes the Integer first, because an Integer can't be cast straight
     * to byte.
     */
    public void WriteChanges() {
        cr.ser_port = (byte) (int) monitorPorts.get(spinnerMonitorPort.getSelectedItemPosition());
        cr.baud_rate = baudRates.get(spinnerBaudRate.getSelectedItemPosition());
        cr.wait_seconds = (byte) (int) bootDelays.get(spinnerBootDelay.getSelectedItemPosition());

        // dwKeyValue holds "BURN" and bAction 'W', as ActivitySettingsInterface sends them
        cr.m_dwKeyValue = 0x4255524E;
        cr.m_bAction = 'W';

        // Locked before start so a second tap on Save can't send the record twice.
        DisableEditing();

        mTaskFragment.start(cr);
    }

    public void DisableEditing() {
        spinnerMonitorPort.setEnabled(false);
        spinnerBaudRate.setEnabled(false);
        spinnerBootDelay.setEnabled(false);
        btnBootMessage.setEnabled(false);
        btnWatchdog.setEnabled(false);
        btnDualEthernet.setEnabled(false);
        btnSave.setEnabled(false);
    }

    @Override
    public void onPreExecute() {
        // Locks again here as well, so the controls end up disabled however the send was started.
        DisableEditing();
        Toast.makeText(getApplicationContext(), "Sending Configuration Now", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onProgressUpdate(Integer percent) {}

    @Override
    public void onCancelled() {}

    @Override
    public void onPostExecute() {
        // RESULT_OK tells the starting activity that a configuration was sent.
        setResult(Activity.RESULT_OK);
        finish();
    }
}
