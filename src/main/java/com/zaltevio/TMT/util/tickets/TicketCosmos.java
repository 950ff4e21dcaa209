/*
 * Loads the ticket table (a CSV, from assets or an alternate file) into a shared static string
 * grid and answers menu queries over it: regions, the zones of a region, the types of a zone and
 * the periods of a type, each filtered by a date. During loading, group-start indexes for zones
 * and regions are recorded so every query scans only one group's rows. Each query result is held
 * in a one-entry cache keyed by its arguments, and the caches are emptied when the table reloads
 * or the day changes. init must run before any query, because every query reads the grid and the
 * pointer lists it builds.
 */
package com.zaltevio.TMT.util.tickets;

import android.content.Context;

import com.zaltevio.TMT.util.chrono.Time;
import com.zaltevio.TMT.util.general.ApplicationFramework;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Vector;

public class TicketCosmos {

	// REGION, ZONE, TYPE, ORDER, PERIOD, PERIODORDER, AVAILFROM, AVAILTO, REGION NAME, Zone Display Name
	private static final int REGION= 0, ZONE = 1, TYPE = 2, TYPE_ORDER = 3, PERIOD = 4, PERIOD_ORDER = 5, AVAILABLE_FROM = 6, AVAILABLE_TO = 7, REGION_GROUPING = 8,ZONE_DISPLAY_NAME=9, NUMBER_OF_COLUMNS = 10;
	/**
	 * Counts every line of the file, header included, and sets the number of slots in allTickets.
	 */
	private static int TOTAL_TICKET_ROWS = 0;
	private static String[][] allTickets;
	/**
	 * Current day, month and year, used by the overloads that take no date; month runs 1 to 12 and
	 * 0 means not yet set.
	 */
	private static int year =0;
	private static int month=0;
	private static int day=0;
	private static final boolean BEHEAD_TABLE = true;
	/**
	 * Each entry pairs a zone or region name with the index of its first row, in file order; the
	 * last entry is a "Terminator" whose index is the data row count, so entry i+1 always marks
	 * where group i ends.
	 */
	private static Vector<rowDef> regionPointers, zonePointers;
	/**
	 * One-entry caches: each vector holds the last successful result and the matching Index string
	 * holds the arguments it was computed for, joined with ':'.
	 */
	private static Vector<String> quickStore_Types,quickStore_Zones,quickStore_Periods;
	private static String quickStore_TypesIndex, quickStore_ZonesIndex,quickStore_PeriodsIndex;
	private static Context c;
	
	/**
	 * Stay "ERROR" until a table loads, then take the first region and first zone of the file.
	 */
	public static String defaultRegion = "ERROR",defaultZone = "ERROR";
	
	/**
	 * The first call only stores the context; later calls clear the caches directly. On the first
	 * call resetCurrentDate still clears them, because day is 0 and never matches the real date,
	 * which is what creates the display-name cache before it is used.
	 */
	public static void init(Context mContext){
		
		if(c==null) {
			c=mContext;
		}
		else {
			resetQuickStores();
		}
		resetCurrentDate();
		loadTickets("Tickets.csv");
		
	}
	
