/*
 * Edits a family's name, address and info and sends the changes to the family service. The current
 * values arrive as intent extras and are shown as hints, and an empty field falls back to its
 * hint. commit checks the fields, builds a FamilyEntity, shows a blocking progress dialog and
 * sends the update on a worker thread. On success it sets result 2 and closes. On failure it shows
 * a message picked by the server's messageCode, and a timeout is reported through handler.
 */
package com.zenvirio.thermometer.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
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

public class UpdateFamilyDataActivity extends Activity implements OnClickListener{
	private TextView txtOne,txtTwo,txtTitle;
	private Button btnConfirm;
	private EditText editFamilyName,editAddress,editInfo;
	ProgressDialog pd;
	/**
	 * Read from the "familyId" extra in commit, 0 when the extra is absent.
	 */
	int familyId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update_family_data);
		initView();
	}

	private void initView() {
		txtOne =  (TextView) findViewById(R.id.txt_one);
		txtOne.setText(R.string.txt_back);
		txtOne.setOnClickListener(this);
		txtTitle =  (TextView) findViewById(R.id.txt_tip);
		txtTitle.setText(R.string.update_family_data);
		txtTwo =  (TextView) findViewById(R.id.txt_two);
		txtTwo.setVisibility(View.INVISIBLE);
		editFamilyName = (EditText) findViewById(R.id.edit_family_name);
		editAddress = (EditText) findViewById(R.id.edit_family_address);
		editInfo = (EditText) findViewById(R.id.edit_info);
		editFamilyName.setHint(getIntent().getStringExtra("familyName"));
		editAddress.setHint(getIntent().getStringExtra("address"));
		editInfo.setHint(getIntent().getStringExtra("info"));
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
		case R.id.btn_confirm:
			// A request is only attempted with a network connection; otherwise a toast explains
			// why nothing happens.
			if(new NetUitls().isNetworkAvailable(this)){
				commit();
			}else {
				ToastUtils.showToast(getString(R.string.net_invalid), this);
			}
			break;

		default:
			break;
		}
	}
	
	private void commit(){
		// A field fails only when both its trimmed text and its trimmed hint are empty. Checks run
		// in the order name, address, info, and only the first failure is shown.
		if (TextUtils.isEmpty(editFamilyName.getText().toString().trim())&&TextUtils.isEmpty(editFamilyName.getHint().toString().trim())) {
			showToast(getString(R.string.family_name_hint));
		} else if (TextUtils.isEmpty(editAddress.getText().toString().trim())&&TextUtils.isEmpty(editAddress.getHint().toString().trim())) {
			showToast(getString(R.string.address_hint));
		}else if (TextUtils.isEmpty(editInfo.getText().toString().trim())&&TextUtils.isEmpty(editInfo.getHint().toString().trim())) {
			showToast(getString(R.string.info_hint));
		}else {
			familyId = getIntent().getIntExtra("familyId", 0);
			// User id and token come from the "UserLoginMsg" preferences, defaulting to 0 and an
			// empty string.
			int userId = getSharedPreferences("UserLoginMsg", Context.MODE_PRIVATE).getInt("userId", 0);
			String userToken = getSharedPreferences("UserLoginMsg", Context.MODE_PRIVATE).getString("userToken", "");
			final String url = Constant.FAMILY_SERVICE_IP_PORT
					+ "/updateFamily/" + userId + "/" + userToken;
			// the token is part of the url, so it is left out of the log
			Log.i("web", "更新家庭url:" + Constant.FAMILY_SERVICE_IP_PORT
					+ "/updateFamily/" + userId);
			final FamilyEntity familyEntity = new FamilyEntity();
			familyEntity.setFamilyId(familyId);
			// Typed text wins over the hint and is sent untrimmed. Text of only spaces counts as
			// empty, so the hint is sent instead.
			if (TextUtils.isEmpty(editFamilyName.getText().toString().trim())) {
				familyEntity.setFamilyName(editFamilyName.getHint().toString());
			}else {
				familyEntity.setFamilyName(editFamilyName.getText().toString());
			}
			if (TextUtils.isEmpty(editAddress.getText().toString().trim())) {
				familyEntity.setFamilyAddress(editAddress.getHint().toString());
			}else {
				familyEntity.setFamilyAddress(editAddress.getText().toString());
			}
			if (TextUtils.isEmpty(editInfo.getText().toString().trim())) {
				familyEntity.setFamilyInfo(editInfo.getHint().toString());
			}else {
				familyEntity.setFamilyInfo(editInfo.getText().toString());
			}
			familyEntity.setCreateBy(userId);
			// The dialog cannot be cancelled, which stops a second submit while the request runs;
			// each branch of the worker dismisses it.
			pd = new ProgressDialog(this);
			pd.setCanceledOnTouchOutside(false);
			pd.setCancelable(false);
			pd.setMessage(getString(R.string.commit_data));
			pd.show();
			new Thread(){
				public void run() {
					// Toasts need a thread with a looper, so this worker prepares one. Looper.loop
					// at the end then blocks the thread, running the queued toast work until the
					// looper is quit.
					Looper.prepare();
					String strJson = new WebContentUtils(
							UpdateFamilyDataActivity.this).webUpdateFamilyData(
							url, familyEntity);
					Log.i("web", "更新家庭:" + strJson);
					if (strJson != null) {
						// The "timeout" reply is turned into handler message 1 so the timeout
						// toast shows on the UI thread. The early return skips Looper.loop.
						if (strJson.equals("timeout")) {
							pd.dismiss();
							handler.sendEmptyMessage(1);
							return;
						} else {
							try {
								JSONObject object = new JSONObject(
										strJson).getJSONObject("FamilyResponse");
								boolean flag = object.getBoolean("isSuccess");
								if (flag) {
									showToast("success");
									// Result code 2 tells the caller the family was updated.
									setResult(2);
									finish();
								} else {
									String messageDescript = object
											.getString("messageDescript");
									String  messageCode = object
											.getString("messageCode");
									try {
										// messageCode is looked up as a field name in R.string so
										// a localized text can be shown. Any lookup failure falls
										// back to the server's messageDescript.
										Field field = R.string.class
												.getField(messageCode);
										// The field is static, so the instance passed to getInt is
										// ignored.
										int resId = field.getInt(new R.string());
										ToastUtils.showToast(
												getString(resId),
												UpdateFamilyDataActivity.this);
									} catch (Exception e) {
										ToastUtils.showToast(messageDescript, UpdateFamilyDataActivity.this);
									}
								}
							} catch (JSONException e) {
								// A malformed reply is only printed, and finally still dismisses
								// the dialog.
								e.printStackTrace();
							}finally{
								pd.dismiss();
							}
						}
					} else {
						// A null reply is treated as a server error.
						pd.dismiss();
						ToastUtils.showToast(
								getString(R.string.server_error),
								UpdateFamilyDataActivity.this);
					}
					ToastUtils.quitLooperLater();
					Looper.loop();
				};
			}.start();
		}
	}
	
	/**
	 * Created on the UI thread; message 1 shows the timeout toast there.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				ToastUtils.showToast(getString(R.string.time_out),
						UpdateFamilyDataActivity.this);
			}
		}
	};

	public void showToast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

}
