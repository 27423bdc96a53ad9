/*
 * Uploads a firmware image read from an S19 file to a device over UDP. The work runs in an
 * AsyncTask owned by a retained fragment, and progress is reported to the host activity. The task
 * reads the file, picks a random 32-bit session number, binds a socket and sends a start packet.
 * It then loops on receive. Each reply goes to ProcessPacket and each 250 ms receive timeout goes
 * to OnTimeOut. Both of these change the shared state and address fields and call SendPacket,
 * which builds the next packet only from those fields. Published progress is either an Integer
 * percent or a String status line; both are stored in public fields before the activity callback
 * runs.
 */
package com.vallerel.netburneripsetup;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Random;

/**
 * Retained fragment that runs one upload at a time and keeps its results in public fields, so the
 * activity can read them again after it is recreated.
 */
public class TaskFragmentSendApp extends Fragment 
{
	// Extension of the NetBurner raw UDP update protocol with acknowledgements and retries added.
	
	// -----------------------------------------------------------
	private static final int UDP_NETBURNER_ID_PORT = 20034;
	/**
	 * Key written into every outgoing header and required at offset 0 of every received datagram;
	 * a datagram with any other key is dropped as a BadNBPacketException.
	 */
	private static final long VERIFY_FROM_PC_TO_NDK = 1112887886L;

	/**
	 * Once the count of consecutive resends without a matching reply goes above this, the session
	 * ends as TimedOut; in the Starting state the limit is two resends instead.
	 */
	private static final int MAX_RETRY = 9;
	// initial timeout, counted in socket receive timeouts
	private static final int FIRST_DEF_TIMEOUT = 20;
	
	// --- Update actions
	private static final int UPDATE_ACTION_START = 1;
	private static final int UPDATE_ACTION_DATA = 2;
	private static final int UPDATE_ACTION_EXECUTE = 3;
	private static final int UPDATE_ACTION_REBOOT = 4;
	
	// UPDATE ACK types
	private static final int AUTO_ACK = 0;
	private static final int AUTO_AUTH_NEEDED = 1;
	private static final int AUTO_AUTH_FAILED = 2;
	private static final int AUTO_NO_MEM = 3;
	private static final int AUTO_NP_SHUTDOWN = 4;
	private static final int AUTO_RECORD_MISMATCH = 5;
	private static final int AUTO_CSUM_FAILED = 6;
	private static final int AUTO_OUT_OF_SEQ = 7;
		
    /**
     * Session states. ProcessPacket and OnTimeOut change the state, and SendPacket chooses the
     * packet from it; TimedOut, Complete and AuthFailed end the receive loop, with AuthFailed also
     * used for checksum, memory and shutdown errors.
     */
    private enum update_state
	{
	    Starting,
	    NeedPassword,
	    AuthFailed,	
	    SendingData,
	    Programming,
	    RebootWait,
	    Complete,
	    TimedOut
	};
	
	
	// --- End Update actions
	private static final int MAX_DATA_BLOCK = 470;
	
	// -----------------------------------------------------------
	
	public boolean isRunning = false;
	/**
	 * Together with isRunning, these flags let the activity tell apart not started, running and
	 * finished.
	 */
	public boolean hasStarted = false;
	public boolean hasFinished = false;
    /**
     * Stays -1 until the first Integer progress value arrives; after that it holds 0 to 100.
     */
    public int PercentComplete = -1;
    /**
     * Each String progress value is appended to this text on a new line.
     */
    public String StatusText = "";

	/**
	 * Callback interface through which the fragment can report the task's
	 * progress and results back to the Activity.
	 */
	interface TaskCallbacks {
	    void onPreExecute();
	    void onProgressUpdate(Integer percent);
	    void onCancelled();
	    void onPostExecute();
	}
	
	/**
	 * Set in onAttach; it may be null, so every callback call checks for that first.
	 */
	private TaskCallbacks mCallbacks;

	InetAddress m_Device_Address;	
	
