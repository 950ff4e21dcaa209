/*
 * Buys a ticket: connect returns a '~'-separated reply whose pieces 3 to 9 and 11 carry the ticket
 * code, rule, activation and expiry dates, expiry days, available-from time, alias and weekend
 * flag, while piece 1 holds the encrypted result. Ticket objects are built from these fields and
 * the current selection before the result is decrypted. They reach the ticket database only when
 * the decrypted result starts with "OK". A confirmation or error popup follows unless a session
 * fetch is running.
 */
package com.zaltevio.TMT.util.server;

import com.zaltevio.TMT.component.LoadingDooDad;
import com.zaltevio.TMT.util.chrono.Time;
import com.zaltevio.TMT.util.crypto.Encryption;
import com.zaltevio.TMT.util.crypto.Hex;
import com.zaltevio.TMT.util.general.ApplicationFramework;
import com.zaltevio.TMT.util.general.TextSub;
import com.zaltevio.TMT.util.tickets.Ticket;

import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Action_Purchase extends PostMessage2{

	public Action_Purchase(){
		URL = (hostActivity.ServerPath+"mIntegration.In.cls"+"?@="+hostActivity.encMSISDN+"&@@="+hostActivity.currentEncParams+"&agent=BAI-A"+"&pdt="+Time.getCurrentDate());
		ACTION = ACTION_PURCHASE;

		lowPriority=true;
	}


	public void performAction() {
		LoadingDooDad.show("Purchasing Ticket", "Attempting server connection.");
		ErrorMessage ="none";
		Response="";
		connect(URL);

		String  ticketCode,ticketRule,ticketActivtionDate,
		ticketExpiryDate,ticketAvailableFrom,ticketExpiryDays,ticketAlias,ticketWEF;
		
		ticketCode = TextSub.getPieceElement(Response, '~', 3);
		ticketRule = TextSub.getPieceElement(Response, '~', 4);
		ticketActivtionDate = TextSub.getPieceElement(Response,'~', 5);
		ticketExpiryDate = TextSub.getPieceElement(Response,'~', 6);
		ticketExpiryDays = TextSub.getPieceElement(Response,'~', 7);
		ticketAvailableFrom = TextSub.getPieceElement(Response, '~', 8);
		ticketAlias = TextSub.getPieceElement(Response,'~', 9);
		ticketWEF = TextSub.getPieceElement(Response,'~', 11);


		// Cutting Response down to its first piece must come after the ticket fields are read, or
		// those fields would be lost.
		Response = TextSub.getPieceElement(Response, '~', 1);

		byte[] HexMessage;
		String myKey;


		// One ticket is made per loop pass, and multi-day types raise the count; for example, "5
		// Day Carnet" gives five tickets, numbered 0 to 4 by setSequenceNumber.
		int loopCT=1;
		String s = Response;
		Vector<Ticket> purchasedTickets = null;
		try {
			String now = Long.toString(System.currentTimeMillis());
			Vector<Ticket> f = new Vector<Ticket>();
			String typeDesc = hostActivity.TicketType;
			if (typeDesc.equals("3 Day Flexi"))
			{
				typeDesc = "Day";
				loopCT=3;
			}
			if (typeDesc.equals("5 Day Carnet"))
			{
				typeDesc = "Day";
				loopCT=5;
			}

			// This check runs after the renames above, so any type containing "Smart" ends up with
			// ten tickets.
			if (typeDesc.contains("Smart"))
			{
				typeDesc = "Smart Card";
				loopCT=10;
			}


			if (typeDesc.equals("20 Day Carnet"))
			{
				loopCT=20;
			}

			for (int i=0;i<loopCT;i++){

				String regionVal = hostActivity.RegionSelectedValue;
				String zoneVal = hostActivity.ZoneSelected;
				// Student tickets take the region as their zone in "North West", and also in
				// "Yorkshire" when the zone is "West Yorkshire".
				if (hostActivity.Travellers.equals("Student") && regionVal.equals("North West"))
				{
					zoneVal = regionVal;
				}

				if (hostActivity.Travellers.equals("Student") && regionVal.equals("Yorkshire") && zoneVal.equals("West Yorkshire"))
				{
					zoneVal = regionVal;
				}



				String tmpType = hostActivity.TicketType;
				// Any type containing "Flexi" is stored on the ticket as "Day".
				if (tmpType.indexOf("Flexi") > -1)
				{
					tmpType = "Day";
				}


				String strDesc="("+tmpType+")"+hostActivity.RegionSelectedValue+"<"+ticketCode+"><"+zoneVal+"><"+hostActivity.Travellers+"><"+now+"><0>";
				strDesc += "<"+ticketRule+">"+"<"+ticketActivtionDate+">"+"<"+ticketExpiryDate+">"
				+"<"+ticketExpiryDays+">"+"<"+ticketAvailableFrom+">"+"<"+ticketAlias+">";

				Ticket t = new Ticket();

				t.setRegion(hostActivity.RegionSelectedValue);
				t.setExpiryDateString(ticketExpiryDate);
				t.setCode(ticketCode);
				t.setRule(ticketRule);

				// Any value that is not one to nine digits falls back to 0, so parseInt cannot
				// throw or overflow; for example, "" or "12a" both become 0.
				if (!ticketExpiryDays.matches("\\d{1,9}"))
					ticketExpiryDays="0";

				t.setExpiryDays(Integer.parseInt(ticketExpiryDays));

				// Eighteen digits always fit in a long, so parseLong cannot overflow here, and any
				// other value becomes 0.
				if (!ticketAvailableFrom.matches("\\d{1,18}"))
					ticketAvailableFrom="0";

				t.setFixedStartDate(Long.parseLong(ticketAvailableFrom));

				t.setZone(zoneVal);
				t.setType(tmpType);
				t.setSequenceNumber(i);
				t.setTicketClass(hostActivity.Travellers);
				t.setPurchaseDate(System.currentTimeMillis());
				t.setActivated(false);
				t.setAutoActivated(false);

				if (ticketWEF.equals("1"))
					t.setWeekendFreedom(true);
				else
					t.setWeekendFreedom(false);

				f.addElement(t);


			}

			// If building a ticket throws, purchasedTickets stays null, and that blocks the
			// database add below.
			purchasedTickets = f;

		}
		catch (Exception e){
			e.printStackTrace();
		}

		String Decrypted;
		boolean resultDecrypted = false;
		// resultDecrypted is set only after every unwrap step succeeds, so any failure part way
		// through leaves it false.
		try {

			HexMessage = Hex.decode(Response);

			HexMessage = Hex.decode(Encryption.AESDecodeMe(HexMessage,hostActivity.currentDecSessionKey));

			myKey = hostActivity.myPIN.trim()+hostActivity.PKDecrypt.trim()+hostActivity.MSISDN.trim();

			Decrypted = Encryption.AESDecodeMe(HexMessage,myKey);

			hostActivity.currentSessionKey = TextSub.getPieceElement(Decrypted, '~', 2);
			Decrypted = TextSub.getPieceElement(Decrypted, '~', 1).trim();

			PurchaseResult = Decrypted;
			resultDecrypted = true;
		}

		catch (Exception e) {
			ErrorMessage = "Cant decrypt";
			Decrypted = "Cannot Decrypt ";
		}

		mess = Decrypted;

		// Tickets are saved only when building, decryption and the "OK" check all succeed; the
		// check upper-cases the text, so "ok" also passes.
		if (resultDecrypted && purchasedTickets != null && PurchaseResult != null
				&& TextSub.getPieceElement(PurchaseResult, ':', 1).toUpperCase().equals("OK")) {
			hostActivity.ticketDB.addTicket(purchasedTickets);
		}

		if (!hostActivity.gettingSession) {
			System.out.println(PurchaseResult);
			if (TextSub.getPieceElement(PurchaseResult, ':', 1).toUpperCase().equals("OK")) {

				StringBuilder confMess = new StringBuilder();

				confMess.append("Purchase Successful.\n");
				confMess.append("Price: \u00a3");

				String hello = new String(TextSub.getPieceElement(PurchaseResult, ':', 2));

				hello = hello.replace('\uFFFD', '£');

				// Each "(" and the single character after it become "(£"; for example, "Day
				// (#2.50)" becomes "Day (£2.50)".
				Pattern p = Pattern.compile("[(].");
				Matcher m = p.matcher(hello);
				StringBuffer sb = new StringBuffer();
				while (m.find()) // for all pattern matches, replace
				{
					m.appendReplacement(sb, "(\u00a3");
				}
				m.appendTail(sb);

				if (!hostActivity.appName.equals("Arriva m-Ticket") && !hostActivity.appName.equals("Bravebex to travel"))
				{
					try {
						// For other app names, the first seven characters of the price text are
						// dropped; text shorter than that throws, and then nothing is appended.
						confMess.append(sb.substring(7) + "\n");
					} catch (Exception e) {
					}
				}
				else
					confMess.append( sb+"\n");



				confMess.append(hostActivity.ticketConfirmMess);

				ApplicationFramework.showPopup("Purchase Confirmation", confMess.toString(), false);

			} else {
				ApplicationFramework.showPopup("Error", "" + TextSub.getPieceElement(PurchaseResult, ':', 1), false);

			}

		}

		LoadingDooDad.hide();
	}


}
