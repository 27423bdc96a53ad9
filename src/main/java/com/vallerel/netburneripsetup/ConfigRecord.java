package com.vallerel.netburneripsetup;

import java.nio.ByteBuffer;
import java.util.Comparator;

/**
 * Mirrors one UDP config record of 153 bytes, plus the name strings that may follow it and display
 * fields that SetItemType derives.
 */
public class ConfigRecord
{
	public int m_dwKeyValue=0;		//4 key value
	public byte m_bAction=0;	//1 action to do with this record
	public int m_Len=0;			//4 record length
	
	public byte[] ip_Addr={0,0,0,0};	      //4 The IP address
	public byte[] ip_Mask={0,0,0,0};		  //4 The subnet mask
	public byte[] ip_GateWay={0,0,0,0};		  //4 The default gateway
	public byte[] ip_TFTPServer={0,0,0,0};	  //4 The TFTP server 
	public int baud_rate=0;			//4 The baud rate for the serial port
	public byte wait_seconds=0;		//1 Number of seconds for rebooting the module
	public byte bBoot_To_Application=0;	//1 boot to application
	public byte bException_Action=0;    //1 Action to take on exception
	public byte[] m_FileName=new byte[80]; //80 file name field (may also hold "SSID:" and "WEP:" wifi settings)
	public byte[] mac_address={0,0,0,0,0,0};	//6 Ethernet MAC address
	public byte ser_port=0;			  //1 Monitor serial port
	public byte[] ip_DNS={0,0,0,0};		  //4 Primary DNS server
	public byte[] core_mac_address={0,0,0,0,0,0}; //6 Core module MAC address
	public byte typeOf_if=0;              //1 0=core, 1=port 1, 2=port 2
	public byte direct_tx=0;              //1
//EXTENSION for AutoIP (not changeable..)
	public byte[] m_dwIP_used={0,0,0,0};	//4 
	public byte[] m_dwMASK_used={0,0,0,0};  //4
	public byte[] m_dwGate_used={0,0,0,0};  //4
	public byte[] m_dwDNS_used={0,0,0,0};   //4
	public byte[] m_bUnused={0,0};   	   	//2 (unused)
	public byte m_Flags=0;					//1 flags
	public byte m_q_boot=0;					//1
	public short checksum=0;				//2

	////// extended information
	public String moduleName="";
	public String appName="";
	

	public String wifiSSID="";
	public String wifiKey="";

	public String fileToUpload="";
	public String uploadUsername="";
	public String uploadPassword="";

	public byte[] from_ip_Addr={0,0,0,0};
	
	public int itemType=0; // 0=netBurner item, 1+ fileDescription
	
	private int sortWeight=0;

	private int imageId=0;
	private String title="";
	private String description="";

	protected final char[] hexArray = "0123456789ABCDEF".toCharArray();

	/***
	 * Class constructor
	 */
	public ConfigRecord(ConfigRecord r)
	{
		// Arrays are assigned by reference, so this record and r share the same byte arrays.
		// sortWeight, imageId, title and description are not copied, so call SetItemType again.
		from_ip_Addr=r.from_ip_Addr;
		m_dwKeyValue = r.m_dwKeyValue;
		m_bAction = r.m_bAction;
		m_Len = r.m_Len;
		ip_Addr = r.ip_Addr;
		ip_Mask= r.ip_Mask;
		ip_GateWay= r.ip_GateWay;
		ip_TFTPServer = r.ip_TFTPServer;
		baud_rate = r.baud_rate;
		wait_seconds = r.wait_seconds;
		bBoot_To_Application = r.bBoot_To_Application;
		bException_Action = r.bException_Action;
		m_FileName = r.m_FileName;
		mac_address = r.mac_address;
		ser_port = r.ser_port;
		ip_DNS = r.ip_DNS;
		core_mac_address = r.core_mac_address;
		typeOf_if = r.typeOf_if;
		direct_tx = r.direct_tx;
		m_dwIP_used	= r.m_dwIP_used;
		m_dwMASK_used = r.m_dwMASK_used;
		m_dwGate_used = r.m_dwGate_used;
		m_dwDNS_used = r.m_dwDNS_used;
		m_bUnused = r.m_bUnused;
		m_Flags = r.m_Flags;
		m_q_boot = r.m_q_boot;
		checksum = r.checksum;
		
		itemType = r.itemType;
		
		moduleName=r.moduleName;
		appName=r.appName;

		wifiSSID=r.wifiSSID;
		wifiKey=r.wifiKey;

	}
	
