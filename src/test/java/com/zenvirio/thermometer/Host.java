package com.zenvirio.thermometer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.alravia.push.SPTcpClient;
import com.zenvirio.soscloud.SosCloudServer;
import com.zenvirio.thermometer.activity.LoginActivity;
import com.zenvirio.thermometer.activity.MainActivity;
import com.zenvirio.thermometer.entity.AddFamilyMemberMsg;
import com.zenvirio.thermometer.entity.FamilyEntity;
import com.zenvirio.thermometer.entity.RegisterMessage;
import com.zenvirio.thermometer.fragment.CurrentMeasureFragment;
import com.zenvirio.thermometer.global.Constant;
import com.zenvirio.thermometer.service.BluetoothLeService;
import com.zenvirio.thermometer.utils.WebContentUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/** What the phone gives the app under Robolectric: Bluetooth LE switched on and the bound BluetoothLeService. */
public class Host {

	/** The threads alive when this test's phone started. */
	static Set<Thread> earlier = new HashSet<>();

	/**
	 * Prepares the phone for the next launch. Call it before each MainActivity is built.
	 */
	public static void phone() {
		// earlier tests' measure pages, never destroyed, stop counting the seconds without data as onDestroy has
		// them do: else their no-data hints would open over this test's screens
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// this$0 of these inner classes is their enclosing CurrentMeasureFragment, whose flag
			// ends their loop.
			if (t.getClass().getName().startsWith(CurrentMeasureFragment.class.getName() + "$")) {
				ReflectionHelpers.setField(ReflectionHelpers.getField(t, "this$0"), "flag", false);
			}
		}
		// Taken after stopping the earlier loops, so ended() skips every thread that is older than
		// this test's app.
		earlier = new HashSet<>(Thread.getAllStackTraces().keySet());
		Application app = RuntimeEnvironment.getApplication();
		// The launcher closes without Bluetooth (see LaunchTest). The adapter on, LE present and
		// binds to BluetoothLeService answered let it run.
		shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class),
				Robolectric.setupService(BluetoothLeService.class).onBind(null));
	}

	/** Launches the app from the launcher, past the guide unless guide is set. */
	public static MainActivity launch(boolean guide) {
		phone();
		// firststart 0 skips the guide. With guide set, whatever a test stored before, such as a
		// ticked guide, stays.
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
		// 15 s of wall time in all. The looper is drained every 20 ms, so main-thread callbacks
		// posted by the app's threads run while waiting.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
	}

	/** Lets the clock run past the toasts' time and waits until no thread started in this test runs code of owner's
	 * inner classes: its worker threads, tasks and loops have ended. */
	public static void ended(final Class<?> owner) throws Exception {
		until(() -> {
			// The shadow clock moves 1 s each round, so delayed posts and toasts come due, and
			// their threads can finish.
			ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
			for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
				for (StackTraceElement f : t.getValue()) {
					// Only threads started since phone() count. Any frame of an owner$ class means
					// its work is still running.
					if (!earlier.contains(t.getKey()) && f.getClassName().startsWith(owner.getName() + "$")) {
						return false;
					}
				}
			}
			return true;
		});
	}

	/** Opens the screen that from started, as the system would, and checks that it is of the class given. */
	public static <T extends Activity> T next(Activity from, Class<T> screen) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// A null intent means nothing was started.
		if (intent == null || !screen.getName().equals(intent.getComponent().getClassName())) {
			throw new AssertionError("not started: " + screen.getSimpleName() + ", but " + intent);
		}
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Registers name on the soscloud stand-in and logs it in, both as the app posts them; gives its userId and userToken. */
	public static JSONObject account(String name, String pwd) throws Exception {
		RegisterMessage m = new RegisterMessage();
		m.setUserName(name);
		m.setPwd(pwd);
		m.setMobil("13800138000");
		WebContentUtils web = new WebContentUtils(RuntimeEnvironment.getApplication());
		web.webRegister(Constant.USER_SERVICE_IP_PORT + "/register/", m);
		// Only the UserResponse.results object is returned; family() and the upload calls read
		// userId and userToken from it.
		return new JSONObject(web.webLogin(Constant.USER_SERVICE_IP_PORT + "/userLogin/", name, pwd))
				.getJSONObject("UserResponse").getJSONObject("results");
	}

	/** Drags a finger across view from (x, y) by (dx, dy), as the user swipes or pulls. */
	public static void drag(View view, float x, float y, float dx, float dy) {
		long t = SystemClock.uptimeMillis();
		// Seven events 20 ms apart: DOWN at i = 0, MOVE at 1..5, UP at 6. f reaches 1 at i = 5 and
		// stays there, so UP lands at (x + dx, y + dy).
		for (int i = 0; i <= 6; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 6 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			float f = Math.min(i, 5) / 5f;
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, action, x + f * dx, y + f * dy, 0));
		}
		ShadowLooper.idleMainLooper();
	}

	/** A family call of who: the path, then his userId and userToken. */
	public static String family(String path, JSONObject who) throws Exception {
		// path must end in "/". For example, "/createFamily/" with userId 7 gives
		// "/createFamily/7/" + token.
		return Constant.FAMILY_SERVICE_IP_PORT + path + who.getInt("userId") + "/" + who.getString("userToken");
	}

	/** creator makes the family name and lets each joiner in, as the app posts these. */
	public static void family(JSONObject creator, String name, JSONObject... joiners) throws Exception {
		WebContentUtils web = new WebContentUtils(RuntimeEnvironment.getApplication());
		FamilyEntity f = new FamilyEntity();
		f.setUserId(creator.getInt("userId"));
		f.setCreateBy(creator.getInt("userId"));
		f.setNickName(name);
		f.setFamilyName(name);
		f.setFamilyInfo(name);
		f.setFamilyAddress(name);
		web.webCreateFamily(family("/createFamily/", creator), f);
		for (JSONObject joiner : joiners) {
			AddFamilyMemberMsg m = new AddFamilyMemberMsg();
			m.setFamilyName(name);
			m.setInfo(name);
			// The memberId from the join answer is what the creator then approves.
			int member = new JSONObject(web.webAddFamilyMember(family("/addFamilyMember/", joiner), m))
					.getJSONObject("FamilyResponse").getJSONObject("results").getInt("memberId");
			web.webApproveMemberApply(family("/approveMemberApply/" + member + "/", creator));
		}
	}

	/** Drawer → login screen: types name and password and presses login. */
	public static LoginActivity login(MainActivity main, String name, String pwd) {
		main.findViewById(R.id.btn_login_register).performClick();
		LoginActivity login = next(main, LoginActivity.class);
		type(login, R.id.edit_user_name, name);
		type(login, R.id.edit_pwd, pwd);
		login.findViewById(R.id.btn_login).performClick();
		return login;
	}

	/** Logs in as login does, waits for the login screen to finish and hands its result to main. */
	public static LoginActivity logIn(MainActivity main, String name, String pwd) throws Exception {
		final LoginActivity login = login(main, name, pwd);
		until(() -> login.isFinishing());
		// Hands the finished login screen's code and data to main, as the system does when the
		// screen finishes.
		shadowOf(main).receiveResult(login.getIntent(), shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		return login;
	}

	/** Ends the app's push line and stops the soscloud stand-in: the next test's app, like a new process, makes
	 * its own push client. */
	public static void stop() {
		SPTcpClient.getInstance(RuntimeEnvironment.getApplication()).logout();
		// Clearing the singleton makes the next getInstance build a new client.
		ReflectionHelpers.setStaticField(SPTcpClient.class, "spTcpClient", null);
		SosCloudServer.stop();
	}

	public static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	public static void type(Activity screen, int id, String text) {
		((TextView) screen.findViewById(id)).setText(text);
	}
}
