/*
 * Shows the PIN change screen and handles its button: the current PIN is checked through the
 * activity's validatePIN, then the new PIN is checked for length, digits and difference before the
 * change transaction is started. Each failing check shows a popup and stops, so the checks run in
 * a fixed order: current PIN length, current PIN validity, new PIN length, new PIN digits, then
 * sameness.
 */
package com.bravebex.forms;

import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.bravebex.R;
import com.bravebex.common.Global;
import com.zaltevio.TMT.util.server.PostMessage2;

public class SetupForm_PinChange extends SetupForm
{
    // main execute method
    public static void executeProc()
    {
        Global.selected_subnav = 1;
        Global.selected_tab = 3;
        Global.switchView(R.layout.account_pinchange);
    
        newPinText = (EditText)activity.findViewById(R.id.newpin);
        oldPinText = (EditText)activity.findViewById(R.id.oldpin);
        
        newpin_button = (Button)activity.findViewById(R.id.pinchange_button);
        
        newpin_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	
            	// Both fields are switched to masked display when the button is pressed, before
            	// their text is read.
            	oldPinText.setTransformationMethod(PasswordTransformationMethod.getInstance());
            	newPinText.setTransformationMethod(PasswordTransformationMethod.getInstance());
            	
            	String oldPinString = oldPinText.getText().toString();
            	String newPinString = newPinText.getText().toString();
            	
            	// Only a 4-character current PIN reaches validatePIN. validatePIN takes no
            	// argument, so the candidate is placed in myPIN first.
            	//validate lengths
            	if (oldPinString.length() == 4)
            	{
            		Global.activity.myPIN = oldPinString;
            		// Result 0 continues to the new PIN checks; 1 and 2 clear the staged myPIN and
            		// show an error; any other value shows nothing and leaves myPIN holding the
            		// candidate.
            		switch(Global.activity.validatePIN())
            		{
            			case 0:
                        	
            				if (newPinString.length() == 4)
            				{
            					// The length is already known to be 4 here, so this only rejects
            					// non-digits, e.g. 12a4 reaches the digits message.
            					if(newPinString.matches("\\d\\d\\d\\d"))
		            			{
			            			// The old PIN is used as the regex pattern; for a four-digit
			            			// old PIN this is true only when both strings are identical,
			            			// e.g. old 1234 and new 1234 give Changed false and the
			            			// unchanged notice.
			            			boolean Changed = !newPinString.matches(oldPinString);
			                    	if (Changed)
			                    	{
			                        	// The new PIN is staged in myChangePIN before the PIN
			                        	// change transaction runs, which sends it.
			                        	Global.activity.myChangePIN = newPinString;
			                    		
			                    		Global.activity.processTransaction(PostMessage2.ACTION_CHANGEPIN);
			                    	}
			                    	else
			                    	{
		                                showPopup("Notice", "PIN unchanged - your proposed PIN was the same as the original.", false, true);
			                    	}
		            			}
            					else
            					{
            						showPopup("Validation Error", "Your proposed PIN can only include the digits 0 - 9.", false, true);
            					}
            						
            				}
            				else
            				{
                                showPopup("Validation Error", "Please enter the 4 digit PIN you wish to use.", false, true);
            				}
            				
            				break;
            				
                    		
                    		
                    	case 1:
                    		Global.activity.myPIN = "";
                    		showPopup("Validation Error", "The PIN you have entered is not your current PIN.", false, true);
                    		break;
                    	case 2:
                    		Global.activity.myPIN = "";
                            showPopup("Connection Error.", "Sorry there is no active session.  To fix this: please restart the app with an internet connection active.", false, true);
                            
                            break;
            		}
            	}
            	else
            	{
                    showPopup("Validation Error", "Please enter your current 4 digit PIN.", false, true);
            	}
            }
        });
    }
}
