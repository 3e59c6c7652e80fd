/*
 * Checks license keys entered for a project id and keeps the accepted ones in a HashMap serialized
 * to a key file. The constructor loads that map and gets the platform ServerState. validate parses
 * three hex key parts and pulls bit fields out of them. It compares those fields with parts of the
 * project id and, for a per-seat key, with the server serial number read through SerialNoVisitor.
 * An accepted key is stored under its project id and the whole map is rewritten, so isKeyExists
 * also sees keys loaded from the file.
 */
package com.rentalin.ext;

import com.rentalin.util.SerialNoVisitor;
import com.rentalin.util.ServerState;
import com.rentalin.util.UtilFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;

class SnapletLicenseValidator {
	private static final int LICENSE_UNKNOWN = 0;
	private static final int LICENSE_PER_SEAT = 1;
	private static final int LICENSE_PER_SITE = 2;

	/**
	 * Maps Integer project ids to LicenseKey values; it is replaced by an empty map when the file
	 * cannot be read.
	 */
	private HashMap _keys = null;
	private File _key_file = null;
	private ServerState _server_state;
	private SerialNoVisitor _visitor;

	private static class LicenseKey implements Serializable {
		static final long serialVersionUID = 6007419621589892774L; 
		private int high_bytes = 0;
		private int med_bytes = 0;
		private int low_bytes = 0;

		LicenseKey(int high, int medium, int low) {
			high_bytes = high;
			med_bytes = medium;
			low_bytes = low;
		}
	}

	/**
	 * Any failure while reading, including a missing file, leaves an empty map, so construction
	 * does not fail on a bad key file.
	 */
	SnapletLicenseValidator(File key_file) {
		_key_file = key_file;
		ObjectInputStream o = null;

		try {
			o = new ObjectInputStream(new FileInputStream(_key_file));
			_keys = (HashMap)o.readObject();
		} catch (Exception e ) {
			System.out.println("Problem loading key file");
			if ( e instanceof FileNotFoundException )
				System.out.println("key file does not exist");
			else
				e.printStackTrace();
			_keys = new HashMap();
		}
		finally {
			// When the FileInputStream could not be opened, o is still null and the resulting
			// NullPointerException is swallowed here.
			try {
				o.close();
			}
			catch (Exception ignore) {}
		}
                // If no ServerState can be created, _server_state stays null and every later
                // per-seat check fails in the catch inside validate.
                try{
	           _server_state = UtilFactory.createServerState();
	        } catch (Exception e) {
	           e.printStackTrace();
	        }
	        _visitor =  new SerialNoVisitor();

	}

	boolean isKeyExists (int p_id) {
		return _keys.containsKey(new Integer(p_id));
	}

