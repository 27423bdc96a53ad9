package com.vallerel.netburneripsetup;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * An application image read from a Motorola S-record (S19) file: the bytes of its S1, S2 and S3
 * data records laid out from the lowest to the highest address, gaps filled with 0xFF.
 */
public class S19Blob
{
	/**
	 * Blob[0] lies at this address, the lowest one holding data.
	 */
	public long BlobStartAddress = 0;
	public byte[] Blob = new byte[0];

	/**
	 * Only the end of the constructor sets this. Any early return leaves Blob empty and
	 * BlobStartAddress 0.
	 */
	private boolean valid = false;
	private String s0Value = null;

	/***
	 * Reads and parses an S19 file
	 * @param fileName path of the file
	 * @return the parsed file (see IsValid), or null when the file can't be read
	 */
	public static S19Blob S19FromFile(String fileName)
	{
		ArrayList<String> lines = new ArrayList<String>();
		try (BufferedReader reader = new BufferedReader(new FileReader(fileName)))
		{
			String line;
			while ((line = reader.readLine()) != null)
				lines.add(line);
		}
		catch (IOException e)
		{
			// null means the file could not be read, which is distinct from a file that is read
			// but invalid.
			return null;
		}
		return new S19Blob(lines);
	}

	private S19Blob(ArrayList<String> lines)
	{
		ArrayList<Long> addresses = new ArrayList<Long>();
		ArrayList<byte[]> blocks = new ArrayList<byte[]>();
		long low = Long.MAX_VALUE, high = 0;

		for (String text : lines)
		{
			// Trimming drops the '\r' of CRLF files and any padding.
			String line = text.trim();
			if (line.length() == 0)
				continue;
			byte[] rec = ParseRecord(line);
			if (rec == null)
				return; // stays invalid

			// address width in bytes by record type; S5 counts records, S7/S8/S9 give the entry point
			int addrLen;
			switch (line.charAt(1))
			{
			case '0': case '1': case '5': case '9': addrLen = 2; break;
			case '2': case '8': addrLen = 3; break;
			case '3': case '7': addrLen = 4; break;
			default: return;
			}
			// rec holds the count, the address, the data and the checksum
			if (rec.length < addrLen + 2)
				return;
			long address = 0;
			// Addresses are big-endian. For example, S2 address bytes 01 00 14 give 0x010014.
			for (int i = 1; i <= addrLen; i++)
				address = (address << 8) | (rec[i] & 0xFF);
			// The last byte is the checksum and is not data.
			byte[] data = Arrays.copyOfRange(rec, 1 + addrLen, rec.length - 1);

			if (line.charAt(1) == '0')
			{
				int end = 0;
				while (end < data.length && data[end] != 0)
					end++;
				s0Value = new String(data, 0, end);
			}
			else if (line.charAt(1) <= '3' && data.length > 0)
			{
				// This covers S1 to S3 with data. S5 and S7 to S9 add nothing to the image.
				addresses.add(address);
				blocks.add(data);
				low = Math.min(low, address);
				// high is exclusive. An S1 of 2 bytes at 0x10 and an S2 of 1 byte at 0x010014 give
				// low 0x10, high 0x010015, and a blob of 0x010005 bytes.
				high = Math.max(high, address + data.length);
			}
		}
		// A file with only S0 and S9 records stays invalid.
		if (blocks.isEmpty())
			return;

		BlobStartAddress = low;
		Blob = new byte[(int) (high - low)];
		Arrays.fill(Blob, (byte) 0xFF);
		// Where records overlap, the later one in the file wins.
		for (int i = 0; i < blocks.size(); i++)
			System.arraycopy(blocks.get(i), 0, Blob, (int) (addresses.get(i) - low), blocks.get(i).length);
		valid = true;
	}

	/***
	 * Turns one record's hex pairs into bytes and checks its count and checksum
	 * @param line = one record, "S" and its type first
	 * @return count, address, data and checksum bytes, or null when the record is malformed
	 */
	private static byte[] ParseRecord(String line)
	{
		// After "S" and the type come whole hex pairs, so the length is even and at least 4.
		if (line.length() < 4 || line.charAt(0) != 'S' || (line.length() % 2) != 0)
			return null;
		// For example, a 16-character line gives 7 bytes.
		byte[] rec = new byte[(line.length() - 2) / 2];
		int sum = 0;
		for (int i = 0; i < rec.length; i++)
		{
			int hi = Character.digit(line.charAt(2 + 2 * i), 16);
			int lo = Character.digit(line.charAt(3 + 2 * i), 16);
			if (hi < 0 || lo < 0)
				return null;
			rec[i] = (byte) ((hi << 4) + lo);
			sum += (hi << 4) + lo;
		}
		// the count covers the bytes after it; the checksum makes the sum of them all end in 0xFF
		if ((rec[0] & 0xFF) != rec.length - 1 || (sum & 0xFF) != 0xFF)
			return null;
		return rec;
	}

	public boolean IsValid()
	{
		return valid;
	}

	/***
	 * @return the 32-bit sum of the bytes of Blob
	 */
	public long GetCsum()
	{
		long sum = 0;
		for (byte b : Blob)
			sum += b & 0xFF;
		// The mask keeps the low 32 bits, so the sum wraps modulo 2^32.
		return sum & 0xFFFFFFFFL;
	}

	/***
	 * @return the S0 record's data as text up to its first zero byte, or null when there is no S0
	 */
	public String getS0Value()
	{
		return s0Value;
	}
}
