package com.vallerel.netburneripsetup;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * This Fragment manages a single background task and retains itself across
 * configuration changes.
 */
public class TaskFragmentSendConfig extends Fragment 
{
    /**
     * Callback interface through which the fragment will report the
     * task's progress and results back to the Activity.
     */
    interface TaskCallbacks 
    {
        void onPreExecute();
        void onProgressUpdate(Integer progress);
        void onCancelled();
        void onPostExecute();
    }

    private TaskCallbacks mCallbacks;
    public boolean isRunning;
    public boolean hasStarted = false;
    public boolean hasFinished = false;    

    /**
     * Hold a reference to the parent Activity so we can report the
     * task's current progress and results. The Android framework 
     * will pass us a reference to the newly created Activity after 
     * each configuration change.
     */
    @Override
    public void onAttach(Activity activity) 
    {
        super.onAttach(activity);
        if (!(activity instanceof TaskCallbacks)) 
        {
            throw new IllegalStateException("Activity must implement the TaskCallbacks interface.");
        }

        // Hold a reference to the parent Activity so we can report 
        // the task's current progress and results. The Android 
        // framework will pass us a reference to the newly created 
        // Activity after each configuration change. 
        mCallbacks = (TaskCallbacks) activity;
    }

    /**
     * This method will only be called once when the retained Fragment is 
     * first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        // Retain this fragment across configuration changes.
        setRetainInstance(true);
    }

    @Override
    public void onDestroy() 
    {
        super.onDestroy();
    }

    /**
     * Start the background task with record containing packet data.
     * @param ConfigRecord record - packet to send.
     */
    public void start(ConfigRecord record) 
    {
        if (!isRunning) 
        {
            // Send the configuration on a background thread.
            // AsyncTask runs each instance only once, so a new task is built per send; the
            // isRunning check above blocks a second send until onPostExecute or onCancelled clears
            // it.
            new MyNetworkTask().execute(record);
            // Set here as well as in onPreExecute so a repeated start() on the UI thread sees the
            // flag at once, whatever order execute() and the callback take.
            isRunning = true;
        } 
    }    

    /**
     * A threads class for connecting a UDP Client to send data to a UDP Server.
     */
    public class MyNetworkTask extends AsyncTask<ConfigRecord, Void, Void>
    {   
        /**
         * onPreExecute UDP Client Thread
         */
        @Override
        protected void onPreExecute() 
        {
            mCallbacks.onPreExecute();
            isRunning = true;
            hasStarted = true;
        }

        /**
         * onDoInBackground UDP Client Thread
         * @param ConfigRecord... configData - configuration data 
         */
        @Override
        protected Void doInBackground(ConfigRecord... configData) 
        {
            DatagramSocket sock = null;
            InetAddress broadAddr = null;

            try 
            {
                broadAddr = InetAddress.getByName(System.getProperty("broadcast.address", "255.255.255.255"));
                // Binds the fixed local port 20034, the same port the packet goes to, with reuse set
                // before the bind so that it can share the port; if the bind fails, the send is
                // skipped, with only a logged stack trace.
                sock = new DatagramSocket(null);
                sock.setReuseAddress(true);
                sock.bind(new InetSocketAddress(20034));
                sock.setBroadcast(true); 
                // This socket only sends and never receives, so the one-second timeout has no
                // effect on the send below.
                sock.setSoTimeout(1000);   
            
                // Only the first record is sent; any further arguments are ignored.
                byte[] sendMessage = configData[0].ToByteArray();
                DatagramPacket sendPacket = new DatagramPacket(sendMessage, sendMessage.length, broadAddr, 20034);    
                sock.send(sendPacket);
            }
            catch (Exception ex)
            {  
                // Every failure, whether resolving, binding or sending, ends here, and
                // onPostExecute still runs as if the send succeeded.
                ex.printStackTrace();
            }
            finally
            {
                // The socket may be null when the constructor threw, so close only when it was
                // created, which frees port 20034 for the next send.
                if(sock !=null)
                    sock.close();  
            }

            return null;
        }
        
        /**
         * onProgressUpdate UDP Client Thread
         * @param Void... progress - Void data
         */        
        @Override
        protected void onProgressUpdate(Void... progress) 
        {
            // This never fires, since doInBackground never calls publishProgress.
            mCallbacks.onProgressUpdate(0);
        }
        
        /**
         * onCancelled UDP Client Thread
         */          
        @Override
        protected void onCancelled() 
        {
            mCallbacks.onCancelled();
            isRunning = false;
            hasFinished = true;
        }
        
        /**
         * onPostExecute UDP Client Thread
         * @param Void result - Void data
         */              
        @Override
        protected void onPostExecute(Void result) 
        {
            // mCallbacks is the Activity most recently attached, so after a configuration change
            // the result goes to the new Activity.
            mCallbacks.onPostExecute();
            isRunning = false;
            hasFinished = true;
        }    
    }
}