	/**
	 * The file is opened twice: one reader only counts lines to size allTickets, and the other
	 * parses the rows. Rows must be grouped contiguously by zone, and zones by region grouping,
	 * because a new pointer is added only when the value differs from the row before.
	 */
	private static void loadTickets(String filename){
		// Initialised here so it clears itself when a new table is loaded
		regionPointers = new Vector<rowDef>();
		zonePointers = new Vector<rowDef>();
		
		try{
			InputStream is = null;
			InputStream ts = null;
			InputStreamReader isr = null;
			InputStreamReader tsr = null;
			
			try{
				// Uses the bundled asset unless ApplicationFramework.alternateTicketsFile is set;
				// if that file cannot be opened, both readers go back to the asset.
				if (ApplicationFramework.alternateTicketsFile == null){
					is = c.getAssets().open(filename);
					ts = c.getAssets().open(filename);
					isr = new InputStreamReader(is);
					tsr =  new InputStreamReader(ts);
				} else  {
					try {
						isr = new InputStreamReader(new FileInputStream(ApplicationFramework.alternateTicketsFile));
						tsr =  new InputStreamReader(new FileInputStream(ApplicationFramework.alternateTicketsFile));

					} catch (Exception e) {
						// fall back to the bundled table
						e.printStackTrace();
						is = c.getAssets().open(filename);
						ts = c.getAssets().open(filename);
						isr = new InputStreamReader(is);
						tsr =  new InputStreamReader(ts);
					}
				}
				
			} catch(Exception e){
				// File not exist;
				e.printStackTrace();
			}

				String tmpRegion = "", tmpZone ="";
				int tmpV = 0;
				
				if(isr.ready()) {
					// second reader is only used to count the rows
					LineNumberReader lnr = new LineNumberReader(tsr);
			        // After skipping to the end, getLineNumber equals the number of line
			        // terminators read, which is the row count of the file.
			        lnr.skip(Long.MAX_VALUE);
			        TOTAL_TICKET_ROWS = lnr.getLineNumber();
			        
			        allTickets = new String[TOTAL_TICKET_ROWS][NUMBER_OF_COLUMNS];
			        
					BufferedReader myReader = new BufferedReader(isr);
					String aDataRow = "";
					// The header takes one counted slot, so data rows fill the array from index 0
					// and at least the last slot stays unused.
					if(BEHEAD_TABLE) myReader.readLine(); // removes the first line from the table
					while ((aDataRow = myReader.readLine()) != null) {
						String[] tmpSplitRow = new String[NUMBER_OF_COLUMNS];
						tmpSplitRow[ZONE_DISPLAY_NAME]=""; // to fix a problem where old versions of the table do not have the ZONE_DISPLAY_NAME Column
						// Quotes are removed before splitting, so commas inside quoted values
						// still split. String.split drops trailing empty fields, so a short row
						// leaves its missing columns null, except ZONE_DISPLAY_NAME, which is
						// preset to "".
						String[] tmpString = aDataRow.replace("\"", "").split(",");
						System.arraycopy(tmpString, 0, tmpSplitRow, 0, tmpString.length);
						allTickets[tmpV] = tmpSplitRow;
						
						if(!tmpSplitRow[ZONE].equals(tmpZone)){//zones
							zonePointers.add(new rowDef(tmpSplitRow[ZONE], tmpV));
							tmpZone = tmpSplitRow[ZONE];
							
							// The region is checked only when the zone changes, so a region change
							// always has to fall on a zone boundary.
							if(!tmpSplitRow[REGION_GROUPING].equals(tmpRegion)){//regions
								regionPointers.add(new rowDef(tmpSplitRow[REGION_GROUPING], tmpV));
								tmpRegion = tmpSplitRow[REGION_GROUPING];
							}
						}
						tmpV++;
					}
					
					isr.close();
					tsr.close();
					// Add a terminator so the last zone returns the correct data
					zonePointers.add(new rowDef("Terminator",tmpV));
					regionPointers.add(new rowDef("Terminator",tmpV));
					
					// With a header but no data rows, both lists hold only the terminator, so the
					// defaults become "Terminator".
					defaultRegion = regionPointers.elementAt(0).name;
					defaultZone = zonePointers.elementAt(0).name;

				}
			}
			catch(IOException e){
				e.printStackTrace();
			}
		}
	
	private final static void resetCurrentDate(){
		Calendar c =Calendar.getInstance();
		int newday = c.get(Calendar.DAY_OF_MONTH);
		// Calendar months start at 0, so 1 is added to match the dates in the table.
		int newmonth = c.get(Calendar.MONTH)+1;
		int newyear= c.get(Calendar.YEAR);
		
		if(newday!=day || newmonth!=month || newyear!=year){
			day = newday;
			month=newmonth;
			year=newyear;
			// Cached results carry their date in the key, but this still clears them when the day
			// rolls over.
			resetQuickStores();
		}
		
	}
	
	/**
	 * Also creates the display-name cache; getZoneDisplayName calls equals on its index, so it
	 * must not run before this method has run once.
	 */
	private final static void resetQuickStores(){
		quickStore_Types = new Vector<String>();
		quickStore_TypesIndex="";
		quickStore_Zones = new Vector<String>();
		quickStore_ZonesIndex="";
		quickStore_Periods = new Vector<String>();
		quickStore_PeriodsIndex="";
		quickStore_zoneDisplayName = new String();
		quickStore_zoneDisplayNameIndex = "";
	}
	
