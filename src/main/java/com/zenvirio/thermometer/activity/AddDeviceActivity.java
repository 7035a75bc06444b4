/*
 * Collects a device name and code, checks that neither is blank, then posts them to the user
 * service from a worker thread. The request carries the signed-in user's id and token. The back
 * label and the confirm button share one click handler that dispatches on view id. The server's
 * reply decides whether the screen closes or a failure toast appears.
 */
package com.zenvirio.thermometer.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zenvirio.thermometer.R;
import com.zenvirio.thermometer.global.Constant;
import com.zenvirio.thermometer.utils.ToastUtils;
import com.zenvirio.thermometer.utils.WebContentUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 添加设备
 */
public class AddDeviceActivity extends Activity implements OnClickListener {

	private TextView txtOne;
	private TextView txtTwo;
	private TextView txtTitle;
	private EditText editDeviceName;
	private EditText editDeviceCode;
	private Button btnConfirm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_device);
		this.initView();
	}

	/**
	 * Binds the title-bar views and the two form fields; the right-hand title slot is hidden
	 * because this screen has a single action.
	 */
	private void initView() {

		this.txtOne = (TextView) this.findViewById(R.id.txt_one);
		this.txtOne.setText(R.string.txt_back);
		this.txtOne.setOnClickListener(this);

		this.txtTitle = (TextView) this.findViewById(R.id.txt_tip);
		this.txtTitle.setText(R.string.add_device);

		this.txtTwo = (TextView) this.findViewById(R.id.txt_two);
		this.txtTwo.setVisibility(View.INVISIBLE);
		this.editDeviceName = (EditText) this.findViewById(R.id.edit_device_name);
		this.editDeviceCode = (EditText) this.findViewById(R.id.edit_device_code);
		this.btnConfirm = (Button) this.findViewById(R.id.btn_confirm);
		this.btnConfirm.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.txt_one:
			this.onBackPressed();
			this.finish();
			break;
		case R.id.btn_confirm:
			this.commit();
			break;

		default:
			break;
		}

	}

	/**
	 * 添加设备
	 */
	private void commit() {
		// The name is checked before the code, so when both are blank only the name message shows;
		// trim() makes whitespace-only input count as empty.
		if (TextUtils.isEmpty(this.editDeviceName.getText().toString().trim())) {
			ToastUtils.showToast("设备名称不能为空!", AddDeviceActivity.this);
		} else if (TextUtils.isEmpty(this.editDeviceCode.getText().toString().trim())) {
			ToastUtils.showToast("设备编号不能为空!", AddDeviceActivity.this);
		} else {

			// 取出用户信息
			int userId = getSharedPreferences("UserLoginMsg", Context.MODE_PRIVATE).getInt(
					"userId", 0);
			String userToken = getSharedPreferences("UserLoginMsg", Context.MODE_PRIVATE)
					.getString("userToken", "");
			// With no saved login the URL is still built, using the defaults userId 0 and an empty
			// token, which gives a path ending in /addDevice/0/.
			final String url = Constant.USER_SERVICE_IP_PORT + "/addDevice/" + userId + "/"
					+ userToken;
			new Thread() {
				@Override
				public void run() {
					// The worker thread needs its own Looper because ToastUtils shows toasts from
					// this thread, and Android toasts require one on the calling thread.
					Looper.prepare();

					String strJson = new WebContentUtils(AddDeviceActivity.this).webAddDevice(url,
							editDeviceName.getText().toString(), editDeviceCode.getText()
									.toString());
					// A null reply leaves the screen open with no message, and a malformed reply
					// is only printed to the log.
					if (strJson != null) {
						try {
							JSONObject object = new JSONObject(strJson)
									.getJSONObject("UserResponse");
							boolean flag = object.getBoolean("isSuccess");
							if (flag) {
								finish();
							} else {
								ToastUtils.showToast("添加设备失败", AddDeviceActivity.this);
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					// quitLooperLater is called before loop() because loop() blocks this thread
					// and nothing placed after it runs until the looper quits.
					ToastUtils.quitLooperLater();
					Looper.loop();
				}
			}.start();
		}

	}
}
