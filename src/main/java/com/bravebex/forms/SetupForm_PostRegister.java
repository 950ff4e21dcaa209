/*
 * Shows the post-registration menu with buttons for personal details, payment card and PIN change;
 * the first two go through Global.switchStatePIN with a description and a state code, while the
 * PIN button switches state directly.
 */
package com.bravebex.forms;

import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.bravebex.R;
import com.bravebex.common.Global;

public class SetupForm_PostRegister extends SetupForm
{
    // main execute method
    public static void executeProc()
    {
        Global.selected_tab = 1;
        
        Global.switchView(R.layout.post_register);    
        
        PR_change_personal_button = (Button)activity.findViewById(R.id.b1);
        
        PR_change_personal_button.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	Global.switchStatePIN("view and edit your personal registration details", 200);
	       }
        });
        
        PR_change_card_button = (Button)activity.findViewById(R.id.b2);
        PR_change_PIN_button = (Button)activity.findViewById(R.id.b3);
        // Only adult registrations get a card button listener.
        if (!Global.ChildReg)
        {
        	PR_change_card_button.setOnClickListener(new View.OnClickListener() {
		        public void onClick(View v) {
		        	Global.switchStatePIN("update your registration details with a new payment - card",201);
		       }
	        });
        }
        else
        {
        	PR_change_card_button.setVisibility(View.GONE);
        	// In a child registration the card button is hidden; the PIN button's layout params
        	// object gets a rule placing it below b1, and that same object is then assigned to the
        	// card button as well.
        	RelativeLayout.LayoutParams relative = (RelativeLayout.LayoutParams) PR_change_PIN_button.getLayoutParams();
        	relative.addRule(RelativeLayout.BELOW, R.id.b1);
        	PR_change_card_button.setLayoutParams(relative);
        }
        
        PR_change_PIN_button.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	Global.switchState(402,true);
	       }
        });
   
    }
}
