/*
 * Formats millisecond timestamps and the current time as display strings and fixed-width date
 * codes, and works out ticket expiry instants from a rule, a ticket type and a day count. The
 * formatters read fields through Calendar in the default time zone and pad single digits with a
 * leading zero. Methods whose names end in 2 take the current time from Scunolitipam.getDateTime
 * and fall back to new Date() when it throws PhoneTimeOutOfSyncException. The expiry methods add
 * whole days as multiples of MILLIS_PER_DAY; calcExpDate, and the fixed branch of
 * generateExpiryLong, then move the result to 23:59:00 of its day.
 */
package com.zaltevio.TMT.util.chrono;

import com.zaltevio.TMT.util.general.TextSub;
import com.zaltevio.TMT.util.tickets.Ticket;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * This class is a collection of methods used to obtain time data in a variety of formats.
 */
public class Time {
	
	/**
	 * 24 hours in milliseconds: 24 × 3600000.
	 */
	public static final long MILLIS_PER_DAY = 86400000;

	/** This method accepts a long and outputs a date display string
	 * @param dt Suitable date in long format
	 */
	public static final String getDisplayDateShort(long dt) {
		// Indexed directly by Calendar.MONTH, which runs from 0 to 11, so no offset is needed; day
		// 7 of the third month gives "07 Mar".
		String[] months = new String[]{"Jan","Feb","Mar","Apr","May","Jun","Jul","Aug","Sep","Oct","Nov","Dec"};
	
		Date date = new Date(dt);		// set the date using a long
		
		Calendar c = Calendar.getInstance();
		c.setTime(date);				// set the calendar to date value
		
		int d = c.get(Calendar.DAY_OF_MONTH);
		String MMM = months[c.get(Calendar.MONTH)];		
		
		String result = "" + ((d<10)?"0":"") + d + " " + MMM;
		
		return result;
	}
	
	/** This method accepts a long and returns a date string in HH:MM format
	 * @param dt Suitable date in long format
	 */

	public static final String getDisplayTime(long dt) {		
		Date date = new Date(dt);		// set the date using a long
		
		Calendar c = Calendar.getInstance();
		c.setTime(date);				// set the calendar to date value
		
		int hh = c.get(Calendar.HOUR_OF_DAY);
		int mm = c.get(Calendar.MINUTE);		
		
		// Uses the 24-hour HOUR_OF_DAY; 9 hours and 5 minutes becomes "09:05".
		String result = "" + ((hh<10)?"0":"") + hh + ":" + ((mm<10)?"0":"") + mm;
		
		return result;
	}	
	
	/**
	 * The day of week is computed in the default time zone, so the same instant can count as a
	 * weekend on one device and not on another.
	 */
	public static final boolean isWeekEnd(long d) {
	
		boolean result = false;
		
		GregorianCalendar c = new GregorianCalendar ();	
		c.setTimeInMillis(d);
		
		int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);

		if (dayOfWeek==Calendar.SATURDAY || dayOfWeek==Calendar.SUNDAY)
		{
			result=true;
		}
		
