/*
 * Reports every ticket stored on the phone to the server and reads back an encrypted reply. The
 * constructor turns the ticket list into text with buildSubmission and hex-encodes it into the
 * request URL. performAction runs later on the task's background thread: it posts the request,
 * removes two AES layers from the reply, stores the next session key and keeps the result text in
 * PurchaseResult and mess.
 */
package com.zaltevio.TMT.util.server;

import com.zaltevio.TMT.util.chrono.Time;
import com.zaltevio.TMT.util.crypto.Encryption;
import com.zaltevio.TMT.util.crypto.Hex;
import com.zaltevio.TMT.util.general.TextSub;
import com.zaltevio.TMT.util.tickets.Ticket;

public class Action_StatusUpdate extends PostMessage2
{
		public Action_StatusUpdate()
		{
			String bs = buildSubmission();
			
			// With no tickets buildSubmission returns "", so the literal NO-TICKETS is sent in its
			// place and the @@ parameter is never empty.
			if (bs.equals(""))
				bs = "NO-TICKETS"; 
			
			byte[] byteArray = new byte[bs.length()];
			
			// Each char is narrowed to its low 8 bits, so characters above 255 do not reach the
			// hex text unchanged.
			for (int j = 0; j < bs.length(); j++)
				byteArray[j] = (byte) bs.charAt(j);
			
			this.URL = hostActivity.ServerPath + "Core.StatusUpdate.cls?@=" + hostActivity.encMSISDN + "&@@="
					+ new String(Hex.encode(byteArray));
			this.ACTION = ACTION_STATUSUPDATE;
		}
		
		@Override
		public void performAction()
		{
			this.ErrorMessage = "none";
			this.Response = "";
			this.connect(this.URL);
			
			this.Response = TextSub.getPieceElement(this.Response, '~', 1);
			String Decrypted = "";
			try
			{
				// Only the part before the first '~' is kept. It is hex text: its bytes are
				// AES-decrypted with currentDecSessionKey to give more hex text, which is decoded
				// and decrypted again with PIN + PKDecrypt + MSISDN.
				byte[] HexMessage = Hex.decode(this.Response);
				HexMessage = Hex.decode(Encryption.AESDecodeMe(HexMessage, hostActivity.currentDecSessionKey));
				
				String myKey = (hostActivity.myPIN.trim() + hostActivity.PKDecrypt.trim() + hostActivity.MSISDN.trim());
				Decrypted = Encryption.AESDecodeMe(HexMessage, myKey);
				
				// Piece 2 of the plain text becomes currentSessionKey, which PMHandler.runAction
				// checks before every request that is not a session request.
				hostActivity.currentSessionKey = TextSub.getPieceElement(Decrypted, '~', 2);
				
				Decrypted = TextSub.getPieceElement(Decrypted, '~', 1).trim();
				
				this.PurchaseResult = Decrypted;
			}
			catch (Exception e)
			{
				// If any decode or decrypt step throws, PurchaseResult keeps its earlier value and
				// mess gets the fixed failure text.
				this.ErrorMessage = "Cant decrypt";
				Decrypted = "Cannot Decrypt ";
			}
			
			this.mess = Decrypted;
		}
		
		/*
		 * Builds a listing of the tickets on the phone, which is sent to the server hex encoded.
		 */
		public String buildSubmission()
		{
			StringBuilder res = new StringBuilder();
			
			// The size is read once and getData() is called again for each element, so the loop
			// relies on the ticket list not shrinking while it runs.
			int size = hostActivity.ticketDB.getData().size();
			
			for (int i = 0; i < size; i++)
			{
				// For each one create the format:
				Ticket t = hostActivity.ticketDB.getData().elementAt(i);
				
				res.append("[");
				res.append(t.getCode());
				res.append("|");
				res.append(t.getSequenceNumber());
				res.append("|");
				res.append(t.getActivated());
				res.append("|");
				res.append(Time.getDisplayDate(t.getActivationDate()));
				res.append(" ");
				res.append(Time.getDisplayTime(t.getActivationDate()));
				res.append("|");
				res.append(Time.getDisplayDate(t.getExpiryDate()));
				res.append(" ");
				res.append(Time.getDisplayTime(t.getExpiryDate()));
				res.append("|");
				res.append("]"); // Leave a boundary at the end.
				
				// = [T|S|A|AD|ED|][T|S|A|AD|ED|][T|S|A|AD|ED|]
				// T = Ticket Code
				// S = Ticket sequence
				// A = Activated
				// AD = Activation date and time
				// ED = Expiration date and time
			}
			
			return res.toString();
		}
}
