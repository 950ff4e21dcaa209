/*
 * Fetches the account balance: connect fills Response, whose first '~' piece is hex text that is
 * unwrapped twice, first with the decrypt session key and then with a key joined from the trimmed
 * PIN, PKDecrypt and MSISDN. The decrypted text carries the result in its first '~' piece and the
 * next session key in its second. Outside a session fetch the result is stored as
 * hostActivity.balance, and the loading state is cleared at the end.
 */
package com.zaltevio.TMT.util.server;

import com.zaltevio.TMT.util.crypto.Encryption;
import com.zaltevio.TMT.util.crypto.Hex;
import com.zaltevio.TMT.util.general.ApplicationFramework;
import com.zaltevio.TMT.util.general.TextSub;

public class Action_Balance extends PostMessage2 {

	public Action_Balance() {
		URL = (hostActivity.ServerPath + "mIntegration.inTopUpB.cls" + "?@=" + hostActivity.encMSISDN + "&@@=" + hostActivity.currentEncParams);
		ACTION = ACTION_BALANCE;
	}

	public void performAction() throws Throwable {
		ErrorMessage = "none";
		Response = "";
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

		if (!hostActivity.gettingSession)
			hostActivity.balance = mess;
		
		ApplicationFramework.setLoading(false);

	}

}
