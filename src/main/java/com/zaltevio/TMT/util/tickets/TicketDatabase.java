/*
 * Holds the user's tickets in memory as Ticket objects and saves them to SharedPreferences as one
 * hex string per ticket, under numbered keys plus a count. Adding or removing through addTicket,
 * removeLastTicket or removeWithCode rewrites every entry and refreshes the host activity's list.
 * A second store is an AES-encrypted, hex-encoded file in the external storage root: a
 * colon-separated record of a header, the UUID, the MSISDN, the count, each ticket's hex and a
 * checksum character. The retry runnable reads that file and falls back to the preferences when
 * the file is missing, empty or unreadable.
 */
package com.zaltevio.TMT.util.tickets;

import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;

import com.zaltevio.TMT.util.crypto.Encryption;
import com.zaltevio.TMT.util.crypto.Hex;
import com.zaltevio.TMT.util.general.ApplicationFramework;
import com.zaltevio.TMT.util.general.TMTActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Vector;

public class TicketDatabase  extends ApplicationFramework{
	
	private Vector<Ticket> database = new Vector<Ticket>();
	/**
	 * Static, so it is shared across instances; set after any successful load from either store.
	 */
	public static boolean loaded = false;

	private Handler mHandler = new Handler();

	// Retries loading the ticket file, falling back to the preferences when it cannot be used
	private Runnable tryToLoad = new Runnable() {
		@Override
		public void run() {
			// The counter goes up before the attempt, so the values 1 to 6 reschedule on code 1
			// and the seventh not-ready result falls through.
			loadFromFileAttempts++;
			switch(loadTicketsWithFile("mldata.stu")){
				case 0:
					mHandler.removeCallbacks(TicketDatabase.this.tryToLoad);
					loaded = true;
					break;
				case 1:
					// file not ready yet, try again in two seconds
					if(loadFromFileAttempts < 7){
						mHandler.postAtTime(TicketDatabase.this.tryToLoad, 2000L + SystemClock.uptimeMillis());
						break;
					}
					// too many attempts, fall through to the preferences
				default:
					// Every code other than 0, and 1 with attempts left, ends here; loadWithPrefs
					// clears the list first, so tickets added by a partly read file are dropped.
					loadWithPrefs();
					break;
			}
		}
	};

	// The SD card's root directory
	public static File root = Environment.getExternalStorageDirectory();
	/**
	 * Not reset by this class, so attempts from earlier runs of the runnable count toward the
	 * limit.
	 */
	public static int loadFromFileAttempts = 0;
	
	/**
	 * Loads from preferences at construction, so the inherited prefs must already be available.
	 */
	public TicketDatabase(){
		loadTicketDB();
	}
	
	/**
	 * Needs at least one ticket; an empty list makes removeElementAt(-1) throw.
	 */
	public void removeLastTicket() {
		database.removeElementAt(database.size() - 1);
		saveTicketDB();
	}
	public void removeWithCode(String Code) {
		// Matches are collected first and removed afterwards, so removing inside the scan cannot
		// shift the indexes still to be checked.
		ArrayList<Ticket> removalList = new ArrayList<Ticket>();
		int lastIndex = getLastIndex();
		String mCode;
		for(int i=0;i<=lastIndex;i++){
			mCode = ticketAt(i).getCode();
			if(Code.equals(mCode)){
				removalList.add(ticketAt(i));
			}
		}
		for(Ticket t:removalList) database.remove(t);
		saveTicketDB();
	}
	public Ticket ticketAt(int index){
		return database.elementAt(index);
	}
	public int getLastIndex(){
		return database.size()-1;
	}
	public void addTicket(Ticket t) {
		database.addElement(t);
		saveTicketDB();
	}
	public void addTicket(Vector<Ticket> v) {
		for(int i=0;i<v.size();i++) database.addElement(v.elementAt(i));
		saveTicketDB();
	}
	/**
	 * Does not save or change ticket_database_size, so isEmpty keeps returning the old answer
	 * until the next save or load.
	 */
	public void wipeTicketDB(){
		database=new Vector<Ticket>();
	}
	public boolean isEmpty(){
		// Reports the count from the last save or load, not the current size of the list.
		return ticket_database_size==0;
	}
	public void saveTicketDB(){
		ticket_database_size=database.size();
		SharedPreferences.Editor edit = prefs.edit();
				edit.putInt("arrivasize", ticket_database_size);
				// Keys above the new count left by an earlier, larger save are not removed, but
				// loadWithPrefs reads only up to the stored count.
				for(int i=0;i<ticket_database_size;i++) edit.putString("arrivaticket"+i, ticketAt(i).getHEX());
		edit.commit();	
		hostActivity.refreshTicketList();
	}
	
	public void loadTicketDB(){
		loadWithPrefs();
	}
	
	private void dumpToLog(String Hint, Ticket t, String Raw){
		if(t.getActivated()) {}
		if(t.getAutoActivated()) {}
		if(t.getWeekendFreedom()) {}
	}
	
	/**
	 * Unlike addTicket and removeLastTicket, this does not save; call saveTicketDB afterwards to
	 * persist the change.
	 */
	public void removeTicketAt(int index){
		database.removeElementAt(index);
	}

	public Vector<Ticket> getData() {
		// Returns the live list, so changes made by callers skip saving.
		return database;
	}