	public final static String getRegionFromZone(String z){
		for(int i = 0;i<zonePointers.size()-1;i++){
			// Returns the REGION column of the zone's first row, not its REGION_GROUPING, or
			// "FAIL" for an unknown zone.
			if(zonePointers.elementAt(i).name.equals(z)) return allTickets[zonePointers.elementAt(i).pointer][REGION];
		}
		return "FAIL";
	}
	
	private final static int getZoneIndex(String z, boolean end){ // returns the first row in allTickets for a named zone, or the row after it when end is set
		for(int i = 0; i<zonePointers.size()-1;i++){
			// The loop stops before the terminator, so i+1 is always valid. Example: zone A on
			// rows 0–2 and B on rows 3–4 give pointers A→0, B→3, Terminator→5; ("B", true) returns
			// 5, and an unknown zone gives -1 both ways, so callers' loops run zero times.
			if(zonePointers.elementAt(i).name.equals(z)) return zonePointers.elementAt(i + (end?1:0)).pointer;
		}
		return -1;
	}
	private final static int getRegionIndex(String z, boolean end){ // returns the first row in allTickets for a named region, or the row after it when end is set
		for(int i = 0; i<regionPointers.size()-1;i++){
			if(regionPointers.elementAt(i).name.equals(z)) return regionPointers.elementAt(i + (end?1:0)).pointer;
		}
		return -1;
	}
	
	public static final Vector<String> getAvailablePeriods(String zone, String type){
		return getAvailablePeriods(zone,type,day,month,year);
	}
	
	/**
	 * Scans only the zone's rows and keeps each row of the given type whose availability window
	 * covers the date, ordered by PERIOD_ORDER. A period listed on two valid rows appears twice.
	 */
	public static final Vector<String> getAvailablePeriods(String zone, String type,int mday,int mmonth,int myear){
		Vector<String> tmpString;
		if( quickStore_PeriodsIndex.equals(zone+":"+type+":"+String.valueOf(mday)+":"+String.valueOf(mmonth)+":"+String.valueOf(myear))){
			tmpString = quickStore_Periods; // quickstore data is valid
		} else { //quickstore data is invalid
			tmpString = new Vector<String>();
			Vector<rowDef> reOrder = new Vector<rowDef>();
			int tmpStartIndex = getZoneIndex(zone, false);
			int tmpEndIndex = getZoneIndex(zone, true);
			for(int i = tmpStartIndex; i < tmpEndIndex; i++){
				if(allTickets[i][TYPE].equals(type)){
					if(checkTimeBoundary(i,mday,mmonth,myear)) {
						// Here the rowDef number carries PERIOD_ORDER, not a row index, so
						// amendOrder sorts by display order.
						reOrder.add(new rowDef(allTickets[i][PERIOD], Integer.parseInt(allTickets[i][PERIOD_ORDER])));
					}
				}
			}	
			tmpString = amendOrder(reOrder);
			// An empty result becomes the single entry "FAIL" and is not cached, so the next call
			// with the same arguments scans again.
			if(tmpString.size() <1) tmpString.add("FAIL");
			else {
				quickStore_PeriodsIndex = zone+":"+type+":"+String.valueOf(mday)+":"+String.valueOf(mmonth)+":"+String.valueOf(myear);
				quickStore_Periods = tmpString;
			}
		}
		return tmpString;	
	}
	
	public static final Vector<String> getAvailableTypes(String zone){
		return getAvailableTypes(zone,day,month,year);
	}
	
