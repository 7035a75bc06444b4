package com.zenvirio.thermometer;

import static com.zenvirio.thermometer.Host.text;
import static com.zenvirio.thermometer.Host.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zenvirio.soscloud.SosCloudServer;
import com.zenvirio.thermometer.activity.AddDeviceActivity;
import com.zenvirio.thermometer.activity.DeviceManageActivity;
import com.zenvirio.thermometer.activity.DialogQueryResult;
import com.zenvirio.thermometer.activity.MainActivity;
import com.zenvirio.thermometer.activity.OnlineHisDataActivity;
import com.zenvirio.thermometer.activity.QueryUserActivity;
import com.zenvirio.thermometer.activity.SearchDeviceDialogActivity;
import com.zenvirio.thermometer.activity.UpdateUserDataActivity;
import com.zenvirio.thermometer.activity.UserDataActivity;
import com.zenvirio.thermometer.activity.UserMsgActivity;
import com.zenvirio.thermometer.global.Constant;
import com.zenvirio.thermometer.stub.Thermometer;
import com.zenvirio.thermometer.utils.TimeUtils;
import com.zenvirio.thermometer.utils.WebContentUtils;
import com.zenvirio.thermometer.view.HistoryTempDiagram;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

/** A logged-in user against the soscloud stand-in: readings and measuring status, own data, finding a user, online history, devices. */
@RunWith(RobolectricTestRunner.class)
public class AccountDataTest {

	@Before
	public void up() throws Exception {
		SosCloudServer.start();
	}

	@After
	public void down() {
		Host.stop();
	}

