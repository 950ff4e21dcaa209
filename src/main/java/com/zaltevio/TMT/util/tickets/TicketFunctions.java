/*
 * Keeps the ticket list held in hostActivity.ticketDB up to date: it builds tickets from web
 * responses, auto-activates unused tickets, sets expiry on other tickets that share a code, and
 * removes expired ones. Most changes read the whole vector from getData, change Ticket objects in
 * place, then call wipeTicketDB and addTicket to write the vector back as a whole. ticketSweep
 * runs checkTickets, then autoActivate if enabled, then removeExpiredTickets, then PMHandler
 * action 9, and does nothing while forceRegistration is set. Ticket strings hold '<'- and
 * '>'-delimited fields, read by position through TextSub.getPieceElement.
 */
package com.zaltevio.TMT.util.tickets;

import com.zaltevio.TMT.util.chrono.Time;
import com.zaltevio.TMT.util.general.ApplicationFramework;
import com.zaltevio.TMT.util.general.TextSub;
import com.zaltevio.TMT.util.server.PMHandler;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

public final class TicketFunctions extends ApplicationFramework {

	/**
	 * 24 * 60 * 60 * 1000 milliseconds; every day offset below is a multiple of this.
	 */
	public static final long MILLIS_PER_DAY = 86400000l;

	/**
	 * Auto-activation runs before the expiry pass, so an expiry set in this sweep is already
	 * checked against the current time in the same sweep.
	 */
	public static void ticketSweep(){
		if(!hostActivity.forceRegistration){
			checkTickets();
			if(hostActivity.autoActivation){
				autoActivate();
			}
			removeExpiredTickets();
			PMHandler.runAction(9);
			
		}
	}

	
	public static final void checkTickets(){
	}
	
	/**
	 * Returns "ok" unless field 6 is "1" and the activation day, moved to 00:01:00 local time, is
	 * still ahead of the device clock. In that case it returns "Corrupt;" followed by the
	 * bracketed text, the activation millis, MSISDN and code, each ending in ';'. For example, an
	 * activation time dated tomorrow gives 00:01 tomorrow, which is after now, so the result is
	 * Corrupt.
	 */
	public static final String validateTicket(String strShow){
		String result = "ok";
		// Field 5 must hold epoch milliseconds; it is parsed only when the ticket is active, and
		// any other text then throws NumberFormatException.
		String ActivationDT = TextSub.getPieceElement(TextSub.getPieceElement(strShow, '<', 5), '>', 1);			
		String t = TextSub.getPieceElement(TextSub.getPieceElement(TextSub.getPieceElement(strShow, '<', 1), '(', 2), ')', 1);
		String Active = TextSub.getPieceElement(TextSub.getPieceElement(strShow, '<', 6), '>', 1);
		String tCode = TextSub.getPieceElement(TextSub.getPieceElement(strShow, '<', 2), '>', 1);
		
		if (Active.equals("1")){
			long now = System.currentTimeMillis();
			
			Calendar c = Calendar.getInstance();
			Date dateactive = new Date(Long.parseLong(ActivationDT));
			c.setTime(dateactive);

			// Any time on the activation day is pulled back to 00:01, so only a later calendar day
			// counts as future.
			c.set(Calendar.HOUR_OF_DAY, 0);
			c.set(Calendar.MINUTE, 1);
			c.set(Calendar.SECOND, 0);			
			Date pDate = c.getTime();
			long lpDate = pDate.getTime();


			if (lpDate > now){
				result = "Corrupt;".concat(t).concat(";").concat(ActivationDT).concat(";").concat(hostActivity.MSISDN)
						.concat(";").concat(tCode).concat(";"); 
			}
		}
		return result;
	}

	/**
	 * A ticket with no expiry and sequence 0 is the first of its batch. Once more than three days
	 * (259,200,000 ms) have passed since purchase, it is activated with an activation date of
	 * purchase + 3 days, whatever the time of the sweep. For example, a ticket bought at noon on
	 * day 0 and swept on day 4 gets an activation of noon on day 3.
	 */
	private static final void autoActivate(){
		@SuppressWarnings("unchecked")
		Vector<Ticket> f = (Vector<Ticket>) hostActivity.ticketDB.getData();		
		for(int i=0; i<f.size();i++){
			Ticket t = (Ticket) f.elementAt(i);

			if (t.getExpiryDate() == 0 && t.getSequenceNumber() == 0){
				long now = System.currentTimeMillis();
				long diff = now - t.getPurchaseDate();


				if(diff > (MILLIS_PER_DAY * 3)){
					// AUTO ACTIVATE
					t.setActivated(true);
					t.setAutoActivated(true);
					t.setActivationDate(t.getPurchaseDate() + (MILLIS_PER_DAY * 3));
					t.setExpiryDate(Time.newCalcExpDate(t));		
					f.setElementAt(t, i);
					// Changes f in place; those tickets have sequence numbers other than 0, so the
					// check above skips them anyway.
					if(t.getType().equals("Day") && hostActivity.expireOthers){//Only 'Day' tickets expire
						expireOtherTickets(f, t.getCode(), t.getSequenceNumber());
					}

				}
			}

		}
		hostActivity.ticketDB.wipeTicketDB();
		hostActivity.ticketDB.addTicket(f);
	}
	
