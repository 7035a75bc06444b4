/*
 * Robolectric tests of temperature history: the history tab's daily high and low labels and chart,
 * built from TemperatureTableDao rows and from readings fetched from the server once logged in,
 * and the DAO's per-minute and per-day queries. The default zone is set to GMT+8 around each test,
 * and the local SosCloudServer runs during it. Helpers build day strings and minute-of-day values,
 * insert readings, and poll until the labels show the expected date and temperatures.
 */
package com.zenvirio.thermometer;

import static com.zenvirio.thermometer.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvirio.soscloud.SosCloudServer;
import com.zenvirio.thermometer.activity.MainActivity;
import com.zenvirio.thermometer.db.dao.TemperatureTableDao;
import com.zenvirio.thermometer.entity.Temperature;
import com.zenvirio.thermometer.fragment.HistoryRecordFragment;
import com.zenvirio.thermometer.global.Constant;
import com.zenvirio.thermometer.utils.WebContentUtils;
import com.zenvirio.thermometer.view.HistoryTempDiagram;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

	@Before
	public void setUp() throws Exception {
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+8"));
		SosCloudServer.start();
	}

	@After
	public void tearDown() {
		// The first test switches the zone to GMT, so it is restored after every test.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+8"));
		Host.stop();
	}

	static String day(int back) {
		// Counts back in whole 24-hour steps from now and formats the result in the default zone.
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - back * 86400000L));
	}

	/** The minute of the day of time t in the phone's zone. */
	static int minute(long t) {
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(t);
		// For example, 08:30 gives 8*60+30 = 510.
		return at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE);
	}

	static long put(TemperatureTableDao dao, int userId, String date, int time, int temp) {
		Temperature t = new Temperature();
		t.setUserId(userId);
		t.setDate(date);
		t.setTime(time);
		t.setTemp(temp);
		// Returns InsertTemp's result: a positive id, or 0 when the same user already has a
		// reading at that date and minute.
		return dao.InsertTemp(t);
	}

	static void shows(final MainActivity main, final String date, final String high, final String low) throws Exception {
		// Temperatures are stored in tenths of a degree, so 372 shows as 37.2.
		Host.until(() -> text(main, R.id.txt_his_date).equals(date)
				&& text(main, R.id.txt_highTemp).equals("最高温度:" + high + "℃")
				&& text(main, R.id.txt_lowTemp).equals("最低温度:" + low + "℃"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void historyTabShowsDaysFromTableAndFetchesFromServerWhenLoggedIn() throws Exception {
		MainActivity main = Host.launch(false);
		TemperatureTableDao dao = new TemperatureTableDao(main);
		// Yesterday gets two readings in adjacent quarters, and the day before gets one.
		put(dao, -1, day(1), 8 * 60, 372);
		put(dao, -1, day(1), 8 * 60 + 15, 385);
		put(dao, -1, day(2), 9 * 60 + 10, 366);

		main.findViewById(R.id.layout_his).performClick();
		ShadowLooper.idleMainLooper();
		// Today has no rows, so both labels show 0.0.
		shows(main, "今天", "0.0", "0.0");
		main.findViewById(R.id.btn_last_day).performClick();
		shows(main, day(1), "38.5", "37.2");
		RelativeLayout chart = (RelativeLayout) main.findViewById(R.id.linear);
		// 96 quarters: 310 where empty, 372 and 385 from 08:00 and 08:15
		HistoryTempDiagram diagram = (HistoryTempDiagram) chart.getChildAt(0);
		// (385 - 310) / 12 * 5 = 31.25.
		assertEquals((385 - 310) / 12f * 5, diagram.getDotted_text(), 0.01);
		// the area under the line is shaded: below the line from 08:00 (37.2) to 08:15 (38.5), halfway between them
		Bitmap drawn = Bitmap.createBitmap(diagram.getWidth(), diagram.getHeight(), Bitmap.Config.ARGB_8888);
		diagram.draw(new Canvas(drawn));
		float tb = main.getResources().getDimension(R.dimen.historyscore_tb);
		// The chart spans 96 quarters of 2*tb each, so its start is width - 96*2*tb; quarter 32
		// (08:00) adds 32*2*tb, and the extra tb is halfway to 08:15. The pixel read is 10 px
		// below the line's height at 372.
		assertTrue(Color.alpha(drawn.getPixel((int) (diagram.getWidth() - 96 * 2 * tb + 32 * 2 * tb + tb), diagram.TempToY(372) + 10)) > 0);
		// scrolling the chart shows the time there and leaves the phone's time zone as it is
		View history = main.findViewById(R.id.history_data_scrollview);
		history.scrollTo(640, 0);
		assertEquals("07:59:59", ((TextView) ((View) history.getParent()).findViewById(R.id.txt_time)).getText().toString());
		// Scrolling must leave the default zone at GMT+8.
		assertEquals("GMT+08:00", TimeZone.getDefault().getID());
		main.findViewById(R.id.txt_his_date).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
		String[] ymd = day(2).split("-");
		// The month is zero-based in updateDate.
		picker.updateDate(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]) - 1, Integer.parseInt(ymd[2]));
		picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		shows(main, day(2), "36.6", "36.6");
		main.findViewById(R.id.btn_next_day).performClick();
		shows(main, day(1), "38.5", "37.2");

		// log in through the app's login screen
		Host.account("lily", "123456");
		Host.logIn(main, "lily", "123456");
		assertEquals("注销", text(main, R.id.btn_login_register));

		// a reading of the user reaches the server as the app sends it
		SharedPreferences msg = main.getSharedPreferences("UserLoginMsg", Context.MODE_PRIVATE);
		int userId = msg.getInt("userId", 0);
		// Sends 38.6 for the logged-in user, with the user id and token taken from the login
		// preferences into the URL.
		new WebContentUtils(main).webSendTempToServer(Constant.DATA_SERVICE_IP_PORT + "/sendSignData/0/" + userId + "/"
				+ msg.getString("userToken", ""), 38.6f, userId);
		final long sent = System.currentTimeMillis();
		// Waits until the clock has moved into the next whole second after the send.
		Host.until(() -> System.currentTimeMillis() / 1000 > sent / 1000);
		main.findViewById(R.id.btn_next_day).performClick();
		shows(main, "今天", "38.6", "38.6");
		// The fetched reading is stored locally: one row for the user across the whole day,
		// minutes 0 to 1440.
		assertEquals(1, new TemperatureTableDao(main).getBetweenBy(0, 1440, day(0), userId).size());
		// the chart scrolled to that record's minute (half a minute in) shows its highest reading
		int at = dao.getAllTemp().stream().filter(t -> t.getUserId() == userId).findFirst().get().getTime();
		// The scroll offset is the record's seconds into the day, plus 30, divided by 86399 and
		// times the chart width of 96*2*tb; minute 600, for example, gives 36030/86399 of the
		// width.
		main.findViewById(R.id.history_data_scrollview).scrollTo(Math.round((at * 60 + 30) / 86399f * 96 * 2 * tb), 0);
		ShadowLooper.idleMainLooper();
		assertEquals("最高:38.6℃", text(main, R.id.txt_time_high_temp));

		// a phone in another zone: the day fetched again keeps the record at its minute there, and the zone stays
		TimeZone.setDefault(TimeZone.getTimeZone("GMT"));
		String today = day(0);
		// The minute at which the reading was sent, counted in GMT.
		int there = minute(sent);
		main.findViewById(R.id.btn_last_day).performClick();
		shows(main, day(1), "0.0", "0.0");
		main.findViewById(R.id.btn_next_day).performClick();
		shows(main, "今天", "38.6", "38.6");
		// The range [there-1, there+1) holds minute "there", so the refetched record sits at its
		// GMT minute.
		assertEquals(1, dao.getBetweenBy(there - 1, there + 1, today, userId).size());
		assertEquals("GMT", TimeZone.getDefault().getID());

		// the server down: the stored day stays and shows
		put(dao, userId, day(1), 10 * 60, 372);
		SosCloudServer.stop();
		main.findViewById(R.id.btn_last_day).performClick();
		// With the server stopped, the stored day still shows its 37.2.
		shows(main, day(1), "37.2", "37.2");
		SosCloudServer.start();
		Host.ended(HistoryRecordFragment.class);
	}

	@Test
	public void temperatureTableKeepsOneRecordAMinuteAndAnswersDayQueries() {
		TemperatureTableDao dao = new TemperatureTableDao(RuntimeEnvironment.getApplication());
		assertTrue(put(dao, -1, "2026-03-01", 480, 372) > 0);
		// The same user, date and minute is refused with 0, so the first reading of 372 stays.
		assertEquals(0, put(dao, -1, "2026-03-01", 480, 380));
		assertTrue(put(dao, -1, "2026-03-02", 480, 400) > 0);
		put(dao, -1, "2026-03-01", 494, 380);
		put(dao, -1, "2026-03-01", 495, 390);
		put(dao, 5, "2026-03-01", 481, 365);
		// [480, 495) takes 480 and 494 but not 495, and user 5's reading at 481 is excluded.
		assertEquals(Arrays.asList(372, 380), dao.getBetweenBy(480, 495, "2026-03-01", -1));
		assertEquals(390, dao.getMaxTempByDate("2026-03-01", -1));
		assertEquals(372, dao.getMinTempByDate("2026-03-01", -1));
		assertEquals(365, dao.getMaxTempByDate("2026-03-01", 5));
		// The highest reading at minute 480 is 372, because the insert of 380 was refused.
		assertEquals(372, dao.getMaXTempByTimeDate(480, "2026-03-01", -1));
		dao.getAllTemp();
		// Five rows remain (three for 03-01 and user -1, one for 03-02, one for user 5), and
		// calling getAllTemp twice adds none.
		assertEquals(5, dao.getAllTemp().size());
	}
}
