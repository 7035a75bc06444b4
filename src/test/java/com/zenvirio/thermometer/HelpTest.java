/*
 * Robolectric tests of the help features: the guide pages shown at first launch until the user
 * ticks to stop them, reopening the guide and the instructions list from the help tab, and the
 * care reminder screen.
 */
package com.zenvirio.thermometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zenvirio.thermometer.activity.InstructionActivity;
import com.zenvirio.thermometer.activity.LoveAlertActivity;
import com.zenvirio.thermometer.activity.MainActivity;
import com.zenvirio.thermometer.activity.ResetActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {

	private static MainActivity helpTab(MainActivity main) {
		// Idling lets the tab switch finish before the tab's rows are clicked.
		main.findViewById(R.id.layout_help).performClick();
		ShadowLooper.idleMainLooper();
		return main;
	}

	@Test
	public void guideAtFirstLaunchUntilTickedAndFromHelp() {
		// launch(true) simulates a first start, which opens the guide on its own.
		MainActivity main = Host.launch(true);
		ResetActivity guide = Host.next(main, ResetActivity.class);
		ViewPager pages = (ViewPager) guide.findViewById(R.id.viewpager);
		RadioGroup dots = (RadioGroup) guide.findViewById(R.id.radio_group_dot);
		assertEquals(3, pages.getAdapter().getCount());
		assertEquals(3, dots.getChildCount());
		pages.setCurrentItem(2);
		// The dot ids follow the page positions, so page 2 checks id 2.
		assertEquals(2, dots.getCheckedRadioButtonId());
		// Ticking the box before skipping stops the guide from opening at the next launch, which
		// the second launch checks.
		guide.findViewById(R.id.check_box).performClick();
		guide.findViewById(R.id.btn_jump).performClick();
		assertTrue(guide.isFinishing());

		main = helpTab(Host.launch(true));
		assertNull(shadowOf(main).getNextStartedActivity());
		main.findViewById(R.id.layout_reset).performClick();
		// The tick is stored as firststart = 1 in the "login" preferences.
		assertEquals(1, main.getSharedPreferences("login", Context.MODE_PRIVATE).getInt("firststart", 0));
		// The reset row on the help tab still opens the guide on request.
		Host.next(main, ResetActivity.class);
	}

	@Test
	public void instructionsListTheSevenTexts() {
		MainActivity main = helpTab(Host.launch(false));
		main.findViewById(R.id.layout_instructions).performClick();
		InstructionActivity screen = Host.next(main, InstructionActivity.class);
		ListView list = (ListView) screen.findViewById(R.id.list_instruction);
		int[] texts = { R.string.instruction1, R.string.instruction2, R.string.instruction3, R.string.instruction4,
				R.string.instruction5, R.string.instruction6, R.string.instruction7 };
		assertEquals(texts.length, list.getAdapter().getCount());
		for (int i = 0; i < texts.length; i++) {
			// Each row is inflated fresh (no convertView) and compared with its string resource,
			// in order.
			TextView row = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.txt_instruction);
			assertEquals(screen.getString(texts[i]), row.getText().toString());
		}
	}

	@Test
	public void careReminderShowsTitleAndGoesBack() {
		LoveAlertActivity screen = Robolectric.buildActivity(LoveAlertActivity.class).setup().get();
		assertEquals("关爱提醒", ((TextView) screen.findViewById(R.id.txt_tip)).getText().toString());
		// txt_one acts as the back button and finishes the screen.
		screen.findViewById(R.id.txt_one).performClick();
		assertTrue(screen.isFinishing());
	}
}