		return result;
		
	}
	
	
	

	
	public static final String getDisplayDate(long dt) {
		
		
		
		String[] months = new String[]{"Jan","Feb","Mar","Apr","May","Jun","Jul","Aug","Sep","Oct","Nov","Dec"};
		
		Date date = new Date(dt);		// set the date using a long
		
		Calendar c = Calendar.getInstance();
		c.setTime(date);				// set the calendar to date value
		
		int y = c.get(Calendar.YEAR);
		int d = c.get(Calendar.DAY_OF_MONTH);
		String MMM = months[c.get(Calendar.MONTH)];		
		
		// The year padding only applies below 10, so ordinary years print as four digits after the
		// month name.
		String result = "" + ((d<10)?"0":"") + d + " " + MMM + " " + ((y<10)?"0":"") + y;	

		return result;	 	 
	}
	
	
	public static final String getQRExpiryDate(long dt) {
		Date date = new Date(dt);		// set the date using a long
		
		Calendar c = Calendar.getInstance();
		c.setTime(date);				// set the calendar to date value
		
		int y = c.get(Calendar.YEAR);
		int d = c.get(Calendar.DAY_OF_MONTH);
		int m = c.get(Calendar.MONTH)+1;

		// Gives DDMMYY, taking the two-digit year from characters 2 and 3 of the year, so the year
		// needs at least four digits or substring throws. Day 5 of month 11 gives "0511" followed
		// by the last two digits of the year.
		String result = "" + ((d<10)?"0":"") + d + ((m<10)?"0":"") + m + String.valueOf(y).substring(2, 4);
		return result;
	}
	
	public final static String DateTime() {
    	Date date = new Date(System.currentTimeMillis());
		
		Calendar c = Calendar.getInstance();
		c.setTime(date);				// set the calendar to date value		
		
		int y = c.get(Calendar.YEAR);
		int m = c.get(Calendar.MONTH)+1;
		int d = c.get(Calendar.DAY_OF_MONTH);
		int h = c.get(Calendar.HOUR_OF_DAY);
		int mi = c.get(Calendar.MINUTE);
		
		String result 
		= ""	+ ((d<10)?"0":"") + d 
		+ ""	+ ((m<10)?"0":"") + m 
		+ ""	+ ((y<10)?"0":"") + y
		+ ""	+ ((h<10)?"0":"") + h
		+ ""	+ ((mi<10)?"0":"") + mi;
		
		// The returned form is hour, minute, day, month and four-digit year with no separators;
		// 14:07 on day 3 of month 9 gives "14070309" followed by the year.
		result = ""		+ ((h<10)?"0":"") + h
				+ ""	+ ((mi<10)?"0":"") + mi
				+ ""	+ ((d<10)?"0":"") + d 
				+ ""	+ ((m<10)?"0":"") + m 
				+ ""	+ ((y<10)?"0":"") + y
		;		
		return result;
    }
	
	public final static String DateTime2() {
		Date date = new Date();
		try {
			// When the check throws, date keeps the device clock from new Date(); the stack trace
			// is printed and the exception goes no further.
			date = new Date(Scunolitipam.getDateTime());
		} catch (PhoneTimeOutOfSyncException argh) {
			argh.printStackTrace();
		}
		
		Calendar c = Calendar.getInstance();
		c.setTime(date);				// set the calendar to date value		
		
		int y = c.get(Calendar.YEAR);
		int m = c.get(Calendar.MONTH)+1;
		int d = c.get(Calendar.DAY_OF_MONTH);
		int h = c.get(Calendar.HOUR_OF_DAY);
		int mi = c.get(Calendar.MINUTE);
		
		String result = ""		+ ((d<10)?"0":"") + d 
		+ ""	+ ((m<10)?"0":"") + m 
		+ ""	+ ((y<10)?"0":"") + y
		+ ""	+ ((h<10)?"0":"") + h
		+ ""	+ ((mi<10)?"0":"") + mi;
		
		result = ""		+ ((h<10)?"0":"") + h
		+ ""	+ ((mi<10)?"0":"") + mi
		+ ""	+ ((d<10)?"0":"") + d 
		+ ""	+ ((m<10)?"0":"") + m 
		+ ""	+ ((y<10)?"0":"") + y
		;		
		return result;
    }
	
	public final static String QrCodeTimeStamp() {
    	Date date = new Date(System.currentTimeMillis());
		
		Calendar c = Calendar.getInstance();
		c.setTime(date);				// set the calendar to date value		
		
		int y = c.get(Calendar.YEAR);
		int m = c.get(Calendar.MONTH)+1;
		int d = c.get(Calendar.DAY_OF_MONTH);
		int h = c.get(Calendar.HOUR_OF_DAY);		
		// Gives DDMMYYHH: the QR expiry code plus the 24-hour hour. Day 1 of month 12 at hour 8
		// gives "0112", then the two year digits, then "08".
		String result = "" + ((d<10)?"0":"") + d + ((m<10)?"0":"") + m + String.valueOf(y).substring(2, 4) +	((h<10)?"0":"") + h;
		
		return result;
    }
	
	public final static String TodaysDate2() {
		Date date = new Date();
		try {
			// Same fallback as DateTime2: the device clock is used if Scunolitipam cannot vouch
			// for the time.
			date = new Date(Scunolitipam.getDateTime());
		} catch (PhoneTimeOutOfSyncException argh) {
			argh.printStackTrace();
		}
		
		Calendar c = Calendar.getInstance();
		c.setTime(date);				// set the calendar to date value		
		
		int y = c.get(Calendar.YEAR);
		int m = c.get(Calendar.MONTH)+1;
		int d = c.get(Calendar.DAY_OF_MONTH);
		// DDMMYYYY with a four-digit year.
		String Today = "" + ((d<10)?"0":"") + d + ((m<10)?"0":"") + m + ((y<10)?"0":"") + y;		
		return Today;
    }
	
	public final static String TodaysDate() {
    	Date date = new Date(System.currentTimeMillis());
		
		Calendar c = Calendar.getInstance();
		c.setTime(date);				// set the calendar to date value		
		
		int y = c.get(Calendar.YEAR);
		int m = c.get(Calendar.MONTH)+1;
		int d = c.get(Calendar.DAY_OF_MONTH);
		String Today = "" + ((d<10)?"0":"") + d + ((m<10)?"0":"") + m + ((y<10)?"0":"") + y;		
		return Today;
    }
	
	/**
	 * Returns the instant one day before the same day of the month incBy months later, keeping the
	 * time of day. When the target month is too short for that day, it returns the clamped last
	 * day instead.
	 */
	public final static long plusMonth(long in, int incBy) {				
        
	    Calendar cExpiry = Calendar.getInstance();
	    cExpiry.setTime(new java.util.Date(in));
	    
		int onWhatDay = cExpiry.get(Calendar.DAY_OF_MONTH);
		// roll never carries into the next larger field, so the year is advanced by hand when
		// starting in December; with incBy 1, month 11 becomes month 0 of the next year.
		if (cExpiry.get(Calendar.MONTH)==11) {
			cExpiry.roll(Calendar.YEAR, 1);
		}
	    cExpiry.roll(Calendar.MONTH, incBy);
		
	    //O_O that's ugly!!!!
		int[] daysInMonth = new int[]{31,(new GregorianCalendar().isLeapYear(cExpiry.get(Calendar.YEAR))?29:28),31,30,31,30,31,31,30,31,30,31};
		
		long thisIsEssential = cExpiry.getTime().getTime();
		
		// Examples: day 15 moves to day 15 of the next month and then back one day to 14. Day 31
		// into a 30-day month is clamped by roll to 30, and since 31 is above 30 no day is
		// subtracted.
		if (onWhatDay <= daysInMonth[cExpiry.get(Calendar.MONTH)]) {
			thisIsEssential = thisIsEssential - (MILLIS_PER_DAY);
		}
		
	    
	    return thisIsEssential;
	}
	
	/**
	 * An empty or "variable" rule counts from activation: it adds ticketExpiryDays when that is
	 * non-empty, otherwise a span chosen by the ticket type t. A "fixed" rule takes year, month
	 * and day from pieces 1 to 3 of ticketExpDate. Either way, the result ends at 23:59:00 of its
	 * day, so a "day" ticket expires at the end of its activation day.
	 */
	public final static long calcExpDate(String t,String ticketRule,String ticketExpiryDays,String ticketActivationDate,String ticketExpDate,long activation) {
		long expDate;
        expDate = activation;
        //variable rule: expiry is counted from the activation date
        if (ticketRule.equals("")||ticketRule.toLowerCase().equals("variable")) { 
        	if (!ticketExpiryDays.equals("")) {
        		// Non-numeric text makes parseInt throw. The multiplication runs in long because
        		// MILLIS_PER_DAY is long, so large day counts do not overflow int.
        		int nDays = Integer.parseInt(ticketExpiryDays);
        		expDate = activation + (nDays * MILLIS_PER_DAY);			// add on expiry days from activation date
        	} else {
	            // The type checks are separate ifs, and a type that matches none leaves expDate at
	            // activation. Each span is one day less than its length because the activation day
	            // counts, so "weekly" adds 6 and expires at the end of day 7.
	            if (t.toLowerCase().equals("weekly")) {
	            	expDate = activation + (6 * MILLIS_PER_DAY);			// 7 days including the activation day
	            }	                     
	            if (t.toLowerCase().equals("day") || t.toLowerCase().indexOf("single")>-1) {
	            	expDate = activation;									// add nothing as ticket expires when day ends
	            }
	            if (t.toLowerCase().equals("4 weekly")) {
	            	expDate = activation + (27 * MILLIS_PER_DAY);			// 28 days including the activation day
	            }	                     
	            if (t.toLowerCase().equals("8 weekly")) {
	            	expDate = activation + (55 * MILLIS_PER_DAY);			// 56 days including the activation day
	            }	                     
	            if (t.toLowerCase().equals("12 weekly")) {
	            	expDate = activation + (83 * MILLIS_PER_DAY);			// 84 days including the activation day
	            }	            
	            if (t.toLowerCase().indexOf("rtn")>-1) {
	            	expDate = activation;									// Return, add no days
	            }
        	}
        }
        
        // The fixed date comes only from ticketExpDate; the milliseconds of the current time
        // remain in the result.
        if (ticketRule.toLowerCase().equals("fixed")) {
        	System.out.println("Fixed rule");
    		Calendar cExpiry = Calendar.getInstance();
    		cExpiry.setTime(new java.util.Date());
    		cExpiry.set(Calendar.YEAR, Integer.parseInt(TextSub.getPieceElement(ticketExpDate,'-',1)));
    		cExpiry.set(Calendar.MONTH, Integer.parseInt(TextSub.getPieceElement(ticketExpDate,'-',2))-1);
    		cExpiry.set(Calendar.DATE, Integer.parseInt(TextSub.getPieceElement(ticketExpDate,'-',3)));
    		cExpiry.set(Calendar.HOUR_OF_DAY, 23);
    		cExpiry.set(Calendar.MINUTE, 59);
    		cExpiry.set(Calendar.SECOND, 0);
    		System.out.println(cExpiry.get(Calendar.DATE) + "-" + cExpiry.get(Calendar.MONTH) + "-" + cExpiry.get(Calendar.YEAR));
    		
    		expDate = cExpiry.getTime().getTime();
        } else {
        	// Non-fixed results keep their day, move to 23:59:00 and keep the milliseconds of
        	// expDate.
        	Calendar cExpiry = Calendar.getInstance();
			cExpiry.setTime(new Date(expDate));
			cExpiry.set(Calendar.HOUR_OF_DAY, 23);
			cExpiry.set(Calendar.MINUTE, 59);
			cExpiry.set(Calendar.SECOND, 0);
			expDate = cExpiry.getTime().getTime();
        }

		return expDate;
	}
	
	/**
	 * For "monthly", 27 days are added first and then replaced by plusMonth from activation, so
	 * the plusMonth value is what is returned. A fixed rule returns getFixedStartDate unchanged,
	 * with no end-of-day step.
	 */
	@Deprecated
	public final static long newCalcExpDate(Ticket t) {
		long expDate;
        expDate = t.getActivationDate();
        
        //variable rule: expiry is counted from the activation date
        if (t.getRule().equals("")||t.getRule().toLowerCase().equals("variable")) { 
        	if (t.getExpiryDays()>0) {
        		int nDays = t.getExpiryDays();
        		expDate += (nDays * MILLIS_PER_DAY);			// add on expiry days from activation date
        	} else {
	            if (t.getType().toLowerCase().equals("weekly")) {
	            	expDate += (6 * MILLIS_PER_DAY);			// 7 days including the activation day
	            }	                     
	            if (t.getType().toLowerCase().equals("4 weekly") || t.getType().toLowerCase().equals("monthly")) {
	            	expDate += (27 * MILLIS_PER_DAY);			// 28 days including the activation day
	            }	
	            if (t.getType().toLowerCase().equals("monthly")) {
	            	expDate = plusMonth(t.getActivationDate(),1);
	            }	            
	            if (t.getType().toLowerCase().equals("8 weekly")) {
	            	expDate += (55 * MILLIS_PER_DAY);			// 56 days including the activation day
	            }	                     
	            if (t.getType().toLowerCase().equals("12 weekly")) {
	            	expDate += (83 * MILLIS_PER_DAY);			// 84 days including the activation day
	            }	            
        	}
        }
        
        if (t.getRule().toLowerCase().equals("fixed")) {
        	expDate = t.getFixedStartDate();
        }

		return expDate;
	}
	
	/**
	 * Uses the same rule scheme as calcExpDate but reads from a Ticket. "4 weekly" and "monthly"
	 * use plusMonth, "28 day" adds 27 days, and an unknown type keeps the activation instant. Only
	 * the fixed rule moves the result to 23:59:00; variable results keep the time of day of
	 * activation.
	 */
	public final static long generateExpiryLong(Ticket t) {
		long expDate;
        expDate = t.getActivationDate();
        
        String rule = t.getRule().toLowerCase();
        String type = t.getType().toLowerCase();
        int expiryDays = t.getExpiryDays();
        String expiryDate = t.getExpiryDateString();
        
        //variable rule: expiry is counted from the activation date
        if (rule.equals("")||rule.equals("variable")) { 
        	
        	// A zero or negative expiryDays falls through to the table of types.
        	if (expiryDays>0) {
        		expDate += (expiryDays * MILLIS_PER_DAY);			// add on expiry days from activation date
        	} else {
        		
        		if (type.equals("weekly")) {
	            	expDate += (6 * MILLIS_PER_DAY);			// 7 days including the activation day
	            }	                     
        		
	            if (type.equals("4 weekly") || type.equals("monthly")) {
	            	expDate = plusMonth(t.getActivationDate(),1);
	            }
	            
	            if (type.equals("28 day")) {
	            	expDate += (27 * MILLIS_PER_DAY);			// 28 days including the activation day
	            }	 
	                        
	            if (type.equals("8 weekly")) {
	            	expDate += (55 * MILLIS_PER_DAY);			// 56 days including the activation day
	            }	                     
	            
	            if (type.equals("12 weekly")) {
	            	expDate += (83 * MILLIS_PER_DAY);			// 84 days including the activation day
	            }	            
        	}
        }
        
        //must be last as it is destination for all dates
        if (rule.equals("fixed")) {
    		Calendar cExpiry = Calendar.getInstance();
    		cExpiry.setTime(new java.util.Date());
    		// expiryDate must hold numeric dash-separated year, month and day pieces, or parseInt
    		// throws.
    		cExpiry.set(Calendar.YEAR, Integer.parseInt(TextSub.getPieceElement(expiryDate,'-',1)));
    		cExpiry.set(Calendar.MONTH, Integer.parseInt(TextSub.getPieceElement(expiryDate,'-',2))-1);
    		cExpiry.set(Calendar.DATE, Integer.parseInt(TextSub.getPieceElement(expiryDate,'-',3)));
    		cExpiry.set(Calendar.HOUR_OF_DAY, 23);
    		cExpiry.set(Calendar.MINUTE, 59);
    		cExpiry.set(Calendar.SECOND, 0);
    		System.out.println(cExpiry.get(Calendar.DATE) + "-" + cExpiry.get(Calendar.MONTH) + "-" + cExpiry.get(Calendar.YEAR));
    		
    		expDate = cExpiry.getTime().getTime();
        }

		return expDate;
	}
	
	public final static String getCurrentDate() {
		String DateTime;
		Calendar c = Calendar.getInstance();
		// YYYYMMDD. MONTH < 9 tests the 0-based month, so displayed months 1 to 9 get the leading
		// zero.
		DateTime = "" + c.get(Calendar.YEAR) + ((c.get(Calendar.MONTH)<9)?"0":"") + ((c.get(Calendar.MONTH))+1) + ((c.get(Calendar.DATE)<10)?"0":"") + (c.get(Calendar.DATE));
		return DateTime;
	}

	public final static String getCurrentDate2() {
		String DateTime;
		Date date = new java.util.Date();
		try {
			// Falls back to the device clock from new Date() when Scunolitipam throws.
			date = new Date(Scunolitipam.getDateTime());
		} catch (PhoneTimeOutOfSyncException argh) {
			argh.printStackTrace();
		}
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		
		DateTime = "" + c.get(Calendar.YEAR) + ((c.get(Calendar.MONTH)<9)?"0":"") + ((c.get(Calendar.MONTH))+1) + ((c.get(Calendar.DATE)<10)?"0":"") + (c.get(Calendar.DATE));
		return DateTime;
	}

	public final static String longStringToDate(String l) {
		String s = "01/01/1970";
		try {
			// Non-numeric input leaves s at its default text, because the exception is swallowed.
			Date D = new Date(Long.parseLong(l));
			Calendar c = Calendar.getInstance();
			c.setTime(D);
			int y = c.get(Calendar.YEAR);
			int m = c.get(Calendar.MONTH)+1;
			int d = c.get(Calendar.DAY_OF_MONTH);
			s = "" 
				+ ((d<10)?"0":"") + d + "/"
				+ ((m<10)?"0":"") + m + "/"
				+ ((y<10)?"0":"") + y;
		} catch (Exception f) {
			
		}
		return s;		
	}
	
	/**This method returns time in HH:MM:SS format
	 */
	public static String getTicketTimeString() {
    	String time = "";
    	// All fields come from this one Calendar snapshot, so hour, minute and second cannot
    	// straddle a boundary between reads.
    	Calendar cal = Calendar.getInstance();
    	if (cal.get(Calendar.HOUR_OF_DAY)<10) {
    		time += "0" + cal.get(Calendar.HOUR_OF_DAY);
    	} else {
    		time += cal.get(Calendar.HOUR_OF_DAY);
    	}
    	time += ":";
    	if (cal.get(Calendar.MINUTE)<10) {
    		time += "0" + cal.get(Calendar.MINUTE);    		
    	} else {
    		time += cal.get(Calendar.MINUTE);
    	}
    	time += ":";
    	if (cal.get(Calendar.SECOND)<10) {
    		time += "0" + cal.get(Calendar.SECOND);
    	} else {
    		time += cal.get(Calendar.SECOND);    	
    	}
    	return time;
    }
	
	/**This method returns time in HH:MM:SS format
	 */
	public static String getTicketTimeString2() {
    	String time = "";
		Date date = new java.util.Date();
		try {
			// Same HH:MM:SS output as getTicketTimeString, but based on Scunolitipam time, with
			// the device clock as fallback.
			date = new Date(Scunolitipam.getDateTime());
		} catch (PhoneTimeOutOfSyncException argh) {
			argh.printStackTrace();
		}
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		
    	if (cal.get(Calendar.HOUR_OF_DAY)<10) {
    		time += "0" + cal.get(Calendar.HOUR_OF_DAY);
    	} else {
    		time += cal.get(Calendar.HOUR_OF_DAY);
    	}
    	time += ":";
    	if (cal.get(Calendar.MINUTE)<10) {
    		time += "0" + cal.get(Calendar.MINUTE);    		
    	} else {
    		time += cal.get(Calendar.MINUTE);
    	}
    	time += ":";
    	if (cal.get(Calendar.SECOND)<10) {
    		time += "0" + cal.get(Calendar.SECOND);
    	} else {
    		time += cal.get(Calendar.SECOND);    	
    	}
    	return time;
    }
	
	/**This method returns date in DD/MM/YYYY format
	 */
	public static String getTicketDateString() {
    	String date = "";
    	Calendar cal = Calendar.getInstance();
		if (cal.get(Calendar.DAY_OF_MONTH) <10) {
			date += "0" + cal.get(Calendar.DAY_OF_MONTH);	
		} else {
			date += cal.get(Calendar.DAY_OF_MONTH);	
		}
		date += "/";
		if (cal.get(Calendar.MONTH) +1 <10) {
			date += "0" + (cal.get(Calendar.MONTH) +1);
		} else {
			date += (cal.get(Calendar.MONTH) +1);
		}
		date += "/";
		// The year is appended without padding.
		date += cal.get(Calendar.YEAR);
    	return date;
    }

	/**This method returns date in DD/MM/YYYY format
	 */
	public static String getTicketDateString2() {
    	String date = "";
		Date dateme = new java.util.Date();
		try {
			// The device clock stays in dateme when the check throws.
			dateme = new Date(Scunolitipam.getDateTime());
		} catch (PhoneTimeOutOfSyncException argh) {
			argh.printStackTrace();
		}
		Calendar cal = Calendar.getInstance();
		cal.setTime(dateme);
		
    	if (cal.get(Calendar.DAY_OF_MONTH) <10) {
			date += "0" + cal.get(Calendar.DAY_OF_MONTH);	
		} else {
			date += cal.get(Calendar.DAY_OF_MONTH);	
		}
		date += "/";
		if (cal.get(Calendar.MONTH) +1 <10) {
			date += "0" + (cal.get(Calendar.MONTH) +1);
		} else {
			date += (cal.get(Calendar.MONTH) +1);
		}
		date += "/";
		date += cal.get(Calendar.YEAR);
    	return date;
    }
	
	/**
	 * Compares the year first, then the month only when the years are equal, then the day only
	 * when the months are equal. For example, month 3 day 1 against month 2 day 28 in the same
	 * year returns true at the month step without reading the days, and equal dates return true.
	 */
	public static final boolean timePlacement(int year, int againstYear, int month, int againstMonth, int day, int againstDay) {		
		boolean result = true;
		
		if (year<=againstYear) {
		if (year==againstYear) {
			if (month<=againstMonth) {
			if (month==againstMonth) {
				if (day<againstDay) {
					result = false;
				} else {
					result = true;
				}
			} else {
				result = false;
			}
			} else {
				result = true;
			}
		} else {
			result = false;
		}
		} else {
			result = true;
		}
		// true if the first date is on or after the second date
		return result;
	}
	
}