	public void UpdateRecords(Vector<Ticket> newTickets) {
		// Clear the existing records
		database.removeAllElements();
		// Saves once after all the new tickets are added.
		addTicket(newTickets);
	}
	
	private void loadWithPrefs(){
		ticket_database_size = prefs.getInt("arrivasize",0);
		String out = "";
		database.removeAllElements();
		for(int i=0;i<ticket_database_size;i++) {
				// A missing key yields "", which is still passed to setHEX.
				out = prefs.getString("arrivaticket"+i,"");
				Ticket t = new Ticket();
				t.setHEX(out);			
				database.addElement(t);
		}
		loaded = true;
		
	}
	
	
	/**
	 * Returns 0 on success, 1 when the reader is not ready, 2 on a UUID mismatch, 3 on an I/O
	 * error, 4 for an empty file, 5 when decryption or parsing fails and 7 when no tickets were
	 * read. Tickets are added to the existing list, which is not cleared first.
	 */
	public int loadTicketsWithFile(String filename) {
		String s;
		FileInputStream fis;
		InputStreamReader isr;
		try {
			s = root+"/"+filename;
			fis = new FileInputStream(s);
			isr = new InputStreamReader(fis);
			String aBuffer = "";
			
			if (isr.ready()) {
				BufferedReader myReader = new BufferedReader(isr);
				String aDataRow = "";

				while ((aDataRow = myReader.readLine()) != null) {
					aBuffer += aDataRow;
				}
				
				if(aBuffer.length() > 0){
					// Decrypt
					try{
					 // Undoes the save: hex text to bytes, then AES with TMTActivity.rootKey back
					 // to the colon-separated record.
					 byte[] enc = Hex.decode(aBuffer);
					 String out = Encryption.AESDecodeMe(enc, TMTActivity.rootKey);
					 aBuffer = new String(out);

					}catch(Exception e){
						// FAIL
						return 5;
					}finally{
						myReader.close();    
						isr.close();	
					}
				
					String dbTmp2[], uuid;
					try{
						// Fields: 0 is the header, 1 the UUID, 2 the MSISDN, 3 the count, then one
						// ticket per field; the trailing checksum field is not read.
						dbTmp2 = aBuffer.split(":");
						uuid = "NULLUUID";
						try{
							uuid = hostActivity.UUID;
						} catch (Exception e) {
							// NULL ID
						} 
						// An empty UUID is treated as "NULLUUID", the same placeholder the save
						// writes when the UUID cannot be read.
						if(uuid.equals("")) uuid="NULLUUID";
						// A file whose UUID differs from this device's is rejected with 2.
						if(!dbTmp2[1].equals(uuid)) return 2;
						ticket_database_size = Integer.parseInt(dbTmp2[3]);
						for(int i=0;i<ticket_database_size;i++){
							Ticket t = new Ticket();
							t.setHEX(dbTmp2[i+4]);			
							database.addElement(t);
						}
						if(database.size()<1) return 7;
						return 0;
					}catch(Exception e){
						e.getStackTrace();
						return 5;
					}
				
				} else {
					return 4;
				}
			} else {
				return 1;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return 3;
		}
	}
	
	/**
	 * Returns false when the storage root is not writable or writing fails, and true only after
	 * the encrypted text has been written.
	 */
	public boolean saveTicketsWithFile() {
		String s;
		FileOutputStream fos;
		OutputStreamWriter osw;
	
		try {
			if(root.canWrite()){
				StringBuilder tempSB=new StringBuilder();
				s = root+"/mldata.stu";
				fos = new FileOutputStream(s);
				osw = new OutputStreamWriter(fos);
				
				tempSB.append("  M-Ticket - Ticket Data File  :");
					try{
						tempSB.append(hostActivity.UUID);
					} catch (Exception e) {
						tempSB.append("NULLUUID");
					} finally {
						tempSB.append(":");
					}
					try{
						tempSB.append(hostActivity.MSISDN);
					} catch (Exception e) {
						tempSB.append("NULLMSISDN");
					} finally {
						tempSB.append(":");
					}
					// Writes ticket_database_size, the count from the last save or load, so
					// tickets added to the list without a save are not written.
					tempSB.append(ticket_database_size);
					for(int i=0;i<ticket_database_size;i++){
						tempSB.append(":"+ticketAt(i).getHEX());
					}
				// Adds one checksum character computed over every character written so far.
				tempSB.append(":"+completeChecksum(tempSB.toString()));
				
				try{
					String bytes = tempSB.toString();
					byte[] enc = Encryption.AESEncodeMe(bytes, TMTActivity.rootKey);	    
					byte[] out = Hex.encode(enc);
					osw.write(new String(out).toUpperCase());
					return true;
				}catch(Exception e){
					return false;
				}finally{
					 osw.flush();    
			   		osw.close();		    
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return false;
	}

	/**
	 * XORs the low byte of every character. Example: "AB" gives 0x41 ^ 0x42 = 0x03, returned as
	 * char 3.
	 */
	public char completeChecksum(String data) { 
		byte testByte = 0x00;
	 
		for(int i = 0; i < data.length(); i++) {
			char testChar = data.charAt(i);
			testByte = (byte) (testChar ^ testByte);  
	    }
		return (char)testByte;
	}
	
	public boolean validateChecksum(String data) {
		// True when the XOR of all characters is zero, as happens when a string is followed
		// directly by its own checksum character, for example "AB" followed by char 3.
		return (byte) completeChecksum(data) == 0;
	}
}
