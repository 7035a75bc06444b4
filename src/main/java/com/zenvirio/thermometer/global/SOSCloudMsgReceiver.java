/*
 * Receives push messages whose "pushData" extra is a JSON object keyed by a PushCommand name, and
 * re-broadcasts their contents inside the app. Login responses set the push TCP client's logged-in
 * flag and send a LoginRes text. Broadcast bodies carrying SignModel or DeviceRecord are forwarded
 * as JSON strings on their own actions. A SignModel also produces a current-temperature intent in
 * tenths of a degree, built on a short-lived background thread.
 */
package com.zenvirio.thermometer.global;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.alravia.push.common.PushCommand;
import com.zenvirio.thermometer.R;
import com.zenvirio.thermometer.utils.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SOSCloudMsgReceiver extends BroadcastReceiver {

	/**
	 * Built once per receiver and reused; each send puts its Bundle under the same key, so the
	 * previous value is overwritten.
	 */
	private Intent receiverIntent1;
	private Intent receiverIntent2;
	private Intent receiverIntent3;

	private PushApplication pushApplication;

	public SOSCloudMsgReceiver() {
		super();
		receiverIntent1 = new Intent("com.alravia.push.sdk.soscloud.login");
		receiverIntent2 = new Intent("com.alravia.push.sdk.soscloud.sign");
		receiverIntent3 = new Intent("com.alravia.push.sdk.soscloud.device");
		pushApplication = PushApplication.getInstance();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			try {
				JSONObject response = new JSONObject(bundle.getString("pushData"));
				// Only the first key the iterator yields picks the command, so a payload is
				// expected to hold a single top-level key.
				String theCommand = response.keys().next().toString();
				PushCommand command = PushCommand.valueOf(theCommand);
				// Commands other than LI_RES and BC fall through the switch and are ignored.
				switch (command) {
				case LI_RES:
					processLoginResponse(response);
					break;
				case BC:
					processBroadcast(response);
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private void processBroadcast(JSONObject response) {
		try {
			JSONObject body = response.getJSONObject(PushCommand.BC.getName());
			// When a body has both keys, only SignModel is handled.
			if (body.has("SignModel")) {
				processSignModel(body);
			} else if (body.has("DeviceRecord")) {
				processDeviceRecord(body);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void processLoginResponse(JSONObject response) {
		try {
			JSONObject body = response.getJSONObject(PushCommand.LI_RES.getName());
			// A missing "success" or "description" throws, and the catch below then skips sending
			// the broadcast entirely.
			boolean isSuccess = body.getBoolean("success");
			Bundle bundle = new Bundle();
			if (!isSuccess) {
				pushApplication.getSpTcpClient().setLogined(false);
				String loginRes = body.getString("description");
				bundle.putString("LoginRes", loginRes);
			} else {
				pushApplication.getSpTcpClient().setLogined(true);// 推送登录成功
				bundle.putString("LoginRes", pushApplication.getString(R.string.is_to_login_tuisong));
			}
			receiverIntent1.putExtras(bundle);
			pushApplication.sendBroadcast(receiverIntent1);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void processSignModel(JSONObject body) throws JSONException {
		JSONObject jsonObject = body.getJSONObject("SignModel");
		Bundle bundle = new Bundle();
		bundle.putString("SignModel", jsonObject.toString());
		receiverIntent2.putExtras(bundle);
		pushApplication.sendBroadcast(receiverIntent2);
		Log.i("tuisong", jsonObject.toString());
		// The background thread reads the JSON from this field rather than from a local variable.
		signModelJson = jsonObject.toString();

		new Thread() {
			@Override
			public void run() {
				// prepare gives this thread a message queue, and the loop call at the end blocks
				// processing it until that looper quits.
				Looper.prepare();
				try {

					JSONObject jb = new JSONObject(signModelJson);
					// The cast truncates toward zero, so 36.57 becomes 365.7 and then 365.
					int temperature = (int) (jb.getDouble("temperature") * 10);
					String userId = jb.getString("userId");
					Intent intent = new Intent(Constant.BROADCAST_CURTEMP_ONLINE);
					intent.putExtra("curTemp", temperature);
					intent.putExtra("userId", userId);
					pushApplication.sendBroadcast(intent);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				ToastUtils.quitLooperLater();
				Looper.loop();
			}
		}.start();

	}

	String signModelJson = "";

	private void sendNotify(String strJson) {
		NotificationManager manager = (NotificationManager) pushApplication.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(pushApplication);

		builder.setSmallIcon(R.drawable.ic_launcher);
		Bitmap bitmap = BitmapFactory.decodeResource(pushApplication.getResources(), R.drawable.ic_launcher);
		builder.setLargeIcon(bitmap);
		builder.setOngoing(false);

		// 获得RemoteViews
		RemoteViews remoteViews = new RemoteViews(pushApplication.getPackageName(), R.layout.row_temp_notify);
		try {
			JSONObject jb = new JSONObject(strJson);

			remoteViews.setTextViewText(R.id.txt_temp, "温度:" + jb.getDouble("temperature") + "度");
			remoteViews.setTextViewText(R.id.txt_time, "时间:" + jb.getLong("dateTime"));
			remoteViews.setTextViewText(R.id.txt_byuser, "来自:" + jb.getLong("userId"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		builder.setContent(remoteViews);

		Notification notify = builder.build();
		// 发送Notification
		manager.notify(1, notify);

	}

	/**
	 * Sends the DeviceRecord object as a JSON string under the same key on the device action.
	 */
	private void processDeviceRecord(JSONObject body) throws JSONException {
		JSONObject jsonObject = body.getJSONObject("DeviceRecord");
		Bundle bundle = new Bundle();
		bundle.putString("DeviceRecord", jsonObject.toString());
		receiverIntent3.putExtras(bundle);
		pushApplication.sendBroadcast(receiverIntent3);
	}
}
