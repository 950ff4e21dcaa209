/*
 * Sends a registration form to the server on a worker thread and applies the reply to
 * Global.activity. run adds the device UUID and the child flag to the caller's name-value pairs,
 * posts them, joins the reply body into one string and splits it on '~'. A reply whose PIN field
 * is four digits counts as success. Registration then stops being forced, card details are stored
 * encrypted when procedure is below 2, a popup leads to state 100 or 202, and the keys are saved.
 * Any other reply, or an Exception, clears MSISDN and pKey and shows an error popup; the loading
 * indicator is cleared in finally.
 */
package com.bravebex.common;

import android.os.Looper;
import android.util.Log;

import com.bravebex.BravebexActivity;
import com.zaltevio.TMT.util.crypto.Encryption;
import com.zaltevio.TMT.util.crypto.Hex;
import com.zaltevio.TMT.util.general.ApplicationFramework;
import com.zaltevio.TMT.util.general.TextSub;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

final class StoreRegistrationTask implements Runnable {
    /**
     * Form fields from the caller; run appends to this list, so the caller's list grows by two
     * entries and reusing it would send UUID and child twice.
     */
    final List nvp;
    final String donePhoneNum;
    /**
     * Picks the outcome: below 2 stores the card fields, 0 shows the PIN-delivery popup and resets
     * app_previous_state, and any other value shows the amendment popup.
     */
    final int procedure;
    final String doneCcName;
    final String doneCcNumber;
    final String doneCcExpiry;

    StoreRegistrationTask(List nvp, String donePhoneNum,
                          int procedure, String doneCcName,
                          String doneCcNumber, String doneCcExpiry) {
        this.nvp = nvp;
        this.donePhoneNum = donePhoneNum;
        this.procedure = procedure;
        this.doneCcName = doneCcName;
        this.doneCcNumber = doneCcNumber;
        this.doneCcExpiry = doneCcExpiry;
    }

    @Override
    public void run() {
        try {
            HttpClient hc;
            // A thread must prepare a Looper before it can create a Handler or Toast.
            // Looper.prepare throws if the thread already has one, and the Exception catch below
            // would report that as a connection error.
            Looper.prepare();

            ApplicationFramework.setLoading(true);
            String result;
            String request = Global.activity.ServerPath + "Web.processAppStoreReg.cls";

            hc = new DefaultHttpClient();
            HttpPost hp = new HttpPost(request);
            nvp.add(new BasicNameValuePair("UUID", Global.activity.UUID));
            // The child flag is sent as "1" or "0" from Global.ChildReg.
            nvp.add(new BasicNameValuePair("child", Global.ChildReg ? "1" : "0"));

            hp.setEntity(new UrlEncodedFormEntity(nvp));

            HttpResponse response = hc.execute(hp);

            InputStream is = response.getEntity().getContent();
            InputStreamReader reader = new InputStreamReader(is);
            // Lines are joined without separators, so a multi-line reply becomes one string before
            // it is split.
            BufferedReader rd = new BufferedReader(reader, 4096);
            String line = null;
            StringBuilder sb = new StringBuilder();
            while ((line = rd.readLine()) != null) {
                sb.append(line);
            }
            rd.close();
            result = sb.toString();

            // The reply is '~'-delimited: piece 1 is the key, piece 2 the PIN, piece 4 the clipping flag
            Global.activity.MSISDN = donePhoneNum;
            Global.activity.pKey = TextSub.getPieceElement(result, '~', 1);
            Global.activity.isCreditCard = true;
            String newPin = TextSub.getPieceElement(result, '~', 2);
            Global.activity.clipping = "1".equals(TextSub.getPieceElement(result, '~', 4));

            // Success test: the PIN piece must be exactly four digits, e.g. "0427" passes while an
            // empty or non-numeric piece fails.
            if (newPin.matches("\\d\\d\\d\\d")) {
                Global.activity.forceRegistration = false;

                Global.activity.initKeys();
                if (procedure < 2) {
                    Global.activity.cardType = Global.s_card;
                    // Each card field is AES-encrypted with rootKey, hex-encoded and upper-cased
                    // before it is kept on the activity.
                    Global.activity.encCName = new String(Hex.encode(Encryption.AESEncodeMe(doneCcName, BravebexActivity.rootKey))).toUpperCase();
                    Global.activity.encCNumber = new String(Hex.encode(Encryption.AESEncodeMe(doneCcNumber, BravebexActivity.rootKey))).toUpperCase();
                    Global.activity.encCExpDate = new String(Hex.encode(Encryption.AESEncodeMe(doneCcExpiry, BravebexActivity.rootKey))).toUpperCase();

                }
                if (procedure == 0) {
                    ApplicationFramework.showPopup("Success!", Global.ChildReg ? "Your PIN to allow you to buy Child Bravebex to Travel tickets will be sent to the e-mail address you entered during this registration process." : "Your Pin code to allow you to use Bravebex to Travel will be sent by SMS to the number you used during this registration process.", false, 100);
                    Global.app_previous_state = -1;
                } else
                    ApplicationFramework.showPopup("Success!", "Your details have been amended accordingly.", false, 202);

                Global.activity.myPIN = newPin;

                // saveKeys runs after myPIN and the card fields are set, so it sees the new
                // values.
                Global.activity.saveKeys();
            } else {
                // MSISDN and pKey were already set from the reply above, so the failure path
                // clears them again.
                Global.activity.MSISDN = "";
                Global.activity.pKey = "";
                ApplicationFramework.showPopup("Connection Error", "The connection was lost during the attempt to register your details.  Please try again.", false);

            }
        } catch (Exception e) {

            Global.activity.MSISDN = "";
            Global.activity.pKey = "";
            // Any Exception, from the network call through parsing, ends here with the stored
            // number and key emptied.
            ApplicationFramework.showPopup("Connection Error", "Please ensure that you are connected to the internet.", false);

            e.printStackTrace();
            Log.i("CDT ERR:", String.valueOf(e.getMessage()));
        } catch (Throwable e) {
            // Errors that are not Exceptions are only printed; MSISDN and pKey keep whatever was
            // set before the failure.
            e.printStackTrace();
        } finally {
            // Runs on every exit path, so the loading indicator switched on at the start is
            // switched off.
            ApplicationFramework.setLoading(false);
        }
    }
}
