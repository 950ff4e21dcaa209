package com.bravebex.forms;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.bravebex.R;
import com.bravebex.common.Global;
import com.zaltevio.TMT.util.general.ApplicationFramework;
import com.zaltevio.TMT.util.server.PostMessage2;
import com.zaltevio.TMT.util.tickets.TicketCosmos;

/**
 * Purchase screen. It has the same cascade as the price screen, with purchase fixed to true, and
 * its transaction runs in silent mode.
 */
public class SetupForm_TicketPurchase extends SetupForm {
	
	static final boolean purchase = true;
	
	/**
	 * Marks sub-nav 1 of tab 2. The layout is switched first so that grabSpinners finds the
	 * purchase form's views.
	 */
	public static void executeProc() {
    	Global.selected_subnav=1;
		Global.selected_tab=2;
		activity.QueryOnly=true;

		Global.switchView(R.layout.account_purchase);

		// Grab the spinners and init
		grabSpinners();

		// Prepare the spinners
		prepareSpinners();

	}	

	/**
	 * Rebuilds every spinner from the stored indexes. The region choice feeds the zones, the zone
	 * feeds the types, and the zone and type together feed the periods.
	 */
	public static void prepareSpinners() {
	
		// Bring the title to the front
		TextView title=(TextView)activity.findViewById(R.id.title);
 		title.bringToFront();
		
		// Set the regions adapter
		ArrayAdapter<String> regionAdapter=new ArrayAdapter<String>(activity,android.R.layout.simple_spinner_item,TicketCosmos.getUserAvailableRegions());
		regionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		regionSpinner.bringToFront();
		regionSpinner.setAdapter(regionAdapter);
		// An index past the adapter's last entry is replaced by 0.
		regionSpinner.setSelection(  (Global.regionSpinner_selected >= regionAdapter.getCount() ) ? 0  : Global.regionSpinner_selected);

		// Do we have a selection?
		regionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Only a real change triggers a rebuild. Without this, the rebuild's own
				// setSelection would call back here again.
				if (position!=Global.regionSpinner_selected) {
					// Update the seleted value
					Global.regionSpinner_selected=position;
					// Changing the region resets the zone, type and period to their first entries.
					Global.zoneSpinner_selected=0;
					Global.typeSpinner_selected=0;
					Global.periodSpinner_selected=0;
					// Rebuild the spinners
					prepareSpinners();
				}

			}
			public void onNothingSelected(AdapterView<?> parent) {
				// Nothing happens here
			}
		});			
				
		
		// Set the zone adapter
		String starting_point;
		// If reading the stored region fails, the default region is used.
		try {
			starting_point=(String)regionSpinner.getItemAtPosition(Global.regionSpinner_selected);
		}
		catch (Exception e) {
			// App defaults to System Defaults
			starting_point=TicketCosmos.defaultRegion;
		}
		Global.zoneAdapter=new ArrayAdapter<String>(activity,android.R.layout.simple_spinner_item,TicketCosmos.getAvailableZones(starting_point));
		Global.zoneAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		zoneSpinner.bringToFront();
		zoneSpinner.setAdapter(Global.zoneAdapter);
		zoneSpinner.setSelection((Global.zoneSpinner_selected >= Global.zoneAdapter.getCount()) ? 0  : Global.zoneSpinner_selected);

		// Do we have a selection?
		zoneSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (position!=Global.zoneSpinner_selected) {
					// Update the seleted value
					Global.zoneSpinner_selected=position;
					Global.typeSpinner_selected=0;
					Global.periodSpinner_selected=0;
					// Rebuild the spinners
					prepareSpinners();
				}

			}
			public void onNothingSelected(AdapterView<?> parent) {
				// Nothing happens here
			}
		});			

		// Get the selected zone
		String ending_point;
		// A failed zone read falls back to the default zone.
		try {
			ending_point = (String)zoneSpinner.getItemAtPosition(Global.zoneSpinner_selected);
		}
		catch (Exception e) {
			ending_point=TicketCosmos.defaultZone;
		}
		
		// Set the type adapter
		typeAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, TicketCosmos.getAvailableTypes(ending_point));
		typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		typeSpinner.bringToFront();
		typeSpinner.setAdapter(typeAdapter);
		typeSpinner.setSelection(Global.typeSpinner_selected >=  typeAdapter.getCount() ?  0  :  Global.typeSpinner_selected);

		// Do we have a selection?
		typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Only the type index is stored. The zone and region stay as they are while the
				// periods are rebuilt.
				if (position!=Global.typeSpinner_selected) {
					// Update the seleted value
					Global.typeSpinner_selected=position;
					Global.periodSpinner_selected=0;
					// Reset the period spinner
					prepareSpinners();
				}
			}
			// When nothing is selected, the type list is set back on the spinner.
			public void onNothingSelected(AdapterView<?> parent) {
				typeSpinner.setAdapter(typeAdapter);
			}
		});		
		
		// Set the ticket type
		String selected_type = (String)typeSpinner.getItemAtPosition(Global.typeSpinner_selected);
		
		// Set the period adapter
		ArrayAdapter<String> periodAdapter=new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, TicketCosmos.getAvailablePeriods(ending_point,selected_type));
		periodAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		periodSpinner.bringToFront();
		periodSpinner.setAdapter(periodAdapter);
		// The stored period is kept while it is below the count, otherwise it becomes 0.
		periodSpinner.setSelection((Global.periodSpinner_selected < periodAdapter.getCount()) ? Global.periodSpinner_selected : 0);

		// Do we have a selection?
		periodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (position!=Global.periodSpinner_selected) {
					// Update the selected value
					Global.periodSpinner_selected=position;
					// Reset the period spinner
					prepareSpinners();
				}
			}
			public void onNothingSelected(AdapterView<?> parent) {
				// Nothing happens here
			}
		});			

		// Bring the promo field to the front
		promoText.bringToFront();

		// Set the button
		active_button=(Button)activity.findViewById(R.id.purchase_button);
		active_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {	
				// For standard button handlers - prevent the button from being double clicked
				if (ApplicationFramework.hostActivity.buttonEnabled) {
					// This blocks repeat taps, and it stays false after a validation popup.
					ApplicationFramework.hostActivity.buttonEnabled=false;
					// Set the variables for posting
					activity.ZoneSelected=zoneSpinner.getItemAtPosition(Global.zoneSpinner_selected).toString().replace("&", "+");
					// The zone was stored with "+" for posting, so it is turned back to "&" to
					// find its region, and the region is then encoded the same way.
					activity.RegionSelectedValue = TicketCosmos.getRegionFromZone(activity.ZoneSelected.replace("+", "&")).replace("&", "+");
					activity.TicketType=periodSpinner.getItemAtPosition(Global.periodSpinner_selected).toString().replace("&", "+");
					activity.Travellers=typeSpinner.getItemAtPosition(Global.typeSpinner_selected).toString().replace("&", "+");
					// Get the promo text and remove any unwanted whitespace
					activity.currentPromoCode=promoText.getText().toString().trim().replaceAll(" ", "");

					// Validate
					if (activity.RegionSelectedValue.equals(activity.ZoneSelected)) {
						// Cannot have the same start-point and end-point
						Global.setPurchaseError(true);
						// A region equal to the zone is rejected first and marked as a purchase
						// error. The promo check after it accepts an empty string.
						ApplicationFramework.showPopup("Validation Error", "Start-point and destination cannot be the same!", false, true);
					}
					else if (activity.currentPromoCode.matches("\\d*")==false) {
						// Invalid promo code (well - not all numbers!)
						ApplicationFramework.showPopup("Validation Error", "The promotional code you have entered is not valid.", false, true);
					}
					else if ("Please Select...".equals(activity.Travellers)) {
						// Please select traveller type
						ApplicationFramework.showPopup("Validation Error", "You must select a ticket type.", false, true);
					}
					else if ("Please Select...".equals(activity.TicketType)){
						// Please select ticket period
						ApplicationFramework.showPopup("Validation Error", "You must select a period of travel.",false, true);
					}
					else {
						// Process the transaction silently
						Global.SilentMode=true;
						// SilentMode is set before the call so that this purchase runs silently.
						// The price screen makes the same call without setting it.
						activity.processTransaction(PostMessage2.ACTION_PRICEGET);
					}
				}
			}
		});
	}


    /**
     * This must run after the purchase layout is shown, because every lookup reads from the
     * current view.
     */
    public static void grabSpinners() {
    	/* This loads the spinners from the current form */
    	regionSpinner = (Spinner)activity.findViewById(R.id.region_spinner);
		periodSpinner = (Spinner)activity.findViewById(R.id.period_spinner);
		periodSpinner.setPrompt("Select period...");
		typeSpinner = (Spinner)activity.findViewById(R.id.type_spinner);
		typeSpinner.setPrompt("Select type...");

		zoneSpinner =   (Spinner)activity.findViewById(R.id.zone_spinner);
        promoText = (EditText)activity.findViewById(R.id.promo_text);

    }
}
