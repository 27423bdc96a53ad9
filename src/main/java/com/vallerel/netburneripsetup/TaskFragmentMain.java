/*
 * Runs a UDP broadcast scan for devices on the local network in a background task, and keeps the
 * replies in a list shared with the host activity. The socket is bound to port 20034 with
 * broadcast enabled. It sends a pair of request datagrams, repeats the pair once two seconds
 * later, and then keeps listening for two more seconds. Each reply of the matching record type is
 * merged into the list on the UI thread, keyed by core MAC address. The activity learns of each
 * lifecycle step through TaskCallbacks. The fragment is retained, so the list and the running task
 * outlive activity recreation, and onAttach rebinds the callbacks to the new activity.
 */
package com.vallerel.netburneripsetup;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class TaskFragmentMain extends Fragment {

    /**
     * Invoked from the task's UI-thread hooks, so implementations may touch views directly.
     */
    interface TaskCallbacks {
        void onPreExecute();
        void onProgressUpdate(Integer percent);
        void onCancelled();
        void onPostExecute();
    }

    /**
     * Written only on the UI thread: cleared in onPreExecute and merged into in onProgressUpdate.
     */
    public ArrayList<ConfigRecord> list = new ArrayList<ConfigRecord>();
    /**
     * Guards start() against launching a second task; cleared when the task finishes or is
     * cancelled.
     */
    public boolean isRunning;

    private TaskCallbacks mCallbacks;
    private MyNetworkTask mTask;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Failing here at attach time is what lets every later call through mCallbacks skip a null
        // or type check.
        if (!(activity instanceof TaskCallbacks)) {
            throw new IllegalStateException("Activity must implement the TaskCallbacks interface.");
        }
        mCallbacks = (TaskCallbacks) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained, so onCreate runs once per fragment and the scan is not restarted on rotation.
        setRetainInstance(true);
        start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cancel();
    }

    /**
     * Does nothing while a task is running, so repeated calls never overlap two sockets on the
     * same port.
     */
    public void start() {
        if (!isRunning) {
            mTask = new MyNetworkTask();
            mTask.execute();
            isRunning = true;
        }
    }

    public void cancel() {
        if (isRunning) {
            // Passing false does not interrupt the blocking receive; the loop sees isCancelled()
            // after its current receive times out, which takes at most 500 ms.
            mTask.cancel(false);
            mTask = null;
            isRunning = false;
        }
    }

    /**
     * Expects an even-length hex string and packs two characters into each byte, high nibble
     * first; for example "4B" gives (4 << 4) + 11 = 75.
     */
    public byte[] hexStringToByteArray(String s) {
        int n = s.length();
        byte[] data = new byte[n/2];
        for (int i = 0; i < n; i += 2) data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                + Character.digit(s.charAt(i+1), 16));
        return data;
    }


    public class MyNetworkTask extends AsyncTask<Void, ConfigRecord, Void> {

        @Override
        protected void onPreExecute() {
            list.clear();
            isRunning = true;
            mCallbacks.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {

            ConfigRecord pkt;
            byte[] buf = new byte[2048];
            int sendCount=0;
            byte[] sendBuffer;

            DatagramPacket pkt_rcv = new DatagramPacket(buf, buf.length);
            DatagramSocket socket = null;

            try {
                InetAddress broadcast = InetAddress.getByName(System.getProperty("broadcast.address", "255.255.255.255"));
                // Created unbound so that setReuseAddress can still take effect before bind.
                socket = new DatagramSocket(null);
                socket.setReuseAddress(true);
                socket.bind(new InetSocketAddress(20034));
                socket.setBroadcast(true);
                socket.setSoTimeout(10);  // short timeout until the first request is sent


                boolean more = true;
                long sendTime, elapsedTime;
                // Backdating by 2000 ms makes the first pass see elapsedTime above 1999 and send
                // immediately.
                sendTime = System.currentTimeMillis() - 2000;
                while (more) {
                    try {
                        socket.receive(pkt_rcv);
                        // Records the sender's raw IPv4 bytes alongside the payload.
                        pkt = new ConfigRecord(pkt_rcv.getData(), pkt_rcv.getAddress().getAddress());
                        if (pkt.IsRecordType("NETB", 'R')) publishProgress(pkt);
                    } catch (SocketTimeoutException ste) {
                        // ignore
                    } catch (Exception e) {
                        // Probably closing the socket
                        e.printStackTrace();
                        more = false;
                    }
                    // Timeline: the first pair is sent at 0 ms and the second after more than 1999
                    // ms; the loop then ends more than 2000 ms after that, roughly four seconds in
                    // total.
                    if (sendCount < 2) {
                        elapsedTime = System.currentTimeMillis() - sendTime;
                        if (elapsedTime > 1999) {
                            // Once a request is out, each receive blocks up to 500 ms instead of
                            // 10, so the loop does not spin while waiting.
                            socket.setSoTimeout(500);  //Set timeout to .5 seconds
                            sendBuffer = hexStringToByteArray("4255524E52");
                            socket.send(new DatagramPacket(sendBuffer, sendBuffer.length, broadcast, 20034));
                            sendBuffer = hexStringToByteArray("4255523256");
                            socket.send(new DatagramPacket(sendBuffer, sendBuffer.length, broadcast, 20034));
                            sendCount++;
                            sendTime = System.currentTimeMillis();
                        }

                    } else {
                        elapsedTime = System.currentTimeMillis() - sendTime;
                        if (elapsedTime > 2000) {  // 2 seconds to recieve your response.
                            more = false;
                        }
                    }

                    if (isCancelled()) more = false;

                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally{
                if (socket != null){
                    socket.close();
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(ConfigRecord... values) {

            // add record to the end of the list
            boolean needToAddFIP = true, needToAddNIP = true;
            // Walking backwards keeps the indices still to be visited valid after list.remove(i).
            for (int i = list.size() - 1; i >= 0; i--) {
                if (Arrays.equals(list.get(i).core_mac_address,values[0].core_mac_address)) {
                    // itemType 0 marks the FIP entry and 1 the NIP entry. When several entries
                    // share a MAC, the flags set by the lowest-index match win.
                    if (list.get(i).itemType == 0) {
                        // Both FIP and NIP are passed through.  Compare whether they are the same addresses
                        // Only add the FIP if different and NIP
                        // if the NIP is the same but different status, add that separately
                        needToAddFIP = false;
                        // An FIP entry whose interface type is nonzero is replaced once a reply
                        // with interface type 0 arrives.
                        if ((list.get(i).typeOf_if) != 0 && values[0].typeOf_if == 0) {
                            // Need to have both FIP and NIP
                            list.remove(i);
                            needToAddFIP = true;
                        }
                    } else {
                        if (list.get(i).typeOf_if == values[0].typeOf_if) {
                            // Need to check for IP address change

                            if (values[0].from_ip_Addr[0] == values[0].m_dwIP_used[0] &&
                                    values[0].from_ip_Addr[1] == values[0].m_dwIP_used[1] &&
                                    values[0].from_ip_Addr[2] == values[0].m_dwIP_used[2] &&
                                    values[0].from_ip_Addr[3] == values[0].m_dwIP_used[3]) {

                                if (list.get(i).from_ip_Addr[0] != list.get(i).m_dwIP_used[0] ||
                                        list.get(i).from_ip_Addr[1] != list.get(i).m_dwIP_used[1] ||
                                        list.get(i).from_ip_Addr[2] != list.get(i).m_dwIP_used[2] ||
                                        list.get(i).from_ip_Addr[3] != list.get(i).m_dwIP_used[3]) {
                                    // Record changed - need to add it
                                    list.remove(i);
                                    needToAddNIP = true;
                                } else {
                                    needToAddNIP = false;
                                }
                            } else {
                                // A reply whose source differs from its IP in use is dropped when
                                // an entry of the same interface type exists.
                                needToAddNIP = false;
                            }

                        }

                    }
                }
            }
            if (needToAddFIP) {
                ConfigRecord t;
                // This is a separate ConfigRecord, so setting type 0 on it leaves values[0] free
                // to become the NIP entry.
                t = new ConfigRecord(values[0]);
                t.SetItemType(0);
                list.add(t);
            }

            if (needToAddNIP) {
                values[0].SetItemType(1);
                list.add(values[0]);
                // Sorting happens only after an NIP add; an FIP-only add stays at the end of the
                // list.
                Collections.sort(list, new ConfigRecord.CompId());
            }

            // The argument is always 0; listeners learn only that the list changed.
            mCallbacks.onProgressUpdate(0);

        }

        @Override
        protected void onCancelled() {
            // After cancel() and a new start(), the newer task owns isRunning and the callbacks.
            if (mTask != null) return;
            mCallbacks.onCancelled();
            isRunning = false;
        }

        @Override
        protected void onPostExecute(Void result) {
            mCallbacks.onPostExecute();
            // Cleared after the callback, so the activity still sees isRunning as true while it
            // handles completion.
            isRunning = false;
        }

    }
}