	/***
	 * Class constructor
	 * @param pack byte array from UDP packet
	 * @param fromIP IP address from sender (used by 2-ethernet board)
	 */
	public ConfigRecord( byte[] pack, byte[] fromIP )
	{
		// copy local ip address and normal data will follow
		from_ip_Addr = fromIP;
		
		int i, s;
		// ByteBuffer reads big-endian by default, matching putInt/putShort in ToByteArray. A
		// packet shorter than the 153 fixed bytes throws BufferUnderflowException.
		ByteBuffer b = ByteBuffer.wrap(pack);
		m_dwKeyValue = b.getInt();		//4 extract key type
		m_bAction = b.get();	//1 extract action 
		m_Len = b.getInt();		//4 the length again
		
		// Each b.get(array) fills exactly array.length bytes, so the array sizes set the wire
		// layout.
		b.get(ip_Addr);		//4 IP address
		b.get(ip_Mask);		//4 The subnet mask
		b.get(ip_GateWay);		//4 The default gateway
		b.get(ip_TFTPServer);	  //4 The TFTP server 
		baud_rate = b.getInt();			//4 The baud rate for the serial port
		wait_seconds = b.get();		//1 Number of seconds for rebooting the module
		bBoot_To_Application = b.get();	//1 boot to application
		bException_Action = b.get();    //1 Action to take on exception
		b.get(m_FileName); //80 file name field
		b.get(mac_address);		//6 Ethernet MAC address
		ser_port = b.get();			  //1 Monitor serial port
		b.get(ip_DNS);		  //4 Primary DNS server
		b.get(core_mac_address); //6 Core module MAC address
		typeOf_if = b.get();              //1 This interface
		direct_tx = b.get();              // direct
		//AUTOIP additional information
		b.get(m_dwIP_used);	//4
		b.get(m_dwMASK_used);  //4
		b.get(m_dwGate_used);  //4
		b.get(m_dwDNS_used);   //4
		b.get(m_bUnused);   	   	//2 (unused)
		m_Flags = b.get();					//1 flags
		m_q_boot = b.get();					//1
		checksum = b.getShort();				//2

		// module name and application name follow as zero-terminated strings
		for (i=0; i< 100 && b.hasRemaining(); i++)
		{
			byte nc = b.get();
			if (nc==0)
				break;
			moduleName+=(char)nc;
		}		
		// The application name starts right after the module name's terminator and is capped at
		// 256 characters.
		for (i=0; i< 256 && b.hasRemaining(); i++)
		{
			byte nc = b.get();
			if (nc==0)
				break;
			appName+=(char)nc;
		}
		
		// make sure to parse wifi items (if there)
		String s1=new String(m_FileName);
		// Format is "SSID:name" with an optional ",WEP:key", all before the first zero byte. For
		// example "SSID:home,WEP:abc\0" gives wifiSSID "home" and wifiKey "abc".
		i=s1.indexOf("SSID:");
		if (i>=0)
		{
			i+=5; //skip name
			// s marks the end of the used text. Both values are clipped to it so bytes after the
			// terminator are never read.
			s=s1.indexOf(0, i);
			if (s<0) s=s1.length();  //find the zero (if any); decoded text can be shorter than the field
			int s2=s1.indexOf(",", i);
			if (s2<0) s2=m_FileName.length; //find the comma (if any)
			if (s2>s) s2=s; //make sure not in next field
			
			// now really extract the SSID name
			wifiSSID=s1.substring(i, s2);
			
			// only look for the wifi key if there is an SSID name
			i=s2; //continue with the same offset
			// The search starts at the end of the SSID, so a "WEP:" inside the SSID name is not
			// picked up.
			i=s1.indexOf("WEP:", i);
			if (i>=0 && i<s) // looks like we have a WEP KEY too, before the terminator
			{
				i+=4;
				s2=s1.indexOf(",", i); //find next comma (if any)
				if (s2<0) s2=m_FileName.length; //not there
				if (s2>s) s2=s; //make sure not in next field
				wifiKey=s1.substring(i, s2);
			}
		}
	}
	
