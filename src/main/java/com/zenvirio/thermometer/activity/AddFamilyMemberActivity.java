/*
 * Collects a family member's name and info and submits them to the family service for the
 * signed-in user. A progress dialog stays up while a worker thread waits for the reply. Confirm
 * first requires network access, then commit() checks the login flag and the fields and builds the
 * request URL from the stored user id and token. On success the activity returns result code
 * UPDATE_FAMILY and closes. On failure the server's message code is mapped to a local string
 * resource when one matches, and otherwise the server's description text is shown.
 */
package com.zenvirio.thermometer.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvirio.thermometer.R;
import com.zenvirio.thermometer.entity.AddFamilyMemberMsg;
import com.zenvirio.thermometer.global.Constant;
import com.zenvirio.thermometer.utils.NetUitls;
import com.zenvirio.thermometer.utils.ToastUtils;
import com.zenvirio.thermometer.utils.WebContentUtils;

import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 添加家庭成员
 * 
 */
public class AddFamilyMemberActivity extends Activity implements OnClickListener {

	private TextView txtOne;
	private TextView txtTwo;
	private TextView txtTitle;
	private EditText editFamilyName;
	private EditText editInfo;
	private Button btnConfirm;
	ProgressDialog pd;
	/**
	 * This is the result code handed back to the caller when a member is added.
	 */
	int UPDATE_FAMILY = 100;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_family_member);
		initView();
	}

	private void initView() {

		this.txtOne = (TextView) this.findViewById(R.id.txt_one);
		this.txtOne.setText(R.string.txt_back);
		this.txtOne.setOnClickListener(this);

		this.txtTitle = (TextView) this.findViewById(R.id.txt_tip);
		this.txtTitle.setText(R.string.add_family_member);

		this.txtTwo = (TextView) this.findViewById(R.id.txt_two);
		this.txtTwo.setVisibility(View.INVISIBLE);
		this.btnConfirm = (Button) this.findViewById(R.id.btn_confirm);
		this.btnConfirm.setOnClickListener(this);
		editFamilyName = (EditText) this.findViewById(R.id.edit_family_name);
		editInfo = (EditText) this.findViewById(R.id.edit_info);
		// This only warns; commit() repeats the login check and refuses to submit.
		if (getSharedPreferences("UserIsLogin", Context.MODE_PRIVATE).getInt("isLogin", 0) != 1) {
			ToastUtils.showToast(this.getString(R.string.p_login), this);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.txt_one:
			this.onBackPressed();
			this.finish();
			break;
		case R.id.btn_confirm:
			// Network availability is checked before commit(), so an offline user never reaches
			// the login or field checks.
			if (new NetUitls().isNetworkAvailable(AddFamilyMemberActivity.this)) {
				this.commit();
			} else {
				ToastUtils.showToast(this.getString(R.string.net_invalid), this);
			}

			break;

		default:
			break;
		}

	}

	private void commit() {
		if (getSharedPreferences("UserIsLogin", Context.MODE_PRIVATE).getInt("isLogin", 0) != 1) {
			ToastUtils.showToast(this.getString(R.string.p_login), this);
		} else if (TextUtils.isEmpty(this.editFamilyName.getText().toString().trim())) {
			this.showToast(this.getString(R.string.family_name_hint));
		} else if (TextUtils.isEmpty(this.editInfo.getText().toString().trim())) {
			this.showToast(this.getString(R.string.info_hint));
		} else {
			final AddFamilyMemberMsg addFamilyMemberMsg = new AddFamilyMemberMsg();

			addFamilyMemberMsg.setFamilyName(this.editFamilyName.getText().toString());
			addFamilyMemberMsg.setInfo(this.editInfo.getText().toString());
			final int userId = getSharedPreferences("UserLoginMsg", Context.MODE_PRIVATE).getInt(
					"userId", 0);

			String userToken = getSharedPreferences("UserLoginMsg", Context.MODE_PRIVATE)
					.getString("userToken", "");
			final String url = Constant.FAMILY_SERVICE_IP_PORT + "/addFamilyMember/" + userId + "/"
					+ userToken;
			// The dialog can't be dismissed by outside taps, and each reply path below dismisses
			// it: timeout, null reply, and the finally block after parsing.
			pd = new ProgressDialog(this);
			pd.setCanceledOnTouchOutside(false);
			pd.setMessage(this.getString(R.string.commit_data));
			pd.show();
			new Thread() {
				@Override
				public void run() {
					Looper.prepare();
					String strJson = new WebContentUtils(AddFamilyMemberActivity.this)
							.webAddFamilyMember(url, addFamilyMemberMsg);
					// 日志中不输出用户令牌
					Log.d("web", "添加成员的url:" + Constant.FAMILY_SERVICE_IP_PORT
							+ "/addFamilyMember/" + userId);
					Log.i("web", "添加家庭成员:" + strJson);
					if (strJson != null) {
						// The literal "timeout" is a sentinel reply from WebContentUtils, so it is
						// checked before any JSON parsing.
						if (strJson.equals("timeout")) {
							pd.dismiss();
							ToastUtils.showToast(getString(R.string.time_out),
									AddFamilyMemberActivity.this);
						} else {
							try {
								JSONObject object = new JSONObject(strJson)
										.getJSONObject("FamilyResponse");
								boolean flag = object.getBoolean("isSuccess");
								if (flag) {
									// showToast runs on the worker thread, which works because
									// Looper.prepare() was called at the start of run().
									showToast(getString(R.string.add_member_success));

									setResult(UPDATE_FAMILY);
									finish();
								} else {
									String msgDescript = object.getString("messageDescript");
									String msgCode = object.getString("messageCode");
									try {
										// Reflection looks up an R.string field named exactly as
										// messageCode; if none exists or the lookup fails, the
										// catch shows messageDescript instead. The instance passed
										// to getInt is ignored because the field is static.
										Field field = R.string.class.getField(msgCode);
										int resId = field.getInt(new R.string());
										ToastUtils.showToast(
												AddFamilyMemberActivity.this.getString(resId), AddFamilyMemberActivity.this);
									} catch (Exception e) {
										ToastUtils.showToast(msgDescript, AddFamilyMemberActivity.this);
									}
								}

							} catch (JSONException e) {
								// A malformed reply shows no message, though the finally block
								// still dismisses the dialog.
								e.printStackTrace();
							} finally {
								pd.dismiss();
							}
						}
					} else {
						pd.dismiss();
						showToast(AddFamilyMemberActivity.this
								.getString(R.string.server_error));
					}

					// quitLooperLater is called before loop() because loop() blocks this thread
					// until the looper quits.
					ToastUtils.quitLooperLater();
					Looper.loop();
				}

			}.start();
		}
	}


	/**
	 * 显示Toast通知
	 * 
	 * @param msg
	 *            通知内容
	 */
	public void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

}
