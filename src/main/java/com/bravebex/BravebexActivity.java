/*
 * Hosts the app's single screen, which stores registration and card data and builds the requests
 * sent to the server. onCreate reads the stored values through loadKeys. If a phone number and key
 * are present it runs initKeys, which derives PKDecrypt and encMSISDN and starts a session;
 * otherwise registration is forced. Paid actions go through pinPopup, then validatePIN, then
 * processTransaction, which builds a parameter string, encrypts it and hands it to PMHandler. Most
 * state lives in fields of TMTActivity and Global, so a value set by one method is read by others.
 */
package com.bravebex;

import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.bravebex.common.Global;
import com.bravebex.common.TicketListView;
import com.bravebex.forms.SetupForm;
import com.bravebex.item.TextLinkClickListener;
import com.zaltevio.TMT.util.crypto.Encryption;
import com.zaltevio.TMT.util.crypto.Hex;
import com.zaltevio.TMT.util.general.TMTActivity;
import com.zaltevio.TMT.util.general.TextSub;
import com.zaltevio.TMT.util.server.PMHandler;
import com.zaltevio.TMT.util.server.PostMessage2;

import java.lang.reflect.Method;
import java.util.Calendar;

public class BravebexActivity extends TMTActivity implements TextLinkClickListener{

	/**
	 * Set at the end of onCreate to the wall-clock time in milliseconds.
	 */
	public static long LAUNCH_TIME;
	
	public static boolean QueryOnly = false;
	
	public static View footerView;
	
	public String cardType; 
	
	public String MenuOption = "";
	
	public String myChangePIN = "";
	public String myTopUpCode = "";
	public String currentPromoCode = "";

	public int maxScreenWidth = 0;
	public int maxScreenHeight = 0;
	
	public int fullScreenWidth = 0;
	public int fullScreenHeight = 0;
	
	public int CurrentDisplayTicket;

	/**
	 * Date-of-birth parts, seeded from today in setCalender or read back in loadKeys; mMonth is
	 * zero-based as in Calendar, so January is 0.
	 */
	public int mDay;
	public int mMonth;
	public int mYear;

	/**
	 * Built in onCreate from the launching intent; restartApp hands it to AlarmManager so the
	 * activity starts again after the process exits.
	 */
	public PendingIntent RESTART_INTENT;
	public String pType = "";
	
	public boolean registeringFirst = false;
	public boolean showingUpdate = false;

	/**
	 * Created with no Looper argument, so it posts to the thread that builds the activity;
	 * restartApp uses it to delay the restart.
	 */
	public Handler restartHandler = new Handler();
	/**
	 * Lets onResume skip the session refresh on the resume that follows onCreate, because initKeys
	 * has already started a session there.
	 */
	private boolean firstResume = true;

	@Override
	public void switchState(int state,boolean animation){
		// Global is told first, so its state has already changed by the time the superclass
		// handles the switch.
		Global.switchState(state,animation);
		super.switchState(state, animation);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean consumed = true;
	    // Only the menu and back keys are handled here; any other key goes to the superclass,
	    // which decides whether it is consumed.
	    switch (keyCode) {
	        case KeyEvent.KEYCODE_MENU:
	        	// The options menu stays closed while Global reports a load in progress.
	        	if(!Global.isLoading()){
	        		openOptionsMenu();
	        	}
	        break;
	        case KeyEvent.KEYCODE_BACK:
	        	// Back is always consumed and sent to Global.previousState, so the default
	        	// behaviour of finishing the activity never happens.
	        	Global.previousState();
	        break;
	        default:
	        	consumed = super.onKeyDown(keyCode, event);
	        break;
	    }
	    return consumed;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.onlymenu, menu);
	    return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean consumed = true;
	    switch (item.getItemId()) 
	    {
		    case R.id.item1:
		    	// A wait of 0 schedules the restart runnable right away, with no popup.
		    	restartApp(0);
		    break;
		    case R.id.item2:
		    	System.exit(0);
		    break;
			default:
				consumed = super.onOptionsItemSelected(item);
		    break;
	    }
	    
