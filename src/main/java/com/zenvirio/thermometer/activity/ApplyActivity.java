/*
 * Lists the logged-in user's member applications. initView checks the login flag and the network,
 * then getAllApply shows a progress dialog and fetches JSON on a new thread. initApply parses the
 * reply on that same thread into applyEntities. The main-thread handler then binds that list to
 * the ListView on message 1, or shows a timeout toast on message 2. The dialog pd is created
 * before the thread starts and is dismissed on each exit path of the fetch.
 */
package com.zenvirio.thermometer.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvirio.thermometer.R;
import com.zenvirio.thermometer.adapter.ApplyAdapter;
import com.zenvirio.thermometer.entity.ApplyEntity;
import com.zenvirio.thermometer.global.Constant;
import com.zenvirio.thermometer.utils.NetUitls;
import com.zenvirio.thermometer.utils.ToastUtils;
import com.zenvirio.thermometer.utils.WebContentUtils;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的申请
 */
public class ApplyActivity extends Activity implements android.view.View.OnClickListener {

	private TextView txtTitle;
	private TextView txtOne;
	private TextView txtTwo;

	private ListView listApply;

	/**
	 * Filled by initApply on the worker thread and read by the handler when it builds the adapter;
	 * this class only adds to it and never clears it.
	 */
	List<ApplyEntity> applyEntities = new ArrayList<ApplyEntity>();

	ProgressDialog pd;

	ApplyAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_apply);
		initView();
	}

	private void initView() {
		txtOne = (TextView) findViewById(R.id.txt_one);
		txtOne.setText(R.string.txt_back);
		txtOne.setOnClickListener(this);
		txtTitle = (TextView) findViewById(R.id.txt_tip);
		txtTitle.setText(R.string.apply);
		txtTwo = (TextView) findViewById(R.id.txt_two);
		txtTwo.setVisibility(View.INVISIBLE);

		listApply = (ListView) findViewById(R.id.list_apply);

		NetUitls netUitls = new NetUitls();
		SharedPreferences sis = getSharedPreferences("UserIsLogin", Context.MODE_PRIVATE);
		// The fetch runs only when the "isLogin" preference is exactly 1; a missing value reads as
		// 0 and shows the login prompt instead.
		int isLogin = sis.getInt("isLogin", 0);
		if (isLogin == 1) {
			if (netUitls.isNetworkAvailable(this)) {
				getAllApply();
			} else {
				ToastUtils.showToast(getString(R.string.net_invalid), this);
			}
		} else {
			ToastUtils.showToast(getString(R.string.p_login), this);
		}

	}

	private void getAllApply() {
		SharedPreferences sharedPreferences = getSharedPreferences("UserLoginMsg", Context.MODE_PRIVATE);
		final int userId = sharedPreferences.getInt("userId", 0);
		String userToken = getSharedPreferences("UserLoginMsg", Context.MODE_PRIVATE).getString("userToken", "");
		// Missing preferences fall back to 0 and "", so userId 42 with token "abc" gives
		// ".../getMemberApply/42/abc", while no saved login gives ".../getMemberApply/0/".
		final String url = Constant.FAMILY_SERVICE_IP_PORT + "/getMemberApply" + "/" + userId + "/" + userToken;

		pd = new ProgressDialog(this);
		pd.setCanceledOnTouchOutside(false);
		pd.setMessage(getString(R.string.get_data));
		pd.show();

		new Thread() {
			public void run() {
				// Preparing a looper lets this worker thread create toasts; Looper.loop at the end
				// blocks until that looper quits, which is why quitLooperLater is called just
				// before it.
				Looper.prepare();
				String strJson = new WebContentUtils(ApplyActivity.this).webAllApply(url);
				Log.i("web", "申请:" + strJson);
				if (strJson != null) {
					// The timeout path returns before the looper runs, so its toast is sent to the
					// main-thread handler as message 2 instead.
					if (strJson.equals("timeout")) {
						pd.dismiss();
						handler.sendEmptyMessage(2);
						return;
					} else {
						initApply(strJson);
					}
				} else {
					pd.dismiss();
					showToast(getString(R.string.server_error));
				}
				ToastUtils.quitLooperLater();
				Looper.loop();
			};
		}.start();

	}

	/**
	 * Created on the main thread, so the adapter binding and the timeout toast happen there; only
	 * message codes 1 and 2 are acted on.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				adapter = new ApplyAdapter(ApplyActivity.this, applyEntities);
				listApply.setAdapter(adapter);
			} else if (msg.what == 2) {
				ToastUtils.showToast(getString(R.string.time_out), ApplyActivity.this);
			}
		}

	};

	@SuppressLint("SimpleDateFormat")
	protected void initApply(String strJson) {
		try {
			JSONObject jsonObject = new JSONObject(strJson);
			JSONObject jsonObject2 = jsonObject.getJSONObject("FamilyResponse");
			boolean successState = jsonObject2.getBoolean("isSuccess");
			if (successState) {
				JSONArray jsonArray = jsonObject2.getJSONArray("results");
				for (int i = 0; i < jsonArray.length(); i++) {
					ApplyEntity applyEntity = new ApplyEntity();
					applyEntity.setCreateBy(jsonArray.getJSONObject(i).getInt("createBy"));
					// createTime is epoch milliseconds held as a string. Formatting uses the
					// device's default time zone, so "86400000" becomes "19700102" under UTC.
					long time = Long.parseLong(jsonArray.getJSONObject(i).getString("createTime"));
					SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
					Date date = new Date(time);
					applyEntity.setCreateTime(simpleDateFormat.format(date));
					applyEntity.setFamilyName(jsonArray.getJSONObject(i).getString("familyName"));
					applyEntity.setMemberId(jsonArray.getJSONObject(i).getInt("memberId"));
					applyEntity.setUserName(jsonArray.getJSONObject(i).getJSONObject("user").getString("userName"));
					applyEntities.add(applyEntity);
				}
				handler.sendEmptyMessage(1);
				Log.i("web", "数据条数" + applyEntities.size());
			} else {
				showToast(getString(R.string.get_data_fail));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Log.i("web", "Json解析出错");
			try {
				JSONObject jsonObject2 = new JSONObject(strJson);
				JSONObject jsonObject3 = jsonObject2.getJSONObject("FamilyResponse");
				boolean successState = jsonObject3.getBoolean("isSuccess");
				if (successState) {
					JSONObject jsonObject4 = jsonObject3.getJSONObject("results");
					ApplyEntity applyEntity = new ApplyEntity();
					applyEntity.setCreateBy(jsonObject4.getInt("createBy"));
					long time = Long.parseLong(jsonObject4.getString("createTime"));
					SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
					Date date = new Date(time);
					applyEntity.setCreateTime(simpleDateFormat.format(date));
					applyEntity.setFamilyName(jsonObject4.getString("familyName"));
					applyEntity.setMemberId(jsonObject4.getInt("memberId"));
					applyEntity.setUserName(jsonObject4.getJSONObject("user").getString("userName"));
					applyEntities.add(applyEntity);
					handler.sendEmptyMessage(1);
					Log.i("web", "数据条数" + applyEntities.size());
				} else {
					String strError = jsonObject3.getString("messageDescript");
					String code = jsonObject3.getString("messageCode");
					try {
						Field field = R.string.class.getField(code);
						int strId = field.getInt(new R.string());
						ToastUtils.showToast(getString(strId), ApplyActivity.this);
					} catch (Exception e2) {
					}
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
		case R.id.txt_one:
			onBackPressed();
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
