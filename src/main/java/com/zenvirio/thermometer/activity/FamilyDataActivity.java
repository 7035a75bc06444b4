/*
 * Fetches one family's details from the family web service on a background thread and shows them
 * field by field. getFamilyData builds the request from the intent's family id and the stored user
 * id and token, and shows a progress dialog. It hands the response to initData, which stores each
 * non-null JSON field in a member and posts a numbered message. The handler then copies that
 * member into its view. The edit screen gets the current values, and its result code 2 triggers a
 * reload.
 */
package com.zenvirio.thermometer.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvirio.thermometer.R;
import com.zenvirio.thermometer.global.Constant;
import com.zenvirio.thermometer.utils.NetUitls;
import com.zenvirio.thermometer.utils.ToastUtils;
import com.zenvirio.thermometer.utils.WebContentUtils;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class FamilyDataActivity extends Activity implements OnClickListener {
	private TextView txtOne;
	private TextView txtTwo;
	private TextView txtTitle;
	private TextView txtFamilyName;
	private TextView txtCreateTime;
	private TextView txtAddress;
	private TextView txtInfo;
	private TextView txtUserName;
	private TextView txtIsOpened;
	private TextView txtState;
	private TextView txtUpdate;
	private TextView txtPhoneNum;
	private Button btnLookFamilyMember;
	/**
	 * Request code for the edit screen, checked in onActivityResult.
	 */
	private int UPDATE_FAMILY_DATA = 1;
	/**
	 * Static, so all instances share it; each fetch sets it from the intent and the edit screen
	 * receives it.
	 */
	static int familyId;
	private String strFamilyName;
	private String strCreateTime;
	private String strAddress;
	private String strInfo;
	private String strUserName;
	private int state;
	private int isOpened;
	private String strPhoneNum;
	ProgressDialog pd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_family_data);
		initView();
	}

	private void initView() {
		txtOne = (TextView) findViewById(R.id.txt_one);
		txtOne.setText(R.string.txt_back);
		txtOne.setOnClickListener(this);
		txtTitle = (TextView) findViewById(R.id.txt_tip);
		txtTitle.setText(R.string.family_data);
		txtTwo = (TextView) findViewById(R.id.txt_two);
		txtTwo.setVisibility(View.INVISIBLE);
		txtUpdate = (TextView) findViewById(R.id.txt_update);
		txtUpdate.setOnClickListener(this);
		btnLookFamilyMember = (Button) findViewById(R.id.btn_look_family_member);
		btnLookFamilyMember.setOnClickListener(this);
		txtFamilyName = (TextView) findViewById(R.id.txt_family_name);
		txtCreateTime = (TextView) findViewById(R.id.txt_create_time);
		txtAddress = (TextView) findViewById(R.id.txt_family_address);
		txtInfo = (TextView) findViewById(R.id.txt_info);
		txtUserName = (TextView) findViewById(R.id.txt_userName);
		txtState = (TextView) findViewById(R.id.txt_state);
		txtIsOpened = (TextView) findViewById(R.id.txt_isOpened);
		txtPhoneNum = (TextView) findViewById(R.id.txt_phone_number);
		// The fetch runs only with a network; without one a toast is shown and the fields keep
		// their layout text.
		if (new NetUitls().isNetworkAvailable(this)) {
			getFamilyData();
		} else {
			ToastUtils.showToast(getString(R.string.net_invalid),
					FamilyDataActivity.this);
		}

	}

	private void getFamilyData() {
		// A missing extra gives family id 0; the stored user id defaults to 0 and the token to "".
		familyId = getIntent().getIntExtra("familyId", 0);
		int userId = getSharedPreferences("UserLoginMsg", MODE_PRIVATE)
				.getInt("userId", 0);
		String userToken = getSharedPreferences("UserLoginMsg",
				MODE_PRIVATE).getString("userToken", "");
		// Path shape: /getFamilyById/{familyId}/{userId}/{userToken}.
		final String url = Constant.FAMILY_SERVICE_IP_PORT + "/getFamilyById/"
				+ familyId + "/" + userId + "/" + userToken;

		pd = new ProgressDialog(FamilyDataActivity.this);
		pd.setCanceledOnTouchOutside(false);
		pd.setMessage(getString(R.string.get_data));
		pd.show();

		new Thread() {
			public void run() {
				// Gives the worker thread a looper, which the toasts shown from this thread need;
				// Looper.loop at the end runs it.
				Looper.prepare();
				String strJson = null;
				strJson = new WebContentUtils(FamilyDataActivity.this)
						.webFamilyData(url);
				Log.i("web", "家庭信息:" + strJson);
				if (strJson != null) {
					// The "timeout" response closes the progress dialog and posts message 9 for
					// the timeout toast, returning before the loop.
					if (strJson.equals("timeout")) {
						pd.dismiss();
						handler.sendEmptyMessage(9);
						return;
					}
					initData(strJson);
				} else {
					pd.dismiss();
					ToastUtils.showToast(getString(R.string.server_error), FamilyDataActivity.this);
				}

				ToastUtils.quitLooperLater();
				Looper.loop();
			}
		}.start();

	}

	/**
	 * Expects FamilyResponse.isSuccess; on success it reads results, with nested user fields, and
	 * on failure it reads messageDescript and messageCode.
	 */
	private void initData(String json) {
		try {
			JSONObject object = new JSONObject(json);
			JSONObject object1 = object.getJSONObject("FamilyResponse");
			boolean flag = object1.getBoolean("isSuccess");
			if (flag) {
				JSONObject object2 = object1.getJSONObject("results");
				// Each present field is stored and then its number is posted; a missing or null
				// field posts nothing, so its view keeps its old text.
				if (!object2.isNull("familyName")) {
					strFamilyName = object2.getString("familyName");
					handler.sendEmptyMessage(1);
				}
				if (!object2.isNull("createTime")) {
					strCreateTime = object2.getString("createTime");
					handler.sendEmptyMessage(2);
				}
				if (!object2.isNull("address")) {
					strAddress = object2.getString("address");
					handler.sendEmptyMessage(3);
				}
				if (!object2.isNull("info")) {
					strInfo = object2.getString("info");
					handler.sendEmptyMessage(4);
				}

				// A missing "user" object throws and is caught below; the family fields already
				// posted still show.
				JSONObject user = object2.getJSONObject("user");
				if (!user.isNull("userName")) {
					strUserName = user.getString("userName");
					handler.sendEmptyMessage(5);
				}
				if (!user.isNull("state")) {
					state = user.getInt("state");
					handler.sendEmptyMessage(6);
				}
				if (!user.isNull("opened")) {
					isOpened = user.getInt("opened");
					handler.sendEmptyMessage(7);
				}
				if (!user.isNull("mobil")) {
					strPhoneNum = user.getString("mobil");
					handler.sendEmptyMessage(8);
				}
			} else {
				String msg = object1.getString("messageDescript");
				String code = object1.getString("messageCode");
				// the server's message code names a string resource
				try {
					// Looks up an R.string field named by the code; if there is none, the
					// exception is swallowed and no toast appears.
					Field field = R.string.class.getField(code);
					int resId = field.getInt(new R.string());
					ToastUtils.showToast(getString(resId), this);
				} catch (Exception e) {

				}

			}
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			// Closes the progress dialog on every path through initData, including a parse
			// failure.
			pd.dismiss();
		}

	}

	/**
	 * Built as a field during construction on the main thread, so messages posted from the worker
	 * run on the UI thread.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				txtFamilyName.setText(strFamilyName);
				break;
			case 2:
				// createTime holds epoch milliseconds as text, and the "yyyyMMdd" format shows
				// only the day.
				long time = Long.parseLong(strCreateTime);
				SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
				Date date = new Date(time);
				txtCreateTime.setText(format.format(date));
				break;
			case 3:
				txtAddress.setText(strAddress);
				break;
			case 4:
				txtInfo.setText(strInfo);
				break;
			case 5:
				txtUserName.setText(strUserName);
				break;
			case 6:
				// State values 0 and 1 map to two string resources; any other value leaves the
				// text unchanged.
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
				ToastUtils.showToast(getString(R.string.time_out),
						FamilyDataActivity.this);
				break;
			default:
				break;
			}
		};
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The edit screen receives the id, name, info and address as currently loaded.
		case R.id.txt_update:
			Intent updateIntent = new Intent(this,
					UpdateFamilyDataActivity.class);
			updateIntent.putExtra("familyId", familyId);
			updateIntent.putExtra("familyName", strFamilyName);
			updateIntent.putExtra("info", strInfo);
			updateIntent.putExtra("address", strAddress);
			startActivityForResult(updateIntent, UPDATE_FAMILY_DATA);
			break;
		case R.id.btn_look_family_member:
			Intent intent = new Intent(this, FamilyMemberActivity.class);
			intent.putExtra("familyName", strFamilyName);
			startActivity(intent);
			break;
		case R.id.txt_one:
			onBackPressed();
			finish();
			break;
		default:
			break;
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == UPDATE_FAMILY_DATA) {
			// Only result code 2 reloads; setResult(111) then reports the change to this screen's
			// caller, and any other code is ignored.
			if (resultCode == 2) {
				if (new NetUitls().isNetworkAvailable(this)) {
					getFamilyData();
					setResult(111);
				} else {
					ToastUtils.showToast(getString(R.string.net_invalid),
							FamilyDataActivity.this);
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void finish() {
		super.finish();
	}

	public void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
}
