/*
 * Opens a session: the reply is accepted only when its fifth '~' piece matches a fixed marker. It
 * is then split on ':' into the session key, the tickets to destroy, the new web tickets, the
 * server handset version and the pf value, and a ticket sweep follows. gettingSession is cleared
 * on every path that reaches the end, and any failure ends in a no-service popup.
 */
package com.zaltevio.TMT.util.server;

import com.zaltevio.TMT.component.LoadingDooDad;
import com.zaltevio.TMT.util.general.ApplicationFramework;
import com.zaltevio.TMT.util.general.TextSub;
import com.zaltevio.TMT.util.tickets.TicketFunctions;

public class Action_GetSession extends PostMessage2 {
	public Action_GetSession(){
		URL = hostActivity.ServerPath+"Core.getSession.cls"+"?@="+hostActivity.encMSISDN+"&version="+hostActivity.versionString+"&agent=BAI-A";
		ACTION = ACTION_SESSION;		
	}
	
	public void performAction() {
		LoadingDooDad.show("Loading", "Attempting Server Connection");
		ErrorMessage ="none";
		Response="";
		
		connect(URL);
		if (!failedToConnect)
		{
			// Response is read two ways: '~' pieces for the marker check, and ':' pieces for the
			// payload.
			if(TextSub.getPieceElement(Response, '~', 5).trim().equalsIgnoreCase("Trapeze"))
			{
				hostActivity.currentSessionKey = TextSub.getPieceElement(Response, ':', 1).trim();
				LoadingDooDad.changeMessage("Connection established");
				
				//Destroy tickets
				TicketFunctions.DestroyTickets(TextSub.getPieceElement(Response, ':', 2));
				
				//Bring over any new tickets
				TicketFunctions.AddWebTickets(TextSub.getPieceElement(Response, ':', 3));
				LoadingDooDad.changeMessage("Tickets Checked");
				hostActivity.serverHandsetVersion = TextSub.getPieceElement(Response, ':', 4);
				// The ':' piece can run on into '~' pieces, so only the part before the first '~'
				// is kept.
				hostActivity.serverHandsetVersion = TextSub.getPieceElement(hostActivity.serverHandsetVersion, '~', 1);
				
				String tmpPf = TextSub.getPieceElement(Response, ':', 5);
				tmpPf = TextSub.getPieceElement(tmpPf, '~', 1);
				hostActivity.pf = Integer.parseInt(tmpPf);
				
				TicketFunctions.ticketSweep();
				
			}
			else
			{
				ErrorMessage = "fail";
			}
		}
		else
			ErrorMessage = "fail";
		
		hostActivity.gettingSession = false;
		if (!ErrorMessage.equals("none") )
		{
			//Error has occurred
			LoadingDooDad.hide("Error");
			ApplicationFramework.showPopup("No Service!", hostActivity.$Get("no_connection"), true, true);	
		}
		else
		{
			if (!failedToConnect)
			{
				LoadingDooDad.hide("Complete");
			}
			
		}
	}

}
