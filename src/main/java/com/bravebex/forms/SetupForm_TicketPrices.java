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
 * Price lookup screen. It shares its spinner fields and cascade with the purchase screen, with
 * purchase fixed to false.
 */
public class SetupForm_TicketPrices extends SetupForm {
	
	static final boolean purchase = false;
	
	/**
	 * Marks sub-nav 0 of tab 2, then builds the form. The view must be switched before
	 * grabSpinners, because the spinners are looked up in the current layout.
	 */
	public static void executeProc() {
    	Global.selected_subnav=0;
		Global.selected_tab=2;
		activity.QueryOnly=true;

		Global.switchView(R.layout.account_prices);

		// Grab the spinners and init
		grabSpinners();

		// Prepare the spinners
		prepareSpinners();

	}	

	/**
	 * Builds the cascade region -> zone -> type -> period. Each list is built from the selection
	 * above it, and any change rebuilds the whole chain.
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
		// A stored index past the adapter's last entry falls back to the first entry.
		regionSpinner.setSelection(  (Global.regionSpinner_selected >= regionAdapter.getCount() ) ? 0  : Global.regionSpinner_selected);

		// Do we have a selection?
		regionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// setAdapter and setSelection can fire this with the stored position. The check
				// stops that from starting another rebuild.
				if (position!=Global.regionSpinner_selected) {
					// Update the seleted value
					Global.regionSpinner_selected=position;
					// A new region clears the choices below it, so they start again at their first
					// entry.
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
		// If the stored region can't be read, the default region is used instead.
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
		// Falls back to the default zone, as the region lookup does above.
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
				// A type change keeps the zone and rebuilds the period list for the new type.
				if (position!=Global.typeSpinner_selected) {
					// Update the seleted value
					Global.typeSpinner_selected=position;
					Global.periodSpinner_selected=0;
					// Reset the period spinner
					prepareSpinners();
				}
			}
			public void onNothingSelected(AdapterView<?> parent) {
				// Puts the current type list back on the spinner when nothing is selected.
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
		// Keeps the stored period unless it is past the adapter's last entry, in which case the
		// first entry is used.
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
					// Cleared before any check so a second tap is ignored. Nothing in this handler
					// sets it back.
					ApplicationFramework.hostActivity.buttonEnabled=false;
					// Set the variables for posting
					activity.ZoneSelected=zoneSpinner.getItemAtPosition(Global.zoneSpinner_selected).toString().replace("&", "+");
					activity.RegionSelectedValue = TicketCosmos.getRegionFromZone(activity.ZoneSelected.replace("+", "&")).replace("&", "+");
					activity.TicketType=periodSpinner.getItemAtPosition(Global.periodSpinner_selected).toString().replace("&", "+");
					activity.Travellers=typeSpinner.getItemAtPosition(Global.typeSpinner_selected).toString().replace("&", "+");
					// Get the promo text and remove any unwanted whitespace
					activity.currentPromoCode=promoText.getText().toString().trim().replaceAll(" ", "");

					// Validate
					if (activity.RegionSelectedValue.equals(activity.ZoneSelected)) {
						// Cannot have the same start-point and end-point
						Global.setPurchaseError(true);
						// Only the first failing check shows a popup, and only this one flags a
						// purchase error. The promo check below lets an empty code through, since
						// \\d* matches zero digits.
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
						// Process the transaction
						activity.processTransaction(PostMessage2.ACTION_PRICEGET);
					}
				}
			}
		});
	}


    /**
     * Looks up the views in the layout that is currently shown. The prompts only apply to the
     * period and type spinners.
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