	/**
	 * Collects the distinct types of a zone that have at least one period valid on the date,
	 * ordered by TYPE_ORDER. The no-date overload uses the stored date without refreshing it.
	 */
	public static final Vector<String> getAvailableTypes(String zone, int day,int month,int year){
		Vector<String> tmpString;
		if(quickStore_TypesIndex.equals(zone+":"+String.valueOf(day)+":"+String.valueOf(month)+":"+String.valueOf(year))){
			tmpString = quickStore_Types;
		}
		else{
			tmpString = new Vector<String>();
			Vector<rowDef> reOrder = new Vector<rowDef>();
			int tmpStartIndex = getZoneIndex(zone, false);
			int tmpEndIndex = getZoneIndex(zone, true);
			String tmpType;
			boolean duplicateFound;
			int t;
			int lastindex = 0;
			for(int i = tmpStartIndex; i < tmpEndIndex; i++){
				tmpType = allTickets[i][TYPE];
				duplicateFound = false;
				for(t=0;t<lastindex;t++){ // simple rip-roaring linear search
					if(tmpType.equals(reOrder.elementAt(t).name)){
						duplicateFound = true;
						break;
					} 
				}
				if(!duplicateFound){  // there is no point in evaluating duplicates
					// Calls getAvailablePeriods once for each distinct type, which also replaces
					// the period cache with that type's result on each success.
					if(getAvailablePeriods(zone, tmpType,day,month,year).elementAt(0)!="FAIL"){
						// Takes the order value from the first row where the type appears in the
						// zone.
						reOrder.add(new rowDef(tmpType, Integer.parseInt(allTickets[i][TYPE_ORDER])));
						lastindex++;
					}
				}
			}
			tmpString = amendOrder(reOrder);
			if(tmpString.size() <1) tmpString.add("FAIL");
			else {
				quickStore_TypesIndex = zone+":"+String.valueOf(day)+":"+String.valueOf(month)+":"+String.valueOf(year);
				quickStore_Types = tmpString;
			}
		}
		return tmpString;	
	}

	/**
	 * Cache for getZoneDisplayName; its key holds zone, type and period but no date.
	 */
	private static String quickStore_zoneDisplayName,quickStore_zoneDisplayNameIndex;
	
	/**
	 * Takes ZONE_DISPLAY_NAME from the first row of the zone matching both type and period,
	 * ignoring dates. An empty value or no match gives the zone name itself, and that result is
	 * cached too.
	 */
	public final static String getZoneDisplayName(String zone,String type, String period){
		if(!quickStore_zoneDisplayNameIndex.equals(zone+":"+type+":"+period)){
			String  out ="";
			int tmpStartIndex = getZoneIndex(zone, false);
			int tmpEndIndex = getZoneIndex(zone, true);
			for(int i = tmpStartIndex; i < tmpEndIndex; i++){
				if(allTickets[i][TYPE].equals(type) && allTickets[i][PERIOD].equals(period)){
					out = allTickets[i][ZONE_DISPLAY_NAME]; 
					break;
				}
			}
			quickStore_zoneDisplayNameIndex = zone+":"+type+":"+period;
			quickStore_zoneDisplayName = (!out.equals(""))? out:zone;
			return quickStore_zoneDisplayName;
		}
		else  {
			return quickStore_zoneDisplayName;
		}
	}
	/**
	 * Lists every region grouping in file order without date filtering, skipping the terminator
	 * entry.
	 */
	public final static Vector<String> getUserAvailableRegions(){
		Vector<String> tmpString = new Vector<String>();
		for(int i = 0;i<regionPointers.size()-1;i++){
			tmpString.add(regionPointers.elementAt(i).name);
		}
		return tmpString;
	}

	/**
	 * Only this no-date overload refreshes the stored date first, and that may clear all caches.
	 */
	public static final Vector<String> getAvailableZones(String region){
		resetCurrentDate();
		return getAvailableZones(region,day,month,year);
	}
	
	/**
	 * A zone of the region is listed once if any of its rows is valid on the date. The result is
	 * sorted alphabetically, and an empty result becomes "Unavailable", which is not cached.
	 */
	public static final Vector<String> getAvailableZones(String region, int mday, int mmonth,int myear){
		Vector<String> tmpString;
		if(quickStore_ZonesIndex.equals(region+":"+String.valueOf(mday)+":"+String.valueOf(mmonth)+":"+String.valueOf(myear))) {
			tmpString = quickStore_Zones;
		}
		else {
			Vector<String> tmpString1 = new Vector<String>();
			String tmpZone;
			boolean duplicateFound;
			int t,tmpZoneStartIndex,tmpZoneEndIndex;
			int tmpStartIndex = getRegionIndex(region, false);
			int lastindex = 0;
			int tmpEndIndex = getRegionIndex(region, true);
			for(int i = tmpStartIndex; i < tmpEndIndex; i++){
				tmpZone = allTickets[i][ZONE];
				duplicateFound = false;
				for(t=0;t<lastindex;t++){ // simple rip-roaring linear search
					if(tmpZone.equals(tmpString1.elementAt(t))){
						duplicateFound = true;
						break;
					} 
				}
				if(!duplicateFound){  // there is no point in evaluating duplicates
					tmpZoneStartIndex = getZoneIndex(tmpZone, false);
					tmpZoneEndIndex = getZoneIndex(tmpZone, true);
					// Scans the zone's own rows and stops at the first one valid on the date; one
					// valid row is enough.
					for(t = tmpZoneStartIndex; t < tmpZoneEndIndex; t++) {
						if(checkTimeBoundary(t, mday,mmonth,myear)){
							tmpString1.add(tmpZone);
							lastindex++;
							break;
						}
					}
				}
			}


			tmpString = sortAlphabetically(tmpString1);
			if(tmpString.size() <1) tmpString.add("Unavailable");
			else {
				quickStore_ZonesIndex = region+":"+String.valueOf(mday)+":"+String.valueOf(mmonth)+":"+String.valueOf(myear);
				quickStore_Zones = tmpString; 
			}
		}


		return tmpString;
	}

