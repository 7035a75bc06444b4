package com.zenvirio.thermometer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import android.widget.EditText;

import com.zenvirio.thermometer.activity.LoginActivity;
import com.zenvirio.thermometer.activity.MainActivity;
import com.zenvirio.thermometer.entity.RegisterMessage;
import com.zenvirio.thermometer.global.Constant;
import com.zenvirio.thermometer.utils.WebContentUtils;
import com.zenvirio.thermometer.service.BluetoothLeService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

/** What the phone gives the app under Robolectric: Bluetooth LE switched on and the bound BluetoothLeService. */
public class Host {

	public static void phone() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class),
				Robolectric.setupService(BluetoothLeService.class).onBind(null));
	}

	/** Launches the app from the launcher, past the guide unless guide is set. */
	public static MainActivity launch(boolean guide) {
		phone();
		if (!guide) {
			RuntimeEnvironment.getApplication().getSharedPreferences("login", Context.MODE_PRIVATE).edit()
					.putInt("firststart", 0).commit();
		}
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		return main;
	}

	/** Runs the main looper until the condition holds, while the app's own threads (network, push) answer. */
	public static void until(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
	}

	/** Opens the screen that from started, as the system would, and checks that it is of the class given. */
	public static <T extends Activity> T next(Activity from, Class<T> screen) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !screen.getName().equals(intent.getComponent().getClassName())) {
			throw new AssertionError("not started: " + screen.getSimpleName() + ", but " + intent);
		}
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Creates an account on the soscloud stand-in through the app's web client. */
	public static void account(String name, String pwd) {
		RegisterMessage m = new RegisterMessage();
		m.setUserName(name);
		m.setPwd(pwd);
		m.setMobil("13800138000");
		new WebContentUtils(RuntimeEnvironment.getApplication()).webRegister(Constant.USER_SERVICE_IP_PORT + "/register/", m);
	}

	/** Drawer → login screen: types name and password and presses login. */
	public static LoginActivity login(MainActivity main, String name, String pwd) {
		main.findViewById(R.id.btn_login_register).performClick();
		LoginActivity login = next(main, LoginActivity.class);
		((EditText) login.findViewById(R.id.edit_user_name)).setText(name);
		((EditText) login.findViewById(R.id.edit_pwd)).setText(pwd);
		login.findViewById(R.id.btn_login).performClick();
		return login;
	}

	/** Logs in as login does, waits for the login screen to finish and hands its result to main. */
	public static LoginActivity logIn(MainActivity main, String name, String pwd) throws Exception {
		final LoginActivity login = login(main, name, pwd);
		until(() -> login.isFinishing());
		shadowOf(main).receiveResult(login.getIntent(), shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		return login;
	}
}