	/**
	 * Gives every ticket with the same code and a different sequence number that has no expiry an
	 * expiry of purchase + 9 days (P + 777,600,000 ms). It only changes the passed vector, so the
	 * caller must write it back.
	 */
	public static final void expireOtherTickets(Vector<Ticket> fIn, String ticketCode, int Seq){
		System.out.println("Expiring other tickets:");
		@SuppressWarnings("unchecked")
		Vector<Ticket> f = (Vector<Ticket>) fIn;
		for(int i=0; i<f.size();i++){
			Ticket t = (Ticket) f.elementAt(i);
			if (t.getCode().equals(ticketCode)){
				if(t.getSequenceNumber() != Seq){
					if (t.getExpiryDate() == 0){
							long pd = t.getPurchaseDate();
							t.setExpiryDate(pd + (MILLIS_PER_DAY * 9));
					}
				}
			}

		}
	}
	
	/**
	 * Same rule as above, but it loads the list from ticketDB and writes it back itself.
	 */
	public static final void expireOtherTickets(String ticketCode, int Seq){
		@SuppressWarnings("unchecked")
		Vector<Ticket> f = (Vector<Ticket>) hostActivity.ticketDB.getData();		
		for(int i=0; i<f.size();i++){
			Ticket t = (Ticket) f.elementAt(i);
			if (t.getCode().equals(ticketCode)){
				if(t.getSequenceNumber() != Seq){
					if (t.getExpiryDate() == 0){
						long pd = t.getPurchaseDate();
						t.setExpiryDate(pd + (MILLIS_PER_DAY * 9));
						f.setElementAt(t, i);
					}
				}
			}

		}
		hostActivity.ticketDB.wipeTicketDB();
		hostActivity.ticketDB.addTicket(f);
	}
	
	/**
	 * Here the expiry is tied to the activation date instead of the purchase date: activation + 6
	 * days.
	 */
	public static final void newExpireOtherTickets(long activationDate, String ticketCode, int Seq){
		@SuppressWarnings("unchecked")
		Vector<Ticket> f = (Vector<Ticket>) hostActivity.ticketDB.getData();	
		int size = f.size();
		for(int i=0; i<size;i++){
			Ticket t = (Ticket) f.elementAt(i);
			if (t.getCode().equals(ticketCode)){
				if(t.getSequenceNumber() != Seq){
					if (t.getExpiryDate() == 0){

						t.setExpiryDate(MILLIS_PER_DAY * 6 + activationDate);
						f.setElementAt(t, i);
					}
				}
			}

		}
		hostActivity.ticketDB.wipeTicketDB();
		hostActivity.ticketDB.addTicket(f);
	}

	/**
	 * Keeps a ticket unless it has an expiry and a grace point has passed. The grace point is
	 * expiry + 1 day, with the time set to 03:59:59. For example, an expiry of Monday 18:00
	 * becomes Tuesday 03:59:59.
	 */
	public static final void removeExpiredTickets(){

		try{
			Vector<Ticket> newTickets = new Vector<Ticket>();		
			// Each pass rereads the store, which stays unchanged until the wipe below.
			for(int i=0; i<hostActivity.ticketDB.getData().size();i++){
				Ticket tick = (Ticket) hostActivity.ticketDB.getData().elementAt(i);
				long THRESHOLDEXPIRE = 60 * 60 * 24 * 1000;				
				long expDate = tick.getExpiryDate()+THRESHOLDEXPIRE;
				Calendar adjusted = Calendar.getInstance();
				adjusted.setTime(new Date(expDate));
				adjusted.set(Calendar.HOUR,3);
				adjusted.set(Calendar.MINUTE,59);
				adjusted.set(Calendar.SECOND,59);
				// HOUR_OF_DAY is set last, so it decides the hour (03) whatever the AM/PM field
				// holds.
				adjusted.set(Calendar.HOUR_OF_DAY,3);
				
				System.out.println("Remove chek:"+tick.getRegion()+ " exp Date:"+adjusted.getTime().getTime()+ " "+Time.getDisplayDate(adjusted.getTime().getTime())+ " " + Time.getDisplayTime(adjusted.getTime().getTime()));
				
				Date date = new Date(System.currentTimeMillis());
				Calendar c = Calendar.getInstance();
				c.setTime(date);
				long NOW = c.getTime().getTime();
				System.out.println("NOW:"+NOW+" "+Time.getDisplayDate(NOW)+" "+Time.getDisplayTime(NOW));
				
				// A ticket with an expiry of 0 is never removed. For each removed ticket the flag
				// is set again, so the last removed ticket decides its value.
				if( (adjusted.getTime().getTime() <= NOW && tick.getExpiryDate()!=0) ){//expired
					
					if(tick == activeTicket && app_state == 302){
						activeticket_EXPIRED = true; 
					} else {
						activeticket_EXPIRED = false;
					}
				} else {
					newTickets.addElement(tick);
				}
			}
			
			hostActivity.ticketDB.wipeTicketDB();
			hostActivity.ticketDB.addTicket(newTickets);
		} catch (Exception e){
			e.printStackTrace();
		}
	}
		
	
	
