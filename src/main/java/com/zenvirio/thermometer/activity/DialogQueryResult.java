/*
 * Dialog-styled screen that looks up a user by the name in the "userName" intent extra and shows
 * that user's name, state, opened flag, phone number and type. A worker thread fetches the JSON
 * and initData parses it. For each value it writes a field and then sends a message code from 5 to
 * 9, and the main-thread handler reads the matching field and updates one view per code. The
 * progress dialog is shown before the thread starts and dismissed on every path; the confirm
 * button just closes the screen.
 */
package com.zenvirio.thermometer.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvirio.thermometer.R;
import com.zenvirio.thermometer.global.Constant;
import com.zenvirio.thermometer.utils.ToastUtils;
import com.zenvirio.thermometer.utils.WebContentUtils;

import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 查询结果 弹窗
 * 
 * @function 查询结果
 * @project Thermometer
 * @filename DialogQueryResult.java
 */
public class DialogQueryResult extends Activity implements android.view.View.OnClickListener {

	private TextView txtUserName;
	private TextView txtState;
	private TextView txtIsOpened;
	private TextView txtPhoneNum;
	private TextView txtUserType;

	private Button btnOk;

	ProgressDialog pd;
	/**
	 * These fields are written on the worker thread before the matching handler message is sent,
	 * so the handler reads the value set for that message.
	 */
	private String strUserName;
	private int userType;
	private String strPhoneNum;
	private int state;
	private int isOpened;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_query_result);
		initView();
	}

	private void initView() {
		txtUserName = (TextView) findViewById(R.id.txt_userName);
		txtState = (TextView) findViewById(R.id.txt_state);
		txtIsOpened = (TextView) findViewById(R.id.txt_isOpened);
		txtPhoneNum = (TextView) findViewById(R.id.txt_phone_number);
		txtUserType = (TextView) findViewById(R.id.txt_user_type);

		btnOk = (Button) findViewById(R.id.btn_confirm);
		btnOk.setOnClickListener(this);

		//获取查询信息
		getResultData();
	}

	private void getResultData() {
		String queryName = getIntent().getStringExtra("userName");
		SharedPreferences sharedPreferences = getSharedPreferences("UserLoginMsg", Context.MODE_PRIVATE);
		int userId = sharedPreferences.getInt("userId", 0);
		String userToken = getSharedPreferences("UserLoginMsg", Context.MODE_PRIVATE).getString("userToken", "");
		// The query name is URL-encoded so it stays a single path segment; for example "a b"
		// becomes "a%20b".
		final String url = Constant.USER_SERVICE_IP_PORT + "/getUserByQuery" + "/" + Uri.encode(queryName) + "/" + userId + "/"
				+ userToken;

		pd = new ProgressDialog(this);
		pd.setCanceledOnTouchOutside(false);
		// Neither a touch outside nor the back key closes the dialog; only the fetch path
		// dismisses it.
		pd.setCancelable(false);
		pd.setMessage(getString(R.string.get_data));
		pd.show();

		new Thread() {

			public void run() {
				// The looper lets this thread show toasts; loop() then blocks until the looper
				// quits, so quitLooperLater is called ahead of it.
				Looper.prepare();
				String strJson = new WebContentUtils(DialogQueryResult.this).webUserDataByUserName(url);
				Log.i("web", "查询结果" + strJson);
				// Timeout, null and normal replies are split here. A timeout or null reply never
				// reaches initData, so this branch dismisses pd itself.
				if (strJson != null && strJson.equals("timeout")) {
					pd.dismiss();
					ToastUtils.showToast(getString(R.string.time_out), DialogQueryResult.this);
				} else {
					if (strJson != null) {
						initData(strJson);
					} else {
						pd.dismiss();
						ToastUtils.showToast(getString(R.string.server_error), DialogQueryResult.this);
					}
				}
				ToastUtils.quitLooperLater();
				Looper.loop();

			}
		}.start();
	}

	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 5:
				txtUserName.setText(strUserName);

				break;
			case 6:

				// Only values 0 and 1 change the text, and other states leave the view as it was;
				// the same holds for opened (0/1) and userType (0 to 3).
				if (state == 0) {
					txtState.setText(R.string.activity_state);
				} else if (state == 1) {
					txtState.setText(R.string.account_invlid);
				}
				break;
			case 7:
				if (isOpened == 0) {
					txtIsOpened.setText(R.string.no_open);
				} else if (isOpened == 1) {
					txtIsOpened.setText(R.string.open);
				}
				break;
			case 8:
				txtPhoneNum.setText(strPhoneNum);
				break;
			case 9:
				if (userType == 0) {
					txtUserType.setText(R.string.txt_user_type1);
				} else if (userType == 1) {
					txtUserType.setText(R.string.txt_user_type2);
				} else if (userType == 2) {
					txtUserType.setText(R.string.txt_user_type3);
				} else if (userType == 3) {
					txtUserType.setText(R.string.txt_user_type4);
				}
				break;
			default:
				break;
			}
		};
	};

	/**
	 * First reads "results" as one object. If anything in that pass throws, the catch reparses
	 * with results as an array. When isSuccess is false, the first pass maps messageCode to an
	 * R.string field by reflection, while the fallback shows the raw messageDescript. The finally
	 * block dismisses pd.
	 */
	protected void initData(String strJson) {
		try {
			JSONObject jsonObject = new JSONObject(strJson);
			JSONObject jsonObject0 = jsonObject.getJSONObject("UserResponse");
			boolean isSuccess = jsonObject0.getBoolean("isSuccess");
			if (isSuccess) {
				JSONObject jsonObject2 = jsonObject0.getJSONObject("results");
				strUserName = jsonObject2.getString("userName");
				handler.sendEmptyMessage(5);
				state = jsonObject2.getInt("state");
				handler.sendEmptyMessage(6);
				isOpened = jsonObject2.getInt("opened");
				handler.sendEmptyMessage(7);
				strPhoneNum = jsonObject2.getString("mobil");
				handler.sendEmptyMessage(8);
				userType = jsonObject2.getInt("userType");
				handler.sendEmptyMessage(9);
			} else {
				String strError = jsonObject0.getString("messageDescript");
				String code = jsonObject0.getString("messageCode");
				try {
					Field field = R.string.class.getField(code);
					int strId = field.getInt(new R.string());
					ToastUtils.showToast(getString(strId), this);
				} catch (Exception e) {
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			try {
				JSONObject jsonObject = new JSONObject(strJson);
				JSONObject jsonObject0 = jsonObject.getJSONObject("UserResponse");
				boolean isSuccess = jsonObject0.getBoolean("isSuccess");
				if (isSuccess) {
					JSONArray jsonArray = jsonObject0.getJSONArray("results");
					// In the array fallback, userName comes from index 2 and the other values from
					// index 0. An array shorter than three elements throws here, before this pass
					// sends any message.
					strUserName = jsonArray.getJSONObject(2).getString("userName");
					handler.sendEmptyMessage(5);

					JSONObject jsonObject2 = jsonArray.getJSONObject(0);
					state = jsonObject2.getInt("state");
					handler.sendEmptyMessage(6);
					isOpened = jsonObject2.getInt("opened");
					handler.sendEmptyMessage(7);
					strPhoneNum = jsonObject2.getString("mobil");
					handler.sendEmptyMessage(8);
					userType = jsonObject2.getInt("userType");
					handler.sendEmptyMessage(9);

				} else {
					String strError = jsonObject0.getString("messageDescript");
					ToastUtils.showToast(strError, this);
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		} finally {
			pd.dismiss();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_confirm:
			finish();
			break;

		default:
			break;
		}
	}

	public void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

}
