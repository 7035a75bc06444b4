/*
 * Robolectric tests of the launcher screen. One test launches MainActivity past the guide and
 * walks the drawer rows, the tab fragments and the two measure pages. The other marks Bluetooth as
 * unsupported and expects the launcher to close. Both first call Host.phone, directly or through
 * Host.launch, so that Bluetooth LE is on and BluetoothLeService is bound before the activity
 * starts.
 */
package com.zenvirio.thermometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zenvirio.thermometer.activity.MainActivity;
import com.zenvirio.thermometer.activity.SettingActivity;
import com.zenvirio.thermometer.fragment.CurrentMeasureFragment;
import com.zenvirio.thermometer.fragment.HelpFragment;
import com.zenvirio.thermometer.fragment.HighTempFragment;
import com.zenvirio.thermometer.fragment.HistoryRecordFragment;
import com.zenvirio.thermometer.fragment.ThermometerTendFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void launcherShowsDrawerTabsAndMeasurePages() throws Exception {
		// With false, launch stores firststart as 0, so the drawer and tabs show at once instead
		// of the guide.
		MainActivity main = Host.launch(false);
		assertEquals("登录/注册", ((TextView) main.findViewById(R.id.btn_login_register)).getText().toString());
		assertEquals(main.getString(R.string.p_login), ((TextView) main.findViewById(R.id.user_name)).getText().toString());
		assertEquals(4, ((RadioGroup) main.findViewById(R.id.main_radioGroup)).getChildCount());
		ViewPager pages = (ViewPager) main.findViewById(R.id.content_viewpage);
		assertEquals(2, pages.getAdapter().getCount());
		// The fragment at index 0 of the activity's manager hosts the ViewPager's pages as child
		// fragments, and child 0 is the current-measure page.
		assertTrue(main.getSupportFragmentManager().getFragments().get(0).getChildFragmentManager().getFragments().get(0)
				instanceof CurrentMeasureFragment);

		// tabs[i] goes with rows[i]: a click on rows[i] must leave tabs[i] at index i + 1 of the
		// manager, because index 0 is the measure host. For example, the third row, layout_help,
		// expects HelpFragment at index 3.
		Class<?>[] tabs = { HighTempFragment.class, HistoryRecordFragment.class, HelpFragment.class };
		int[] rows = { R.id.layout_high, R.id.layout_his, R.id.layout_help };
		for (int i = 0; i < rows.length; i++) {
			main.findViewById(rows[i]).performClick();
			ShadowLooper.idleMainLooper();
			assertTrue(tabs[i].isInstance(main.getSupportFragmentManager().getFragments().get(i + 1)));
			assertTrue(main.getSupportFragmentManager().getFragments().get(i + 1).isVisible());
		}
		// Moving to page 1 makes the pager create the trend page as child index 1.
		pages.setCurrentItem(1);
		assertTrue(main.getSupportFragmentManager().getFragments().get(0).getChildFragmentManager().getFragments().get(1)
				instanceof ThermometerTendFragment);
		main.findViewById(R.id.layout_setting).performClick();
		// Only the intent is checked; SettingActivity itself is never built.
		assertEquals(SettingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// destroyed, the trend page's clock ends
		Fragment trend = main.getSupportFragmentManager().getFragments().get(0).getChildFragmentManager().getFragments().get(1);
		// Executing the removal at once runs the trend page's destroy now, before Host.ended waits
		// for its threads.
		trend.getFragmentManager().beginTransaction().remove(trend).commit();
		trend.getFragmentManager().executePendingTransactions();
		Host.ended(ThermometerTendFragment.class);
	}

	/** On a phone without Bluetooth the launcher closes, as it does when its Bluetooth service can't start. */
	@Test
	public void launcherClosesOnAPhoneWithoutBluetooth() {
		Host.phone();
		// This flag is static on the shadow, so the finally block restores it for later tests in
		// the same run.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		try {
			ActivityController<MainActivity> launch = Robolectric.buildActivity(MainActivity.class).setup();
			ShadowLooper.idleMainLooper();
			assertTrue(launch.get().isFinishing());
			// The finished activity is driven through the rest of its lifecycle so it doesn't
			// linger into the next test.
			launch.pause().stop().destroy();
		} finally {
			ShadowBluetoothAdapter.setIsBluetoothSupported(true);
		}
	}
}