	/***
	 * Return true if this record matches the key and record type
	 * @param key = 4 character key string
	 * @param recType= type of record
	 * @return true if match
	 */
	public boolean IsRecordType(String key, char recType )
	{
		// Packs up to 4 chars big-endian into an int. For example "ABCD" gives 0x41424344. With
		// more than 4 chars, only the last 4 remain.
		int k = 0;
		for( char ch : key.toCharArray() )
		{
			k <<= 8;
			k += ch;
		}
		return (k == m_dwKeyValue && (byte) recType == m_bAction );
	}

	/***
	 * Makes a byte array of all the data that needs to be sent
	 * @return a byte array of all data
	 */
	public byte[] ToByteArray()
	{
		// 9 header bytes + 16 for the four addresses + 4 baud + 3 + 80 name + 6 + 1 + 4 + 6 + 2 +
		// 16 for the AutoIP addresses + 2 + 2 + 2 checksum = 153. Change this if any field size
		// changes.
		ByteBuffer b=ByteBuffer.allocate(153); // total size of all fields below
		b.putInt(m_dwKeyValue);		//4 key
		b.put(m_bAction);	//1 
		b.putInt(m_Len);		//4 new length
		
		b.put(ip_Addr);		//4 IP address
		b.put(ip_Mask);		//4 The subnet mask
		b.put(ip_GateWay);		//4 The default gateway
		b.put(ip_TFTPServer);	  //4 The TFTP server 
		b.putInt(baud_rate);			//4 The baud rate for the serial port
		b.put(wait_seconds);		//1 Number of seconds for rebooting the module
		b.put(bBoot_To_Application);	//1 boot to application
		b.put(bException_Action);    //1 Action to take on exception
		b.put(m_FileName); //80 file name field
		b.put(mac_address);		//6 Ethernet MAC address
		b.put(ser_port);			  //1 Monitor serial port
		b.put(ip_DNS);		  //4 Primary DNS server
		b.put(core_mac_address); //6 Core module MAC address
		b.put(typeOf_if);              //1 This interface
		b.put(direct_tx);              // direct
		b.put(m_dwIP_used);	//4
		b.put(m_dwMASK_used);  //4
		b.put(m_dwGate_used);  //4
		b.put(m_dwDNS_used);   //4
		b.put(m_bUnused);   	   	//2 (unused)
		b.put(m_Flags);					//1 flags
		b.put(m_q_boot);					//1
		b.putShort(checksum);				//2
		// dont expect any extension data from UDP broadcast
		return b.array();
	}

	public String ToIPAddress(byte[] ip)
	{
		// The &0xff masks turn signed bytes into 0..255, so (byte)200 prints as 200, not -56.
		return (ip[0]&0xff) + "." + (ip[1]&0xff) + "." + (ip[2]&0xff) + "." + (ip[3]&0xff);  
	}
	
	public String byteArrayToHexString(byte[] bytes)
	{
	    char[] hexChars = new char[bytes.length * 2];
	    for ( int j = 0; j < bytes.length; j++ ) 
	    {
	        int v = bytes[j] & 0xFF;
	        hexChars[j * 2] = hexArray[v >>> 4];
	        hexChars[j * 2 + 1] = hexArray[v & 0x0F];
	    }
	    return new String(hexChars);
	}
	