	/**
	 * Entries are separated by '~' and counted from 1; parsing stops at the first empty entry.
	 */
	public static final void AddWebTickets(String ticketList){
		int i = 1;
		while (!TextSub.getPieceElement(ticketList, '~', i).equals("")){
			String ticket = TextSub.getPieceElement(ticketList, '~', i);
			addWebTicket(ticket);
			i++;
		}
	}
	
	
	/**
	 * Fields by position: 2 code, 3 zone, 4 traveller class, 5 weekend flag, 7 rule, 9 expiry
	 * date, 10 expiry days. The period is the text before the first ')', and the region is the
	 * text after it up to the next '<'.
	 */
	public static final void addWebTicket(String Response){
		if (Response != ""){
			String ticketTraveller = TextSub.getPieceElement(Response, '<',4).replace(">", "");							
			String ticketCode = TextSub.getPieceElement(Response, '<',2).replace(">", "");							
			String ticketZone = TextSub.getPieceElement(Response, '<',3).replace(">", "");																	
			String ticketRule = TextSub.getPieceElement(Response, '<',7).replace(">", "");	
			String ticketSalesCode = TextSub.getPieceElement(Response, '<',8).replace(">", "");
			String ticketExpiryDate = TextSub.getPieceElement(Response, '<',9).replace(">", "");	
			String ticketExpiryDays = TextSub.getPieceElement(Response, '<', 10).replace(">", "");
			TextSub.getPieceElement(Response, '<', 9).replace(">", "");	
			String ticketWEF = TextSub.getPieceElement(Response, '<', 5).replace(">", "");
			String period =  TextSub.getPieceElement(Response,')',1).replace("(", "");
			String tmpString = TextSub.getPieceElement(TextSub.getPieceElement(Response, ')', 2), '<', 1);
			
			String currTime = Long.toString(System.currentTimeMillis());
			
			// A multi-use product becomes several tickets with sequence numbers 0 to loopCT - 1.
			// For example, "5 Day Carnet" becomes five "Day" tickets numbered 0 to 4, and any
			// period containing "Smart" becomes ten tickets.
			int loopCT = 1; // Amount of tickets
			
			if (period.equals("3 Day Flexi")){
				period = "Day";
				loopCT = 3;
			}
			if (period.equals("5 Day Carnet")){

				period = "Day";
				loopCT = 5;
			}
			if (period.contains("Smart")){
				period = "Smart Card";
				loopCT = 10;
			}
			if (period.equals("20 Day Carnet")){
				period = "Day";
				loopCT = 20;
			}

			for (int i = 0; i < loopCT; i++){
				Ticket t = new Ticket();
				t.setRegion(tmpString);
				t.setCode(ticketCode);
				t.setRule(ticketRule);
				
				// An empty days field is read as 0; any other non-numeric text throws
				// NumberFormatException.
				if (ticketExpiryDays.equals("")){  
					ticketExpiryDays = "0";
				}

				t.setExpiryDateString(ticketExpiryDate);
				t.setExpiryDays(Integer.parseInt(ticketExpiryDays));
				
				String ticketAvailableFrom = "";
				if (ticketAvailableFrom.equals("")){
					ticketAvailableFrom = "0";
				}
				// The fixed start date is always 0 on this path.
				t.setFixedStartDate(Long.parseLong(ticketAvailableFrom));
				t.setZone(ticketZone);
				t.setType(period);
				t.setSequenceNumber(0);
				t.setTicketClass(ticketTraveller);
				t.setPurchaseDate(System.currentTimeMillis());
				t.setAutoActivated(false);
				// Replaces the 0 set above with the ticket's index in the batch.
				t.setSequenceNumber((i));
				if (ticketWEF.equals("1")){
					t.setWeekendFreedom(true);
				} else{
					t.setWeekendFreedom(false);
				}
				t.setActivated(false);
				hostActivity.ticketDB.addTicket(t);
			}
		}
	}
	
	public static void switchState(int newState, boolean force){
		hostActivity.switchState(newState, force);
	}
	
	/**
	 * Codes are separated by '/' and counted from 1; the loop stops at the first empty code or
	 * after 199 codes.
	 */
	public static final void DestroyTickets(String ticketCodeList){		
		for (int i = 1; i < 200; i++){
			String Code =  TextSub.getPieceElement(ticketCodeList, '/', i);
			if (Code.equals("")) break;

			hostActivity.ticketDB.removeWithCode(Code);
		}
	}
}