	S19Blob	m_ConvertedS19;
	
	DatagramSocket m_ds = null;
	
	// used to keep track of which attempt we are currently on
	int m_nRetries;
	/**
	 * Counted in 250 ms receive timeouts. SendPacket loads it and OnTimeOut counts it down to zero
	 * before a resend.
	 */
	long m_nTimeOutCount;
	/**
	 * The value m_nTimeOutCount was last loaded with. The ticks used before an ACK arrived are
	 * this value minus the remaining count.
	 */
	long  m_nLastInterval;
	/**
	 * Ticks measured from a data send to its ACK; it stays 0 until the first measured ACK, so
	 * CalcTimeOut returns 4 until then.
	 */
	long  m_nLastRTT;
	int m_nOutOfOrder;
	/**
	 * Highest retry count reached during the session, kept as statistics only.
	 */
	int m_nMaxRetry;
	
	update_state m_eState;
	/**
	 * Address the next data block starts from. The device's ACK or out-of-sequence replies set it,
	 * so a rejected or lost block is sent again from there.
	 */
	long m_dwCurrent_sent_addr;
	long
	m_dwCurrent_acked_addr;
	long
	m_dwExpectedNextAck;         
	
	/**
	 * Masked to 32 bits before use, because it travels as a 4-byte header field and ExtractDWord
	 * reads it back as an unsigned value from 0 to 4294967295.
	 */
	long
	m_dwRandomValue;
	
	/**
	 * Start address and byte length of the image; the end address, base plus length, decides when
	 * the last block and the reboot step come.
	 */
	long
	m_dwBaseAddress;
	long
	m_dwRecordLen;
	
	String m_FileName;
	String m_UserName;
	String m_PassWord;

	@Override
    public void onAttach(Activity activity) 
    {
        super.onAttach(activity);
        // The activity is cast to the callback type here, so an activity without it fails at once
        // rather than later in a callback.
        if( !(activity instanceof TaskCallbacks)) 
        {
            throw new IllegalStateException
                    ("Activity must implement the TaskCallbacks interface.");
        }

        mCallbacks = (TaskCallbacks) activity;
    }
    
	/**
	 * This method will only be called once when the retained
	 * Fragment is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The fragment instance survives activity recreation, so the running task and its fields
		// stay the same; onAttach then sets mCallbacks to the new activity.
		setRetainInstance(true);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	public void start(ConfigRecord m)
	{
		// Stops a second upload while one runs; isRunning is set again in onPreExecute, which
		// AsyncTask runs within execute.
		if( !isRunning) 
		{
            new MyNetworkTask().execute(m);
            isRunning = true;
		}
	}

	// -----------------------------------------------------------		                
	public class MyNetworkTask extends AsyncTask<ConfigRecord, Object, Void>
	{	
		
		// -----------------------------------------------------------		                
		// Data Gram format for updates
		class  NB_Update_DataGramRecord
		{
			// The ID key indicates that the packet is an
			// auto-upgrade packet.  It will be a fixed value, never changing 
			long  dwIdKey;
	
			// For auto upgrade packets, auto-upgrade is indicated by the byte below being set to 'A'. 
			// i.e. 0x41
			int  bNetBurnerPktType;   // will always be 0x41 for auto-upgrade packets
	
			// For packets sent to the netburner indicates the type of upgrade action 
			// For responses indicates the ack type (AUTO_*).
			int  bAction;
			/**
			 * Extra header bytes at offsets 6 and 7; outgoing packets always send them as zero.
			 */
			int  bExtra1;
			int  bExtra2;
			
			long  Random_Record_Num;     // Number used to id records in order not to mix sessions
			long  dwAddressOfThisRecord; // Address location of where to deposit data
			long  dwThisLen;                 // Number of bytes in this data record.
			byte[] bData;
			
