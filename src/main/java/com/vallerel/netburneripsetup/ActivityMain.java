/*
 * Shows the main screen for finding Netburner devices: a scan icon and spinner that start or stop
 * a search, a list of found records, and a status text. A TaskFragmentMain, found by tag or newly
 * added, owns the search state (isRunning) and the shared record list, which the list adapter
 * shows directly. The fragment reports progress through the TaskCallbacks methods here, which swap
 * the icon and spinner, refresh the adapter and set the status text. Tapping a row opens a dialog
 * built from that ConfigRecord, with buttons that serialise it as hex into an intent for a
 * settings or update activity. A successful result from those activities empties the list and asks
 * for a re-scan.
 */
package com.vallerel.netburneripsetup;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ActivityMain extends FragmentActivity implements TaskFragmentMain.TaskCallbacks, AdapterView.OnItemClickListener{
	TaskFragmentMain mTaskFragment;    
	private static final String TAG_TASK_FRAGMENT = "main_task_fragment";

	ProgressBar spinner;
	ImageView imgScannerIcon;
	ImageView imgVallerelDesign;
	
	TextView textLog;
	
	ListView listView;
	CustomListViewAdapter adapter;
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		setTitle(R.string.app_name_long);
		// This must run before setContentView, because Android refuses window features once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE); // Hides title bar

		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// When the launcher starts the app while this activity is already in a running task, the
		// new instance closes itself so the existing screen is shown instead of a second copy.
		if (!isTaskRoot()) {
			Intent intent = getIntent();
			String intentAction = intent.getAction();
			if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) 
					&& intentAction != null && intentAction.equals(Intent.ACTION_MAIN)) {
				finish();
				return;
			}
		}
		
		spinner = (ProgressBar) findViewById(R.id.SpinningIcon);
		imgScannerIcon = (ImageView) findViewById(R.id.ScannerIcon);
		
		imgScannerIcon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ToggleScanning();
			}
		});
		
		spinner.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ToggleScanning();
			}
		});
		
		imgVallerelDesign = (ImageView) findViewById(R.id.logo_image);
		
		textLog = (TextView) findViewById(R.id.textLog);

		listView = (ListView) findViewById(R.id.list);
		
		// Find the retained fragment on activity restarts
	    FragmentManager fm = getSupportFragmentManager();
	    // The fragment is looked up by tag so that a fragment already held by the FragmentManager,
	    // with its list and running state, is reused rather than a second one being added.
	    mTaskFragment = (TaskFragmentMain) fm.findFragmentByTag(TAG_TASK_FRAGMENT);	              

	    if(mTaskFragment == null) {	    			    			
		    	// Create the fragment
		    	mTaskFragment = new TaskFragmentMain();
		    	fm.beginTransaction().add(mTaskFragment, TAG_TASK_FRAGMENT).commit();
	    } else {
	    	// Same rule as onProgressUpdate: with more than two records the logo would crowd the
	    	// list, so it stays hidden after a restart too.
	    	if (mTaskFragment.list.size() > 2) {
    			imgVallerelDesign.setVisibility(View.GONE);
    		}
	    }   		               
	      
		// The icons are set from the fragment's state so a screen rebuilt during a scan still
		// shows the spinner.
		if (mTaskFragment.isRunning) {
			imgScannerIcon.setVisibility(View.GONE);
			spinner.setVisibility(View.VISIBLE);
		} else {
			// Search complete

			if (mTaskFragment.list.isEmpty()) {
				// display message
				textLog.setText("Search finished\r\nNo Netburner devices found.");
			} 
	    } 
		
	  	// initialize adapter
    	adapter = new CustomListViewAdapter(this, mTaskFragment.list);
    	
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    	    	   
	} // end of - onCreate()
              
   
	/**
	 * Both the scan icon and the spinner call this, so one tap starts a search and a second tap on
	 * the spinner cancels it.
	 */
	public void ToggleScanning() {
		if (mTaskFragment.isRunning)
    		mTaskFragment.cancel();
    	else {
    		mTaskFragment.start(); 
    	}		
	}
		
	
    public void onPreExecute() {
			imgScannerIcon.setVisibility(View.GONE);
			spinner.setVisibility(View.VISIBLE);
			
			textLog.setText("Searching for Netburner devices...");
			textLog.setVisibility(View.VISIBLE);
    }       
          
	/**
	 * The percent value is not used; each call only hides the status text, redraws the rows from
	 * the shared list and hides the logo once there are at least three records.
	 */
	public void onProgressUpdate(Integer percent) {    	
    	textLog.setVisibility(View.GONE);

		adapter.notifyDataSetChanged();
    		
		// check to see if we should display the Vallerel design background
		if (mTaskFragment.list.size() > 2) {
			imgVallerelDesign.setVisibility(View.GONE);	
		}							
    }    


    /**
     * Cancelling and finishing restore the same icons; they differ only in the message shown when
     * nothing was found.
     */
    public void onCancelled() {
		spinner.setVisibility(View.GONE);
        imgScannerIcon.setVisibility(View.VISIBLE);
    	
				if (mTaskFragment.list.isEmpty()) {
    	    		// display message
    	    		textLog.setText("Search canceled\r\nNo Netburner devices found.");
    	    	}
    } 
     
    public void onPostExecute() {
		spinner.setVisibility(View.GONE);
        imgScannerIcon.setVisibility(View.VISIBLE);
    	
    	if (mTaskFragment.list.isEmpty()) {
	    		// display message
	    		textLog.setText("Search finished\r\nNo Netburner devices found.");
	    	}
    }
	
    protected final char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * Writes two upper-case hex digits per byte for the first numberOfBytes bytes, clamped to the
     * array length; for bytes {0x0A, (byte)0xFF} and a count of 6 it returns "0AFF".
     */
    public String byteArrayToHexString(byte[] ba, int numberOfBytes) {
    		if (numberOfBytes > ba.length) {
    			numberOfBytes = ba.length;
    		}
    	
		char[] hexChars = new char[numberOfBytes * 2];
	    for ( int j = 0; j < numberOfBytes; j++ ) {
	        // Masking with 0xFF turns a negative byte into 0 to 255, so -1 becomes 255 and the
	        // shift by 4 gives a valid index 15 rather than a negative one.
	        int v = ba[j] & 0xFF;
	        hexChars[j * 2] = hexArray[v >>> 4];
	        hexChars[j * 2 + 1] = hexArray[v & 0x0F];
	    }
		return new String(hexChars);
	}
    
    /**
     * The dialog button listeners read this field when clicked rather than capturing the row, so
     * it holds whichever record was tapped last.
     */
    ConfigRecord SelectedCR;

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		SelectedCR = mTaskFragment.list.get(position);

		// Records with itemType 0 are boot loader responses; any other value is treated as a
		// network interface.
		if (SelectedCR.itemType == 0) {
			// one of the boot loader responses was clicked
			String boot_loader_data = "Application: ";
			boot_loader_data += SelectedCR.getDesc();				
			boot_loader_data += "\n\nSerial # ";				
			boot_loader_data += byteArrayToHexString(SelectedCR.core_mac_address, 6);			
			
			// Monitor port, baud, boot delay, boot message and flag lines are only added when
			// typeOf_if is 0, and only then is the module settings button offered.
			if (SelectedCR.typeOf_if == 0) {
				boot_loader_data += "\nMonitor Port: UART";
				boot_loader_data += SelectedCR.ser_port;
				boot_loader_data += "\nBaud Rate: " + SelectedCR.baud_rate + " bps"; 
				boot_loader_data += "\nBoot delay: " + SelectedCR.wait_seconds + " second"; 
				if (SelectedCR.wait_seconds != 1) {
					boot_loader_data += "s";
				}     

				boot_loader_data += "\nBoot Message: ";
				if (SelectedCR.m_q_boot == 1) {
					boot_loader_data += "Silent";
				} else {
					boot_loader_data += "On";
				}
				
				boot_loader_data += "\nWatchdog: ";
				// Bit 0 of m_Flags is the watchdog setting; bit 1, checked below only for MOD5441X
				// modules, selects switched or separate Ethernet.
				if ((SelectedCR.m_Flags & 0x01) == 1) {
					boot_loader_data += "Enabled";
				} else {
					boot_loader_data += "Disabled";
				}
				
				if (SelectedCR.moduleName.equals("MOD5441X")) {
					boot_loader_data += "\nDual Wired Ethernet: ";
					if ((SelectedCR.m_Flags & 0x02) == 2) {
						boot_loader_data += "Switched";
					} else {
						boot_loader_data += "Separate";
					}
				}
			} // end of - if (SelectedCR.typeOf_if == 0) {
			
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog.setTitle(SelectedCR.getTitle()); 
			alertDialog.setMessage(boot_loader_data);
			
			// Setting positive "Change Settings" button
			if (SelectedCR.typeOf_if == 0) {
				alertDialog.setPositiveButton("Change Settings", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(getBaseContext(), ActivitySettingsModule.class);
						// The record goes to the next activity as a hex string of its ToByteArray
						// bytes; all three launches use request code 1, which onActivityResult
						// does not check.
						intent.putExtra("SelectedCR", SelectedCR.byteArrayToHexString(SelectedCR.ToByteArray()));
						intent.putExtra("moduleName", SelectedCR.moduleName);
						startActivityForResult(intent, 1);		            	
		            }
		        });
			}
			
			alertDialog.setNeutralButton("Load Application", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	            		ConfigRecord crLoadApp = new ConfigRecord(SelectedCR);
	            		// The update activity receives a copy whose IP-used field is set to
	            		// from_ip_Addr, the address the response came from, while SelectedCR keeps
	            		// its own value.
	            		crLoadApp.m_dwIP_used = crLoadApp.from_ip_Addr;
	            		
	            		Intent intent = new Intent(getBaseContext(), ActivityUpdateApp1.class);
	        			intent.putExtra("SelectedCR", crLoadApp.byteArrayToHexString(crLoadApp.ToByteArray()));
	        			startActivityForResult(intent, 1);
	            }
	        });
			
			// setting negative "Close" button 
			alertDialog.setNegativeButton("Close", null);

			// displaying the alert dialog 
			alertDialog.show(); 
		} else {
			// one of the interfaces was clicked
			String ethernet_data;   
			
			// An all-zero configured address means the IP is not static; the address actually in
			// use then tells Auto IP from DHCP.
			if (SelectedCR.ip_Addr[0] == 0 &&
					SelectedCR.ip_Addr[1] == 0 &&
					SelectedCR.ip_Addr[2] == 0 && 
					SelectedCR.ip_Addr[3] == 0) {
				// is DHCP or Auto IP
		        if(SelectedCR.m_dwIP_used[0] == -87 && SelectedCR.m_dwIP_used[1] == -2) {
		        	ethernet_data = "IP Configuration: " + "Auto IP";
		        } else {
		        	ethernet_data = "IP Configuration: " + "DHCP";
		        }
			} else {
				ethernet_data = "IP Configuration: " + "Static IP";
			}

			ethernet_data += "\nIP Address: " + SelectedCR.ToIPAddress(SelectedCR.m_dwIP_used);
			ethernet_data += "\nSubnet Mask: " + SelectedCR.ToIPAddress(SelectedCR.m_dwMASK_used);
			ethernet_data += "\nGateway: " + SelectedCR.ToIPAddress(SelectedCR.m_dwGate_used);
			ethernet_data += "\nDNS: " + SelectedCR.ToIPAddress(SelectedCR.m_dwDNS_used);			
			ethernet_data += "\nMAC Address: " + byteArrayToHexString(SelectedCR.mac_address, 6);	

			if (SelectedCR.typeOf_if == 1) {
				ethernet_data += "\nSSID = " + SelectedCR.wifiSSID;							
			}
						
			String connectionTitle;				
			// typeOf_if 1 is wireless and 2 is the second Ethernet port; any other value,
			// including 0, is titled Ethernet 1.
			if (SelectedCR.typeOf_if == 1) {
				connectionTitle = "Wireless";
			} else if (SelectedCR.typeOf_if == 2) {
				connectionTitle = "Ethernet 2";
			} else {
				connectionTitle = "Ethernet 1";
			}
			
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog.setTitle(connectionTitle); 
			alertDialog.setMessage(ethernet_data);
			
			// Setting positive "Change Settings" button
			alertDialog.setPositiveButton("Change Settings", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(getBaseContext(), ActivitySettingsInterface.class);
					intent.putExtra("SelectedCR", SelectedCR.byteArrayToHexString(SelectedCR.ToByteArray()));
					startActivityForResult(intent, 1);		            	
	            }
	        });
												
			if((SelectedCR.m_dwIP_used[0] != 0) || 
					(SelectedCR.m_dwIP_used[1] != 0) || 
					(SelectedCR.m_dwIP_used[2] != 0) || 
					(SelectedCR.m_dwIP_used[3] != 0)) {
				
				alertDialog.setNeutralButton("Open Web Browser", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		            		String webpage = "http://" + SelectedCR.ToIPAddress(SelectedCR.m_dwIP_used);

							Intent urlIntent = new Intent(Intent.ACTION_VIEW);
							urlIntent.setData(Uri.parse(webpage));
							startActivity(urlIntent);
		            }
		        });										
			}
						
			// setting negative "Close" button 
			alertDialog.setNegativeButton("Close", null);

			// displaying the alert dialog 
			alertDialog.show();				
		}		
	}       

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    
        // Make sure the request was successful
        if (resultCode == RESULT_OK) {
        		// Any successful change may reboot the device and change its addresses, so the
        		// stale list is emptied and the user is asked to scan again.
        		mTaskFragment.list.clear();
        		adapter.notifyDataSetChanged();
			// display message
			textLog.setText("Changes were made to a device in this list. Wait a few seconds for the device to boot, then re-scan for devices.");
			textLog.setVisibility(View.VISIBLE);	        	 
        }
	}
}
