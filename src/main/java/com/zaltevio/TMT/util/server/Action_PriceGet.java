/*
 * Requests a ticket price as plain text; nothing is decrypted despite the variable names, and the
 * first '~' piece is read as "OK:price" or as an error text. In silent mode the price is stored in
 * currentPrice and the purchase PIN popup opens at once. SilentMode is reset, so the next query
 * shows a popup again.
 */
package com.zaltevio.TMT.util.server;

import com.zaltevio.TMT.component.LoadingDooDad;
import com.zaltevio.TMT.util.general.ApplicationFramework;
import com.zaltevio.TMT.util.general.TextSub;

public class Action_PriceGet extends PostMessage2{

	public Action_PriceGet(){
		URL = (hostActivity.ServerPath+"mIntegration.PriceQueryPlain.cls"+"?@="+hostActivity.encMSISDN+"&@@="+hostActivity.currentEncParams);
		ACTION = ACTION_PRICEGET;

		lowPriority=true;
	}

	public void performAction() {
		LoadingDooDad.show("Loading", "Retrieving ticket price.");
		ErrorMessage ="none";
		Response="";
		connect(URL);
		
		if(failedToConnect==false){

			Response = TextSub.getPieceElement(Response, '~', 1);

			String Decrypted;
			try {

				Decrypted = TextSub.getPieceElement(Response, '~', 1).trim();

				PurchaseResult = Decrypted;
			}

			catch (Exception e) {
				ErrorMessage = "Cant decrypt";
				Decrypted = "Cannot Decrypt ";
			}

			mess = Decrypted;

			LoadingDooDad.hide();

			if (!hostActivity.gettingSession) {

				if (!ApplicationFramework.SilentMode) {
					// Example: mess "OK:2.50" shows "£2.50", while mess "No fare" shows "No fare".
					if (TextSub.getPieceElement(mess, ':', 1).equals("OK")) {
						ApplicationFramework.showPopup("Price", "£" + TextSub.getPieceElement(mess, ':', 2), false, 400);
					} else {
						ApplicationFramework.showPopup("Sorry", TextSub.getPieceElement(mess, ':', 1), false, true);
					}
				} else {
					ApplicationFramework.currentPrice = TextSub.getPieceElement(mess, ':', 2);
					ApplicationFramework.SilentMode = false;
					hostActivity.pinPopup(ACTION_PURCHASE, true, hostActivity.isCreditCard);
				}

			}

			ApplicationFramework.setLoading(false);
		}
	}

}