	/**
	 * AVAILABLE_FROM and AVAILABLE_TO are split on '-' as year, month and day. The row counts as
	 * valid when Time.timePlacement holds against the from-date and does not hold against the
	 * to-date moved one day later.
	 */
	private final static boolean checkTimeBoundary(int i,int mday,int mmonth, int myear){
		boolean out = false;
		String[] tmpSplitDateString;
		int tmpDay, tmpMonth,tmpYear;
		tmpSplitDateString = allTickets[i][AVAILABLE_FROM].split("-");
		tmpDay = Integer.parseInt(tmpSplitDateString[2]);
		tmpMonth = Integer.parseInt(tmpSplitDateString[1]);
		tmpYear = Integer.parseInt(tmpSplitDateString[0]);

		if(Time.timePlacement(myear, tmpYear, mmonth, tmpMonth, mday, tmpDay)){
			tmpSplitDateString = allTickets[i][AVAILABLE_TO].split("-");
			tmpDay = Integer.parseInt(tmpSplitDateString[2]);
			tmpMonth = Integer.parseInt(tmpSplitDateString[1]);
			tmpYear = Integer.parseInt(tmpSplitDateString[0]);
			// The day is increased by one without rolling over into the next month, so a
			// last-of-month to-date is passed with day 32 or similar.
			if(!Time.timePlacement(myear, tmpYear, mmonth, tmpMonth, mday, tmpDay+1)){
				out = true;
			}
		}
		return out;
	}
	
	private final static Vector<String> sortAlphabetically(Vector<String> v){
		if(v.size()>0){
			String[] arr= v.toArray(new String[v.size()]);
			// Natural String order, which is case-sensitive, so uppercase names sort before
			// lowercase.
			Arrays.sort(arr);
			return new Vector<String>(Arrays.asList(arr));
		} else{
			return v;
		}
	}
	/**
	 * Sorts by the rowDef number, ascending, and returns only the names; lists of zero or one
	 * entry are converted without sorting.
	 */
	private final static Vector<String> amendOrder(Vector<rowDef> rows){
		if(rows.size()>1){
			rowDef[] arr= rows.toArray(new rowDef[rows.size()]);
			
			class rowDefComparitor implements Comparator<rowDef>{
				@Override
				public int compare(rowDef o1, rowDef o2) {
					return (o1.pointer < o2.pointer ? -1 : (o1.pointer > o2.pointer ? 1 : 0));
				}
			}
	        // Arrays.sort on objects is stable, so entries with equal order keep their row order.
	        Arrays.sort(arr, new rowDefComparitor());
	        Vector<rowDef> out = new Vector<rowDef>(Arrays.asList(arr));
	        return rowDefToStringVector(out);
		} else{
			return rowDefToStringVector(rows);
		}
	}
	
	private final static Vector<String> rowDefToStringVector(Vector<rowDef> rows){
		Vector<String> tmpString = new Vector<String>();
        int size = rows.size();
        for(int j=0;j<size;j++){
			tmpString.add(rows.elementAt(j).name);
		}
        return tmpString;
	}

	
	
	/**
	 * Name paired with a number: a first row index in the pointer lists, or a display order value
	 * when building sorted results.
	 */
	private static class rowDef{
		public String name;
		public int pointer;
		
		public rowDef(String mname, int mpointer){
			name = mname;
			pointer = mpointer;
		}
	}	
	
}
