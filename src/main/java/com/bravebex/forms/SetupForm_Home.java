/*
 * Shows the home layout and wires its get-prices and buy-tickets buttons to switch application
 * state, but hides both buttons instead when the phone is registered for a child.
 */
package com.bravebex.forms;

import android.view.View;
import android.widget.Button;

import com.bravebex.R;
import com.bravebex.common.Global;

public class SetupForm_Home extends SetupForm
{
    // main execute method
    public static void executeProc()
    {
        Global.selected_tab = 0;
        
        // set view
        Global.switchView(R.layout.home);
        
        getprices_button = (Button)activity.findViewById(R.id.getprice);
        // For a child registration the button is removed from the layout (GONE) and never gets a
        // listener, so no state switch can start from it.
        if(Global.ChildReg)
        	getprices_button.setVisibility(View.GONE);
       	else
        	//Button Listeners
        	getprices_button.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    				Global.switchState(300,true);
    			}
    		});
         
        buytickets_button = (Button)activity.findViewById(R.id.buyticket);
        if(Global.ChildReg)
        	buytickets_button.setVisibility(View.GONE);
    	else
        	//Button Listeners
        	buytickets_button.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    				Global.switchState(400,true);
    			}
    		});
        
    }
}
