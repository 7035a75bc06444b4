package com.zenvirio.thermometer;

import static com.zenvirio.thermometer.Host.text;
import static com.zenvirio.thermometer.AccountTest.toast;
import static com.zenvirio.thermometer.Host.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import com.alravia.push.SPTcpClient;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.zenvirio.soscloud.SosCloudServer;
import com.zenvirio.thermometer.activity.LoginActivity;
import com.zenvirio.thermometer.activity.MainActivity;
import com.zenvirio.thermometer.activity.OnlineHisDataActivity;
import com.zenvirio.thermometer.activity.RegisterActivity;
import com.zenvirio.thermometer.activity.SettingActivity;
import com.zenvirio.thermometer.activity.UpdatePwdActivity;
import com.zenvirio.thermometer.activity.UserMsgActivity;
import com.zenvirio.thermometer.global.Constant;
import com.zenvirio.thermometer.stub.Thermometer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The input checks and error paths of the account screens. */
@RunWith(RobolectricTestRunner.class)
public class AccountFaultTest {

	@Before
	public void up() throws Exception {
		SosCloudServer.start();
	}

	@After
	public void down() {
		Host.stop();
	}

	@Test
	public void registerChecksEmptyFieldsAndATakenName() throws Exception {
		Host.account("lily", "pw1");
		MainActivity main = Host.launch(false);
		main.findViewById(R.id.btn_login_register).performClick();
		LoginActivity login = Host.next(main, LoginActivity.class);
		login.findViewById(R.id.btn_register).performClick();
		RegisterActivity reg = Host.next(login, RegisterActivity.class);
		String[][] steps = { { "用户名不能为空", " " }, { "密码不能为空", "lily" },
				{ "手机号不能为空", "lily", "pw2" }, { "用户名已存在", "lily", "pw2", "13900139000" } };
		int[] fields = { R.id.edit_user_name, R.id.edit_pwd, R.id.edit_mobil };
		for (String[] step : steps) {
			for (int i = 1; i < step.length; i++) {
				type(reg, fields[i - 1], step[i]);
			}
			reg.findViewById(R.id.btn_confirm).performClick();
			toast(step[0]);
		}
		assertFalse(reg.isFinishing());
	}

	@Test
	public void loginChecksEmptyFieldsAndAWrongPassword() throws Exception {
		Host.account("lily", "pw1");
		MainActivity main = Host.launch(false);
		LoginActivity login = Host.login(main, "", "");
		toast("用户名不能为空");
		type(login, R.id.edit_user_name, "lily");
		login.findViewById(R.id.btn_login).performClick();
		toast("密码不能为空");
		type(login, R.id.edit_pwd, "pw2");
		login.findViewById(R.id.btn_login).performClick();
		// the server's messageCode pwd_error names the string shown
		toast(main.getString(R.string.pwd_error));
		assertFalse(login.isFinishing());
		assertEquals("请登录", text(main, R.id.user_name));
	}