	/**
	* make constants long enough to operate with them in 32bit architecture (normaly Java int) 
	* p_id - project id used to create correct license. 
	* 
	*/
	boolean validate (int p_id, String keyhigh, String keymed, String keylow) {
		// Each part is read as a hex long and cut to its low 32 bits; text that is not hex gives
		// false through the NumberFormatException handler, but a null part throws
		// NullPointerException, which is not caught here.
		try	{
			int key_high = Long.valueOf(keyhigh.toUpperCase(),16).intValue();
			int key_med = Long.valueOf(keymed.toUpperCase(),16).intValue();
			int key_low = Long.valueOf(keylow.toUpperCase(),16).intValue();

			// Splits the project id into bits 31-20, 19-12 and 11-0, e.g. 0x00501203 gives 0x005,
			// 0x01 and 0x203.
			int pr_id = p_id & 0xFFF00000;
			pr_id = pr_id >> 20;

			int pr_id2 = p_id & 0x000FF000;
			pr_id2 = pr_id2 >> 12;

			int pr_id3 = p_id & 0x00000FFF;

			// even bits of the lower halves of key_med and key_low
			int key_med_bits = 0;
			int key_low_bits = 0;
			int mask = 0x00000001;

			// Bit 2i moves to bit i, packing bits 0, 2, ..., 14 into eight bits; e.g. key_low 0x5
			// gives key_low_bits 3.
			for (int i = 0; i < 8; i++) {
				key_med_bits |= (key_med & mask) >> i;
				key_low_bits |= (key_low & mask) >> i;
				mask <<= 2;
			}

			// checksum from the even bits of the upper half of key_low
			int project_id = 0;

			// Packs bits 16, 18, ..., 30 of key_low into an eight-bit value, bit 16+2i going to
			// bit i.
			mask = 0x00010000;
			for (int i = 0; i < 8; i++)
			{
				project_id |= (key_low & mask) >> (i+16);
				mask <<=2;
			}

			// extracting 5th license id from key_med
			int project_id_4c_2f = 0;
			// Bit 2i-1 moves to bit i-1, packing the odd bits 1 to 23 into a twelve-bit value.
			mask = 0x00000002;
			for (int i = 1; i < 13; i++)
			{
				project_id_4c_2f  |= (key_med & mask) >> i;
				mask <<=2;
			}

			// 3th license id from key_low
			int project_id_3c_2f = 0;

			mask = 0x00000002;
			for (int i = 1; i < 13; i++)
			{
				project_id_3c_2f  |= (key_low & mask) >> i;
				mask <<=2;
			}

			// 2nd from key_med: the license type
			int project_id_2c_2f = 0;
			// Even bits 16 to 30 of key_med give the license type, which must be 1 (per seat) or 2
			// (per site), as the LICENSE_ constants number them.
			mask = 0x00010000;
			for (int i = 0; i < 8; i++)
			{
				project_id_2c_2f |= (key_med & mask) >> (i+16);
				mask <<=2;
			}

			// Only the low 24 bits of key_high count when os.name starts with "linux", and the low
			// 20 bits otherwise.
			int prout;
			// make pro check
			if (System.getProperty("os.name", "server").toLowerCase().startsWith("linux")) {
				prout = key_high & 0x00FFFFFF;
			}
			else {
				prout = key_high & 0x000FFFFF;
			}

			if ((project_id_2c_2f == 1) || (project_id_2c_2f == 2))
			{
				// correct values for seat and site licenses
			}
			else
				return false;

			if (project_id_2c_2f == 1)
			{
				// per seat license
				try {
					int serial = ((Integer)_server_state.accept(_visitor)).intValue();
					if (prout != serial) {
						System.out.println("Unmatched serial number "+prout+"<-->"+serial);
						return false;
					}
				}
				catch (Exception ex )
				{
					ex.printStackTrace();
					return false;
				}
			}

			// The checksum is a weighted sum modulo 255; e.g. fields 1, 2, 3, 4 and 5 give
			// 3+10+21+44+65 = 143.
			if 	( (project_id_4c_2f == pr_id)
					&& (key_low_bits == pr_id2)
					&& (project_id_3c_2f == pr_id3)
					&& (project_id ==  
					(3*key_med_bits + 5*prout + 7*project_id_4c_2f
					+ 11*key_low_bits + 13*project_id_3c_2f) % 255) ) 
			{
				// Updates the map and rewrites the file under one lock, so concurrent validations
				// never write the file with a half-changed map.
				synchronized(_keys) {
					// valid key was entered remember it
					LicenseKey key = new LicenseKey(key_high, key_med, key_low);
					_keys.put( new Integer(p_id), key );
					ObjectOutputStream o = null;
					try {
						o = new ObjectOutputStream(new FileOutputStream(_key_file));
						o.writeObject(_keys);
						o.flush();
					} catch (IOException e) {
						e.printStackTrace();
						// Dropping the entry again keeps the map equal to what the file holds once
						// the write fails.
						_keys.remove(new Integer(p_id));
						return false;
					}
					finally {
						try {
							o.close();
						}
						catch (Exception ignore) {}
					}
				} // block end
			}
			else
				return false;
		} catch (NumberFormatException e) {
			System.out.println("License number format error");
			return false;
		}
		return true;
	}
}
