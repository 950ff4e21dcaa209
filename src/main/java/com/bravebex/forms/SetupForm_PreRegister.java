/*
 * Starts a new registration by clearing the registration values held in Global, then shows the
 * registration type selector. Each of its two buttons opens a confirmation dialog; only pressing
 * OK records whether this is a child registration in Global.ChildReg and moves on to state 200,
 * and other forms read that flag to hide ticket and card buttons.
 */
package com.bravebex.forms;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

import com.bravebex.R;
import com.bravebex.common.Global;

public class SetupForm_PreRegister extends SetupForm
{
    // main execute method
    public static void executeProc()
    {
    	// Clearing these first means a registration restarted from this screen begins with empty
    	// personal and card fields and terms not accepted.
    	Global.inRegistration = false;
		Global.s_cardname= ""; 
		Global.s_cardnumber= ""; 
		Global.s_cardmonth= ""; 
		Global.s_cardyear= ""; 
		Global.s_card= ""; 
		Global.s_title= ""; 
		Global.s_surname= ""; 
		Global.s_forename= ""; 
		Global.DOBall= ""; 
		Global.s_postcode= ""; 
		Global.s_phonenum= ""; 
		Global.s_email= ""; 
		Global.i_title= 0; 
		Global.terms = false;
    	
        Global.selected_tab = 1;

        Global.switchView(R.layout.regtype_selector);
    
        ChildRegSelect = (Button)activity.findViewById(R.id.b1);
        
        ChildRegSelect.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	
	        	// Cancel, or the back key allowed by setCancelable(true), closes the dialog and
	        	// leaves ChildReg and the current screen unchanged.
	        	final AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(activity);
	        	confirmBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	        	           public void onClick(DialogInterface dialog, int id) {
	        	                dialog.cancel();
	        	           }
	        	       })
	            	.setMessage("If you continue, this phone will be registered for use by a child (under 16).  You will not be able to purchase Bravebex to Travel tickets from the handset.")
	            	.setTitle("Child Registration")
	            	.setCancelable(true)
	            	.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	            		public void onClick(DialogInterface dialog, int id) {
            				// ChildReg is set before the state switch so the next form already
            				// sees the chosen type.
            				Global.ChildReg = true;
            				Global.switchState(200,true);
            				dialog.cancel();
	                	}
	            	});
	        	confirmBuilder.show();
	    		
	       }
        });
        
        AdultRegSelect = (Button)activity.findViewById(R.id.b2);
        AdultRegSelect.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	
	        	final AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(activity);
	        	confirmBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	        	           public void onClick(DialogInterface dialog, int id) {
	        	                dialog.cancel();
	        	           }
	        	       })
		            	.setMessage("If you continue, this phone will be registered for use by an Adult, (16 and over).  You will only be able to purchase Adult Bravebex to Travel tickets from the handset. ")
		            	.setTitle("Adult Registration")
		            	.setCancelable(true)
		            	.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		            		public void onClick(DialogInterface dialog, int id) {	
            				// Set explicitly to false, because ChildReg is not cleared above and a
            				// child choice from an earlier registration would otherwise carry
            				// over.
            				Global.ChildReg = false;
            				Global.switchState(200,true);
            				dialog.cancel();
		                	}
		            	});
		        	confirmBuilder.show();
	    	
	       }
    });
   
    }
}