	    return consumed;
	}

	@Override
	public void refreshTicketList(){
		// Posted with runOnUiThread, so TicketListView.refresh runs on the UI thread whichever
		// thread calls this method.
		runOnUiThread(new Runnable(){
			@Override
			public void run(){
				TicketListView.refresh();
			}
		});
	}
	
	@Override
	public void restartApp(String mess,long wait) {
		// The popup text is fixed, and the mess parameter is not used to build it.
		Global.showPopup("Success", "Your PIN has been changed.  The app will now restart.", false, true);
		restartApp(wait);
	}
	
	/**
	 * After wait milliseconds, sets an RTC alarm 1000 ms ahead that fires RESTART_INTENT, then
	 * ends the process with status 2. The alarm then starts the activity again. RESTART_INTENT
	 * must already be set by onCreate.
	 */
	public void restartApp(long wait) {
		Runnable restartMe = new Runnable(){
			@Override
			public void run() {
				AlarmManager mgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
				mgr.set(AlarmManager.RTC, System.currentTimeMillis()+1000, RESTART_INTENT);
				System.exit(2);
			}
		};
		restartHandler.postDelayed(restartMe,wait);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Window flags and features are set before any content view is set on the window.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    
	    try{
	        // Version string is the package versionName followed by the versionSupplement
	        // resource; a failed lookup uses a single space instead of the name.
	        versionString = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
	    }
	    catch(PackageManager.NameNotFoundException e){
	    	versionString = " ";
	    	e.printStackTrace();
	    }
		
	    versionString += getString(R.string.versionSupplement);
	    
	    // Global app values
		ServerPath = getString(R.string.Plain);
		secureServerPath = getString(R.string.Secure);
		pf = 0;
		appName = "Bravebex to travel";
		ticketConfirmMess = "You MUST always activate your  " + appName + "  ticket before you board. "
				+ "If you do not activate your  " + appName + "  ticket prior to boarding, "
				+ "you must purchase a full price cash ticket which is non-refundable.\n\n";
		
		try{
	        // Reads the ro.serialno system property by reflection through the hidden
	        // SystemProperties class; any failure leaves UUID at whatever value it already had.
	        Class<?> c = Class.forName("android.os.SystemProperties");
	        Method get = c.getMethod("get", String.class);
	        UUID = (String) (get.invoke(c, "ro.serialno"));
	    } 
		catch (Exception e){
	    }
		
		Log.i("UUID", UUID);
	    
	    // Set up the highest level Globals context
	    Global.init(this);
	    
	    // Global.init runs first because loadKeys below reads Global.prefs.
	    RESTART_INTENT = PendingIntent.getActivity(getBaseContext(), 0, 
	    		new Intent(getIntent()), PendingIntent.FLAG_IMMUTABLE);
		
		loadKeys();
		
		// Both the stored phone number and the stored key must be non-empty to skip registration.
		// Otherwise the date fields are seeded with today's date for the picker and registration
		// is forced.
		if(MSISDN.length() >= 1 && pKey.length() >= 1){
			forceRegistration = false;
			initKeys();
		}
		else{
			setCalender();
			forceRegistration = true;
		}
		
		LAUNCH_TIME =  System.currentTimeMillis();
	}
	
	@Override
	protected void onResume(){
		// The session refresh and ticket checks run only for a registered user, and not on the
		// first resume after onCreate.
		if(!forceRegistration && !firstResume){
			PMHandler.runAction(PostMessage2.ACTION_SESSION);
			if(Global.activeTicket != null){
				Global.activeTicket.checkTime();
				Global.activeTicket.autoClipTicket();
			}
		}
		firstResume = false;
		super.onResume();
	}
	
	public void setCalender(){
		final Calendar calendar = Calendar.getInstance();
		mYear = calendar.get(Calendar.YEAR);
		mMonth = calendar.get(Calendar.MONTH);
		mDay = calendar.get(Calendar.DAY_OF_MONTH);
	}
	
	/**
	 * Every field is read in its own try block, so one unreadable entry falls back to its default
	 * without affecting the others. Entries from mLink8 to mLink15 are stored as hex of AES output
	 * under rootKey and are decrypted here. Entries up to mLink7 and the two booleans are stored
	 * as they are.
	 */
	public void loadKeys(){
		try{
			MSISDN = Global.prefs.getString("mLink1", "");
		}
		catch(Throwable e){
			MSISDN = "";
		}
		
		try{
			pKey = Global.prefs.getString("mLink2", "");
		}
		catch(Throwable e){
			pKey = "";
		}
		
		try{
			encCName = Global.prefs.getString("mLink3", "");
		}
		catch(Throwable e){
			encCName = "";
		}
		
		try{
			encCNumber = Global.prefs.getString("mLink4", "");
		}
		catch(Throwable e){
			encCNumber = "";
		}
		
		try{
			// A failure here resets encCNumber, not encCExpDate, which keeps its previous value.
			encCExpDate = Global.prefs.getString("mLink5", "");
		}
		catch(Throwable e){
			encCNumber = "";
		}
		
		try{
			// Stored as "Y" or "N" by saveKeys; any value other than "Y" reads as false.
			isCreditCard = Global.prefs.getString("mLink6", "").equals("Y");
		}
		catch(Throwable e){
			isCreditCard = false;
		}
		
		try{
			Global.registration_title_selected = Global.prefs.getInt("mLink7", 0);
		}
		catch(Throwable e){
			Global.registration_title_selected = 0;
		}
		
		try{
			Global.registration_forename_string = 
					new String(Encryption.
							AESDecodeMe(Hex.decode(Global.prefs.getString("mLink8", "")), rootKey));
		}
		catch(Throwable e){
			Global.registration_forename_string = "";
		}
		
		try{
			Global.registration_surname_string = 
					new String(Encryption.
							AESDecodeMe(Hex.decode(Global.prefs.getString("mLink9", "")), rootKey));
		}
		catch(Throwable e){
			Global.registration_surname_string = "";
		}
		
		try{
			Global.registration_email_string = 
					new String(Encryption.
							AESDecodeMe(Hex.decode(Global.prefs.getString("mLink10", "")), rootKey));
		}
		catch(Throwable e){
			Global.registration_email_string = "";
		}
		
		try{
			Global.registration_postcode_string = 
					new String(Encryption.
							AESDecodeMe(Hex.decode(Global.prefs.getString("mLink11", "")), rootKey));
		}
		catch(Throwable e){
			Global.registration_postcode_string = "";
		}
		
		try{
			cardType = new String(Encryption.
							AESDecodeMe(Hex.decode(Global.prefs.getString("mLink12", "")), rootKey));
		}
		catch(Throwable e){
			cardType = "";
		}
		
		// All three parts share one try block, so if one part fails, the parts decoded before it
		// keep their new values and the rest keep their previous ones.
		try{
			mDay = 	Integer.valueOf(
						new String(Encryption.
								AESDecodeMe(Hex.decode(Global.prefs.getString("mLink13", "0")), rootKey)));
			
			mMonth = 	Integer.valueOf(
							new String(Encryption.
									AESDecodeMe(Hex.decode(Global.prefs.getString("mLink14", "0")), rootKey)));
					
			mYear = Integer.valueOf(
						new String(Encryption.
								AESDecodeMe(Hex.decode(Global.prefs.getString("mLink15", "0")), rootKey)));
		}
		catch(Throwable e){
		
		}
		
		try{
			Global.ChildReg = Global.prefs.getBoolean("mLink16", true);
		}
		catch(Throwable e){
			Global.ChildReg = true;
		}
		
		try{
			Global.markettingOptIn = Global.prefs.getBoolean("mLink17", false);
		}
		catch(Throwable e){
			Global.markettingOptIn = false;
		}
	}
	
	@Override
	public void saveKeys() throws Throwable
	{
		SharedPreferences.Editor edit = Global.prefs.edit();
		
		edit.putString("mLink1", MSISDN);
		edit.putString("mLink2", pKey);
		edit.putString("mLink3", encCName);
		edit.putString("mLink4", encCNumber);
		edit.putString("mLink5", encCExpDate);
		edit.putString("mLink6", (isCreditCard)?"Y":"N");
		edit.putInt("mLink7", Global.registration_title_selected);
		// The encrypted values are hex-encoded and upper-cased; loadKeys passes them to Hex.decode
		// when reading them back.
		edit.putString("mLink8", 
				new String(	Hex.encode(Encryption.
						AESEncodeMe(Global.registration_forename_string, rootKey))).toUpperCase());
		edit.putString("mLink9", 
				new String(	Hex.encode(Encryption.
						AESEncodeMe(Global.registration_surname_string, rootKey))).toUpperCase());
		edit.putString("mLink10", 
				new String(	Hex.encode(Encryption.
						AESEncodeMe(Global.registration_email_string, rootKey))).toUpperCase());
		edit.putString("mLink11", 
				new String(	Hex.encode(Encryption.
						AESEncodeMe(Global.registration_postcode_string, rootKey))).toUpperCase());
		edit.putString("mLink12",  
				new String(	Hex.encode(Encryption.
						AESEncodeMe(cardType, rootKey))).toUpperCase());
		
		edit.putString("mLink13", 
				new String(Hex.encode(Encryption.
						AESEncodeMe(String.valueOf(mDay), rootKey))).toUpperCase()); 
		edit.putString("mLink14", 
				new String(Hex.encode(Encryption.
						AESEncodeMe(String.valueOf(mMonth), rootKey))).toUpperCase());
		edit.putString("mLink15", 
				new String(Hex.encode(Encryption.
						AESEncodeMe(String.valueOf(mYear), rootKey))).toUpperCase());
		
		edit.putBoolean("mLink16", Global.ChildReg);
		
		edit.putBoolean("mLink17", Global.markettingOptIn);
		
		// commit writes synchronously, so the values are on disk before loadKeys runs.
		edit.commit();
		
		loadKeys();
	}
	
	public void initKeys(){
		// PKDecrypt is pKey decrypted under rootKey; together with the PIN and the phone number it
		// forms the transaction key. If either step throws, the field keeps its earlier value.
		byte[] HexMessage = Hex.decode(pKey);
		
		try{
			PKDecrypt = Encryption.AESDecodeMe(HexMessage, rootKey);
		}
		catch(Exception e){	}
		
		try{
			encMSISDN = new String(Hex.encode(Encryption.AESEncodeMe(MSISDN, rootKey)));
		}
		catch(Exception e){	}
		
		// Starts the session request, which is expected to supply the currentSessionKey that
		// validatePIN checks.
		PMHandler.runAction(PostMessage2.ACTION_SESSION);
	}
	
	/**
	 * Encrypts Preceed followed by key, hex-encodes the result, then reads hex characters from
	 * index 2 to MaxLen inclusive. Each one becomes a decimal digit: 0 to 7 stay as they are, 8
	 * gives 9, 9 gives 0, and a to f give 1 to 6. For example, MaxLen 6 reads indices 2 to 6 and
	 * returns five digits. If the hex is shorter than MaxLen+1, substring throws and the digits
	 * gathered so far are returned.
	 */
	public String GenerateToken(String key, int MaxLen,String Preceed)
	{
		String Token = "";
		String c;
		
		try
		{	
			byte[] byteEncoded = Encryption.Factor2AESEncodeMe(Preceed.concat(key),"5922", rootKey);
					
			String encoded = new String(Hex.encode(byteEncoded));
			
			for(int i=2; i<MaxLen+1;i++)
			{
				c = encoded.substring(i,(i+1));
				
				if (c.equals("0"))
				{
					Token = Token.concat("0");
				}

				if (c.equals("1"))
				{
					Token = Token.concat("1");
				}

				if (c.equals("2"))
				{
					Token = Token.concat("2");
				}

				if (c.equals("3"))
				{
					Token = Token.concat("3");
				}

				if (c.equals("4"))
				{
					Token = Token.concat("4");
				}

				if (c.equals("5"))
				{
					Token = Token.concat("5");
				}

				if (c.equals("6"))
				{
					Token = Token.concat("6");
				}

				if (c.equals("7"))
				{
					Token = Token.concat("7");
				}

				if (c.equals("8"))
				{
					Token = Token.concat("9");
				}

				if (c.equals("9"))
				{
					Token = Token.concat("0");
				}

				if (c.equals("a"))
				{
					Token = Token.concat("1");
				}

				if (c.equals("b"))
				{
					Token = Token.concat("2");
				}

				if (c.equals("c"))
				{
					Token = Token.concat("3");
				}

				if (c.equals("d"))
				{
					Token = Token.concat("4");
				}

				if (c.equals("e"))
				{
					Token = Token.concat("5");
				}

				if (c.equals("f"))
				{
					Token = Token.concat("6");
				}
			}
		}
		catch(Exception e)
		{
		}
		return Token;
	}

	/**
	 * Returns 0 when the session key decrypts with PIN + PKDecrypt + MSISDN, 1 when that
	 * decryption throws, and 2 when there is no session key. A successful decryption is the only
	 * check that the PIN is correct.
	 */
	public int validatePIN()
	{
		if(!currentSessionKey.equals(""))
		{
			byte[] HexMessage = Hex.decode(currentSessionKey.trim());
			
			try{
				
				String sessKey = myPIN + PKDecrypt + MSISDN;
				// The decrypted value is discarded; only whether the call throws matters here.
				Encryption.AESDecodeMe(HexMessage, sessKey.trim());
				
				return 0;
			}
			catch(Exception e){	}
			
			return 1;
		}
		
		return 2;
	}
	
	@Override
	public void pinPopup(final int action,final boolean force, final boolean needccv) 
	{
		// All dialog work is posted to the UI thread, since views may only be touched there.
		Global.activity.runOnUiThread(new Runnable(){
			@Override
			public void run(){
				// Prompts when forced or when the stored PIN is shorter than 4 characters.
				// Otherwise the stored PIN is validated again without asking.
				if(force || (myPIN.length() < 4) )
				{
					
					final String title;
					final String message;
					int messHeight = 0;
					
					if(action == PostMessage2.ACTION_BALANCE)
					{
						title = "Get Balance";
						message = "";
					}
					else
					{
						// For actions other than a balance check, the title shows
						// Global.currentPrice and a 100-pixel terms notice is shown; a balance
						// check hides the notice.
						title = "Price £" + Global.currentPrice;
						
						messHeight = 100;
						message = "Please Note\nBy proceeding with the purchase you are\n"
							+ "accepting the Bravebex to Travel Terms & Conditons";
					}

					final Dialog d = new Dialog(Global.activity);
					
					LayoutInflater inflater = (LayoutInflater) Global.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View v 				= inflater.inflate(R.layout.pin_ccv_popup, null);
					
					d.setContentView(v);
					d.setTitle(title);
					
					d.show();
					
					final TextView mess = (TextView) v.findViewById(R.id.text_message);
					
					if(action == PostMessage2.ACTION_BALANCE){
						mess.setVisibility(View.GONE);
					}
					else{
						mess.setHeight(messHeight);
						mess.setText(message);
						mess.setTextSize(10);
					}
					
					final EditText pin = (EditText) v.findViewById(R.id.pin);
					pin.setTransformationMethod(PasswordTransformationMethod.getInstance());
					
					final Button okbutton     = (Button) v.findViewById(R.id.confirm);
					final Button cancelbutton = (Button) v.findViewById(R.id.cancel);
				
					final EditText ccv = (EditText) v.findViewById(R.id.ccv);
					ccv.setTransformationMethod(PasswordTransformationMethod.getInstance());
					TextView ccvt = (TextView) v.findViewById(R.id.text_2);
					// The CCV field and its label are removed from the layout when the action
					// needs no CCV.
					if(!needccv){
						ccv.setVisibility(View.GONE);
						ccvt.setVisibility(View.GONE);
					}
					
					okbutton.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View arg0)
						{
							buttonEnabled = true;
							myPIN = pin.getText().toString();

							if(needccv){
								try{
									// The CCV is encrypted under the same PIN + PKDecrypt + MSISDN
									// key used for the request, before the PIN is validated; if
									// encryption fails it becomes empty.
									encCCV = new String(	Hex.
															encode(Encryption
															.AESEncodeMe( ccv.getText().toString().trim(),
																	myPIN + PKDecrypt + MSISDN)));
								}
								catch(Exception e){
									encCCV = "";
								}
							}
								
							switch(validatePIN())
							{
								case 0:
									processTransaction(action);
								break;
								case 1:
									Global.showPopup("Incorrect PIN.","Sorry, that PIN is incorrect!",false,true);
									// Clearing the PIN makes it shorter than 4 characters, so the
									// next pinPopup call asks for it again.
									myPIN = ""; // Wiping PIN
								break;
								case 2:
									Global.showPopup("No Session.","Sorry, we don't have an active session for you, please restart the app.",true,true);
									myPIN = ""; // Wiping PIN								
								break;
								default:
								break;
							}
							
							// The dialog closes whatever the outcome, including after
							// processTransaction has queued the request.
							d.dismiss();
						}
					});
					
					cancelbutton.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View arg0)
						{
							buttonEnabled = true;
							d.dismiss();
						}
					});
				}
				else
				{
					switch(validatePIN())
					{
						case 0:
							processTransaction(action);
						break;
						case 1:
							Global.showPopup("Incorrect PIN.","Sorry, that PIN is incorrect!",false,true);
						break;
						case 2:
							Global.showPopup("No Session.","Sorry, we don't have an active session for you, please restart the app.",false,true);
						break;
						default:
						break;
					}
				}
			}
		});
	}
	
	/**
	 * Builds a query string of parameters for the chosen action, then encrypts it. Every action
	 * except price lookup is AES-encrypted under PIN + PKDecrypt + MSISDN. It is then encrypted
	 * again under the decrypted session key, and the result goes in currentEncParams for
	 * PMHandler. An unknown Option leaves encParams empty but still runs the action.
	 */
	public void processTransaction(int Option)
	{	
		try
		{
			String myKey = myPIN + PKDecrypt + MSISDN;
			String encParams = "";
					
			switch(Option)
			{
				case PostMessage2.ACTION_PRICEGET:
				{
					MenuOption = "PriceGet";
					
					try
					{	
						
						// A '&' inside a value would split the query string, so the value is
						// rebuilt from pieces 1 and 2 of TextSub.getPieceElement, joined by '+'.
						// ZoneSelected and RegionSelectedValue keep the rewritten form; TicketType
						// is restored from tmp afterwards.
						if(ZoneSelected.indexOf("&") > -1){
							ZoneSelected = TextSub.getPieceElement(ZoneSelected,'&',1) + "+" + TextSub.getPieceElement(ZoneSelected,'&',2);
						}
						
						if(RegionSelectedValue.indexOf("&") > -1){
							RegionSelectedValue = TextSub.getPieceElement(RegionSelectedValue,'&',1) + "+" + TextSub.getPieceElement(RegionSelectedValue,'&',2);
						}
						
						String tmp = TicketType;
						if(TicketType.indexOf("&") > -1){
							TicketType = TextSub.getPieceElement(TicketType,'&',1) + "+" + TextSub.getPieceElement(TicketType,'&',2);
						}
						
						String priceParams = "f=1";
						
						priceParams += "&l1=" + encCName;
						priceParams += "&l2=" + encCNumber;								// Credit Card Number
						priceParams += "&l3=" + encCExpDate; 	 						// Credit Card Expiry Date
						priceParams += "&l4=" + encCCV;									// Card CCV
						priceParams += "&l5=" + RegionSelectedValue;
						priceParams += "&l6=" + RegionSelectedValue;
						priceParams += "&l7=" + TicketType; 							// Ticket Type
						priceParams += "&l8=" + Travellers; 							// Number of passengers
						priceParams += "&l9=" + ZoneSelected;
						
						priceParams += "&pcode=" + currentPromoCode;					// Promotion Code
						
						priceParams += "&x=" + maxScreenWidth; 					 		// Screen window width
						priceParams += "&y=" + maxScreenHeight; 						// Screen window height
						
						priceParams += "&type="  + pType;
						
						// Price lookup is only hex-encoded, not encrypted, and skips the
						// session-key layer further down.
						encParams = new String(Hex.encode(priceParams.getBytes()));
						
						TicketType = tmp;
						
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
				break;
				case PostMessage2.ACTION_PURCHASE:
				{
					MenuOption = "Purchase";
					
					try
					{	
						if(ZoneSelected.indexOf("&") > -1){
							ZoneSelected = TextSub.getPieceElement(ZoneSelected,'&',1) + "+" + TextSub.getPieceElement(ZoneSelected,'&',2);
						}
						
						if(RegionSelectedValue.indexOf("&") > -1){
							RegionSelectedValue = TextSub.getPieceElement(RegionSelectedValue,'&',1) + "+" + TextSub.getPieceElement(RegionSelectedValue,'&',2);
						}
						
						String tmp = TicketType;
						if(TicketType.indexOf("&") > -1){
							TicketType = TextSub.getPieceElement(TicketType,'&',1) + "+" + TextSub.getPieceElement(TicketType,'&',2);
						}
						
						String purchaseParams = "f=1";
						
						purchaseParams += "&l1=" + encCName;
						purchaseParams += "&l2=" + encCNumber;								// Credit Card Number
						purchaseParams += "&l3=" + encCExpDate; 	 						// Credit Card Expiry Date
						purchaseParams += "&l4=" + encCCV;									// Card CCV
						purchaseParams += "&l5=" + RegionSelectedValue;
						purchaseParams += "&l6=" + RegionSelectedValue;
						purchaseParams += "&l7=" + TicketType; 							// Ticket Type
						purchaseParams += "&l8=" + Travellers; 							// Number of passengers
						purchaseParams += "&l9=" + ZoneSelected;
						
						purchaseParams += "&pcode=" + currentPromoCode;					// Promotion Code
						
						purchaseParams += "&x=" + maxScreenWidth; 					 		// Screen window width
						purchaseParams += "&y=" + maxScreenHeight; 							// Screen window height
						
						purchaseParams += "&type="  + pType;
						
						encParams = new String(Hex.encode(Encryption.AESEncodeMe(purchaseParams, myKey)));
						
						// The CCV is cleared after one purchase, so each later purchase needs it
						// entered again.
						encCCV = "";
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
				break;
				case PostMessage2.ACTION_TOPUP:
				{
					
					MenuOption = "Topup";
					
					try
					{
						String topupParams = "f=2";
						
						topupParams += "&l1=" + encCName;
						topupParams += "&l2=" + myTopUpCode;
						topupParams += "&l3=";
						topupParams += "&l4=";
						topupParams += "&x=" + maxScreenWidth;
						topupParams += "&y=" + maxScreenHeight;
						topupParams += "&type=" + "TU";
						
						encParams = new String(Hex.encode(Encryption.AESEncodeMe(topupParams, myKey)));
						
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
				break;
				case PostMessage2.ACTION_BALANCE:
				{
					
					MenuOption = "Bal";
					
					try
					{
						String balanceParams = "f=2";
						
						balanceParams += "&l1=" + encCName;
						balanceParams += "&l2=" + myTopUpCode;
						balanceParams += "&l3=";
						balanceParams += "&l4=";
						balanceParams += "&x=" + maxScreenWidth;
						balanceParams += "&y=" + maxScreenHeight;
						balanceParams += "&type=" + "TU";
						
						// Unlike the other actions, both the parameters and the key are trimmed
						// before encryption.
						encParams = new String(Hex.encode(Encryption.AESEncodeMe(balanceParams.trim(), myKey.trim())));
						
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
				break;
				case PostMessage2.ACTION_FEEDBACK:
				{
					MenuOption = "FeedBack";
					
					try
					{
						String feedbackParams = "f=2";
						
						feedbackParams += "&l1=" + encCName;
						feedbackParams += "&l2=";
						feedbackParams += "&l3=";
						feedbackParams += "&l4=";
						feedbackParams += "&l5=";
						feedbackParams += "&l6=";
						feedbackParams += "&l7=";
						feedbackParams += "&l8=";
						feedbackParams += "&x=" + maxScreenWidth;
						feedbackParams += "&y=" + maxScreenHeight;
						feedbackParams += "&type=" + "FB";
						
						encParams = new String(Hex.encode(Encryption.AESEncodeMe(feedbackParams, myKey)));
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
					
				}
				break;
				case PostMessage2.ACTION_CHANGEPIN:
				{
					
					MenuOption = "ChangePin";
					
					try{
						String changePinParams = "f=2";
						
						changePinParams += "&l1=" + encCName;
						changePinParams += "&l2=" + myChangePIN;
						changePinParams += "&l3=";
						changePinParams += "&l4=";
						changePinParams += "&l5=";
						changePinParams += "&l6=";
						changePinParams += "&l7=";
						changePinParams += "&l8=";
						changePinParams += "&x=" + maxScreenWidth;
						changePinParams += "&y=" + maxScreenHeight;
						changePinParams += "&type=" + "FB";
						
						encParams = new String(Hex.encode(Encryption.AESEncodeMe(changePinParams, myKey)));
						
					}
					catch(Exception e){
						e.printStackTrace();
					}
				}
				break;
				default: 
				break;
			}
			
			// The session key is decrypted with the same key string that validatePIN checked. Its
			// plain value is kept in currentDecSessionKey and used as the key for the outer
			// encryption of encParams.
			if (Option != PostMessage2.ACTION_PRICEGET)
			{
				try
				{
					byte[] HexMessage = Hex.decode(currentSessionKey.trim());
					String PlainSessKey = "";
					
					try
					{	
						String sessKey = myPIN + PKDecrypt + MSISDN;
						PlainSessKey = Encryption.AESDecodeMe(HexMessage, sessKey.trim());
						currentDecSessionKey = PlainSessKey;
					}
					catch(Exception e){ }
					
					currentEncParams = new String(Hex.encode(Encryption.AESEncodeMe(encParams, PlainSessKey.trim())));
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				currentEncParams = encParams;
			}
		
			// PMHandler runs the action after currentEncParams is set, so the request carries the
			// parameters built above.
			PMHandler.runAction(Option);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	// the call back received when the user "sets" the date in the dialog
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
	mYear = year;
	mMonth = monthOfYear;
	mDay = dayOfMonth;
	
	// Month is zero-based, so mMonth < 9 means the shown month mMonth+1 is a single digit. For
	// example, day 5 and monthOfYear 8 give "05-09-", then the year and a trailing space.
	SetupForm.registration_DOB.setText(		(mDay < 10 ? "0" : "") + mDay + 
											"-" + (mMonth < 9 ? "0": "") + (mMonth+1) +
											"-" + mYear + " ");
	}
	};
	
	@Override
	protected Dialog onCreateDialog(int id) {
	    switch (id) {
	        // Only dialog id 1337 is handled here; the picker opens on the stored mYear, mMonth
	        // and mDay, and any other id returns null.
	        case 1337:
	            return new DatePickerDialog(this,
	                    mDateSetListener,
	                    mYear, mMonth, mDay);
	    }
	    return null;
	}

	/**
	 * Clicks on text links are received here but have no effect.
	 */
	@Override
	public void onTextLinkClick(View textView, String clickedString) {
	}
}
