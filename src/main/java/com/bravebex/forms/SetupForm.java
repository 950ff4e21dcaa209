/*
 * Holds, as static fields, the widgets that the form subclasses look up after switching the screen
 * layout, so a form's click and focus listeners reach their views through these shared fields.
 * Each subclass's executeProc overwrites the fields it uses, so a field refers to a view from
 * whichever layout last assigned it. The activity reference is copied from Global.activity once,
 * when the class is first initialized, so Global.activity must already be set before any form
 * runs.
 */
package com.bravebex.forms;

import com.bravebex.BravebexActivity;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.bravebex.common.Global;
import com.zaltevio.TMT.component.StusScrollView;
import com.zaltevio.TMT.util.general.ApplicationFramework;

/** 
 * Form Setup base class
 * 
 * All the form forward declarations for the application.
 * 
 */
abstract public class SetupForm extends ApplicationFramework
{
    /**
     * Plain static references with no ownership of the views; they keep pointing at views of an
     * earlier layout until a form reassigns them.
     */
    public static Button buytickets_button;
    public static Button getprices_button;
    public static Button PR_change_personal_button;
    public static Button PR_change_card_button;
    public static Button PR_change_PIN_button;
    public static Button active_button;
    public static Button ChildRegSelect;
    public static Button AdultRegSelect;
    public static EditText newPinText;
    public static EditText oldPinText;
    public static Button newpin_button;
    public static Spinner typeSpinner;
    public static Spinner regionSpinner;
    public static Spinner zoneSpinner;
    public static Spinner periodSpinner;
    public static EditText promoText;
    public static Button registration_button;
    public static CheckBox optin_CheckBox;
    public static CheckBox terms_CheckBox;
    public static ArrayAdapter<String> typeAdapter;
    public static Spinner registration_title;
    public static EditText registration_forename;
    public static EditText registration_surname;
    public static EditText registration_postcode;
    public static EditText registration_phonenum;
    public static EditText registration_email;
    public static RadioGroup registration_radiogroup;
    public static Button registration_DOB;
    public static Spinner registration_cardtype;
    public static EditText registration_cardnumber1;
    public static EditText registration_cardnumber2;
    public static EditText registration_cardnumber3;
    public static EditText registration_cardnumber4;
    public static EditText registration_cardname;
    public static Spinner registration_expiry_month;
    public static Spinner registration_expiry_year;
    public static Button registrationCard_button;
    public static Button registrationCardCancel_button;
    public static StusScrollView registration_scrollview;
    /**
     * Final, so a later change to Global.activity is not seen by the forms.
     */
    public static final BravebexActivity activity;


    static
    {
        // activity
        activity = Global.activity;
    }

}
