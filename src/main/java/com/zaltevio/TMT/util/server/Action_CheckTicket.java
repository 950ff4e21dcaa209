/*
 * Sends a ticket check with postData appended directly after "?@=", then unwraps the reply like
 * the other encrypted actions: hex decode, AES with the decrypt session key, hex decode again,
 * then AES with the PIN, PKDecrypt and MSISDN key. The first '~' piece becomes PurchaseResult and
 * mess, the second replaces the current session key, and loading is then cleared.
 */
package com.zaltevio.TMT.util.server;

import com.zaltevio.TMT.util.crypto.Encryption;
import com.zaltevio.TMT.util.crypto.Hex;
import com.zaltevio.TMT.util.general.ApplicationFramework;
import com.zaltevio.TMT.util.general.TextSub;

public class Action_CheckTicket extends PostMessage2 {
	
	public Action_CheckTicket(){
		URL = (hostActivity.ServerPath+"mIntegration.CorruptTicket.cls"+"?@="+postData);
		ACTION = ACTION_CHECKTICKET;		
	}
	
	public void performAction() {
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
		
		ApplicationFramework.setLoading(false);
	}
	
}
