/*
 * Sends a top-up request carrying the current encrypted parameters and decodes the server's reply,
 * which has two layers of encryption. The URL is built in the constructor, which PMHandler calls
 * when it dequeues the action. It therefore carries currentEncParams as they stand at dequeue
 * time, not as they stood when runAction was called.
 */
package com.zaltevio.TMT.util.server;

import com.zaltevio.TMT.util.crypto.Encryption;
import com.zaltevio.TMT.util.crypto.Hex;
import com.zaltevio.TMT.util.general.ApplicationFramework;
import com.zaltevio.TMT.util.general.TextSub;

public class Action_TopUp extends PostMessage2 {
    public Action_TopUp() {
        this.URL = hostActivity.ServerPath + "mIntegration.InTopUp.cls?@=" + hostActivity.encMSISDN + "&@@="
                + hostActivity.currentEncParams;
        this.ACTION = ACTION_TOPUP;
        this.lowPriority = true;
    }

    @Override
    public void performAction() {
        this.ErrorMessage = "none";
        this.Response = "";
        this.connect(this.URL);

        this.Response = TextSub.getPieceElement(this.Response, '~', 1);
        String Decrypted = "";
        try {
            byte[] HexMessage = Hex.decode(this.Response);
            // The reply is unwrapped as in the status update: first '~' piece, hex decode, AES
            // with currentDecSessionKey, hex decode, then AES with PIN + PKDecrypt + MSISDN.
            HexMessage = Hex.decode(Encryption.AESDecodeMe(HexMessage, hostActivity.currentDecSessionKey));

            String myKey = (hostActivity.myPIN.trim() + hostActivity.PKDecrypt.trim() + hostActivity.MSISDN.trim());
            Decrypted = Encryption.AESDecodeMe(HexMessage, myKey);
            hostActivity.currentSessionKey = TextSub.getPieceElement(Decrypted, '~', 2);

            Decrypted = TextSub.getPieceElement(Decrypted, '~', 1).trim();

            this.PurchaseResult = Decrypted;
        } catch (Exception e) {
            this.ErrorMessage = "Cant decrypt";
            Decrypted = "Cannot Decrypt ";
        }

        this.mess = Decrypted;
        // Reached on both the success path and the decryption-failure path, so the loading state
        // is cleared either way.
        ApplicationFramework.setLoading(false);
    }
}