	/**
	 * Expects an even number of hex digits. With an odd length, charAt(i+1) throws
	 * StringIndexOutOfBoundsException.
	 */
	public static byte[] hexStringToByteArray(String s) 
	{
	    int len = s.length();
	    byte[] data = new byte[len / 2];
	    for (int i = 0; i < len; i += 2) 
	    {
	        data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
	                             + Character.digit(s.charAt(i+1), 16));
	    }
	    return data;
	}

	/***
	 * used for sorting, set the weight a number so that selection is quick and easy
	 * @param type=0 for core module, type=# for index of file
	 */
	public void SetItemType(int type)
	{
		// ip address is based upon record being for core=0 or interface 1+
		itemType = type;
		// use MAC address of core so items with the same core info will be above/below the interfaces for that core
		sortWeight=core_mac_address[3]; sortWeight<<=8;
		// Layout of sortWeight: core MAC bytes 3..5 in the upper 24 bits, then 4 bits of itemType,
		// then 4 bits of typeOf_if. Records of the same core therefore group together.
		sortWeight+=core_mac_address[4]; sortWeight<<=8;
		sortWeight+=core_mac_address[5]; sortWeight<<=4;
		// skip over 4 bits
		sortWeight+=itemType; sortWeight<<=4;
		// use the interface number
		sortWeight+=typeOf_if;
		
		// now set the module icon
		if (itemType==0)
		{
			// A core record with typeOf_if 0 is the core itself. Any other interface value gets
			// the read-only core icon.
			if (typeOf_if==0)
				imageId = R.drawable.ifcore;
			else
				imageId = R.drawable.ifcore_read_only;
		}
		else
		{
			// compare the IP address and send from IP address
			// if match, set one of the 'up' images else a down image
			if (from_ip_Addr[0]==m_dwIP_used[0]
					&& from_ip_Addr[1]==m_dwIP_used[1]
					&& from_ip_Addr[2]==m_dwIP_used[2]
					&& from_ip_Addr[3]==m_dwIP_used[3])
			{
				if (typeOf_if==1)
					imageId = R.drawable.if1up;
				else if (typeOf_if==2)
					imageId = R.drawable.if2up;
				else
					imageId = R.drawable.if0up;
					
			}
			else
			{
				if (typeOf_if==1)
					imageId = R.drawable.if1down;
				else if (typeOf_if==2)
					imageId = R.drawable.if2down;
				else
					imageId = R.drawable.if0down;
			}
		}
		
		if ( itemType == 0 ) // core module
		{
			// title is the module name
			if ( moduleName.length() > 0 )
				title = moduleName;
			else
				title = "Unknown Module Type";
			// description is the application running
			if ( appName.length() > 0 )
				description = appName;
			else
				description = "Unknown Application";
		}
		else // file description extension (use to fill in ip information)
		{
			// title is the ip address
			String ip1="";
			// An all-zero configured IP means DHCP. A used address in 169.254.x.x means AutoIP.
			if (ip_Addr[0]==0 && ip_Addr[1]==0 && ip_Addr[2]==0 && ip_Addr[3]==0)
			{
				ip1="(DHCP) ";
				if (m_dwIP_used[0]==(byte)169 && m_dwIP_used[1]==(byte)254)
					ip1="(AutoIP) ";
			}
			title = ip1 + ToIPAddress(m_dwIP_used);
			
			// determine mask as a numerical bit count
			int mc=0; int s1, s2;
			for (s1=0; s1<4; s1++)
			{
				s2=0x01;
				for (int bit=0; bit<8; bit++)
				{
					if ((m_dwMASK_used[s1] & 0x000000ff & s2) > 0)
						mc++;
					s2<<=1;
				}
			}
			// determine gateway name, hide portions of ip based on mask
			String gw;
			gw="";
			if (mc<16)
				gw=(m_dwGate_used[0]&0x000000ff) + "." + (m_dwGate_used[1]&0x000000ff) + ".";
			else
				gw="x.x.";
			if (mc<24)
				gw+=(m_dwGate_used[2]&0x000000ff) + ".";
			else
				gw+="x.";
			gw+=(m_dwGate_used[3]&0x000000ff); 
			
			// mask bit count and gateway w/ wildcard on hidden sections: (Mask= \24, GW= x.x.x.1)
			description = "Mask= \\" + mc;
			// An all-zero gateway is reported as "No Gateway".
			if ((m_dwGate_used[0]!=0) || (m_dwGate_used[1]!=0) || (m_dwGate_used[2]!=0)
					|| (m_dwGate_used[3]!=0))
				description += ", GW= " + gw;
			else
				description += ", No Gateway";
				
			
		}
	
	}
	
	public int getImageId() 
	{
		return imageId;
	}

	public String getTitle() 
	{
		return title;
	}

	public String getDesc() 
	{
		return description;
	}

  
	/***
	 * Compare two settings by their sort weight (core MAC address, item type, interface)
	 */
	public static class CompId implements Comparator<ConfigRecord> 
	{
		@Override
		public int compare(ConfigRecord lhs, ConfigRecord rhs) 
		{
			// Orders records ascending by sortWeight, which SetItemType must have set first. Until
			// then every record has weight 0.
			return Integer.compare(lhs.sortWeight, rhs.sortWeight);
		}
	}  
}