	static SharedPreferences me() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("UserLoginMsg", Context.MODE_PRIVATE);
	}

	/** What the server holds for the logged-in user, asked through the app's web client with its token. */
	static JSONObject ask(String url) throws Exception {
		url = url.replace("ME", "" + me().getInt("userId", 0)) + "/" + me().getString("userToken", "");
		JSONObject o = new JSONObject(new WebContentUtils(RuntimeEnvironment.getApplication()).webHisData(url));
		return o.getJSONObject(o.keys().next());
	}

	static JSONArray signs() throws Exception {
		return ask(Constant.DATA_SERVICE_IP_PORT + "/getSignData/0/" + Long.MAX_VALUE + "/ME/0/ME").getJSONArray("results");
	}

	static JSONObject user() throws Exception {
		return ask(Constant.USER_SERVICE_IP_PORT + "/getUserByUserId/ME/ME").getJSONObject("results");
	}

	/** Measure tab → head image → search dialog → the thermometer picked: main connects to it. */
	static void connect(MainActivity main) throws Exception {
		main.findViewById(R.id.img_head).performClick();
		SearchDeviceDialogActivity search = Host.next(main, SearchDeviceDialogActivity.class);
		final ListView list = (ListView) search.findViewById(R.id.list_blue_tooth);
		Host.until(() -> list.getAdapter().getCount() > 0);
		shadowOf(list).performItemClick(0);
		shadowOf(main).receiveResult(search.getIntent(), shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
	}

	@Test
	public void readingsUploadedAndMeasuringReported() throws Exception {
		Host.account("lily", "pw1");
		MainActivity main = Host.launch(false);
		Host.logIn(main, "lily", "pw1");
		Thermometer.temp = 372;
		connect(main);
		Host.until(() -> user().getInt("isMeasure") == 1 && signs().length() == 1);
		assertEquals(37.2, signs().getJSONObject(0).getDouble("temperature"), 0.001);
		// measure page: disconnect
		main.findViewById(R.id.btn_connect).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Host.until(() -> user().getInt("isMeasure") == 0);
		// closing the app ends its upload thread and the measure status threads
		ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(main);
		Host.ended(MainActivity.class);
	}

	/** Drawer → user: the account screen of a logged-in user. */
	static UserMsgActivity userScreen() throws Exception {
		Host.account("lily", "pw1");
		MainActivity main = Host.launch(false);
		Host.logIn(main, "lily", "pw1");
		main.findViewById(R.id.layout_user).performClick();
		return Host.next(main, UserMsgActivity.class);
	}

	@Test
	public void myDataAndItsUpdate() throws Exception {
		UserMsgActivity user = userScreen();
		user.findViewById(R.id.layout_user_data).performClick();
		final UserDataActivity data = Host.next(user, UserDataActivity.class);
		Host.until(() -> data.findViewById(R.id.txt_update).getVisibility() == View.VISIBLE);
		assertEquals("lily", text(data, R.id.txt_userName));
		assertEquals("13800138000", text(data, R.id.txt_phone_number));
		assertEquals("个人用户", text(data, R.id.txt_user_type));

		data.findViewById(R.id.txt_update).performClick();
		final UpdateUserDataActivity update = Host.next(data, UpdateUserDataActivity.class);
		int[] fields = { R.id.edit_email, R.id.edit_QQ, R.id.edit_birth, R.id.edit_age, R.id.edit_real_name,
				R.id.edit_province, R.id.edit_city, R.id.edit_nation, R.id.edit_address, R.id.edit_race,
				R.id.edit_nick_name, R.id.edit_height };
		String[] values = { "l@x.cn", "12345", "19900101", "30", "李丽", "浙江", "杭州", "中国", "西湖路1号", "汉", "丽丽", "165" };
		for (int i = 0; i < fields.length; i++) {
			type(update, fields[i], values[i]);
		}
		update.findViewById(R.id.radio_status_two).performClick();
		update.findViewById(R.id.btn_confirm).performClick();
		Host.until(() -> update.isFinishing());
		assertEquals("杭州 女 165", user().getString("city") + " " + user().getString("sex") + " " + user().getInt("height"));
		Host.ended(UserDataActivity.class);
		Host.ended(UpdateUserDataActivity.class);
	}

	@Test
	public void findAUser() throws Exception {
		UserMsgActivity user = userScreen();
		Host.account("rose li", "pw");
		user.findViewById(R.id.layout_query).performClick();
		final QueryUserActivity query = Host.next(user, QueryUserActivity.class);
		type(query, R.id.edit_user_name, "rose li");
		query.findViewById(R.id.btn_query).performClick();
		Host.until(() -> shadowOf(query).peekNextStartedActivity() != null);
		final DialogQueryResult result = Host.next(query, DialogQueryResult.class);
		Host.until(() -> text(result, R.id.txt_user_type).length() > 0);
		assertEquals("rose li", text(result, R.id.txt_userName));
		assertEquals("13800138000", text(result, R.id.txt_phone_number));
		Host.ended(QueryUserActivity.class);
		Host.ended(DialogQueryResult.class);
	}

	@Test
	public void onlineHistoryOfADayPickedOnTheWheel() throws Exception {
		UserMsgActivity user = userScreen();
		new WebContentUtils(user).webSendTempToServer(Constant.DATA_SERVICE_IP_PORT + "/sendSignData/0/"
				+ me().getInt("userId", 0) + "/" + me().getString("userToken", ""), 37.5f, me().getInt("userId", 0));
		user.findViewById(R.id.layout_look_his).performClick();
		final OnlineHisDataActivity his = Host.next(user, OnlineHisDataActivity.class);
		his.findViewById(R.id.txt_check_date).performClick();
		Dialog wheel = ShadowDialog.getLatestDialog();
		wheel.findViewById(R.id.okBtn).performClick();
		assertFalse(wheel.isShowing());
		assertEquals(TimeUtils.getCurTimeYMD(), text(his, R.id.txt_check_date));
		his.findViewById(R.id.btn_query).performClick();
		final ViewGroup chart = (ViewGroup) his.findViewById(R.id.linear);
		Host.until(() -> chart.getChildCount() > 0);
		// 96 quarter-hour averages: 375 in the reading's quarter, 310 in the others
		assertEquals((375 - 310) * 5 / 12f, ((HistoryTempDiagram) chart.getChildAt(0)).getDotted_text(), 0.01);
		Host.ended(OnlineHisDataActivity.class);
		// a server that answers with an error: the loading dialog closes
		String data = Constant.DATA_SERVICE_IP_PORT;
		Constant.DATA_SERVICE_IP_PORT = Constant.DEVICE_SERVICE_IP_PORT;
		try {
			his.findViewById(R.id.btn_query).performClick();
			final Dialog loading = ShadowDialog.getLatestDialog();
			Host.until(() -> !loading.isShowing());
		} finally {
			Constant.DATA_SERVICE_IP_PORT = data;
		}
	}

	@Test
	public void devicesListedAndOneAdded() throws Exception {
		UserMsgActivity user = userScreen();
		new WebContentUtils(user).webAddDevice(Constant.USER_SERVICE_IP_PORT + "/addDevice/" + me().getInt("userId", 0) + "/"
				+ me().getString("userToken", ""), "COCARE-02", "998877");
		user.findViewById(R.id.layout_device_manage).performClick();
		DeviceManageActivity devices = Host.next(user, DeviceManageActivity.class);
		devices.findViewById(R.id.txt_two).performClick();
		final AddDeviceActivity add = Host.next(devices, AddDeviceActivity.class);
		type(add, R.id.edit_device_name, "iDoc-T01");
		type(add, R.id.edit_device_code, "001122334455");
		add.findViewById(R.id.btn_confirm).performClick();
		Host.until(() -> add.isFinishing());
		Host.ended(AddDeviceActivity.class);
		user.findViewById(R.id.layout_device_manage).performClick();
		final ListView list = (ListView) Host.next(user, DeviceManageActivity.class).findViewById(R.id.list_device);
		Host.until(() -> list.getAdapter() != null);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("iDoc-T01", list.getAdapter().getItem(1));
	}
}
