/*
 * Shows the payment-card registration screen, fills its spinners from Global lists and validates
 * the entered card before storing it. The card number is typed in four blocks: focus listeners
 * keep every block masked except the focused one, and text watchers move focus from a block to the
 * next the first time it holds four characters. Spinner positions are kept in Global, and the
 * submit button turns them, with the typed text, into the Global s_ card fields. Cancel returns to
 * the previous state and clears those fields.
 */
package com.bravebex.forms;

import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.bravebex.R;
import com.bravebex.common.Global;

public class SetupForm_RegisterCard extends SetupForm
{
    /**
     * Number of the card block that has focus, 1 to 4, or 0 when none; switchPasswords leaves only
     * that block unmasked.
     */
    public static int numberFocus = 0;
    /**
     * Bit flags, 0x01, 0x02 and 0x04 for blocks 1 to 3, marking that the block has already moved
     * focus on; a set bit stops a later edit from jumping focus again.
     */
    public static byte enteredOnce = 0;	

    
    // main execute method
    public static void executeProc()
    {
    	// Reset on each showing so a fresh screen starts with all blocks masked and auto-advances
    	// again.
    	numberFocus = 0;
    	enteredOnce = 0;
    	
        Global.selected_tab = 1;

        Global.switchView(R.layout.register_card);
       
        
        // Any exception while finding and configuring the widgets is printed and swallowed, and
        // the adapter setup after this block runs regardless.
        try
        {
            // registration widgets
        	
        	registration_cardtype = (Spinner) activity.findViewById(R.id.e7);
        	registration_cardtype.setPrompt("Select Card Type...");
        	registration_cardname = (EditText)activity.findViewById(R.id.e8);
        	registration_cardnumber1 = (EditText)activity.findViewById(R.id.e9_0);
        	registration_cardnumber2 = (EditText)activity.findViewById(R.id.e9_1);
        	registration_cardnumber3 = (EditText)activity.findViewById(R.id.e9_2);
        	registration_cardnumber4 = (EditText)activity.findViewById(R.id.e9_3);
        	
        	registration_expiry_month = (Spinner) activity.findViewById(R.id.expiry_month);
        	registration_expiry_month.setPrompt("Select Expiry Month...");
        	registration_expiry_year = (Spinner) activity.findViewById(R.id.expiry_year);
        	registration_expiry_year.setPrompt("Select Expiry Year...");

            // add focus listeners: show only the focused card number block in clear text
        	registration_cardnumber1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
    			public void onFocusChange(View v, boolean hasFocus) {
    				// Losing focus sets 0 and masks all four blocks; the block gaining focus sets
    				// its own number in its own callback.
    				numberFocus = ((hasFocus)?1:0);
    				switchPasswords();
             		// Moves the cursor to the end of the text, so typing continues after the
             		// existing digits.
             		registration_cardnumber1.setSelection(registration_cardnumber1.length());	
    			}
    		});
        	registration_cardnumber2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
    			public void onFocusChange(View v, boolean hasFocus) {
    				numberFocus = ((hasFocus)?2:0);
    				switchPasswords();
             		registration_cardnumber2.setSelection(registration_cardnumber2.length());	
    			}
    		});
        	registration_cardnumber3.setOnFocusChangeListener(new View.OnFocusChangeListener() {
    			public void onFocusChange(View v, boolean hasFocus) {
    				numberFocus = ((hasFocus)?3:0);
    				switchPasswords();
             		registration_cardnumber3.setSelection(registration_cardnumber3.length());	
    			}
    		});
        	registration_cardnumber4.setOnFocusChangeListener(new View.OnFocusChangeListener() {
    			public void onFocusChange(View v, boolean hasFocus) {
    				numberFocus = ((hasFocus)?4:0);
        			switchPasswords();
             		registration_cardnumber4.setSelection(registration_cardnumber4.length());	
    			}
    		});
            
        	//Textboxes Listeners: move on to the next block once four digits are entered (first time only)
	            registration_cardnumber1.addTextChangedListener(new TextWatcher() {
	    		    public void afterTextChanged(Editable s) {
	    		    	// More than 3 characters, e.g. the fourth digit, triggers the move to
	    		    	// block 2, but only while bit 0x01 is clear.
	    		    	if (registration_cardnumber1.length() > 3)
	    		    	{
	    		    		if ((enteredOnce & 0x01) == 0)
	    		    		{
	    		    			enteredOnce = (byte) (enteredOnce|0x01);
		    		    		registration_cardnumber2.requestFocus();		
	    		    		}
	    		    	}
	    		  
	    		    }
	    		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	    		    public void onTextChanged(CharSequence s, int start, int before, int count){}
	    		});
	
	            registration_cardnumber2.addTextChangedListener(new TextWatcher() {
	    		    public void afterTextChanged(Editable s) {
	    		    	if (registration_cardnumber2.length() > 3)
	    		    	{
	    		    		if ((enteredOnce & 0x02) == 0)
	    		    		{
	    		    			enteredOnce = (byte) (enteredOnce|0x02);
		    		    		registration_cardnumber3.requestFocus();		
	    		    		}
	    		    	}
	    		  
	    		    }
	    		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	    		    public void onTextChanged(CharSequence s, int start, int before, int count){}
	    		});
	
	            registration_cardnumber3.addTextChangedListener(new TextWatcher() {
	    		    public void afterTextChanged(Editable s) {
	    		    	if (registration_cardnumber3.length() > 3)
	    		    	{
	    		    		if ((enteredOnce & 0x04) == 0)
	    		    		{
	    		    			enteredOnce = (byte) (enteredOnce|0x04);
		    		    		registration_cardnumber4.requestFocus();		
	    		    		}
	    		    	}
	    		  
	    		    }
	    		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	    		    public void onTextChanged(CharSequence s, int start, int before, int count){}
	    		});
            
            // Card registration is flagged in Global, and every spinner position starts at index 0
            // each time the screen is shown.
            Global.registration_creditcard = true;
        		Global.registration_cardtype_selected = 0;
        	
        	Global.registration_cardyear_selected = 0;
        	
        		Global.registration_cardmonth_selected = 0;
        

        	Global.registration_cardtype_selected = 0;
        	registrationCard_button = (Button)activity.findViewById(R.id.registercard);
        	// The button reads Submit Card only when registration is not forced; otherwise the
        	// layout's own text stays.
        	if (!Global.activity.forceRegistration)
        		registrationCard_button.setText("Submit Card");
        	registrationCardCancel_button = (Button)activity.findViewById(R.id.cancelbutton);

        	registration_expiry_month.setEnabled(true);
        	registration_expiry_year.setEnabled(true);
        	registration_cardtype.setEnabled(true);
        	registration_cardname.setEnabled(true);    
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        }

		// Create and populate the card type spinner
        ArrayAdapter<String> ccAdapter = new ArrayAdapter<String>(activity,
        	android.R.layout.simple_spinner_item, Global.creditcards);
        
        ccAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        registration_cardtype.setAdapter(ccAdapter);
    	
        // The selection is set before the listener is attached, from the index reset to 0 above.
        registration_cardtype.setSelection(Global.registration_cardtype_selected);
        registration_cardtype.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {   
        	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
        	{   
        		// Positions are kept in Global so the submit handler reads the choice without
        		// querying the spinner.
        		if (position != Global.registration_cardtype_selected)
        			Global.registration_cardtype_selected = position;
        	}
        	public void onNothingSelected(AdapterView<?> parent) {
        	    // Do nothing.
        	}
        });
        
        
        // Months
        
        ArrayAdapter<String> monthAdapter = new ArrayAdapter<String>(activity,
            	android.R.layout.simple_spinner_item, Global.months);
         
        monthAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        registration_expiry_month.setAdapter(monthAdapter);
        registration_expiry_month.setSelection(Global.registration_cardmonth_selected);
        registration_expiry_month.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {   
        	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
        	{   
        		if (position != Global.registration_cardmonth_selected)
        			Global.registration_cardmonth_selected = position;
        	}
        	public void onNothingSelected(AdapterView<?> parent) {
        	    // Do nothing.
        	}
        });

     
        ArrayAdapter<String> yearAdapter = new ArrayAdapter<String>(activity,
            	android.R.layout.simple_spinner_item, Global.years);
         
        yearAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        registration_expiry_year.setAdapter(yearAdapter);
        registration_expiry_year.setSelection(Global.registration_cardyear_selected);
        registration_expiry_year.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {   
        	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
        	{   
        		if (position != Global.registration_cardyear_selected)
        			Global.registration_cardyear_selected = position;
        	}
        	public void onNothingSelected(AdapterView<?> parent) {
        	    // Do nothing.
        	}
        });
    
        //Button Listeners
        registrationCard_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	
            	// cardcodes is indexed by the card type spinner position, so its entries must be
            	// in the same order as Global.creditcards.
            	Global.s_card = cardcodes[Global.registration_cardtype_selected];
            	Global.s_cardname = registration_cardname.getText().toString().trim();
            	Global.s_cardnumber = 	registration_cardnumber1.getText().toString().trim()+
            							registration_cardnumber2.getText().toString().trim()+
            							registration_cardnumber3.getText().toString().trim()+
            							registration_cardnumber4.getText().toString().trim();
            	// The month position is zero based and is stored one higher without padding, e.g.
            	// position 2 gives 3 and position 11 gives 12.
            	Global.s_cardmonth = ""+(Global.registration_cardmonth_selected+1);
            	// The stored year is 2010 plus the spinner position, independent of the label
            	// shown from Global.years.
            	Global.s_cardyear = ""+(Global.registration_cardyear_selected+2010);
            	
            	// Spaces are removed after trimming, so a name like A B is stored as AB, and
            	// spaces typed inside a block do not count toward the 16 digits.
            	Global.s_cardname = Global.s_cardname.replaceAll(" ", "");
            	Global.s_cardnumber = Global.s_cardnumber.replaceAll(" ", "");
            	// The checks run in order: name present, number present, then exactly 16 digits;
            	// the first failure shows a popup, though the Global card fields above are already
            	// assigned.
            	if (Global.s_cardname.length() > 0)
            	{
            		if (Global.s_cardnumber.length() > 0)
            		{
            			// Exactly 16 digits, e.g. four full blocks of 4; 15 digits or any letter
            			// fails.
            			if (Global.s_cardnumber.matches("\\d{16}"))
            			{
			            	// When registration is forced, the card is only kept in the Global
			            	// fields, with a saved popup and a switch to state 200; otherwise
			            	// submitRegistration(1) runs.
			            	if (Global.activity.forceRegistration)
			            	{
                                showPopup("Success", "Your payment-card details have been saved.", false, true);
			            		Global.switchState(200,false);
			            	}
			            	else
                            	Global.submitRegistration(1);

            			}
            			else
            			{
                            showPopup("Validation Error", "That does not appear to be valid payment-card number.", false, true);
            			}
            		}
            		else
            		{
                        		showPopup("Validation Error", "Please enter the long card number on the front of the payment-card.", false, true);
            			//SPECIFY CARD NUMBER
            		}
            	}
            	else
            	{
                    showPopup("Validation Error", "Please enter the name as it appears on the payment-Card.", false, true);
            		//SPECIFY CARD NAME
            	}
            }
        });

        registrationCardCancel_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// Only the card fields are cleared; the personal details held in Global are left
            	// for the rest of the registration.
            	Global.previousState();
        		Global.s_cardname= ""; 
        		Global.s_cardnumber= ""; 
        		Global.s_cardmonth= ""; 
        		Global.s_cardyear= ""; 
        		Global.s_card= ""; 
            }
        });
   
    }
    
    /**
     * Masks every block whose number differs from numberFocus; with numberFocus 0 all four are
     * masked, and a null method shows the focused block in plain text.
     */
    private static void switchPasswords()
    {
    	registration_cardnumber1.setTransformationMethod((numberFocus != 1)?PasswordTransformationMethod.getInstance():null);
    	registration_cardnumber2.setTransformationMethod((numberFocus != 2)?PasswordTransformationMethod.getInstance():null);
    	registration_cardnumber3.setTransformationMethod((numberFocus != 3)?PasswordTransformationMethod.getInstance():null);
    	registration_cardnumber4.setTransformationMethod((numberFocus != 4)?PasswordTransformationMethod.getInstance():null);
    }
    
}
