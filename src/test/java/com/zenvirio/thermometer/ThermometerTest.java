/*
 * Tests the thermometer flow against the Thermometer stub, whose static fields (temp, battery,
 * records, clock, interval) set what the device reports and hold what the app writes to it. Most
 * tests go through openSearch, pick and connect: they launch MainActivity, open
 * SearchDeviceDialogActivity while main is paused, hand its result back by hand, and idle three
 * seconds while the connection forms. The tests then check the battery, stored records, live
 * readings in the pipe and trend, the readings from advertisements after 60 s, the high and low
 * alarms, the no-data hints and record decoding, mostly by reading private fields through
 * reflection. The @After method sends BROADCAST_DISCONNECT so that no measuring thread runs into
 * the next test.
 */
package com.zenvirio.thermometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.SoundPool;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvirio.thermometer.activity.MainActivity;
import com.zenvirio.thermometer.activity.SearchDeviceDialogActivity;
import com.zenvirio.thermometer.global.Constant;
import com.zenvirio.thermometer.db.dao.TemperatureTableDao;
import com.zenvirio.thermometer.entity.Temperature;
import com.zenvirio.thermometer.fragment.HighTempFragment;
import com.zenvirio.thermometer.fragment.ThermometerTendFragment;
import com.zenvirio.thermometer.stub.Thermometer;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ThermometerTest {

	/**
	 * Set by the tests that launch the app; it stays null for the test that only builds the search
	 * dialog, so stop() skips that case.
	 */
	private MainActivity main;
	private SearchDeviceDialogActivity search;

	/** Stops measuring, as the measure page's button does, so that no thread of this app acts in the next test. */
	@After
	public void stop() {
		if (main != null) {
			main.sendBroadcast(new Intent(Constant.BROADCAST_DISCONNECT));
			ShadowLooper.idleMainLooper();
		}
	}

	/** Measure tab → head image → the search dialog (main paused behind it), its scan answered. */
	private ListView openSearch() {
		main = Host.launch(false);
		main.findViewById(R.id.img_head).performClick();
		// The dialog activity is built on its own, so main is paused by hand, as it would be with
		// a screen over it.
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(main);
		search = Host.next(main, SearchDeviceDialogActivity.class);
		// Idling lets the scan's results reach the list before it is returned.
		ShadowLooper.idleMainLooper();
		return (ListView) search.findViewById(R.id.list_blue_tooth);
	}

	/** Picks the first device of the list; main gets the result and resumes, as on the phone. */
	private void pick(ListView list) {
		// Choosing a row makes the search screen set its result and finish; main then gets that
		// result and is resumed by hand.
		list.performItemClick(null, 0, 0);
		shadowOf(main).receiveResult(search.getIntent(), shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(main);
	}

	private void connect() {
		pick(openSearch());
		// Three seconds is long enough for the connecting dialog to close, as the first test
		// checks.
		idle(3);
	}

	private static void idle(int seconds) {
		// Advances the clock by the given time and runs the main-looper tasks that fall due in it.
		ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
	}

	private Fragment page(int i) {
		// Child 0 is the current-measure page and child 1 is the trend page.
		return main.getSupportFragmentManager().getFragments().get(0).getChildFragmentManager().getFragments().get(i);
	}

	/** Reading (tenths) shown by the pipe of the current-measure page. */
	private int pipe() throws Exception {
		// curTemp holds degrees as a float; rounding ten times its value gives tenths, so 37.99999
		// still reads 380.
		return Math.round(10 * (Float) ReflectionHelpers.getField(ReflectionHelpers.getField(page(0), "pipeView"), "curTemp"));
	}

	private int graphPoints() throws Exception {
		return ((List<?>) ReflectionHelpers.getField(ThermometerTendFragment.lineView, "listPoint")).size();
	}

	private int ball() {
		// The resource id the ball's drawable was made from, compared with blue_ball or red_ball.
		return shadowOf(((ImageView) main.findViewById(R.id.img_ball)).getDrawable()).getCreatedFromResId();
	}

	private static void touch(View v, float[][] events) {
		long t = SystemClock.uptimeMillis();
		for (float[] e : events) {
			// Each row is {action, x, y}, and all events share one timestamp.
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, (int) e[0], e[1], e[2], 0));
		}
	}

	@Test
	public void findThermometerPullToRescanAndPick() {
		ListView list = openSearch();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(Thermometer.NAME, ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.txt_device_name)).getText().toString());
		idle(30);
		// A pull down from y 10 to 400 on the refreshable view starts a rescan, which empties and
		// disables the list until the scan has answered and time has passed.
		touch(search.findViewById(R.id.refreshable_view), new float[][] { { MotionEvent.ACTION_DOWN, 50, 10 },
				{ MotionEvent.ACTION_MOVE, 50, 100 }, { MotionEvent.ACTION_MOVE, 50, 400 }, { MotionEvent.ACTION_UP, 50, 400 } });
		assertEquals(0, list.getAdapter().getCount());
		assertFalse(list.isEnabled());
		ShadowLooper.idleMainLooper();
		assertEquals(1, list.getAdapter().getCount());
		idle(5);
		assertTrue(list.isEnabled());
		pick(list);
		// Picking the device starts connecting and shows this dialog; the three seconds below
		// close it.
		ProgressDialog connecting = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals(main.getString(R.string.is_to_connect), shadowOf(connecting).getMessage());
		assertTrue(connecting.isShowing());
		idle(3);
		assertFalse(connecting.isShowing());
	}

	@Test
	public void connectSetsClockReadsBatteryRecordsAndLiveTemperature() throws Exception {
		Thermometer.battery = 7;
		// One stored record whose last value, 365, comes back as the stored row's temp.
		Thermometer.records.add(Thermometer.record(3, 4, 10, 20, 365));
		connect();
		Calendar now = Calendar.getInstance();
		// On connecting, the app writes the phone's clock to the device with the year less 2000
		// and the month counted from 1, and sets interval[1] to 9.
		assertEquals(now.get(Calendar.YEAR) - 2000, Thermometer.clock[0]);
		assertEquals(now.get(Calendar.MONTH) + 1, Thermometer.clock[1]);
		assertEquals(9, Thermometer.interval[1]);
		TextView battery = (TextView) main.findViewById(R.id.txt_battery);
		assertEquals("7%", battery.getText().toString());
		// A 7% charge also switches the battery background to battery_low.
		assertEquals(R.drawable.battery_low, shadowOf(battery.getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.blue_ball, ball());
		assertEquals("iDoc-T01-334455", ((TextView) main.findViewById(R.id.txt_deviceId)).getText().toString());
		List<Temperature> rows = new TemperatureTableDao(main).getAllTemp();
		assertEquals(-1, rows.get(0).getUserId());
		assertEquals(365, rows.get(0).getTemp());

		int points = graphPoints();
		// Two seconds at 380 add two points to the trend, and the newest point's Ypos is the y
		// that tempToY gives for 38.0.
		Thermometer.temp = 380;
		idle(2);
		assertEquals(380, pipe());
		assertEquals(points + 2, graphPoints());
		List<?> graph = (List<?>) ReflectionHelpers.getField(ThermometerTendFragment.lineView, "listPoint");
		assertEquals(ThermometerTendFragment.lineView.tempToY(38.0f), ((java.util.Map<?, ?>) graph.get(graph.size() - 1)).get("Ypos"));

		main.findViewById(R.id.btn_connect).performClick();
		// The negative button is the one that stops here: the ball turns red and the pipe drops to
		// 25.5.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle(3);
		assertEquals(R.drawable.red_ball, ball());
		assertEquals(255, pipe());
		// With no dialog this time, a click on the same button connects again, and the ball and
		// reading return.
		main.findViewById(R.id.btn_connect).performClick();
		idle(3);
		assertEquals(R.drawable.blue_ball, ball());
		assertEquals(380, pipe());
	}

	@Test
	public void afterSixtySecondsTemperatureComesFromAdvertisements() throws Exception {
		connect();
		idle(60);
		// After sixty seconds the GATT connection is closed and readings come from advertisements
		// instead.
		assertFalse(MainActivity.bluetoothBleService.isConnected());
		int points = graphPoints();
		Thermometer.temp = 391;
		// The page's currentTemp is set off the main thread, so it is polled until it changes, and
		// one idle second then lets the pipe draw it.
		Host.until(() -> (Integer) ReflectionHelpers.getField(page(0), "currentTemp") == 391);
		idle(1);
		assertEquals(391, pipe());
		assertTrue(graphPoints() > points);
		// closing the app ends its upload and scan threads
		ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(main);
		Host.ended(MainActivity.class);
	}

	private HighTempFragment highTab() {
		main.findViewById(R.id.layout_high).performClick();
		idle(1);
		// After one tab click the high-temperature tab is fragment 1.
		return (HighTempFragment) main.getSupportFragmentManager().getFragments().get(1);
	}

	private static void reading(int temp) {
		// One second lets the stub's new value arrive as a reading.
		Thermometer.temp = temp;
		idle(1);
	}

	@Test
	public void highTemperatureAlarm() throws Exception {
		connect();
		HighTempFragment tab = highTab();
		View bar = (View) ReflectionHelpers.getField(tab, "seekBar");
		// r is a 12 dp inset at each end of the bar and w the track between them. The finger goes
		// down at 33/60 of the track and lifts at 20/60; the stored maxValue is then 30 and the
		// label reads 38.0.
		float r = 12 * bar.getResources().getDisplayMetrics().density, w = bar.getWidth() - 2 * r, y = bar.getHeight() / 2f;
		touch(bar, new float[][] { { MotionEvent.ACTION_DOWN, r + w * 33 / 60, y }, { MotionEvent.ACTION_UP, r + w * 20 / 60, y } });
		assertEquals("高温报警:38.0℃", ((TextView) main.findViewById(R.id.txt_high_temp)).getText().toString());
		assertEquals(30, main.getSharedPreferences("switch_status", Context.MODE_PRIVATE).getInt("maxValue", 0));

		main.findViewById(R.id.edit_high_alarm).performClick();
		Dialog rings = ShadowDialog.getLatestDialog();
		View picker = rings.findViewById(R.id.eventPicker);
		// A tap 40 dp below the picker's middle chooses 咚咚, which is confirmed into the ring
		// field.
		float item = picker.getHeight() / 2f + 40 * picker.getResources().getDisplayMetrics().density;
		touch(picker, new float[][] { { MotionEvent.ACTION_DOWN, 10, item }, { MotionEvent.ACTION_UP, 10, item } });
		rings.findViewById(R.id.txt_confirm).performClick();
		assertEquals("咚咚", ((TextView) main.findViewById(R.id.edit_high_alarm)).getText().toString());
		View sw = main.findViewById(R.id.switch_button2);
		Host.drag(sw, 5, 5, sw.getWidth() / 10f, 0); // a little, or the wrong way: it stays off
		assertFalse((Boolean) ReflectionHelpers.getField(tab, "isHSwitchOn"));
		// A leftward drag of a third of the width also leaves it off; only the click that follows
		// turns it on.
		Host.drag(sw, 30, 5, -sw.getWidth() / 3f, 0);
		assertFalse((Boolean) ReflectionHelpers.getField(tab, "isHSwitchOn"));
		main.findViewById(R.id.switch_button2).performClick();

		// The SoundPool held before the alarm, so that a new one made by the alarm can be seen.
		Object once = ReflectionHelpers.getField(tab, "soundPoolHigh");
		reading(385);
		assertEquals(main.getString(R.string.hint5), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		warning.onBackPressed();
		assertTrue(warning.isShowing()); // the back key leaves the warning up, for its buttons to close
		// The alarm makes its SoundPool on another thread, so the field is polled until it
		// changes; the load callback is then fired by hand so play can run.
		Host.until(() -> ReflectionHelpers.getField(tab, "soundPoolHigh") != once);
		SoundPool alarm = (SoundPool) ReflectionHelpers.getField(tab, "soundPoolHigh");
		shadowOf(alarm).notifyResourceLoaded(R.raw.alarm_music3, true);
		assertTrue(shadowOf(alarm).wasResourcePlayed(R.raw.alarm_music3));

		// Switching off stops the sound and stores switchButtonH as 0.
		main.findViewById(R.id.switch_button2).performClick();
		assertFalse((Boolean) ReflectionHelpers.getField(tab, "isHPlaying"));
		assertEquals(0, main.getSharedPreferences("switch_status", Context.MODE_PRIVATE).getInt("switchButtonH", 1));
		// A dropped link shows connect_break after five seconds, a red ball and 25.5 on the pipe.
		Thermometer.drop();
		idle(5);
		assertEquals(main.getString(R.string.connect_break), ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.red_ball, ball());
		assertEquals(255, pipe());
	}

	private static boolean playing(Object tab, String which) throws Exception {
		// which is "L" or "H", giving the field isLPlaying or isHPlaying.
		return (Boolean) ReflectionHelpers.getField(tab, "is" + which + "Playing");
	}

	/** Waits for the alarm's sound thread. */
	private static void sounds(final Object tab, final String which) throws Exception {
		// The flag is set by the alarm's sound thread, so it is polled instead of idled.
		Host.until(() -> playing(tab, which));
	}

	@Test
	public void alarmBelowAtAndPastTheLimitsAndOff() throws Exception {
		connect();
		HighTempFragment tab = highTab();
		// Both the low and high alarms are switched on.
		main.findViewById(R.id.switch_button).performClick();
		main.findViewById(R.id.switch_button2).performClick();
		for (int t : new int[] { 370, 376, 393 }) { // below the low limit 37.6, at it, at the high limit 39.3
			reading(t);
			assertFalse(playing(tab, "L") || playing(tab, "H"));
		}
		reading(380);
		// 38.0 is past the low limit but not the high one, so only the low alarm sounds; 40.0 then
		// moves the sound to the high alarm.
		sounds(tab, "L");
		reading(400);
		assertFalse(playing(tab, "L"));
		sounds(tab, "H");
		reading(380);
		assertFalse(playing(tab, "H"));
		sounds(tab, "L");
		// Back below the low limit, the low alarm stops.
		reading(370);
		assertFalse(playing(tab, "L"));
		main.findViewById(R.id.switch_button).performClick();
		main.findViewById(R.id.switch_button2).performClick();
		// With both alarms switched off, even 40.0 plays nothing.
		reading(400);
		assertFalse(playing(tab, "L") || playing(tab, "H"));
		// the tab destroyed while the alarm sounds: the sound stops
		main.findViewById(R.id.switch_button).performClick();
		reading(380);
		sounds(tab, "L");
		main.getSupportFragmentManager().beginTransaction().remove(tab).commit();
		main.getSupportFragmentManager().executePendingTransactions();
		// The flag is read right after the removal is executed, so the stop happens during the
		// destroy itself.
		assertFalse(playing(tab, "L"));
	}

	/** As if the thermometer had sent nothing for seconds: without letting readings in, waits till the measure page's
	 * no-data count has passed seconds, then lets the main thread act. */
	private void silent(int seconds) throws Exception {
		Fragment page = page(0);
		// count3 grows on the page's own thread. It is raised to seconds and the loop waits until
		// that thread moves past it, without running the main looper, so no reading is handled
		// meanwhile; silent(90) ends when count3 reaches 91.
		while ((Integer) ReflectionHelpers.getField(page, "count3") <= seconds) {
			if ((Integer) ReflectionHelpers.getField(page, "count3") < seconds) {
				ReflectionHelpers.setField(page, "count3", seconds);
			}
			Thread.sleep(100);
		}
		// Only now does the main thread show what the count set off.
		ShadowLooper.idleMainLooper();
	}

	private static CharSequence hint() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage();
	}

	@Test
	public void noDataHintsLeaveTheStopButtonWorking() throws Exception {
		connect();
		silent(90);
		AlertDialog noData = ShadowAlertDialog.getLatestAlertDialog();
		// Past 90 s without data, the page shows hint2.
		assertEquals(main.getString(R.string.hint2), hint());
		idle(1); // a reading closes it
		assertFalse(noData.isShowing());
		main.findViewById(R.id.btn_connect).performClick();
		// The stop button asks with hint3 instead of stopping at once.
		assertEquals(main.getString(R.string.hint3), hint());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // go on measuring
		ShadowLooper.idleMainLooper();
		silent(90);
		silent(180); // still nothing: the page disconnects and closes the hint
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		idle(3);
		// After the disconnect, three seconds turn the ball red.
		assertEquals(R.drawable.red_ball, ball());
		main.findViewById(R.id.btn_connect).performClick();
		idle(3);
		main.findViewById(R.id.btn_connect).performClick();
		// After connecting again, the stop button asks once more, so the earlier hints did not
		// leave it stuck.
		assertEquals(main.getString(R.string.hint3), hint());
	}

	@Test
	public void searchListLeavesOutOtherNamesAndDuplicates() {
		ListView list = openSearch();
		BluetoothAdapter adapter = ((BluetoothManager) main.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		// The scan the search dialog started, taken from the shadow adapter to feed it devices.
		BluetoothAdapter.LeScanCallback scan = shadowOf(adapter).getLeScanCallbacks().iterator().next();
		String[] names = { "Mi Band 3", null, "COCARE-7", "Thermo iDoc" };
		for (int i = 0; i < names.length; i++) {
			BluetoothDevice device = adapter.getRemoteDevice("00:00:00:00:00:0" + i);
			shadowOf(device).setName(names[i]);
			// Four devices with eight zero bytes each: two names the list must leave out, a null
			// name, and COCARE-7.
			scan.onLeScan(device, -70, new byte[8]);
		}
		// The stub's own advertisement again, while it is already listed from openSearch.
		scan.onLeScan(adapter.getRemoteDevice(Thermometer.ADDRESS), -50, Thermometer.advertisement());
		ShadowLooper.idleMainLooper();
		// Only the stub and COCARE-7 remain; the stub keeps its first place and is not listed
		// twice.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(Thermometer.NAME, ((BluetoothDevice) list.getAdapter().getItem(0)).getName());
		assertEquals("COCARE-7", ((BluetoothDevice) list.getAdapter().getItem(1)).getName());
	}

	/** On a phone without Bluetooth LE, or without Bluetooth, the search dialog closes at once. */
	@Test
	public void searchClosesOnAPhoneWithoutBleOrBluetooth() {
		Host.phone();
		// Without the Bluetooth LE feature, the dialog finishes during create.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
		assertTrue(Robolectric.buildActivity(SearchDeviceDialogActivity.class).create().get().isFinishing());
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		try {
			// Bluetooth is unsupported as well, and the flag is restored in the finally block for
			// later tests.
			assertTrue(Robolectric.buildActivity(SearchDeviceDialogActivity.class).create().get().isFinishing());
		} finally {
			ShadowBluetoothAdapter.setIsBluetoothSupported(true);
		}
	}

	@Test
	public void connectWithNoThermometerSavedFails() {
		main = Host.launch(false);
		// No device was ever picked, so there is nothing saved to connect to.
		main.findViewById(R.id.btn_connect).performClick();
		idle(1);
		assertEquals(main.getString(R.string.connect_fail), ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.red_ball, ball());
		// The connecting dialog is already closed after the failure.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void decodesStoredTemperatures() throws Exception {
		// five readings 35.5, 38.5, 41.5, 30.5, 36.5 as signed byte pairs (b + b' + 255), averaged: 36.5
		Thermometer.records.add(new byte[] { 0, 0, 12, 31, 23, 59, 50, 50, 127, 3, 127, 33, -10, 60, 55, 55 });
		connect();
		Temperature stored = new TemperatureTableDao(main).getAllTemp().get(0);
		// The stored date takes the current year, and the time is kept as minutes of the day: 23 *
		// 60 + 59 = 1439.
		assertEquals(Calendar.getInstance().get(Calendar.YEAR) + "-12-31", stored.getDate());
		assertEquals(23 * 60 + 59, stored.getTime());
		assertEquals(365, stored.getTemp());
	}
}