			/**
			 * Thrown for a datagram shorter than the 20-byte header or with the wrong ID key; the
			 * receive loop ignores it.
			 */
			class BadNBPacketException extends Exception 
		    { 
		    	public String toString()
		    	{
		    		return "BadNBPacketException";
		    	}
		    }

			// --------------------------------------------
			final int ExtractByte(byte[] Data, int loc)
			{
				// Java bytes are signed, so adding 256 to a negative value gives 0 to 255; for
				// example -56 becomes 200.
				int x = Data[loc];
				if(x<0)
					x+=256;
				return x;
			}
			
			// big-endian 32-bit value
			final long ExtractDWord(byte[] Data, int loc)
			{
				// The first byte is shifted up after three more bytes have been added, so it ends
				// as the top byte: bytes 01 02 03 04 give 0x01020304.
				long Num;

				Num=(long)ExtractByte(Data, loc++)<<8;
				Num+=ExtractByte(Data, loc++);
				Num<<=8;
				Num+=ExtractByte(Data, loc++);
				Num<<=8;
				Num+=ExtractByte(Data, loc++);

				return Num;
			}

			// --------------------------------------------
			NB_Update_DataGramRecord(DatagramPacket d) throws BadNBPacketException
			{
				// The offsets read below assume the packet data starts at offset 0 of its buffer,
				// which is how the receive loop builds its packet.
				byte[] Data = d.getData();
				
				int DPLen = d.getLength();
				if(DPLen<20)
					throw (new BadNBPacketException());

				 dwIdKey = 0; 
				 bNetBurnerPktType = 0; 
				 bAction = 0;  
				 bExtra1 = 0; 
				 bExtra2 = 0; 
				 Random_Record_Num = 0;       
				 dwAddressOfThisRecord = 0;   
				 dwThisLen = 0; 
				 bData = null;			 
				
				dwIdKey = ExtractDWord(Data, 0);  
				bNetBurnerPktType = ExtractByte(Data, 4);  
				bAction = ExtractByte(Data, 5);  
				bExtra1= ExtractByte(Data, 6);  
				bExtra2 = ExtractByte(Data, 7);  
				Random_Record_Num = ExtractDWord(Data, 8);  
				dwAddressOfThisRecord = ExtractDWord(Data, 12);
				dwThisLen = ExtractDWord(Data, 16);
				// The payload is every byte after the 20-byte header and may be empty; dwThisLen
				// is read from the header and not compared with it.
				bData = Arrays.copyOfRange(Data, 20, DPLen);
				
				// The key is checked only after all fields are parsed, so a packet with a wrong
				// key throws here.
				if(dwIdKey!=VERIFY_FROM_PC_TO_NDK)
					throw (new BadNBPacketException());
			}

			// --------------------------------------------
			// -----------------------------------------
			void StuffOneByte(byte[]Data, int byteval, int Loc)
			{
				// Values from 128 to 255 are moved into the signed byte range with the same bit
				// pattern; for example 200 becomes -56, which is stored as 0xC8.
				if(byteval>= 0x80)
					byteval-=256;
				Data[Loc]=(byte)byteval;
			}
			
			// -----------------------------------------
			void StuffDWData(byte[] Data, long dwval, int Loc)
			{
				// For a value with the top bit set, the masked int is negative and the arithmetic
				// shift gives a negative value such as -128, but the byte cast still keeps the
				// correct low 8 bits.
				StuffOneByte(Data,(int)(dwval & 0xff000000)>>24, Loc++);
				StuffOneByte(Data,(int)(dwval & 0xff0000)>>16, Loc++);
				StuffOneByte(Data,(int)(dwval & 0xff00)>>8, Loc);
				Loc++;
				StuffOneByte(Data,(int)(dwval & 0xff), Loc++);
			}
			
			// -----------------------------------------
			void StuffBytes(byte[] Data, byte[] theData, int Loc)
			{
				if(theData!=null)
					System.arraycopy(theData, 0, Data, Loc, theData.length);
			}		
			
