/*
 * Robolectric tests of the family screens, run against a local SosCloudServer that is started
 * before each test with the accounts lily and tom. Helpers are shared across the tests: down
 * switches the family service into answering with errors, list waits until a list holds a given
 * row count and lays out its rows, confirm hands a finished screen's result back to its caller,
 * and manager logs lily in and opens family management. The tests cover creating, joining,
 * approving, refreshing, filtering, showing and updating families. They also cover removing a
 * member and dismissing a family, refusals for non-creators and for names already taken, server
 * failures and timeouts, and screens used while logged out. web calls the service directly, acting
 * as tom, to set up state or to check it.
 */
package com.zenvirio.thermometer;

import static com.zenvirio.thermometer.Host.type;
import static com.zenvirio.thermometer.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvirio.soscloud.SosCloudServer;
import com.zenvirio.thermometer.activity.AddFamilyMemberActivity;
import com.zenvirio.thermometer.activity.ApplyActivity;
import com.zenvirio.thermometer.activity.CreateFamilyActivity;
import com.zenvirio.thermometer.activity.FamilyDataActivity;
import com.zenvirio.thermometer.activity.FamilyManagerActivity;
import com.zenvirio.thermometer.activity.FamilyMemberActivity;
import com.zenvirio.thermometer.activity.MainActivity;
import com.zenvirio.thermometer.activity.UpdateFamilyDataActivity;
import com.zenvirio.thermometer.entity.AddFamilyMemberMsg;
import com.zenvirio.thermometer.global.Constant;
import com.zenvirio.thermometer.utils.WebContentUtils;
import com.zenvirio.thermometer.widget.SwipeListView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FamilyTest {

	/**
	 * Fresh for each test: main is the launched app, lily and tom are the accounts' JSON, and web
	 * sends the direct service calls.
	 */
	MainActivity main;
	JSONObject lily, tom;
	WebContentUtils web;

	@Before
	public void setUp() throws Exception {
		SosCloudServer.start();
		main = Host.launch(false);
		lily = Host.account("lily", "pw");
		tom = Host.account("tom", "pw");
		web = new WebContentUtils(main);
	}

	@After
	public void tearDown() {
		// FAMILY_SERVICE_IP_PORT is static and outlives the test, so the normal address is
		// restored here even when a test fails while the service is down.
		down(false);
		Host.stop();
	}

	/** The family service answers every call with an error status (down), or again as usual. */
	static void down(boolean down) {
		// Any "/down" is stripped before it is appended again, so repeated calls never stack
		// suffixes: down(true) twice leaves one "/down", and down(false) removes it.
		Constant.FAMILY_SERVICE_IP_PORT = Constant.FAMILY_SERVICE_IP_PORT.replace("/down", "") + (down ? "/down" : "");
	}

	/** Waits until the progress dialog last shown is gone. */
	static void dialogGone() throws Exception {
		// Depends on a dialog having been shown before the call.
		Host.until(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	static ListView list(Activity a, int id, int rows) throws Exception {
		ListView list = (ListView) a.findViewById(id);
		// Responses arrive asynchronously, so the wait is for the exact count and not just for an
		// adapter to exist.
		Host.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
		// Lays out the rows so that getChildAt and the clicks on rows work.
		shadowOf(list).populateItems();
		return list;
	}

	/** Clicks confirm on a screen that finishes with a result, and hands the result to from. */
	static void confirm(Activity from, Activity screen) throws Exception {
		screen.findViewById(R.id.btn_confirm).performClick();
		// The screen finishes only after its service call returns.
		Host.until(screen::isFinishing);
		// Robolectric does not pass results between activities built this way, so from's
		// onActivityResult is fed the screen's intent and result code by hand.
		shadowOf(from).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), null);
	}

	/** Logs lily in and opens family management from the drawer. */
	FamilyManagerActivity manager(int families) throws Exception {
		// Logging in first is needed: logged out, these screens make no calls (see the
		// last-but-one test).
		Host.logIn(main, "lily", "pw");
		main.findViewById(R.id.btn_familyManager).performClick();
		FamilyManagerActivity manager = Host.next(main, FamilyManagerActivity.class);
		list(manager, R.id.list_myfamily, families);
		return manager;
	}

	/** Opens the members of the first family listed. */
	static FamilyMemberActivity members(FamilyManagerActivity manager, int members) throws Exception {
		ListView families = list(manager, R.id.list_myfamily, 1);
		// Opens the first listed family, at position 0.
		families.performItemClick(families.getChildAt(0), 0, 0);
		FamilyMemberActivity screen = Host.next(manager, FamilyMemberActivity.class);
		list(screen, R.id.list_family_member, members);
		return screen;
	}

	@Test
	public void familiesListedFilteredRefreshedCreatedJoinedShownAndUpdated() throws Exception {
		// The family is created as tom, so lily's list starts with 0 families.
		Host.family(tom, "王家");
		FamilyManagerActivity manager = manager(0);

		manager.findViewById(R.id.txt_two).performClick();
		CreateFamilyActivity create = Host.next(manager, CreateFamilyActivity.class);
		type(create, R.id.edit_nick_name, "莉莉");
		type(create, R.id.edit_family_name, "李家");
		type(create, R.id.edit_info, "我的家");
		type(create, R.id.edit_family_address, "上海");
		// After the create result reaches the manager, lily's list holds her new family.
		confirm(manager, create);
		list(manager, R.id.list_myfamily, 1);

		manager.findViewById(R.id.btn_join_family).performClick();
		AddFamilyMemberActivity join = Host.next(manager, AddFamilyMemberActivity.class);
		type(join, R.id.edit_family_name, "王家");
		type(join, R.id.edit_info, "我是lily");
		confirm(manager, join);
		// The apply is read as tom, the family's creator; approving it makes lily a member, so the
		// pull refresh below lists a second family.
		JSONObject apply = new JSONObject(web.webAllApply(Host.family("/getMemberApply/", tom)))
				.getJSONObject("FamilyResponse").getJSONArray("results").getJSONObject(0);
		assertEquals("lily", apply.getJSONObject("user").getString("userName"));
		web.webApproveMemberApply(Host.family("/approveMemberApply/" + apply.getInt("memberId") + "/", tom));

		View pull = manager.findViewById(R.id.refreshable_view);
		// Dragging 400 px down from the top of the pull view triggers a refresh.
		Host.drag(pull, pull.getWidth() / 2, 10, 0, 400);
		list(manager, R.id.list_myfamily, 2);

		// Typing in the query box filters the list, so "李" leaves one of the two families.
		type(manager, R.id.query, "李");
		ListView list = list(manager, R.id.list_myfamily, 1);
		list.performItemClick(list.getChildAt(0), 0, 0);
		// Tapping a family row starts a screen that receives the family's name as the familyName
		// extra.
		assertEquals("李家", shadowOf(manager).getNextStartedActivity().getStringExtra("familyName"));

		list.getChildAt(0).findViewById(R.id.btn_family_detail).performClick();
		FamilyDataActivity data = Host.next(manager, FamilyDataActivity.class);
		// Details load asynchronously, so the wait is on the info text.
		Host.until(() -> text(data, R.id.txt_info).equals("我的家"));
		assertEquals("李家", text(data, R.id.txt_family_name));
		assertEquals("上海", text(data, R.id.txt_family_address));
		assertEquals("lily", text(data, R.id.txt_userName));

		data.findViewById(R.id.txt_update).performClick();
		UpdateFamilyDataActivity update = Host.next(data, UpdateFamilyDataActivity.class);
		type(update, R.id.edit_info, "新的介绍");
		confirm(data, update);
		Host.until(() -> text(data, R.id.txt_info).equals("新的介绍"));
		assertEquals("李家", text(data, R.id.txt_family_name));
		// After an update the detail screen sets result code 111 for its caller.
		assertEquals(111, shadowOf(data).getResultCode());

		// With the service down, opening the details ends with the progress dialog closed and the
		// server_error toast shown.
		down(true);
		list.getChildAt(0).findViewById(R.id.btn_family_detail).performClick();
		Host.next(manager, FamilyDataActivity.class);
		dialogGone();
		assertEquals(main.getString(R.string.server_error), ShadowToast.getTextOfLatestToast());
		for (Class<?> screen : new Class<?>[] { FamilyManagerActivity.class, CreateFamilyActivity.class,
				AddFamilyMemberActivity.class, FamilyDataActivity.class, UpdateFamilyDataActivity.class }) {
			Host.ended(screen);
		}
	}

	@Test
	public void creatorApprovesAnApplyAndTheApplicantBecomesAMember() throws Exception {
		Host.family(lily, "李家");
		AddFamilyMemberMsg ask = new AddFamilyMemberMsg();
		ask.setFamilyName("李家");
		ask.setInfo("我是tom");
		web.webAddFamilyMember(Host.family("/addFamilyMember/", tom), ask);
		FamilyManagerActivity manager = manager(1);

		manager.findViewById(R.id.btn_invite_msg).performClick();
		ApplyActivity applies = Host.next(manager, ApplyActivity.class);
		// The apply list shows tom's request to join lily's family.
		ListView list = list(applies, R.id.list_apply, 1);
		assertEquals("tom", ((TextView) list.getChildAt(0).findViewById(R.id.txt_apply_user)).getText().toString());
		assertEquals("李家", ((TextView) list.getChildAt(0).findViewById(R.id.txt_apply_family)).getText().toString());
		list.getChildAt(0).findViewById(R.id.btn_approve).performClick();
		// An approved apply leaves the list, and the list empties.
		list(applies, R.id.list_apply, 0);
		assertEquals("已同意", ShadowToast.getTextOfLatestToast());

		// The creator is listed first, so the new member tom is at position 1.
		assertEquals("tom", ((TextView) list(members(manager, 2), R.id.list_family_member, 2).getChildAt(1)
				.findViewById(R.id.txt_member_name)).getText().toString());
		Host.ended(ApplyActivity.class);
		Host.ended(FamilyMemberActivity.class);
	}

	@Test
	public void creatorRemovesASwipedMemberThenDismissesTheFamily() throws Exception {
		// Tom is already a member, so the member list has two rows.
		Host.family(lily, "李家", tom);
		FamilyManagerActivity manager = manager(1);
		FamilyMemberActivity members = members(manager, 2);
		ListView list = (ListView) members.findViewById(R.id.list_family_member);
		assertEquals("lily(创建者)", ((TextView) list.getChildAt(0).findViewById(R.id.txt_member_name)).getText().toString());

		View row = list.getChildAt(1);
		// A 200 px leftward drag from near the row's right edge scrolls the row by exactly the
		// width of its right-hand view, revealing the delete button.
		Host.drag(list, list.getWidth() - 10, row.getTop() + row.getHeight() / 2, -200, 0);
		assertEquals(((SwipeListView) list).getRightViewWidth(), row.getScrollX());
		// While the service is down, both deleting the member and dismissing the family (txt_two)
		// fail: the list keeps 2 rows and the screen stays open.
		down(true);
		row.findViewById(R.id.btn_member_del).performClick();
		dialogGone();
		members.findViewById(R.id.txt_two).performClick();
		dialogGone();
		assertEquals(2, list.getAdapter().getCount());
		assertFalse(members.isFinishing());
		down(false);
		row.findViewById(R.id.btn_member_del).performClick();
		// With the service back, the same delete succeeds and one member remains.
		list(members, R.id.list_family_member, 1);

		// Dismissing finishes the screen; once its result reaches the manager, lily's family list
		// is empty.
		members.findViewById(R.id.txt_two).performClick();
		Host.until(members::isFinishing);
		shadowOf(manager).receiveResult(members.getIntent(), shadowOf(members).getResultCode(), null);
		list(manager, R.id.list_myfamily, 0);
		Host.ended(FamilyMemberActivity.class);
	}

	@Test
	public void listsStayUsableForANameWithASpaceAndWhenARefreshFailsOrTimesOut() throws Exception {
		// A family name with a space must come through intact in the familyName extra at the end
		// of the test.
		Host.family(lily, "Li Family", tom);
		FamilyManagerActivity manager = manager(1);
		FamilyMemberActivity members = members(manager, 2);
		ListView list = (ListView) members.findViewById(R.id.list_family_member);
		View pull = members.findViewById(R.id.refreshable_view);
		down(true);
		// A refresh that fails shows server_error and re-enables the list, so members can still be
		// opened.
		Host.drag(pull, pull.getWidth() / 2, 10, 0, 400);
		Host.until(() -> main.getString(R.string.server_error).equals(ShadowToast.getTextOfLatestToast()));
		Host.until(list::isEnabled);
		list.performItemClick(list.getChildAt(1), 1, 1);
		// Tapping a member passes that member's userId extra, here tom's.
		assertEquals(tom.getInt("userId"), shadowOf(members).getNextStartedActivity().getIntExtra("userId", 0));

		down(false);
		View pullFamilies = manager.findViewById(R.id.refreshable_view);
		synchronized (SosCloudServer.class) {// the server answers after more than 5 s: the app's timeout
			Host.drag(pull, pull.getWidth() / 2, 10, 0, 400);
			Host.drag(pullFamilies, pullFamilies.getWidth() / 2, 10, 0, 400);
			// Sleeping 5.5 s while the lock is held outlasts the timeout for both pending
			// refreshes.
			Thread.sleep(5500);
		}
		Host.ended(FamilyMemberActivity.class);
		Host.ended(FamilyManagerActivity.class);
		ShadowLooper.idleMainLooper();
		// After the timed-out refreshes, the member list is enabled again and the family list
		// still opens the family under its full name.
		assertTrue(list.isEnabled());
		ListView families = (ListView) manager.findViewById(R.id.list_myfamily);
		families.performItemClick(families.getChildAt(0), 0, 0);
		assertEquals("Li Family", shadowOf(manager).getNextStartedActivity().getStringExtra("familyName"));
	}

	@Test
	public void loggedOutScreensAskToLogInWithoutCalling() throws Exception {
		// Logged out: the manager shows p_login and sets no adapter.
		main.findViewById(R.id.btn_familyManager).performClick();
		FamilyManagerActivity manager = Host.next(main, FamilyManagerActivity.class);
		assertEquals(main.getString(R.string.p_login), ShadowToast.getTextOfLatestToast());
		manager.findViewById(R.id.btn_invite_msg).performClick();
		Host.next(manager, ApplyActivity.class);
		// Each screen opened while logged out adds to the toast count; by the end there are 4, and
		// the last one is p_login again.
		assertEquals(2, ShadowToast.shownToastCount());
		manager.findViewById(R.id.btn_join_family).performClick();
		AddFamilyMemberActivity join = Host.next(manager, AddFamilyMemberActivity.class);
		type(join, R.id.edit_family_name, "王家");
		type(join, R.id.edit_info, "我是lily");
		join.findViewById(R.id.btn_confirm).performClick();
		assertEquals(4, ShadowToast.shownToastCount());
		assertEquals(main.getString(R.string.p_login), ShadowToast.getTextOfLatestToast());
		assertNull(((ListView) manager.findViewById(R.id.list_myfamily)).getAdapter());
		// No progress dialog ever appears, which shows that no service call was started.
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void nonCreatorMayNotDismissAndATakenNameIsRefused() throws Exception {
		// Tom creates the family and lily is a member, so lily is not the creator.
		Host.family(tom, "王家", lily);
		FamilyManagerActivity manager = manager(1);
		FamilyMemberActivity members = members(manager, 2);
		// A non-creator's dismiss is refused with not_del_oneself, and the screen stays open.
		members.findViewById(R.id.txt_two).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(main.getString(R.string.not_del_oneself), ShadowToast.getTextOfLatestToast());
		assertFalse(members.isFinishing());

		manager.findViewById(R.id.txt_two).performClick();
		CreateFamilyActivity create = Host.next(manager, CreateFamilyActivity.class);
		type(create, R.id.edit_nick_name, "莉莉");
		type(create, R.id.edit_family_name, "王家");
		type(create, R.id.edit_info, "我的家");
		type(create, R.id.edit_family_address, "上海");
		// "王家" is already taken, so the create is refused with family_existed and the screen stays
		// open.
		create.findViewById(R.id.btn_confirm).performClick();
		Host.until(() -> main.getString(R.string.family_existed).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(create.isFinishing());
		// Checked as tom: the server still holds tom's single family and no second one.
		assertEquals(1, new JSONObject(web.webMyFamily(Host.family("/getMyFamily/", tom)))
				.getJSONObject("FamilyResponse").getJSONArray("results").length());
	}
}