	static List<Integer> shown() {
		List<Integer> l = new ArrayList<Integer>();
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if (Constant.BROADCAST_CURTEMP.equals(i.getAction())) {
				l.add(i.getIntExtra("curTemp", 0));
			}
		}
		return l;
	}

	@Test
	public void uploadsOnlyReadingsFrom31To42() throws Exception {
		Host.account("lily", "pw1");
		MainActivity main = Host.launch(false);
		Host.logIn(main, "lily", "pw1");
		Thermometer.temp = 372;
		AccountDataTest.connect(main);
		Host.until(() -> AccountDataTest.signs().length() == 1);
		for (final int t : new int[] { 309, 310, 421, 420 }) {
			final int stored = AccountDataTest.signs().length();
			final long end = System.currentTimeMillis() + 1500;
			Thermometer.temp = t;
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			Host.until(() -> shown().contains(t));
			// one outside 31-42 °C has 1.5 s, more than the sender's 1 s loop, to be sent
			Host.until(() -> AccountDataTest.signs().length() > stored || (t < 310 || t > 420) && System.currentTimeMillis() > end);
		}
		JSONArray signs = AccountDataTest.signs();
		String sent = "";
		for (int i = 0; i < signs.length(); i++) {
			sent += signs.getJSONObject(i).getDouble("temperature") + " ";
		}
		assertEquals("37.2 31.0 42.0 ", sent);
	}

	@Test
	public void staleTokenRefusedAfterLogout() throws Exception {
		Host.account("lily", "pw1");
		final MainActivity main = Host.launch(false);
		Host.logIn(main, "lily", "pw1");
		main.findViewById(R.id.btn_login_register).performClick();
		Host.until(() -> text(main, R.id.user_name).equals("请登录"));
		// online history asks with the token still stored
		main.findViewById(R.id.layout_user).performClick();
		UserMsgActivity user = Host.next(main, UserMsgActivity.class);
		user.findViewById(R.id.layout_look_his).performClick();
		OnlineHisDataActivity his = Host.next(user, OnlineHisDataActivity.class);
		his.findViewById(R.id.txt_check_date).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.okBtn).performClick();
		his.findViewById(R.id.btn_query).performClick();
		toast("获取数据失败");
	}

	/** Stops the soscloud stand-in and answers on its port with handler instead. */
	static HttpServer serve(HttpHandler handler) throws IOException {
		SosCloudServer.stop();
		HttpServer web = HttpServer.create(new InetSocketAddress(SPTcpClient.IP, 8780), 0);
		web.createContext("/", handler);
		web.start();
		return web;
	}

	@Test
	public void registerClosesItsDialogWhenTheAnswerIsUnreadableOrTheLoginUnanswered() throws Exception {
		MainActivity main = Host.launch(false);
		// register answers first an unreadable line, then success; login is not answered
		final String[] answer = { "no json" };
		HttpServer web = serve(ex -> {
			byte[] b = answer[0].getBytes("UTF-8");
			ex.sendResponseHeaders(ex.getRequestURI().getPath().endsWith("/register/") ? 200 : 503, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		try {
			main.findViewById(R.id.btn_login_register).performClick();
			LoginActivity login = Host.next(main, LoginActivity.class);
			login.findViewById(R.id.btn_register).performClick();
			RegisterActivity reg = Host.next(login, RegisterActivity.class);
			type(reg, R.id.edit_user_name, "lily");
			type(reg, R.id.edit_pwd, "pw1");
			type(reg, R.id.edit_mobil, "13800138000");
			reg.findViewById(R.id.btn_confirm).performClick();
			final Dialog pd = ShadowDialog.getLatestDialog();
			toast("服务器错误");
			Host.until(() -> !pd.isShowing());
			answer[0] = "{\"UserResponse\":{\"isSuccess\":true}}";
			reg.findViewById(R.id.btn_confirm).performClick();
			final Dialog pd2 = ShadowDialog.getLatestDialog();
			toast("获取数据失败");
			Host.until(() -> !pd2.isShowing());
			assertFalse(reg.isFinishing());
			Host.ended(RegisterActivity.class);
		} finally {
			web.stop(0);
			SosCloudServer.start();
		}
	}

	@Test
	public void serverDownShowsServerErrorOrTimeOutWithoutACrash() throws Exception {
		final List<Throwable> crashes = new ArrayList<Throwable>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
		Host.account("lily", "pw1");
		MainActivity main = Host.launch(false);
		Host.logIn(main, "lily", "pw1");
		// the web server answers, the soscloud services behind it are down
		HttpServer web = serve(ex -> {
			ex.sendResponseHeaders(503, -1);
			ex.close();
		});
		try {
			// drawer: log out, then log in again
			main.findViewById(R.id.btn_login_register).performClick();
			LoginActivity login = Host.next(main, LoginActivity.class);
			type(login, R.id.edit_user_name, "lily");
			type(login, R.id.edit_pwd, "pw1");
			login.findViewById(R.id.btn_login).performClick();
			toast("服务器错误");
			main.findViewById(R.id.layout_setting).performClick();
			SettingActivity setting = Host.next(main, SettingActivity.class);
			setting.findViewById(R.id.layout_update_pwd).performClick();
			UpdatePwdActivity pwd = Host.next(setting, UpdatePwdActivity.class);
			type(pwd, R.id.edit_old_pwd, "pw1");
			type(pwd, R.id.edit_new_pwd, "pw2");
			pwd.findViewById(R.id.btn_confirm).performClick();
			toast("请求超时");
			// nothing answers at all
			web.stop(0);
			login.findViewById(R.id.btn_login).performClick();
			final Dialog pd = ShadowDialog.getLatestDialog();
			Host.until(() -> !pd.isShowing());
			assertFalse(login.isFinishing());
			assertTrue(crashes.toString(), crashes.isEmpty());
		} finally {
			web.stop(0);
			SosCloudServer.start();
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}
}
