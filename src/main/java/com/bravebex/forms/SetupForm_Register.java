/*
 * Builds the personal-details screen of registration. executeProc binds the inherited widget
 * fields to the register layout and fills them either from the staged s_* values (forced
 * registration) or from the stored registration_* strings, then wires the buttons. The add-card
 * button stages the input and goes to state 201. The register button validates, stages, copies the
 * staged values into the stored fields and submits procedure 0 for a forced registration or 2 for
 * changed details. Staging always comes before a state switch, so the typed values survive the
 * round trip through the card form.
 */
package com.bravebex.forms;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.bravebex.R;
import com.bravebex.common.Global;
import com.zaltevio.TMT.component.StusScrollView;

import java.util.Calendar;

/**
 * Personal details of the registration: title, names, date of birth, postcode, mobile number and
 * e-mail, the terms and the marketing opt-in, and (adult only) the payment card.
 */
public class SetupForm_Register extends SetupForm
{
    /**
     * Spinner positions, Global.i_title and the index stage() uses all refer to this array, so its
     * order must stay fixed.
     */
    static final String[] titles = {"Mr", "Mrs", "Miss", "Ms", "Dr"};

    // main execute method
    public static void executeProc()
    {
        Global.inRegistration = true;
        Global.selected_tab = 1;

        // The layout is switched before the lookups below, because findViewById searches the
        // current content.
        Global.switchView(R.layout.register);

        registration_scrollview = (StusScrollView)activity.findViewById(R.id.scrollview);
        registration_title = (Spinner)activity.findViewById(R.id.e0);
        registration_forename = (EditText)activity.findViewById(R.id.e1);
        registration_surname = (EditText)activity.findViewById(R.id.e2);
        registration_DOB = (Button)activity.findViewById(R.id.e3);
        registration_postcode = (EditText)activity.findViewById(R.id.e4);
        registration_phonenum = (EditText)activity.findViewById(R.id.e5);
        registration_email = (EditText)activity.findViewById(R.id.e6);
        terms_CheckBox = (CheckBox)activity.findViewById(R.id.c0);
        optin_CheckBox = (CheckBox)activity.findViewById(R.id.c1);
        registration_button = (Button)activity.findViewById(R.id.register);
        final Button addcard = (Button)activity.findViewById(R.id.addcard);

        ArrayAdapter<String> titleAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, titles);
        titleAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        registration_title.setPrompt(activity.getString(R.string.select_title));
        registration_title.setAdapter(titleAdapter);
        // The listener keeps i_title in step with the spinner, including when setSelection moves
        // it further down.
        registration_title.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Global.i_title = position;
            }
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // While registration is forced the staged values come back (the card form returns here);
        // otherwise the stored details are edited.
        if (activity.forceRegistration)
        {
            registration_forename.setText(Global.s_forename);
            registration_surname.setText(Global.s_surname);
            registration_postcode.setText(Global.s_postcode);
            registration_phonenum.setText(Global.s_phonenum);
            registration_email.setText(Global.s_email);
            terms_CheckBox.setChecked(Global.terms);
        }
        else
        {
            // When editing stored details, the title comes from the stored selection and DOBall is
            // rebuilt from the activity's date fields.
            Global.i_title = Global.registration_title_selected;
            registration_forename.setText(Global.registration_forename_string);
            registration_surname.setText(Global.registration_surname_string);
            registration_postcode.setText(Global.registration_postcode_string);
            registration_phonenum.setText(activity.MSISDN);
            registration_email.setText(Global.registration_email_string);
            Global.DOBall = dob();
        }
        // In the forced branch, i_title is whatever was last selected, so a title chosen before
        // visiting the card form is kept.
        registration_title.setSelection(Global.i_title);
        optin_CheckBox.setChecked(Global.markettingOptIn);
        // The button's layout text is replaced only when a date is known.
        if (Global.DOBall.length() > 0)
            registration_DOB.setText(Global.DOBall);

        registration_DOB.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Dialog 1337 is requested from the activity, which handles it.
                activity.showDialog(1337);
            }
        });

        // Child registrations hide the card button, and validate also skips the card check for
        // them.
        if (Global.ChildReg)
            addcard.setVisibility(View.GONE);
        else if (hasCard())
            addcard.setText(R.string.changepaymentcard);
        addcard.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Staging first lets the forced branch above restore the typed values when the
                // card form comes back here.
                stage();
                Global.switchState(201, true);
            }
        });

        registration_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int error = validate();
                if (error != 0)
                {
                    showPopup("Validation Error", activity.getString(error), false, true);
                    return;
                }
                stage();
                // The stored copies change only after validation passes.
                Global.registration_title_selected = Global.i_title;
                Global.registration_forename_string = Global.s_forename;
                Global.registration_surname_string = Global.s_surname;
                Global.registration_postcode_string = Global.s_postcode;
                Global.registration_email_string = Global.s_email;
                Global.submitRegistration(activity.forceRegistration ? 0 : 2);
            }
        });
    }

    private static String text(EditText e)
    {
        // Trimming means a field holding only spaces counts as empty in validate.
        return e.getText().toString().trim();
    }

    private static boolean hasCard()
    {
        // A card counts if one was staged this session or the activity holds an encrypted card
        // number.
        return Global.s_cardnumber.length() > 0 || activity.encCNumber.length() > 0;
    }

    /** The activity's date of birth as the picker writes it on the button. */
    private static String dob()
    {
        // mMonth is zero-based (validate passes it straight to Calendar.set), so it is incremented
        // and padded when under 9. For example, day 5 and month 8 give "05-09-" followed by the
        // year.
        return (activity.mDay < 10 ? "0" : "") + activity.mDay + "-" + (activity.mMonth < 9 ? "0" : "")
                + (activity.mMonth + 1) + "-" + activity.mYear;
    }

    /** The DOB button shows a date once the picker has written one. */
    private static boolean dobChosen()
    {
        // Only the dd-dd-dddd form matches, so the button's layout text does not count as a chosen
        // date.
        return registration_DOB.getText().toString().trim().matches("\\d\\d-\\d\\d-\\d{4}");
    }

    /** Keeps the typed values in the staged s_* fields. */
    static void stage()
    {
        Global.s_title = titles[Global.i_title];
        Global.s_forename = text(registration_forename);
        Global.s_surname = text(registration_surname);
        // Upper-casing and removing spaces here mirror the checks in validate.
        Global.s_postcode = text(registration_postcode).toUpperCase();
        Global.s_phonenum = text(registration_phonenum).replace(" ", "");
        Global.s_email = text(registration_email);
        Global.terms = terms_CheckBox.isChecked();
        Global.markettingOptIn = optin_CheckBox.isChecked();
        // DOBall is overwritten only when the button shows a date, so an earlier value is not
        // lost.
        if (dobChosen())
            Global.DOBall = registration_DOB.getText().toString().trim();
    }

    /** The message of the first check that fails, or 0. */
    static int validate()
    {
        // The checks run in order and only the first failure is reported.
        if (text(registration_forename).length() == 0 || text(registration_surname).length() == 0
                || text(registration_postcode).length() == 0 || text(registration_phonenum).length() == 0
                || text(registration_email).length() == 0)
            return R.string.fill_all_required;

        Calendar today = Calendar.getInstance();
        Calendar born = Calendar.getInstance();
        // clear() zeroes the time of day, so born is midnight of the birth date and must lie
        // strictly before now.
        born.clear();
        born.set(activity.mYear, activity.mMonth, activity.mDay);
        if (!dobChosen() || !born.before(today))
            return R.string.invalid_dob;
        // sixteen holds when the sixteenth birthday at midnight is not after now, so a person
        // counts as sixteen from their birthday onward.
        born.add(Calendar.YEAR, 16);
        boolean sixteen = !born.after(today);
        if (!Global.ChildReg && !sixteen)
            return R.string.must_be_16_orover;
        if (Global.ChildReg && sixteen)
            return R.string.must_be_under_16;

        // A match needs one or two letters, a digit, an optional letter or digit, an optional
        // space, then a digit and two letters.
        if (!text(registration_postcode).toUpperCase().matches("[A-Z]{1,2}[0-9][A-Z0-9]? ?[0-9][A-Z]{2}"))
            return R.string.invalid_postcode;
        // With spaces removed, the number must be 07 followed by nine digits, eleven digits in
        // all.
        if (!text(registration_phonenum).replace(" ", "").matches("07\\d{9}"))
            return R.string.invalid_phonenum;
        // The address needs exactly one @ with text on each side, at least one dot after it, and
        // no whitespace.
        if (!text(registration_email).matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
            return R.string.invalid_email;
        if (!terms_CheckBox.isChecked())
            return R.string.terms_agree;
        if (!Global.ChildReg && !hasCard())
            return R.string.addpaymentcard;
        return 0;
    }
}