			// --------------------------------------------
			void SendTo(DatagramSocket ds, InetAddress Dest_Address) throws IOException
			{
				// The header is 20 bytes: key, type, action, two extra bytes, then session,
				// address and length words. A packet without a payload is padded to 24 bytes with
				// four zero bytes.
				int size;
				
				if(bData!=null)
					size = 20+bData.length;
				else
					size = 24;
				
				byte[] Data = new byte[size];
				
				int Loc=0;
				
				StuffDWData(Data, dwIdKey, Loc); Loc+=4;  
				StuffOneByte(Data, bNetBurnerPktType, Loc++); 
				StuffOneByte(Data, bAction, Loc++); 
				StuffOneByte(Data, bExtra1, Loc++); 
				StuffOneByte(Data, bExtra2, Loc++); 
				StuffDWData(Data, Random_Record_Num, Loc); Loc+=4;       
				StuffDWData(Data, dwAddressOfThisRecord, Loc); Loc+=4;  
				StuffDWData(Data, dwThisLen, Loc); Loc+=4; 
				if(bData!=null)
					StuffBytes(Data, bData, Loc); 
				else
				{
					StuffOneByte(Data, 0, Loc++);
					StuffOneByte(Data, 0, Loc++);
					StuffOneByte(Data, 0, Loc++);
					StuffOneByte(Data, 0, Loc++);
				}
					
				// The packet goes to the same port number that the local socket is bound to.
				DatagramPacket dp = new DatagramPacket(Data, size, Dest_Address, UDP_NETBURNER_ID_PORT);
				ds.send(dp);
			}

			
			// --------------------------------------------
			// Constructor used to create packets to send
			// ---------------------------------------------
			NB_Update_DataGramRecord()
			{
				 // Starts with every field zero and no payload; SendPacket fills in the fields.
				 dwIdKey = 0; 
				 bNetBurnerPktType = 0; 
				 bAction = 0;  
				 bExtra1 = 0; 
				 bExtra2 = 0; 
				 Random_Record_Num = 0;       
				 dwAddressOfThisRecord = 0;   
				 dwThisLen = 0; 
				 bData = null;			 
			}
		}
		
		// --------------------------------------------
		
		
				
		// --------------------------------------------
		long CalcTimeOut()
		{
			// The result is a tick count. With no ACK measured yet it is 4 ticks; otherwise it is
			// four times the last round trip, so a 3-tick round trip gives 12.
			if(m_nLastRTT<=0)
				return 4;
			
			return m_nLastRTT*4; 
		}
		// --------------------------------------------
		
		void SendPacket()
		{
			// Any state not listed below, such as TimedOut, still reaches the send at the end with
			// action 0.
			NB_Update_DataGramRecord UP = new NB_Update_DataGramRecord();			
			UP.Random_Record_Num = m_dwRandomValue;
			switch(m_eState)
			{
			case AuthFailed: 
				return;

			case NeedPassword: 	
			{
				UP.bAction = UPDATE_ACTION_START;
				UP.dwAddressOfThisRecord = m_dwBaseAddress;
				UP.dwThisLen=m_dwRecordLen;
				
				// The start packet is resent with a credentials payload only when both strings are
				// set; otherwise it goes with no payload and the timeout counters keep their
				// values.
				if((m_UserName!=null) &&( m_PassWord!=null))
				{
		        	// user name and password, each zero terminated
		        	byte[] userandpass = new byte[m_UserName.length()+m_PassWord.length()+2];
					// Each char is cast to its low 8 bits. User "ab" with password "cd" gives the
					// 6 bytes a b 0 c d 0.
					for(int x=0;x<m_UserName.length();x++)
						userandpass[x]=(byte)m_UserName.charAt(x);
					userandpass[m_UserName.length()]=0;
					int loc=m_UserName.length()+1;
					for(int x=0;x<m_PassWord.length();x++)
						userandpass[loc+x]=(byte)m_PassWord.charAt(x);
					userandpass[loc+m_PassWord.length()]=0;
					
					UP.bData=userandpass;
					
					m_nTimeOutCount = FIRST_DEF_TIMEOUT;  
					m_nLastInterval = FIRST_DEF_TIMEOUT;
				}

				break;
			}
			
			case Starting: 
                UP.bAction = UPDATE_ACTION_START;
				UP.dwAddressOfThisRecord = m_dwBaseAddress;
				UP.dwThisLen=m_dwRecordLen;	
				UP.bData=null;
				m_nTimeOutCount = FIRST_DEF_TIMEOUT;  
				
				break;
				
			case SendingData:
				
				UP.bAction = UPDATE_ACTION_DATA;
				UP.dwAddressOfThisRecord = m_dwCurrent_acked_addr;
				
				// Example: base 0x1000 and length 1000 give blocks at 0x1000 and 0x11D6 of 470
				// bytes each, then at 0x13AC the end is reached early, so the last block is 0x13E8
				// minus 0x13AC, which is 60 bytes.
				if((UP.dwAddressOfThisRecord+MAX_DATA_BLOCK)> (m_dwBaseAddress+m_dwRecordLen))
				{
					// last, possibly short, block
					m_nTimeOutCount = CalcTimeOut();
					m_nLastInterval = m_nTimeOutCount;
					UP.dwThisLen=(m_dwBaseAddress+m_dwRecordLen) - UP.dwAddressOfThisRecord;
				}
				else				
				{					
					UP.dwThisLen=MAX_DATA_BLOCK;
					// This holds only for addresses below base plus 470. The first block at the
					// base address gets the long default, and the block at base plus 470 already
					// uses CalcTimeOut.
					if((UP.dwAddressOfThisRecord+MAX_DATA_BLOCK)<(m_dwBaseAddress+2*MAX_DATA_BLOCK))
					{
						// here we are near the beginning and still don't know how long the timeout is
						// lets make it the initial large value
						m_nLastInterval = FIRST_DEF_TIMEOUT; 
					}						
					else
					{					
						// refresh timeout
						m_nLastInterval = CalcTimeOut();
					}
					m_nTimeOutCount = m_nLastInterval;
					m_dwExpectedNextAck = UP.dwAddressOfThisRecord + UP.dwThisLen; 
				}
                // The block's offset into the blob, taken from its start address; copyOfRange
                // copies exactly dwThisLen bytes.
                long index = UP.dwAddressOfThisRecord - m_dwBaseAddress;
				UP.bData=Arrays.copyOfRange(m_ConvertedS19.Blob, (int)(index), (int)(index + UP.dwThisLen));				
				m_dwCurrent_sent_addr = m_dwCurrent_acked_addr + UP.dwThisLen;
				break;
			case RebootWait:
				UP.bAction = UPDATE_ACTION_REBOOT;
				// The address field marks the end of the image, and the length field carries the
				// blob checksum instead of a byte count.
				UP.dwAddressOfThisRecord = m_dwBaseAddress+m_dwRecordLen;
				UP.dwThisLen = m_ConvertedS19.GetCsum();
				m_nTimeOutCount = FIRST_DEF_TIMEOUT;
				break;
				
			case Programming:
				UP.bAction = UPDATE_ACTION_EXECUTE;
				UP.dwAddressOfThisRecord = m_dwBaseAddress+m_dwRecordLen;
				UP.dwThisLen=m_ConvertedS19.GetCsum();
				m_nTimeOutCount = FIRST_DEF_TIMEOUT;
				break;
				
			case Complete:
				return;
			}
			
			
			try
			{
				// These header fields are written after the switch, so every packet that is sent
				// carries type 'A', the key and the current session number.
				UP.bNetBurnerPktType = 'A';
				UP.dwIdKey=VERIFY_FROM_PC_TO_NDK;
				UP.Random_Record_Num=m_dwRandomValue;

				UP.SendTo(m_ds, m_Device_Address);

			}
			catch(IOException e)
			{
				//oops.... packet lost
			}
		
		}
		// ----------------------------------------------
		void OnTimeOut()
		{
			// No countdown in this state, so a credentials packet that gets no reply is never
			// resent here.
			if(m_eState==update_state.NeedPassword)
				return;

			// The count is reloaded by each SendPacket, so this counts the ticks since the last
			// send. In Starting, two resends 20 ticks apart end the session after about 40 ticks,
			// roughly 10 seconds.
			m_nTimeOutCount--;
			if(m_nTimeOutCount<=0)
			{
				// timed out
				SendPacket();
				m_nRetries++;
				if(m_nRetries>m_nMaxRetry)
					m_nMaxRetry=m_nRetries;
				
				// give up after MAX_RETRY retries, or after two while starting
				if((m_nRetries>MAX_RETRY)||
						(m_eState==update_state.Starting)&&(m_nRetries>=2))
				{						
					// The resend above is made before this check, so the last resend is still sent
					// before the loop ends.
					m_eState = update_state.TimedOut;
					this.publishProgress("Error: Timed out");
				}
			}
		}

		// ----------------------------------------------
		void ProcessPacket(NB_Update_DataGramRecord d)
		{
			// A reply from another session, with a different random number, is reported but
			// changes no state and does not reset the retries.
			if(d.Random_Record_Num!=m_dwRandomValue)
			{
				publishProgress("Error: Record Identifier does not match");
				return;
			}
			
			// Any matching reply counts as contact, so the resend budget starts again from zero.
			m_nRetries = 0;  // reset retries
			
			if(d.bAction==AUTO_RECORD_MISMATCH)
			{
				publishProgress("Error: Returned Update Record Mismatch");
				return;
			}
			
			switch(m_eState)
			{
			
				case SendingData: 
					{
						switch(d.bAction)
						{
							case AUTO_OUT_OF_SEQ: 
							{
								// The device reports the address it expects next, and the block is
								// sent again from there.
								m_dwCurrent_acked_addr = d.dwAddressOfThisRecord;
								m_nOutOfOrder++;
								SendPacket();
								return;
							}
							
							case AUTO_ACK:
							{
									// The ACK address is the device's next expected address; once
									// it reaches base plus length, the whole image has arrived.
									m_dwCurrent_acked_addr = d.dwAddressOfThisRecord;
									if(m_dwCurrent_acked_addr>=(m_dwBaseAddress+m_dwRecordLen))
									{					            
                                        m_eState = update_state.RebootWait;
                                        publishProgress(100);
                   			            publishProgress("Waiting for confirmation...");											
									}
									else
									{
				                        // Example: base 0x1000, length 1000 and an ACK at 0x13AC
				                        // (940 bytes in) give 94 percent.
				                        publishProgress((int)(((m_dwCurrent_acked_addr - m_dwBaseAddress) * 100L) / m_dwRecordLen));
		
										// Round trip in ticks: with an interval of 20 and 17 ticks
										// left when the ACK arrives, it is 3, so CalcTimeOut then
										// gives 12.
										m_nLastRTT = m_nLastInterval - m_nTimeOutCount;
									}
									SendPacket();
									return;
							}					
						}
						
						// Other reply codes in this state are ignored, and the pending timeout
						// will resend.
						break;
					}
				// -------------	
				case RebootWait : 
				case Programming : 
				{		
					switch(d.bAction)
					{
						case AUTO_ACK:
						{
								// complete
								m_eState=update_state.Complete;
                                return;                                
						}
						
						case AUTO_CSUM_FAILED: 
						{
							publishProgress("Error: Download check sum failed");
							// AuthFailed is used here as a final state so the receive loop ends.
							m_eState = update_state.AuthFailed;
							return;
						}
					}
					
					break;
				}
				
				// ---------------
				case NeedPassword: 
				case Starting: 
				{
					switch(d.bAction)
					{
						case AUTO_ACK:
						{
							
							// The state changes before SendPacket below, so that call sends the
							// first data block from the base address.
							m_eState = update_state.SendingData;
							
					        // the device reports its platform name, zero terminated, from offset 4
					        if ((d.bData != null) && (d.bData.length > 5))
					        {
                                int end;
					        	// The device name runs from offset 4 to the first zero byte, or to
					        	// the end of the payload if there is none.
					        	for (end = 4; end < d.bData.length; end++)
					        	{
					        		if (d.bData[end] == 0)
					        			break;
					        	}
					        	
					            String devicePlatform = new String(d.bData, 4, (end - 4));
					            
					            // The check is skipped when the S19 file has no S0 value; a
					            // mismatch ends the loop through the TimedOut state.
					            if((m_ConvertedS19.getS0Value()!=null)&&(!devicePlatform.equals(m_ConvertedS19.getS0Value())))
					            {
					            	publishProgress("Error: Platform Mismatch Device =" + devicePlatform + " S19 =" + m_ConvertedS19.getS0Value() );
					            	m_eState = update_state.TimedOut;
					            	return;
					            }					            
					        }
					        
							SendPacket();
			
							return;
						}
						
						case AUTO_AUTH_NEEDED:
						{
							// Device is waiting for username/password
							if((m_UserName==null)||(m_PassWord==null))
							{
								publishProgress("Error: Device needs UserName Password");
								m_eState = update_state.AuthFailed;
								return;
							}
							else
							{
								m_eState = update_state.NeedPassword;
								SendPacket();
							}
							
							return;
						}
						
						case AUTO_AUTH_FAILED:
						{
							publishProgress("Error: Username/Password Failed");
							m_eState = update_state.AuthFailed;
							return;
						}
						
						case AUTO_NO_MEM:
						{
							publishProgress("Error: Device is out of Memory");
							m_eState = update_state.AuthFailed;
							return;
						}
						
						case AUTO_NP_SHUTDOWN:
						{
							publishProgress("Error: Device refused to shutdown");
							m_eState = update_state.AuthFailed;
							return;
						}
					}
					
					
					break;
				}
				
			}		
		}
		// --------------------------------------------

		@Override
		protected void onPreExecute()
		{
            // These flags are set on the UI thread before the background work starts.
            isRunning = true;
            hasStarted = true;
            if(mCallbacks != null) {
            	mCallbacks.onPreExecute();
            }			
		}
		
        @Override
        protected Void doInBackground(ConfigRecord... Params)
        {
        	{
        		try
        		{
        			// If the address conversion throws, the error is swallowed here and the task
        			// goes on.
        			m_Device_Address = InetAddress.getByAddress(Params[0].m_dwIP_used);
        		}
        		catch(Exception e)
        		{
        			
        		}
        		
        		m_FileName= Params[0].fileToUpload;
        		m_UserName= Params[0].uploadUsername;
        		m_PassWord= Params[0].uploadPassword;
        		// Read file
 	
	            publishProgress("Reading File...");				        		

	            // Parse the file
	 
	            // Check if valid
	            m_ConvertedS19 = S19Blob.S19FromFile(m_FileName);
	            // File and parse failures end the task before any socket is opened.
	            if(m_ConvertedS19 == null)
	            {
		            publishProgress("Error: Failed to read file.");
	            	return null;  //failed to read file 
	            }
	            
				if(!m_ConvertedS19.IsValid())
	            {
					publishProgress("Error: Failed to parse file.");
				return null;   //failed to parse file  
	            }
					
				m_dwBaseAddress = m_ConvertedS19.BlobStartAddress;
				m_dwRecordLen = m_ConvertedS19.Blob.length;
				
				m_eState = update_state.Starting;
				// Both addresses start at the base, so the first data block is sent from the start
				// of the image.
				m_dwCurrent_acked_addr = m_dwBaseAddress;
				m_dwCurrent_sent_addr = m_dwBaseAddress;
					
				m_dwRandomValue=new Random().nextLong();
				m_dwRandomValue&=0xffffffffL;
				m_nRetries=0;
				m_nOutOfOrder=0;
				m_nMaxRetry=0;
				m_nLastInterval = 0;
				m_dwExpectedNextAck=0;
	            
                publishProgress("Sending Firmware...");	
                
				// --------------------				
	            publishProgress(0);	

        		try
        		{
					// The socket is created unbound so that address reuse can be turned on before
					// it is bound to the device port.
					m_ds = new DatagramSocket(null);
					m_ds.setReuseAddress(true);
					m_ds.bind(new InetSocketAddress(UDP_NETBURNER_ID_PORT));
					// This 250 ms timeout is the tick that OnTimeOut counts.
					m_ds.setSoTimeout(250);						
                    SendPacket();						
                    
                    do 
        			{
        				try
        				{			
        					byte[] incomingData = new byte[1024];
        					DatagramPacket incomingPacket = new DatagramPacket(incomingData, incomingData.length);
        					m_ds.receive(incomingPacket);
        					
        	                // See if the AsyncTask has been cancelled after the above possibly long blocking call
        	                if (isCancelled()) 
        	                {
    							m_ds.close();
        	                    publishProgress("Update Aborted.");
        	                    return null;
        	                }        					
        					// Cancellation is checked after each receive or timeout, so an abort
        					// can take up to one 250 ms tick to be seen.
        					ProcessPacket(new NB_Update_DataGramRecord(incomingPacket));
        				}
        				catch(NB_Update_DataGramRecord.BadNBPacketException e)
        				{
        					// not an update packet (too short, or another ID key): ignored
        				}
        				catch(SocketTimeoutException e)
        				{ 
        	                // See if the AsyncTask has been cancelled after the above possibly long blocking call
        	                if (isCancelled()) 
        	                {
    							m_ds.close();
        	                    publishProgress("Update Aborted.");
        	                    return null;
        	                }        					
        					OnTimeOut();
        				}        				
        			}
                    // The non-short-circuit & gives the same result as && here, since every
                    // operand is a plain comparison.
                    while((m_eState!=update_state.TimedOut)&
        					(m_eState!=update_state.Complete)&
        				(m_eState!=update_state.AuthFailed));
        					
	            }
        		catch (Exception e)
        		{
        			// Any other exception, such as a failure to bind the port, closes the socket
        			// and ends the task with its message.
        			if(m_ds!=null)
						m_ds.close();
					publishProgress("General exception " + e);	
					return null;
        		}
				m_ds.close();

        	}    	

        	return(null);
        }
        
        // ----------------------------------------

        @Override
        protected void onProgressUpdate(Object... values)
        {
        	// Integer values update the percent and String values add a status line; the callback
        	// is always given 0, so the activity reads the public fields.
        	if(values[0] instanceof Integer)	// % Progress update
        		PercentComplete=(Integer) values[0];
        	else if(values[0] instanceof String) 	// Status Progress update
        		StatusText+="\n" + values[0];

        	if(mCallbacks != null) 
        	{
        		mCallbacks.onProgressUpdate(0);
        	}        	
        }

        // ----------------------------------------
        @Override
        protected void onCancelled()
        {
            // Called instead of onPostExecute when the task is cancelled; the status text keeps
            // whatever was published before that.
            isRunning = false;
            hasFinished = true;

        	if(mCallbacks != null) 
        	{
        		mCallbacks.onCancelled();
        	}
    	}
        
        // ----------------------------------------
        @Override
        protected void onPostExecute(Void unused)
        {
            isRunning = false;
            hasFinished = true;
            
        	// The final message is added only on success; error endings leave the last published
        	// error as the final status line.
        	if(m_eState==update_state.Complete)
        		StatusText+="\n\nUpload Complete. Please wait a few seconds for module to reboot.";

        	if(mCallbacks != null) 
        	{
        		mCallbacks.onPostExecute();
        	}
        }

        // ----------------------------------------
    }
            
}
