/*
 * Tests of the push path against SosCloudServer, which is started before and stopped after each
 * test. Setup launches the app, registers lily and tom, and records each pushData line that the
 * push SDK's broadcast action carries, in order of arrival. Readings are sent up with
 * WebContentUtils the way the app posts them, and they come back as push lines; shown() reads
 * through reflection what the online pages draw. tearDown's Host.stop logs the client out, clears
 * the SPTcpClient singleton and stops the server, so each test starts with a new client.
 */
package com.zenvirio.thermometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.ListView;
import android.widget.TextView;

import com.alravia.push.SPTcpClient;
import com.alravia.push.common.CommandBuilder;
import com.zenvirio.soscloud.SosCloudServer;
import com.zenvirio.thermometer.activity.FamilyManagerActivity;
import com.zenvirio.thermometer.activity.FamilyMemberActivity;
import com.zenvirio.thermometer.activity.LoginActivity;
import com.zenvirio.thermometer.activity.MainActivity;
import com.zenvirio.thermometer.activity.OnlineTempratureActivity;
import com.zenvirio.thermometer.fragment.OnlineCurrentMeasureFragment;
import com.zenvirio.thermometer.fragment.OnlineThermometerTendFragment;
import com.zenvirio.thermometer.global.Constant;
import com.zenvirio.thermometer.global.SOSCloudMsgReceiver;
import com.zenvirio.thermometer.view.OnlineTempPipeView;
import com.zenvirio.thermometer.utils.WebContentUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	MainActivity main;
	/**
	 * Each holds the userId and userToken returned by Host.account.
	 */
	JSONObject lily, tom;
	SPTcpClient client;
	/**
	 * Push lines in arrival order; the tests wait on its size to know how many have come.
	 */
	List<String> lines = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		// The server must be running before the launch and the account calls, since both talk to
		// it.
		SosCloudServer.start();
		main = Host.launch(false);
		lily = Host.account("lily", "pw");
		tom = Host.account("tom", "pw");
		client = SPTcpClient.getInstance(main.getApplication());
		// Registered on main, so every push line the app broadcasts during the test is collected.
		main.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				lines.add(intent.getStringExtra("pushData"));
			}
		}, new IntentFilter("com.alravia.push.sdk.soscloud"));
	}

	@After
	public void tearDown() {
		Host.stop();
	}

	/** who's phone uploads a reading as MainActivity does. */
	void upload(JSONObject who, float temp) throws Exception {
		// The URL is /sendSignData/0/ followed by who's userId and userToken, and the reading is
		// filed under that same userId.
		new WebContentUtils(main).webSendTempToServer(Constant.DATA_SERVICE_IP_PORT + "/sendSignData/0/"
				+ who.getInt("userId") + "/" + who.getString("userToken"), temp, who.getInt("userId"));
	}

	/** What the online measure page and the trend page show: the pipe's reading, the trend's line and its points. */
	static String shown() {
		// curTemp is static on the pipe view and lineView is static on the fragment, so these read
		// whatever the last online page drew. For example, "37.6 37.6 1" means the pipe shows
		// 37.6, the trend label shows 37.6 and the trend holds one point.
		return ReflectionHelpers.getStaticField(OnlineTempPipeView.class, "curTemp") + " "
				+ ReflectionHelpers.getField(OnlineThermometerTendFragment.lineView.getRootView().findViewById(R.id.cur_temp_line_view), "temp") + " "
				+ ((List<?>) ReflectionHelpers.getField(OnlineThermometerTendFragment.lineView, "listPoint")).size();
	}

	@Test
	public void watchedMemberReadingsReachTheOnlinePages() throws Exception {
		// lily creates 李家 and approves tom, so lily's family list has one family with two members.
		Host.family(lily, "李家", tom);
		Host.logIn(main, "lily", "pw");
		main.findViewById(R.id.btn_familyManager).performClick();
		FamilyManagerActivity manager = Host.next(main, FamilyManagerActivity.class);
		ListView list = FamilyTest.list(manager, R.id.list_myfamily, 1);
		list.performItemClick(list.getChildAt(0), 0, 0);
		FamilyMemberActivity members = Host.next(manager, FamilyMemberActivity.class);
		list = FamilyTest.list(members, R.id.list_family_member, 2);
		// The second member row opens the online page for tom, as the deviceId label confirms.
		list.performItemClick(list.getChildAt(1), 1, 1);
		OnlineTempratureActivity online = Host.next(members, OnlineTempratureActivity.class);
		assertEquals("tom", ((TextView) online.findViewById(R.id.txt_deviceId)).getText().toString());

		upload(tom, 37.6f);
		// The reading travels from the server back as a push line to the open online page; the
		// polling keeps the main looper running while the network threads answer.
		Host.until(() -> shown().equals("37.6 37.6 1"));
		// This waits until the receiver's inner-class threads started in this test have ended, so
		// none of them acts in the next test.
		Host.ended(SOSCloudMsgReceiver.class);
	}

	@Test
	public void pushClientLogsInReceivesReconnectsAfterADropAndLogsOut() throws Exception {
		Host.logIn(main, "lily", "pw");
		// Logging in on the login screen also logs the push client in; the first recorded line is
		// its success response.
		assertTrue(client.isLogined());
		assertEquals(main.getString(R.string.is_to_login_tuisong),
				shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
		assertTrue(lines.get(0).contains("\"success\":true"));

		Host.family(lily, "李家", tom);
		upload(tom, 36.8f);
		Host.until(() -> lines.size() == 2);
		assertEquals(36.8, new JSONObject(lines.get(1)).getJSONObject("BC").getJSONObject("SignModel")
				.getDouble("temperature"), 0);

		long drop = System.currentTimeMillis();
		// Restarting the server drops the push connection; registering lily again on the new
		// server lets the client's automatic login succeed.
		SosCloudServer.stop();
		SosCloudServer.start();
		Host.account("lily", "pw");
		Host.until(() -> lines.size() == 3);
		// The third line, a login success, comes at least 5 s after the drop, measured from just
		// before the stop.
		assertTrue(System.currentTimeMillis() - drop >= 5000);
		assertTrue(lines.get(2).contains("\"success\":true"));

		client.logout();
		// no reconnect, whose LI_RES a drop brings after 5 s
		Thread.sleep(6000);
		// Idling delivers any broadcast still queued before the count is checked.
		ShadowLooper.idleMainLooper();
		assertEquals(3, lines.size());
	}

	@Test
	public void failedPushLoginIsShownOnTheLoginScreen() throws Exception {
		main.findViewById(R.id.btn_login_register).performClick();
		LoginActivity login = Host.next(main, LoginActivity.class);
		Host.type(login, R.id.edit_user_name, "lily");
		Host.type(login, R.id.edit_pwd, "pw");
		login.findViewById(R.id.btn_login).performClick();
		// the app's own LI_RES arrives; then one for a user the push server does not know
		Host.until(() -> sent("com.alravia.push.sdk.soscloud") == 1);
		// A login for user 99 over the same client; its failure response is the second line.
		client.send(CommandBuilder.getInstance().generateLogin("99", "soscloud"));
		Host.until(login::isFinishing);
		Host.until(() -> lines.size() == 2);
		assertEquals("登陆失败,用户名或密码错误",
				shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
		// The failed response leaves the client logged out, even though the first login succeeded.
		assertFalse(client.isLogined());
	}

	@Test
	public void otherUsersReadingsLeftOff() throws Exception {
		// The online page is built directly to watch userId 2, named tom, without any login.
		Intent watch = new Intent(main, OnlineTempratureActivity.class).putExtra("userId", 2).putExtra("userName", "tom");
		ActivityController<OnlineTempratureActivity> screen = Robolectric.buildActivity(OnlineTempratureActivity.class, watch).setup();
		CommandBuilder builder = CommandBuilder.getInstance();
		// A reading for user 3 comes first; once the app has passed it on once, the looper runs so
		// it is handled before the next reading.
		push(builder.generateTemperatureModel("3", 38.5, 1L, null));
		Host.until(() -> sent(Constant.BROADCAST_CURTEMP_ONLINE) == 1);
		ShadowLooper.idleMainLooper();
		push(builder.generateTemperatureModel("2", 36.4, 2L, Arrays.asList("1")));
		// Only one point, so the user 3 reading added nothing to the trend.
		Host.until(() -> shown().equals("36.4 36.4 1"));

		// paused, the trend still draws, the measure page waits and the page arrows aren't heard; back, each
		// reading counts once
		Intent arrow = new Intent(Constant.BROADCAST_RIGHT_ARROW_ONLINE);
		screen.pause();
		// Pausing removes the arrow receiver from the application.
		assertFalse(shadowOf(main.getApplication()).hasReceiverForIntent(arrow));
		push(builder.generateTemperatureModel("2", 38.5, 3L, Arrays.asList("1")));
		Host.until(() -> shown().endsWith(" 2"));
		// The measure page keeps its value in tenths, so 364 is the 36.4 shown before the pause,
		// even though the trend has already taken 38.5 as point 2.
		assertEquals(364, (int) ReflectionHelpers.getStaticField(OnlineCurrentMeasureFragment.class, "currentTemp"));
		screen.resume();
		// Resuming registers exactly one arrow receiver, not a second copy.
		assertEquals(1, shadowOf(main.getApplication()).getReceiversForIntent(arrow).size());
		push(builder.generateTemperatureModel("2", 37.0, 4L, Arrays.asList("1")));
		// Three points after four pushes: the user 3 reading is still left out and the readings
		// sent during the pause are not added twice.
		Host.until(() -> shown().equals("37.0 37.0 3"));
		// closed, the trend's clock and the pipe's animation threads end
		screen.pause().stop().destroy();
		Host.ended(OnlineThermometerTendFragment.class);
		Host.ended(OnlineTempPipeView.class);
	}

	/** A line of the push server, handed on as SPTcpClientHandler does. */
	void push(String line) {
		// Goes around the TCP line: the same action and extra the client handler broadcasts,
		// delivered by idling the looper.
		main.sendBroadcast(new Intent("com.alravia.push.sdk.soscloud").putExtra("pushData", line));
		ShadowLooper.idleMainLooper();
	}

	int sent(String action) {
		int n = 0;
		// The count covers every broadcast with that action since the test began, the test's own
		// pushes included.
		for (Intent i : shadowOf(main.getApplication()).getBroadcastIntents()) {
			n += action.equals(i.getAction()) ? 1 : 0;
		}
		return n;
	}
}
