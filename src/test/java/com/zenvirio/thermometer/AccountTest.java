package com.zenvirio.thermometer;

import static com.zenvirio.thermometer.Host.type;
import static com.zenvirio.thermometer.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.view.View;

import com.alravia.push.SPTcpClient;
import com.zenvirio.soscloud.SosCloudServer;
import com.zenvirio.thermometer.activity.LoginActivity;
import com.zenvirio.thermometer.activity.MainActivity;
import com.zenvirio.thermometer.activity.RegisterActivity;
import com.zenvirio.thermometer.activity.SettingActivity;
import com.zenvirio.thermometer.activity.UpdatePwdActivity;
import com.zenvirio.thermometer.global.PushApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Register, log in, log out and settings against the soscloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	@Before
	public void up() throws Exception {
		// The server is started fresh before each test, and down stops it again through Host.
		SosCloudServer.start();
	}

	@After
	public void down() {
		Host.stop();
	}

	static void toast(final String text) throws Exception {
		// Only the most recent toast is compared, so a later toast would hide an earlier one with
		// this text.
		Host.until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void registerLogsInAlsoToPushAndMainShowsTheUser() throws Exception {
		MainActivity main = Host.launch(false);
		main.findViewById(R.id.btn_login_register).performClick();
		LoginActivity login = Host.next(main, LoginActivity.class);
		login.findViewById(R.id.btn_register).performClick();
		final RegisterActivity reg = Host.next(login, RegisterActivity.class);
		type(reg, R.id.edit_user_name, "lily");
		type(reg, R.id.edit_pwd, "pw1");
		type(reg, R.id.edit_mobil, "13800138000");
		final SPTcpClient push = PushApplication.getInstance().getSpTcpClient();
		// Cleared first so that the wait below passes only once this registration has logged in to
		// push again.
		push.setLogined(false);
		reg.findViewById(R.id.btn_confirm).performClick();
		Host.until(() -> reg.isFinishing() && push.isLogined());
		// MainActivity is singleTask: RegisterActivity's start reaches it through onNewIntent
		new Instrumentation().callActivityOnNewIntent(main, shadowOf(reg).getNextStartedActivity());
		assertEquals("lily", text(main, R.id.user_name));
		assertEquals("注销", text(main, R.id.btn_login_register));
		// Registering must not leave the password stored in the login preferences.
		assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("UserLoginMsg", Context.MODE_PRIVATE).contains("pwd"));
		Host.ended(RegisterActivity.class);
	}

	@Test
	public void logInShowsThePushAnswer() throws Exception {
		Host.account("lily", "pw1");
		MainActivity main = Host.launch(false);
		final LoginActivity login = Host.logIn(main, "lily", "pw1");
		// tuiContent is set from a worker, so it is awaited before being compared with the dialog
		// message.
		Host.until(() -> ReflectionHelpers.getField(login, "tuiContent") != null);
		assertEquals(main.getString(R.string.is_to_login_tuisong), ReflectionHelpers.getField(login, "tuiContent"));
		assertEquals(main.getString(R.string.is_to_login_tuisong),
				shadowOf((ProgressDialog) ReflectionHelpers.getField(login, "pd")).getMessage());
		assertEquals("lily", text(main, R.id.user_name));
		assertEquals("注销", text(main, R.id.btn_login_register));
		Host.ended(LoginActivity.class);
	}

	@Test
	public void logOut() throws Exception {
		Host.account("lily", "pw1");
		final MainActivity main = Host.launch(false);
		Host.logIn(main, "lily", "pw1");
		main.findViewById(R.id.btn_login_register).performClick();
		LoginActivity again = Host.next(main, LoginActivity.class);
		// The name is reset after the logout's request, so it is awaited rather than read at once.
		Host.until(() -> text(main, R.id.user_name).equals("请登录"));
		assertEquals("登录/注册", text(main, R.id.btn_login_register));
		// the name is filled in again, the password is not kept
		assertEquals("lily", text(again, R.id.edit_user_name));
		assertEquals("", text(again, R.id.edit_pwd));
		// closed, the logout's worker ends with the screen's others
		new Instrumentation().callActivityOnDestroy(main);
		Host.ended(MainActivity.class);
	}

	@Test
	public void settingsBluetoothSwitchAndPasswordChange() throws Exception {
		Host.account("lily", "pw1");
		MainActivity main = Host.launch(false);
		Host.logIn(main, "lily", "pw1");
		main.findViewById(R.id.layout_setting).performClick();
		SettingActivity setting = Host.next(main, SettingActivity.class);
		setting.findViewById(R.id.bluetooth_switch).performClick();
		// Each click toggles the adapter, off and then on again.
		assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
		setting.findViewById(R.id.bluetooth_switch).performClick();
		assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
		// dragged a little or the wrong way it snaps back; across, it turns off
		View sw = setting.findViewById(R.id.bluetooth_switch);
		// Assuming drag takes a start point and then an offset: a tenth of the width leftward is
		// too short to switch off.
		Host.drag(sw, 50, 5, -sw.getWidth() / 10f, 0);
		assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
		// A third of the width to the right while already on leaves it on.
		Host.drag(sw, 10, 5, sw.getWidth() / 3f, 0);
		assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
		Host.drag(sw, 50, 5, -sw.getWidth() / 2f, 0);
		assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());

		setting.findViewById(R.id.layout_update_pwd).performClick();
		final UpdatePwdActivity pwd = Host.next(setting, UpdatePwdActivity.class);
		type(pwd, R.id.edit_old_pwd, "pw1");
		// The space and '#' check that such characters reach the server intact and still work at
		// the next login.
		type(pwd, R.id.edit_new_pwd, "p w#2");
		pwd.findViewById(R.id.btn_confirm).performClick();
		Host.until(() -> pwd.isFinishing());
		Host.ended(UpdatePwdActivity.class);
		// With the old password the login screen shows the error and stays open.
		LoginActivity old = Host.login(main, "lily", "pw1");
		toast("密码错误");
		assertFalse(old.isFinishing());
		Host.logIn(main, "lily", "p w#2");
		assertEquals("lily", text(main, R.id.user_name));
	}
}
