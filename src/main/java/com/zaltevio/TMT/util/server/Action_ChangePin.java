/*
 * Sends a PIN change request and decodes the reply through the same two-layer hex and AES unwrap
 * used by the other encrypted actions, taking the result from the first '~' piece and the next
 * session key from the second. Outside a session fetch it saves the keys, then shows a timeout
 * popup, shows the server message, or restarts the app when the result is "OK".
 */
package com.zaltevio.TMT.util.server;

import com.zaltevio.TMT.component.LoadingDooDad;
import com.zaltevio.TMT.util.crypto.Encryption;
import com.zaltevio.TMT.util.crypto.Hex;
import com.zaltevio.TMT.util.general.ApplicationFramework;
import com.zaltevio.TMT.util.general.TextSub;

public class Action_ChangePin extends PostMessage2{

	public Action_ChangePin(){
		URL = (hostActivity.ServerPath+"mIntegration.ChangePin.cls"+"?@="+hostActivity.encMSISDN+"&@@="+hostActivity.currentEncParams);
		ACTION = ACTION_CHANGEPIN;

		lowPriority=true;
	}

	public void performAction() throws Throwable {
		LoadingDooDad.show("Changing PIN", "Attempting server connection.");
		ErrorMessage ="none";
		Response="";
		byte[] HexMessage;
		String myKey;

		connect(URL);

		Response = TextSub.getPieceElement(Response, '~', 1);

		String Decrypted;
		try {

			HexMessage = Hex.decode(Response);

			HexMessage = Hex.decode(Encryption.AESDecodeMe(HexMessage,hostActivity.currentDecSessionKey));

			myKey = hostActivity.myPIN.trim()+hostActivity.PKDecrypt.trim()+hostActivity.MSISDN.trim();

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

		if (!hostActivity.gettingSession) {

			// saveKeys runs before the outcome is checked, so it runs on every branch, including
			// the timeout.
			hostActivity.saveKeys();

			if(failedToConnect==true)
				ApplicationFramework.showPopup("Operation Timeout", "This connection took too long to respond.", false, true);
			else if (!PurchaseResult.equalsIgnoreCase("OK"))
				ApplicationFramework.showPopup("Error", mess, false, true);
			else
				hostActivity.restartApp("Your PIN has been changed.  The app will now restart.", 2200L);
		}

		LoadingDooDad.hide();
	}

}
