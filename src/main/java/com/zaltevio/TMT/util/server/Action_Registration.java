/*
 * Sends a registration request and takes the first '~' piece of the reply as plain text, with no
 * decryption despite the variable names. It stores that text in PurchaseResult and mess, then
 * clears the loading state.
 */
package com.zaltevio.TMT.util.server;

import com.zaltevio.TMT.util.general.ApplicationFramework;
import com.zaltevio.TMT.util.general.TextSub;

public class Action_Registration extends PostMessage2{
	public Action_Registration(){
		URL = (hostActivity.ServerPath+"mIntegration.mRegistration.cls"+"?@="+hostActivity.encMSISDN+"&@@="+hostActivity.currentEncParams);
		ACTION = ACTION_REGISTRATION;
	}

	public void performAction() {
		ErrorMessage ="none";
		Response="";

		connect(URL);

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

		ApplicationFramework.setLoading(false);
	}


}
