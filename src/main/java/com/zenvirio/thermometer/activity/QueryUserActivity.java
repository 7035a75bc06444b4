/*
 * Searches for a user by name for a signed-in user and opens a result dialog on a match. The query
 * button first checks the network, then queryUser rejects a blank name or a missing login flag,
 * and getResultData builds a request URL from the encoded name and the stored user id and token. A
 * worker thread makes the request and parses the JSON reply while a non-cancelable progress dialog
 * blocks the screen. Each outcome is reported as a toast: timeout through the main-thread handler,
 * server error, unknown user, or a server message code matched to a string resource.
 */
package com.zenvirio.thermometer.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvirio.thermometer.R;
import com.zenvirio.thermometer.global.Constant;
import com.zenvirio.thermometer.utils.NetUitls;
import com.zenvirio.thermometer.utils.ToastUtils;
import com.zenvirio.thermometer.utils.WebContentUtils;

import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

public class QueryUserActivity extends Activity implements View.OnClickListener {
	private TextView txtOne;
	private TextView txtTitle;
	private TextView txtTwo;
	private Button btnQuery;
	private EditText editUserName;
	/**
	 * Created anew for each query and dismissed by the worker thread on every outcome path.
	 */
	ProgressDialog pd;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_query_user);
		initView();
	}

	private void initView() {
		txtOne = (TextView) findViewById(R.id.txt_one);
		txtOne.setText(R.string.txt_back);
		txtOne.setOnClickListener(this);
		txtTitle = (TextView) findViewById(R.id.txt_tip);
		txtTitle.setText(R.string.query_user_data);
		txtTwo = (TextView) findViewById(R.id.txt_two);
		txtTwo.setVisibility(View.INVISIBLE);

		btnQuery = (Button) findViewById(R.id.btn_query);
		btnQuery.setOnClickListener(this);

		editUserName = (EditText) findViewById(R.id.edit_user_name);

	}

	/**
	 * Built on the main thread as a field initializer, so messages run there; what == 1 is the
	 * worker's timeout signal and other values do nothing.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				ToastUtils.showToast(getString(R.string.time_out),
						QueryUserActivity.this);
			}
			
		}
		
	};
	
	
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.txt_one:
			onBackPressed();
			finish();
			break;
		case R.id.btn_query:
			NetUitls util = new NetUitls();
			if (util.isNetworkAvailable(QueryUserActivity.this)) {
				queryUser();
			} else {
				ToastUtils.showToast(getString(R.string.net_invalid),
						QueryUserActivity.this);
			}

		default:
			break;
		}
	}

	private void queryUser() {
		// Trimming makes a whitespace-only name count as empty.
		if (TextUtils.isEmpty(editUserName.getText().toString().trim())) {
			showToast(getString(R.string.query_hint));
			return;
		} else {
			SharedPreferences sharedPreferences = getSharedPreferences(
					"UserIsLogin", Context.MODE_PRIVATE);
			// A stored value of 1 means signed in; a missing key reads as 0 and shows the login
			// prompt.
			int isLogin = sharedPreferences.getInt("isLogin", 0);
			if (isLogin == 1) {

				getResultData();

			} else {
				showToast(getString(R.string.p_login));

			}

		}

	}

	private void getResultData() {

		// Untrimmed here, while the dialog extra is trimmed: for " bob " the URL gets "%20bob%20"
		// but the dialog receives "bob".
		String userName = editUserName.getText().toString();
		SharedPreferences uSharedPreferences = getSharedPreferences(
				"UserLoginMsg", Context.MODE_PRIVATE);
		int userId = uSharedPreferences.getInt("userId", 0);
		String userToken = uSharedPreferences.getString("userToken", "");
		// For name "a b" and id 7 the path is "/getUserByQuery/a%20b/7/" followed by the token.
		final String url = Constant.USER_SERVICE_IP_PORT + "/getUserByQuery/"
				+ Uri.encode(userName) + "/" + userId + "/" + userToken;
		pd = new ProgressDialog(this);
		// With both cancel paths off, only the worker's dismiss calls close the dialog.
		pd.setCanceledOnTouchOutside(false);
		pd.setCancelable(false);
		pd.setMessage(getString(R.string.get_data));
		pd.show();
		new Thread() {

			@Override
			public void run() {
				// A thread needs a Looper before it can show toasts or create handlers;
				// Looper.loop at the end then blocks this thread until the looper quits.
				Looper.prepare();
				String json = new WebContentUtils(QueryUserActivity.this)
						.webUserDataByUserName(url);
				Log.i("web", "查询结果" + json);
				if (json != null) {
					// On the "timeout" reply the thread returns before quitLooperLater and
					// Looper.loop are reached.
					if (json.equals("timeout")) {
						pd.dismiss();
						handler.sendEmptyMessage(1);
						return;
					} else {
						try {
							// Expects {"UserResponse": {"isSuccess": ..., ...}}; a missing key or
							// a non-object throws into the no-user catch.
							JSONObject mJSONObject = new JSONObject(json)
									.getJSONObject("UserResponse");
							boolean isSuccess = mJSONObject
									.getBoolean("isSuccess");
							if (isSuccess) {
								JSONObject results = mJSONObject
										.getJSONObject("results");
								// getJSONObject throws when "results" is absent, so a missing
								// result ends in the no-user toast, not this check.
								if (results != null) {
									Intent intent = new Intent(
											QueryUserActivity.this,
											DialogQueryResult.class);
									intent.putExtra(
											"userName",
											editUserName.getText().toString()
													.trim());
									startActivity(intent);

								}
							} else {
								// The value is not kept, but a missing "messageDescript" still
								// throws into the no-user catch.
								mJSONObject.getString("messageDescript");
								String messageCode = mJSONObject
										.getString("messageCode");
								try {
									// the server's message code names a string resource
									Field field = R.string.class
											.getField(messageCode);
									// The field is static, so the instance passed to getInt is
									// ignored; if the code names no string field, the exception is
									// swallowed and no toast is shown.
									int resID = field
											.getInt(new R.string());
									ToastUtils.showToast(getString(resID),
											QueryUserActivity.this);
								} catch (Exception e) {
								}
							}

						} catch (JSONException e) {
							// Reached on malformed JSON or any missing key.
							ToastUtils.showToast(getString(R.string.no_have_user),
									QueryUserActivity.this);
						} finally {
							// Runs on both the success and the failure parse paths, so the dialog
							// closes even when parsing throws.
							pd.dismiss();
						}

					}
				} else {
					// A null reply from webUserDataByUserName is reported as a server error.
					ToastUtils.showToast(getString(R.string.server_error),QueryUserActivity.this);
					pd.dismiss();
				}
				ToastUtils.quitLooperLater();
				Looper.loop();
			}
			
		}.start();
	}

	/**
	 * Called from queryUser on the main thread; the worker thread uses ToastUtils instead.
	 */
	public void showToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}
}
