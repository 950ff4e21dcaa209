/*
 * Asks the server to confirm a clip for the ticket held in ticketBox. The constructor encrypts
 * that ticket's code and sequence number with the root key into the URL, and the reply should
 * decrypt, with the same key, to text starting with today's date as yyyyMMdd. A matching date
 * marks the ticket clipped and saves the ticket database; a mismatch flags the active ticket as
 * killed when it is the one shown in state 302. ticketBox is then cleared, so each instance
 * handles one ticket.
 */
package com.zaltevio.TMT.util.server;

import com.zaltevio.TMT.component.LoadingDooDad;
import com.zaltevio.TMT.util.crypto.Encryption;
import com.zaltevio.TMT.util.crypto.Hex;
import com.zaltevio.TMT.util.general.ApplicationFramework;
import com.zaltevio.TMT.util.general.TMTActivity;
import com.zaltevio.TMT.util.general.TextSub;

import java.util.Calendar;

public class Action_SelfClip extends PostMessage2{

	public Action_SelfClip(){
		
		// Example: code "AB1" with sequence 2 gives "tc=AB1ts=2"; no separator goes between the
		// two pairs.
		String sub = "tc="+
		ApplicationFramework.ticketBox.getCode()+
		"ts="+
		String.valueOf(ApplicationFramework.ticketBox.getSequenceNumber());		
		try {
			byte[] bytes = Hex.encode(Encryption.AESEncodeMe(sub,TMTActivity.rootKey));
			// If encryption throws, URL is left unset while ACTION is still assigned.
			URL = (hostActivity.ServerPath+"mIntegration.SelfClip.cls"+"?@="+hostActivity.encMSISDN+"&@@="+new String(bytes).toUpperCase());
		} catch (Exception e) {
		
			e.printStackTrace();
		}
		
		ACTION = ACTION_SELFCLIP;
	}



	@Override
	public void performAction() throws Throwable {
		

		LoadingDooDad.show("Checking Ticket", "Attempting Server Connection");
		ErrorMessage ="none";
		Response="";

		connect(URL);
		LoadingDooDad.changeMessage("Connection established");

		Response = TextSub.getPieceElement(Response, '~', 1);
		
		
		Calendar c = Calendar.getInstance();
        // Calendar months count from 0, so 1 is added, and months before October get a leading
        // zero; for example, month index 2 becomes "03" and day 5 becomes "05".
        String currentDate = ""+
        c.get(Calendar.YEAR) +
        (c.get(Calendar.MONTH)<9 ? "0" : "")+
        (c.get(Calendar.MONTH)+1) +
        (c.get(Calendar.DAY_OF_MONTH)<10 ? "0" : "")+
        c.get(Calendar.DAY_OF_MONTH);
        
		 byte[] HexMessage;
		
		// An empty reply skips the clip check, leaving the ticket's clipped state as it was before
		// ticketBox is cleared.
		if (!Response.equals("")){
			try {
				HexMessage = Hex.decode(Response);
				String responseDate = Encryption.AESDecodeMe(HexMessage,TMTActivity.rootKey);
				if (responseDate.substring(0, 8).equals(currentDate))
				{
						//Clip!
						ApplicationFramework.ticketBox.ticketClippedDate = currentDate;
						ApplicationFramework.ticketBox.clipped = true;
						
						hostActivity.ticketDB.saveTicketDB();
				}
				else
				{					
					if (ApplicationFramework.activeTicket == ApplicationFramework.ticketBox &&
						ApplicationFramework.app_state == 302)
					{	
							//Kill the ticket off!
							ApplicationFramework.activeticket_KILLED = true;
						
					}
				}
			}
			catch (Exception e)
			{
				//We have a clip error
				e.printStackTrace();
				
				if (ApplicationFramework.ticketBox != null)
						ApplicationFramework.ticketBox.clipped = false;
			}
		}
		
		ApplicationFramework.ticketBox = null;

		String Decrypted;
		try {

			HexMessage = Hex.decode(Response);

			HexMessage = Hex.decode(Encryption.AESDecodeMe(HexMessage,hostActivity.currentDecSessionKey));

			String myKey = hostActivity.myPIN.trim()+hostActivity.PKDecrypt.trim()+hostActivity.MSISDN.trim();

			Decrypted = Encryption.AESDecodeMe(HexMessage,myKey);

			hostActivity.currentSessionKey = TextSub.getPieceElement(Decrypted, '~', 2);
			Decrypted = TextSub.getPieceElement(Decrypted, '~', 1).trim();

			PurchaseResult = Decrypted;
		}
		catch (Exception e) {
			ErrorMessage = "Cant decrypt";
			Decrypted = "Cannot Decrypt ";
		}

		mess = Decrypted;

		LoadingDooDad.hide("Complete");
		
	}

}
