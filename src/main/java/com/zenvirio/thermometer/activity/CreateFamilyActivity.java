/*
 * Collects four text fields to create a family group. On confirm it checks the network, validates
 * the fields, then posts a FamilyEntity to the family service on a worker thread. The worker
 * parses the reply itself: on success it toasts, sets result code UPDATE_FAMILY and finishes the
 * activity, and on a failure code it looks up a matching string resource by reflection. A timeout
 * goes through the main-thread handler as message 2, and the progress dialog pd is dismissed on
 * each exit path.
 */
package com.zenvirio.thermometer.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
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
import com.zenvirio.thermometer.entity.FamilyEntity;
import com.zenvirio.thermometer.global.Constant;
import com.zenvirio.thermometer.utils.NetUitls;
import com.zenvirio.thermometer.utils.ToastUtils;
import com.zenvirio.thermometer.utils.WebContentUtils;

import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 创建群组
 * 
 * @project Thermometer
 * @filename CreateFamilyActivity.java
 */
public class CreateFamilyActivity extends Activity implements android.view.View.OnClickListener {

	private TextView txtTitle;
	private TextView txtOne;
	private TextView txtTwo;

	private EditText editNickName;
	private EditText editFamilyName;
	private EditText editInfo;
	private EditText editFamilyAddress;

	private Button btnConfirm;

	ProgressDialog pd;

	/**
	 * Result code passed to setResult after a successful creation, so the activity that started
	 * this screen can tell that creation succeeded.
	 */
	int UPDATE_FAMILY = 100;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_family);

		initView();
	}

	private void initView() {
		txtOne = (TextView) findViewById(R.id.txt_one);
		txtOne.setText(R.string.txt_back);
		txtOne.setOnClickListener(this);
		txtTitle = (TextView) findViewById(R.id.txt_tip);
		txtTitle.setText(R.string.create_family);
		txtTwo = (TextView) findViewById(R.id.txt_two);
		txtTwo.setVisibility(View.INVISIBLE);

		editNickName = (EditText) findViewById(R.id.edit_nick_name);
		editFamilyName = (EditText) findViewById(R.id.edit_family_name);
		editInfo = (EditText) findViewById(R.id.edit_info);
		editFamilyAddress = (EditText) findViewById(R.id.edit_family_address);

		btnConfirm = (Button) findViewById(R.id.btn_confirm);
		btnConfirm.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.txt_one:
			onBackPressed();
			finish();
			break;
		// After the network check and createFamily, control falls through into default, which only
		// breaks.
		case R.id.btn_confirm:
			NetUitls netUitls = new NetUitls();
			if (netUitls.isNetworkAvailable(this)) {
				createFamily();
			} else {
				ToastUtils.showToast(getString(R.string.net_invalid), this);
			}

		default:
			break;
		}
	}

	private void createFamily() {

		// Fields are checked in the order nickname, family name, info, address, and only the first
		// empty one is reported. Whitespace-only input counts as empty, but the untrimmed text is
		// what gets sent.
		if (TextUtils.isEmpty(editNickName.getText().toString().trim())) {
			showToast(getString(R.string.nick_name_hint));
		} else if (TextUtils.isEmpty(editFamilyName.getText().toString().trim())) {
			showToast(getString(R.string.family_name_hint));
		} else if (TextUtils.isEmpty(editInfo.getText().toString().trim())) {
			showToast(getString(R.string.info_hint));
		} else if (TextUtils.isEmpty(editFamilyAddress.getText().toString().trim())) {
			showToast(getString(R.string.address_hint));
		} else {
			SharedPreferences sharedPreferences = getSharedPreferences("UserLoginMsg", Context.MODE_PRIVATE);
			final int userId = sharedPreferences.getInt("userId", 0);
			final String userToken = getSharedPreferences("UserLoginMsg", Context.MODE_PRIVATE).getString("userToken",
					"");

			String nickName = editNickName.getText().toString();
			String familyName = editFamilyName.getText().toString();
			String familyInfo = editInfo.getText().toString();
			String familyAddress = editFamilyAddress.getText().toString();
			// createBy and userId both hold the stored user id, which is 0 when no login is saved.
			int createBy = userId;
			final FamilyEntity familyEntity = new FamilyEntity();
			familyEntity.setUserId(userId);
			familyEntity.setNickName(nickName);
			familyEntity.setFamilyName(familyName);
			familyEntity.setFamilyInfo(familyInfo);
			familyEntity.setFamilyAddress(familyAddress);
			familyEntity.setCreateBy(createBy);

			pd = new ProgressDialog(this);
			pd.setCanceledOnTouchOutside(false);
			pd.setMessage(getString(R.string.commit_data));
			pd.show();

			new Thread() {

				public void run() {
					// The looper is needed so toasts can be created on this thread; loop() blocks
					// until the looper quits, hence quitLooperLater right before it.
					Looper.prepare();
					String url = Constant.FAMILY_SERVICE_IP_PORT + "/createFamily" + "/" + userId + "/" + userToken;
					String strJson = new WebContentUtils(CreateFamilyActivity.this).webCreateFamily(url, familyEntity);
					Log.i("web", "创建家庭信息:" + strJson);
					if (strJson != null) {
						if (strJson.equals("timeout")) {
							pd.dismiss();
							// Message 3 has no case in handleMessage and is dropped, while message
							// 2 shows the timeout toast on the main thread. The return skips the
							// looper calls below.
							handler.sendEmptyMessage(3);
							handler.sendEmptyMessage(2);
							return;
						} else {
							try {
								JSONObject jsonObject = new JSONObject(strJson);
								JSONObject jsonObject2 = jsonObject.getJSONObject("FamilyResponse");
								boolean successState = jsonObject2.getBoolean("isSuccess");
								if (successState) {
									showToast(getString(R.string.create_family_success));
									// setResult comes before finish so the caller receives
									// UPDATE_FAMILY (100) in its result callback.
									setResult(UPDATE_FAMILY);
									finish();
								} else {
									String strError = jsonObject2.getString("messageDescript");
									String code = jsonObject2.getString("messageCode");
									try {
										// messageCode is taken as the name of an R.string field;
										// if no such field exists, the exception is swallowed and
										// no message appears.
										Field field = R.string.class.getField(code);
										int strId = field.getInt(new R.string());
										ToastUtils.showToast(getString(strId), CreateFamilyActivity.this);
									} catch (Exception e) {
									}
								}

							} catch (JSONException e) {
								e.printStackTrace();
							} finally {
								// Dismisses the dialog whether parsing succeeded, threw, or the
								// server reported an error.
								pd.dismiss();
							}
						}
					} else {
						pd.dismiss();
						ToastUtils.showToast(getString(R.string.server_error), CreateFamilyActivity.this);
					}
					ToastUtils.quitLooperLater();
					Looper.loop();
				};
			}.start();
		}

	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 2) {
				ToastUtils.showToast(getString(R.string.time_out), CreateFamilyActivity.this);
			}
		}
	};

	@Override
	public void finish() {
		super.finish();
	}

	public void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
}
