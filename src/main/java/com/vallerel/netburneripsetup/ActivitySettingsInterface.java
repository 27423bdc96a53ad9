/*
 * Lets the user edit one network interface's addressing and, for a Wifi interface, its SSID and
 * key, then sends the edited record back through a retained task fragment. onCreate decodes the
 * hex-encoded record from the launching intent into a ConfigRecord, fills the fields from it and
 * picks static or DHCP mode. The four address fields are filtered keystroke by keystroke.
 * WriteChanges validates every field before touching the record, writes the addresses, Wifi text,
 * key value and action into it, locks the form and starts the fragment. The fragment's completion
 * callback, or its finished flag seen when the activity is recreated, ends the activity with
 * RESULT_OK.
 */
package com.vallerel.netburneripsetup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.regex.Pattern;

/**
 * Implements the task callbacks so the fragment can report its start and its completion back to
 * this activity.
 */
public class ActivitySettingsInterface extends FragmentActivity
        implements TaskFragmentSendConfig.TaskCallbacks {

    LinearLayout sectionIP, sectionWifi;
    Button btnIPConfiguration, btnSave;
    EditText value_ip_address, value_subnet_mask, value_default_gateway, value_dns;
    EditText value_wifiSSID, value_wifiKey;

    boolean ShouldBeShowingIPStuff = true;

    /**
     * Holds the record decoded in onCreate; WriteChanges mutates it in place and passes this same
     * object to the fragment.
     */
    ConfigRecord cr;

    private static final String TAG_TASK_FRAGMENT = "interface_task_fragment";
    /**
     * Looked up by TAG_TASK_FRAGMENT so a recreated activity reuses the existing fragment rather
     * than adding a second one.
     */
    TaskFragmentSendConfig mTaskFragment;

    private static final Pattern PARTIAL_IP_ADDRESS =
            Pattern.compile("^((25[0-5]|2[0-4][0-9]|1[0-9]{2}|[1-9][0-9]|[0-9])\\.){0,3}" +
                    "((25[0-5]|2[0-4][0-9]|1[0-9]{2}|[1-9][0-9]|[0-9])){0,1}$");

    /**
     * Same octet rule but exactly four octets, so "192.168.1." or an empty string fail here even
     * though they pass the partial pattern.
     */
    private static final Pattern FULL_IP_ADDRESS =
            Pattern.compile("^((25[0-5]|2[0-4][0-9]|1[0-9]{2}|[1-9][0-9]|[0-9])\\.){3}" +
                    "(25[0-5]|2[0-4][0-9]|1[0-9]{2}|[1-9][0-9]|[0-9])$");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_ip);

        sectionIP = (LinearLayout)findViewById(R.id.SectionIP);
        sectionWifi = (LinearLayout)findViewById(R.id.SectionWifi);

        btnIPConfiguration = (Button)findViewById(R.id.btnIPConfiguration);
        value_ip_address = (EditText)findViewById(R.id.ip_address);
        value_subnet_mask = (EditText)findViewById(R.id.subnet_mask);
        value_default_gateway = (EditText)findViewById(R.id.default_gateway);
        value_dns = (EditText)findViewById(R.id.dns);
        value_wifiSSID = (EditText)findViewById(R.id.wifiSSID);
        value_wifiKey = (EditText)findViewById(R.id.wifiKey);
        btnSave = (Button)findViewById(R.id.btnSave);

        btnIPConfiguration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToggleIPConfig();
            }
        });

        // Each watcher keeps its own last accepted text, and an edit that breaks the partial
        // pattern is undone by writing that text back. That write re-enters afterTextChanged,
        // where the restored text matches, so the recursion stops after one step. The watchers are
        // added before the setText calls below, so the values taken from the record pass through
        // the same filter.
        value_ip_address.addTextChangedListener(new TextWatcher() {

            private String mPreviousText = "";

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                if(PARTIAL_IP_ADDRESS.matcher(s).matches()) {
                    mPreviousText = s.toString();
                } else {
                    s.replace(0, s.length(), mPreviousText);
                }
            }
        });

        // Same filter as the address field, with its own remembered text.
        value_subnet_mask.addTextChangedListener(new TextWatcher() {

            private String mPreviousText = "";

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                if(PARTIAL_IP_ADDRESS.matcher(s).matches()) {
                    mPreviousText = s.toString();
                } else {
                    s.replace(0, s.length(), mPreviousText);
                }
            }
        });

        value_default_gateway.addTextChangedListener(new TextWatcher() {

            private String mPreviousText = "";

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                if(PARTIAL_IP_ADDRESS.matcher(s).matches()) {
                    mPreviousText = s.toString();
                } else {
                    s.replace(0, s.length(), mPreviousText);
                }
            }
        });

        value_dns.addTextChangedListener(new TextWatcher() {

            private String mPreviousText = "";

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                if(PARTIAL_IP_ADDRESS.matcher(s).matches()) {
                    mPreviousText = s.toString();
                } else {
                    s.replace(0, s.length(), mPreviousText);
                }
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WriteChanges();
            }
        });

        // get intent from previous activity
        Intent i = getIntent();
        // Fetch the selected config record, passed as a hex string
        String SelectedCR = i.getStringExtra("SelectedCR");

        // Build the ConfigRecord from the selected record; it gets the new values from the UI elements and is sent back to the device
        cr = new ConfigRecord(hexStringToByteArray(SelectedCR), new byte[] {0, 0, 0, 0});

        // Fill the UI with the values
        value_ip_address.setText(cr.ToIPAddress(cr.ip_Addr));
        value_subnet_mask.setText(cr.ToIPAddress(cr.ip_Mask));
        value_default_gateway.setText(cr.ToIPAddress(cr.ip_GateWay));
        value_dns.setText(cr.ToIPAddress(cr.ip_DNS));
        value_wifiSSID.setText(cr.wifiSSID);
        value_wifiKey.setText(cr.wifiKey);

        // detect if the selected interface is DHCP/AutoIP enabled
        if (cr.ip_Addr[0] == 0 && cr.ip_Addr[1] == 0 && cr.ip_Addr[2] == 0 && cr.ip_Addr[3] == 0) {
            // An all-zero configured address marks DHCP / AutoIP. In that case the static section
            // is hidden and the fields are filled from the record's m_dwIP_used group of addresses
            // instead, which the user starts from when switching to static.
            ShouldBeShowingIPStuff = false;
            value_ip_address.setText(cr.ToIPAddress(cr.m_dwIP_used));
            value_subnet_mask.setText(cr.ToIPAddress(cr.m_dwMASK_used));
            value_default_gateway.setText(cr.ToIPAddress(cr.m_dwGate_used));
            value_dns.setText(cr.ToIPAddress(cr.m_dwDNS_used));
        }
        // Applies the chosen mode; onRestoreInstanceState runs later and may replace it with the
        // saved choice.
        SetVisibilitySectionIP();

        // Only show Wifi fields for a Wifi interface
        if (cr.typeOf_if != 1) sectionWifi.setVisibility(View.GONE);

        // Async task fragment
        FragmentManager fm = getSupportFragmentManager();
        mTaskFragment = (TaskFragmentSendConfig) fm.findFragmentByTag(TAG_TASK_FRAGMENT);
        // If the Fragment is non-null, then it is currently being
        // retained across a configuration change.
        if (mTaskFragment == null) {
            mTaskFragment = new TaskFragmentSendConfig();
            fm.beginTransaction().add(mTaskFragment, TAG_TASK_FRAGMENT).commit();
        }

        // Did the mTaskFragment finish while the app was not visible ?
        if (mTaskFragment.hasFinished) {
            // A fragment that finished while no activity was attached gets the same ending as
            // onPostExecute: RESULT_OK and finish. One that is still running only needs the
            // freshly inflated fields locked again, because new views start out enabled.
            setResult(Activity.RESULT_OK);
            finish();
        } else if (mTaskFragment.hasStarted) {
            // Did the mTaskFragment start but hasn't finished?
            DisableEditing();
        }


    }

    // Restore the IP section state after the activity was recreated
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);

        // Restore state members from saved instance
        ShouldBeShowingIPStuff = savedInstanceState.getBoolean("ShouldBeShowingIPStuff");

        // Runs after onCreate, so the saved toggle replaces the mode onCreate derived from the
        // record, and a switch the user made survives rotation.
        SetVisibilitySectionIP();
    }

    // Before activity destruction
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Stored under the same key that onRestoreInstanceState reads.
        savedInstanceState.putBoolean("ShouldBeShowingIPStuff", ShouldBeShowingIPStuff);

        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Turns each pair of hex digits into one byte, high digit first. For example, "0AFF" gives
     * {0x0A, (byte)0xFF}, where 'F','F' becomes 15 << 4 + 15 = 255, stored as -1. The input is
     * expected to have an even number of characters; with an odd count the last charAt(i + 1)
     * falls past the end and throws.
     */
    public byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    public void ToggleIPConfig() {
        // Flips the mode and redraws. WriteChanges reads this flag, not the section's visibility.
        ShouldBeShowingIPStuff = !ShouldBeShowingIPStuff;

        SetVisibilitySectionIP();
    }

    /**
     * The button label names the current mode: "Static IP" while the address section shows, and
     * "DHCP / AutoIP" while it is hidden.
     */
    public void SetVisibilitySectionIP() {
        if (ShouldBeShowingIPStuff) // Show manual IP config
        {
            btnIPConfiguration.setText("Static IP");
            sectionIP.setVisibility(View.VISIBLE);
        } else // Show DHCP config button
        {
            btnIPConfiguration.setText("DHCP / AutoIP");
            sectionIP.setVisibility(View.GONE);
        }
    }

    /**
     * Takes only a complete dotted IPv4 address, so an empty or partial field is refused instead
     * of becoming the loopback address or a name lookup.
     */
    static InetAddress ParseIPAddress(String s) throws UnknownHostException {
        if (!FULL_IP_ADDRESS.matcher(s).matches()) throw new UnknownHostException(s);
        return InetAddress.getByName(s);
    }

    /**
     * Validates address, mask, gateway and DNS in that order and returns at the first bad field
     * with a toast. The record is only written after all four pass, so a rejected save leaves cr
     * unchanged.
     */
    public void WriteChanges() {
        // Addresses are parsed from IP literals, so no name lookup takes place here

        InetAddress NewIP, NewMASK, NewGATE, NewDNS;
        // Starting from null lets the writes below skip any value that could not be created, which
        // keeps the record's old bytes for it.
        NewIP = NewMASK = NewGATE = NewDNS = null;
        // In DHCP mode these zeros are what gets sent, matching the all-zero test that onCreate
        // uses to detect DHCP.
        try {
            // Default to 0.0.0.0 (DHCP / AutoIP)

            NewIP = InetAddress.getByName("0.0.0.0");
            NewMASK = InetAddress.getByName("0.0.0.0");
            NewGATE = InetAddress.getByName("0.0.0.0");
            NewDNS = InetAddress.getByName("0.0.0.0");
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }

        if (ShouldBeShowingIPStuff) {
            // IP Address
            try {
                NewIP = ParseIPAddress(value_ip_address.getText().toString());
            } catch (UnknownHostException e) {
                Toast.makeText(getApplicationContext(), "IP Address is invalid.", Toast.LENGTH_SHORT).show();
                e.printStackTrace();
                return;
            }

            // Mask
            try {
                NewMASK = ParseIPAddress(value_subnet_mask.getText().toString());
                if (!(NewMASK.equals(InetAddress.getByName("255.0.0.0")) ||
                        NewMASK.equals(InetAddress.getByName("255.128.0.0")) ||
                        NewMASK.equals(InetAddress.getByName("255.192.0.0")) ||
                        NewMASK.equals(InetAddress.getByName("255.224.0.0")) ||
                        NewMASK.equals(InetAddress.getByName("255.240.0.0")) ||
                        NewMASK.equals(InetAddress.getByName("255.248.0.0")) ||
                        NewMASK.equals(InetAddress.getByName("255.252.0.0")) ||
                        NewMASK.equals(InetAddress.getByName("255.254.0.0")) ||
                        NewMASK.equals(InetAddress.getByName("255.255.0.0")) ||
                        NewMASK.equals(InetAddress.getByName("255.255.128.0")) ||
                        NewMASK.equals(InetAddress.getByName("255.255.192.0")) ||
                        NewMASK.equals(InetAddress.getByName("255.255.224.0")) ||
                        NewMASK.equals(InetAddress.getByName("255.255.240.0")) ||
                        NewMASK.equals(InetAddress.getByName("255.255.248.0")) ||
                        NewMASK.equals(InetAddress.getByName("255.255.252.0")) ||
                        NewMASK.equals(InetAddress.getByName("255.255.254.0")) ||
                        NewMASK.equals(InetAddress.getByName("255.255.255.0")) ||
                        NewMASK.equals(InetAddress.getByName("255.255.255.128")) ||
                        NewMASK.equals(InetAddress.getByName("255.255.255.192")) ||
                        NewMASK.equals(InetAddress.getByName("255.255.255.224")) ||
                        NewMASK.equals(InetAddress.getByName("255.255.255.240")) ||
                        NewMASK.equals(InetAddress.getByName("255.255.255.248")) ||
                        NewMASK.equals(InetAddress.getByName("255.255.255.252")) )
                        ) {
                    Toast.makeText(getApplicationContext(), "Subnet Mask is out of range.", Toast.LENGTH_SHORT).show();
                    return;
                }
            } catch (UnknownHostException e) {
                Toast.makeText(getApplicationContext(), "Subnet Mask is invalid.", Toast.LENGTH_SHORT).show();
                e.printStackTrace();
                return;
            }

            // Gateway
            try {
                NewGATE = ParseIPAddress(value_default_gateway.getText().toString());
            } catch (UnknownHostException e) {
                Toast.makeText(getApplicationContext(), "Gateway IP Address is invalid.", Toast.LENGTH_SHORT).show();
                e.printStackTrace();
                return;
            }

            // DNS
            try {
                NewDNS = ParseIPAddress(value_dns.getText().toString());
            } catch (UnknownHostException e) {
                Toast.makeText(getApplicationContext(), "DNS IP Address is invalid.", Toast.LENGTH_SHORT).show();
                e.printStackTrace();
                return;
            }

        }

        // OK all good! We got new settings, prepare ConfigRecord for being sent
        if (NewIP != null) cr.ip_Addr = NewIP.getAddress();
        if (NewMASK != null) cr.ip_Mask = NewMASK.getAddress();
        if (NewGATE != null) cr.ip_GateWay = NewGATE.getAddress();
        if (NewDNS != null) cr.ip_DNS = NewDNS.getAddress();

        // If it's wifi
        if (cr.typeOf_if == 1) {
            // Clear the FileName
            for (int i=0; i<cr.m_FileName.length; i++) {
                // Zeroing first clears any part of the old contents that lies beyond the new text,
                // instead of leaving it behind.
                cr.m_FileName[i] = 0;
            }
            // Insert the new SSID and KEY, truncated to the FileName size
            byte[] b = ("SSID:" + value_wifiSSID.getText() + "," + "WEP:" + value_wifiKey.getText()).getBytes(Charset.forName("UTF-8"));
            // Example: SSID "home" and key "abc" give "SSID:home,WEP:abc", which is 17 UTF-8
            // bytes; non-ASCII characters take more than one byte each.
            int len = b.length;
            // Longer text is cut to the buffer size. A cut can split a multi-byte character, and
            // when the text fills the buffer exactly, no zero byte follows it.
            if (len > cr.m_FileName.length) len = cr.m_FileName.length;
            System.arraycopy( b, 0, cr.m_FileName, 0, len);
        }

        // dwKeyValue holds "BURN" packed into an int, first character in the most significant byte
        char[] burn = "BURN".toCharArray();
        // Reset first, because the shifts would otherwise carry over bits from the previous value.
        cr.m_dwKeyValue = 0;
        for (char part : burn) { //char [] --> int
            // Shift, then add, once per character: 0x42 after 'B', then 0x4255, 0x425552, and
            // finally 0x4255524E (1112887886).
            cr.m_dwKeyValue = cr.m_dwKeyValue << 8;
            cr.m_dwKeyValue += part;
        }

        // bAction = 'W' (87)
        cr.m_bAction = 'W';

        // The form is locked before the send starts, so a second Save cannot start another send
        // with the same record.
        DisableEditing();

        // Starting is the last step, so every value the fragment receives has already been written
        // into cr above.
        mTaskFragment.start(cr);
    }

    /**
     * Disables every input and both buttons. Nothing in this class enables them again, so the form
     * stays locked until the activity ends or its views are recreated.
     */
    public void DisableEditing() {
        btnIPConfiguration.setEnabled(false);
        value_ip_address.setEnabled(false);
        value_subnet_mask.setEnabled(false);
        value_default_gateway.setEnabled(false);
        value_dns.setEnabled(false);
        value_wifiSSID.setEnabled(false);
        value_wifiKey.setEnabled(false);
        btnSave.setEnabled(false);
    }

    /**
     * Locking again does no harm, since setEnabled(false) on a disabled view changes nothing; the
     * toast tells the user that the send has begun.
     */
    @Override
    public void onPreExecute() {
        DisableEditing();
        Toast.makeText(getApplicationContext(), "Sending Configuration Now", Toast.LENGTH_SHORT).show();
    }

    /**
     * Progress is ignored, so no percentage is shown.
     */
    @Override
    public void onProgressUpdate(Integer percent) {}

    /**
     * A cancelled send triggers nothing here, and the activity stays open as it is.
     */
    @Override
    public void onCancelled() {}

    /**
     * Same ending as the finished-while-away path in onCreate, so the caller sees RESULT_OK either
     * way.
     */
    @Override
    public void onPostExecute() {
        setResult(Activity.RESULT_OK);
        finish();
    }

}
