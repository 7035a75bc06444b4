/*
 * Robolectric tests of the event feature: events are added through AddEventActivity, then viewed,
 * changed and deleted through EventDetailActivity, and read back from the history tab's list and
 * directly from EventTableDao. pick drives the two dialogs that set an event's type and time, and
 * events reloads the main screen after another screen finishes so that its list reflects the
 * change. The default zone is fixed at GMT+8 before each test so that the dates and minute-of-day
 * values the app stores match the ones the tests build.
 */
package com.zenvirio.thermometer;

import static com.zenvirio.thermometer.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;

import com.zenvirio.thermometer.activity.AddEventActivity;
import com.zenvirio.thermometer.activity.EventDetailActivity;
import com.zenvirio.thermometer.activity.MainActivity;
import com.zenvirio.thermometer.db.dao.EventTableDao;
import com.zenvirio.thermometer.entity.Event;
import com.zenvirio.thermometer.widget.ScrollerNumberPicker;

import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EventTest {

	@Before
	public void setUp() {
		// HistoryTest.day formats in the default zone, so the picked "today" and the day the
		// history tab shows agree only while this zone holds.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+8"));
	}

	/** Picks the type on the picker dialog (row index) and the time on the date-time dialog. */
	static void pick(Activity screen, int row, String date, int hour, int minute) {
		// The type picker is a dialog; its confirm button writes the highlighted row back to the
		// screen.
		screen.findViewById(R.id.relative_event).performClick();
		Dialog types = ShadowDialog.getLatestDialog();
		ScrollerNumberPicker picker = (ScrollerNumberPicker) types.findViewById(R.id.eventPicker);
		// Rows are taken as 40 dp tall, counted from the picker's vertical centre; for example,
		// row 2 at density 1 is the centre plus 80 px.
		float y = picker.getHeight() / 2f + row * 40 * picker.getResources().getDisplayMetrics().density;
		// A down and an up at the same point act as a tap on that row rather than a scroll.
		picker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, y, 0));
		picker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, y, 0));
		types.findViewById(R.id.txt_confirm).performClick();
		screen.findViewById(R.id.txt_time).performClick();
		// The date-time dialog's custom view holds one group whose first child is the DatePicker
		// and whose second is the TimePicker.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ViewGroup pickers = (ViewGroup) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0);
		// DatePicker months are zero-based, so "2026-03-01" becomes updateDate(2026, 2, 1).
		String[] ymd = date.split("-");
		((DatePicker) pickers.getChildAt(0)).updateDate(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]) - 1,
				Integer.parseInt(ymd[2]));
		((TimePicker) pickers.getChildAt(1)).setHour(hour);
		((TimePicker) pickers.getChildAt(1)).setMinute(minute);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs the posted UI updates, so the time label is set before the caller reads it.
		ShadowLooper.idleMainLooper();
	}

	/** Back on main from a finished screen: the history tab resumes and lays out the day's events. */
	static ViewGroup events(MainActivity main) {
		// Pausing before resuming makes this a real return to the screen, which is when the
		// history tab lays out the day's events again.
		new Instrumentation().callActivityOnPause(main);
		new Instrumentation().callActivityOnResume(main);
		ShadowLooper.idleMainLooper();
		return (ViewGroup) main.findViewById(R.id.layout_event);
	}

	@Test
	public void addSeeChangeAndDeleteAnEventOnTheHistoryTab() throws Exception {
		MainActivity main = Host.launch(false);
		main.findViewById(R.id.layout_his).performClick();
		ShadowLooper.idleMainLooper();
		// Today's date in the default zone, so the added event falls on the day the history tab
		// opens on.
		String today = HistoryTest.day(0);

		main.findViewById(R.id.txt_two).performClick();
		AddEventActivity add = Host.next(main, AddEventActivity.class);
		pick(add, 2, today, 8, 30);
		assertEquals("服药", text(add, R.id.txt_event));
		assertEquals(today + " 08:30:00", text(add, R.id.txt_time));
		// The first name row is chosen before saving; the stored name is then checked from the
		// list row.
		add.findViewById(R.id.relative_one).performClick();
		add.findViewById(R.id.txt_two).performClick();
		assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
		assertTrue(add.isFinishing());

		ViewGroup row = events(main);
		assertEquals(1, row.getChildCount());
		// Each event row carries its Event as the view tag.
		Event event = (Event) row.getChildAt(0).getTag();
		assertEquals("服药", event.getEventType());
		assertEquals("感康", event.getEventName());
		// Times are stored as minutes after midnight: 08:30 is 8*60+30 = 510.
		assertEquals(8 * 60 + 30, event.getTime());

		row.getChildAt(0).performClick();
		EventDetailActivity detail = Host.next(main, EventDetailActivity.class);
		assertEquals("服药", text(detail, R.id.txt_event_type));
		// The detail screen preselects the radio button that matches the stored name.
		assertTrue(((RadioButton) detail.findViewById(R.id.radio1)).isChecked());
		// Row 0 changes the type, and text in edit_other becomes the new name, as the asserts
		// below show.
		pick(detail, 0, today, 9, 10);
		((TextView) detail.findViewById(R.id.edit_other)).setText("退热贴");
		detail.findViewById(R.id.btn_update).performClick();
		assertTrue(detail.isFinishing());

		row = events(main);
		assertEquals(1, row.getChildCount());
		event = (Event) row.getChildAt(0).getTag();
		assertEquals("冷敷", event.getEventType());
		assertEquals("退热贴", event.getEventName());
		assertEquals(9 * 60 + 10, event.getTime());

		row.getChildAt(0).performClick();
		detail = Host.next(main, EventDetailActivity.class);
		// On the detail screen txt_two deletes the event and closes the screen.
		detail.findViewById(R.id.txt_two).performClick();
		assertTrue(detail.isFinishing());
		assertEquals(0, events(main).getChildCount());
	}

	@Test
	public void eventTableInsertsUpdatesDeletesAndAnswersPerDay() {
		// Rows belong to a user id; the queries below use -1 and 7 to show that they filter by
		// user.
		EventTableDao dao = new EventTableDao(RuntimeEnvironment.getApplication());
		Event e = new Event();
		e.setUserId(-1);
		e.setDate("2026-03-01");
		e.setTime(600);
		e.setEventType("刮痧");
		assertTrue(dao.InsertEvent(e) > 0);
		// getEvent takes a date, a start and an end minute, and a user; the range is inclusive at
		// the start and exclusive at the end, so 600 is found in [600, 615) and not in [585, 600).
		Event got = dao.getEvent("2026-03-01", 600, 615, -1);
		assertEquals("刮痧", got.getEventType());
		assertNull(dao.getEvent("2026-03-02", 600, 615, -1));
		assertNull(dao.getEvent("2026-03-01", 600, 615, 7));
		assertNull(dao.getEvent("2026-03-01", 585, 600, -1));

		e.setTime(620);
		e.setEventName("背部");
		// The update rewrites the row with the given id, moving it from minute 600 to 620, so only
		// the 615–630 window finds it.
		assertEquals(1, dao.updateEventBy(got.getId(), e));
		assertNull(dao.getEvent("2026-03-01", 600, 615, -1));
		assertEquals("背部", dao.getEvent("2026-03-01", 615, 630, -1).getEventName());

		assertEquals(1, dao.delEventBy(got.getId()));
		assertNull(dao.getEvent("2026-03-01", 615, 630, -1));
		// Deleting an id that is already gone changes no rows and returns 0.
		assertEquals(0, dao.delEventBy(got.getId()));
	}

	@Test
	public void secondEventInTheSameQuarterHourIsRefused() {
		// Built on its own, without the main screen.
		AddEventActivity add = Robolectric.buildActivity(AddEventActivity.class).setup().get();
		// Minute 600 is saved; 10:14 (minute 614) falls in the same quarter [600, 615), so the
		// second save is refused and the screen stays open.
		pick(add, 0, "2026-03-01", 10, 0);
		add.findViewById(R.id.txt_two).performClick();
		assertEquals("保存成功", ShadowToast.getTextOfLatestToast());

		add = Robolectric.buildActivity(AddEventActivity.class).setup().get();
		pick(add, 1, "2026-03-01", 10, 14);
		add.findViewById(R.id.txt_two).performClick();
		assertEquals("事件已存在", ShadowToast.getTextOfLatestToast());
		assertFalse(add.isFinishing());

		// The same screen is retried at 10:15, the first minute of the next quarter, and this time
		// it saves.
		pick(add, 1, "2026-03-01", 10, 15);
		add.findViewById(R.id.txt_two).performClick();
		assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
	}
}
