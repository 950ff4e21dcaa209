/*
 * Checks that a first run ends on the registration choice, state 199, with registration forced.
 * Only the info tab works there, and a second tap returns to the choice. Also checks, by
 * reflection, that every field of R whose resource exists carries the id the resources report.
 */
package com.bravebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.view.View;

import com.bravebex.common.Global;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void firstRunEndsOnTheRegistrationChoiceWithOnlyRegisterAndInfoActive() throws Exception {
		BravebexActivity activity = App.start();

		assertEquals(199, Global.app_state);
		assertTrue(activity.forceRegistration);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.b1).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.b2).getVisibility());

		// Home, Tickets and Account do nothing while registration is forced; Info opens the terms.
		View footer = activity.findViewById(R.id.footer);
		// Taps at 10, 150 and 220 units fall on Home, Tickets and Account, and none of them change
		// the state.
		App.tap(footer, 10);
		App.tap(footer, 150);
		App.tap(footer, 220);
		assertEquals(199, Global.app_state);
		App.tap(footer, 300);
		// Info opens at 501, not at the 500 a registered phone gets.
		assertEquals(501, Global.app_state);
		App.tap(activity.findViewById(R.id.footer), 100);
		assertEquals(199, Global.app_state);
	}

	@Test
	public void everyShippedResourceHasTheIdThatRGivesIt() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		int checked = 0;
		for (Class<?> type : R.class.getClasses()) {
			for (Field f : type.getFields()) {
				// getIdentifier returns 0 for a name with no resource, and such fields are
				// skipped.
				int id = res.getIdentifier(f.getName(), type.getSimpleName(), "com.bravebex");
				if (id != 0) {
					assertEquals(type.getSimpleName() + "/" + f.getName(), f.getInt(null), id);
					assertEquals(f.getName(), res.getResourceEntryName(id));
					checked++;
				}
			}
		}
		// At least 140 fields must match, so a wrong package name, which would skip every field,
		// cannot pass.
		assertTrue(checked >= 140);
		assertNotNull(res.getString(R.string.Plain));
	}
}
