/*
 * Runs the login screen: it checks that both fields are filled, shows a progress dialog and posts
 * the credentials on a worker thread through WebContentUtils.webLogin, then parses the
 * UserResponse JSON. On success it reports the measuring status, logs the user id into the push
 * TCP client and closes; finish() then writes userId, userToken and userName to the "UserLoginMsg"
 * preferences and returns them with isSuccess as the activity result. The worker thread changes
 * the dialog text or shows toasts by sending message codes 1 to 5 to handler. Three broadcast
 * receivers are registered in initView and unregistered in onDestroy: one for push login text, one
 * for sign data, and one for connectivity.
 */
package com.zenvirio.thermometer.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvirio.thermometer.R;
import com.zenvirio.thermometer.global.Constant;
import com.zenvirio.thermometer.global.PushApplication;
import com.zenvirio.thermometer.utils.NetUitls;
import com.zenvirio.thermometer.utils.ToastUtils;
import com.zenvirio.thermometer.utils.WebContentUtils;

import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描述：登录页面
 */
public class LoginActivity extends Activity implements View.OnClickListener
{

	private RelativeLayout netsetting;//没有网的控件
	private TextView txtOne, txtTwo, txtTitle;// 头文字
	private Button btnLogin, btnRegister;// 登录注册
	private EditText editUserName, editPwd;

	/**
	 * Set only by the worker thread and read in finish(), so it stays false whenever the screen
	 * closes without a successful login.
	 */
	private Boolean isSuccess = false;
	/**
	 * Together with userToken, filled from the server reply; if the screen is closed before a
	 * login, finish() still saves userId as 0 and userToken as null.
	 */
	private int userId;
	private String userToken;

	private PushApplication pushApplication;

	private boolean isConnected = false;

	private SignReceiver signReceiver;
	private LoginReceiver loginReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		initView();
	}

	private void initView()
	{
		txtOne = (TextView)findViewById(R.id.txt_one);
		txtOne.setText(R.string.back);
		txtOne.setOnClickListener(this);

		txtTitle = (TextView)findViewById(R.id.txt_tip);
		txtTitle.setText(R.string.login);

		txtTwo = (TextView)findViewById(R.id.txt_two);
		txtTwo.setVisibility(View.INVISIBLE);

		btnLogin = (Button)findViewById(R.id.btn_login);
		btnLogin.setOnClickListener(this);
		btnRegister = (Button)findViewById(R.id.btn_register);
		btnRegister.setOnClickListener(this);

		// The caller's connection flag decides whether sendMeasureStatu later sends 1 or 0, and it
		// is passed on to RegisterActivity.
		isConnected = getIntent().getBooleanExtra("isConnected", false);

		netsetting = (RelativeLayout)findViewById(R.id.rl_error_item);
		netsetting.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v) {
				// 跳转到设置网络的页面
				Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
		        startActivity(intent);
			}
		});
		editPwd = (EditText)findViewById(R.id.edit_pwd);
		// The saved password is put in before the user-name watcher is attached, so filling the
		// user name on the next line does not wipe it.
		editPwd.setText(getSharedPreferences("UserLoginMsg", MODE_PRIVATE).getString("pwd", ""));
		editUserName = (EditText)findViewById(R.id.edit_user_name);
		editUserName.setText(getSharedPreferences("UserLoginMsg", MODE_PRIVATE).getString("userName", ""));
		editUserName.addTextChangedListener(new TextWatcher()
		{

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
										int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
											int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Any edit to the user name clears the password field, so a password is never sent
				// with a different user name than the one it was typed for.
				editPwd.setText("");
			}
		});

		IntentFilter intentFilter1 = new IntentFilter();
		intentFilter1.addAction("com.alravia.push.sdk.soscloud.login");
		loginReceiver = new LoginReceiver();
		// Every receiver registered here is unregistered in onDestroy; initView runs once per
		// onCreate, so each is registered exactly once.
		this.registerReceiver(loginReceiver, intentFilter1);

		IntentFilter intentFilter2 = new IntentFilter();
		intentFilter2.addAction("com.alravia.push.sdk.soscloud.sign");
		signReceiver = new SignReceiver();
		this.registerReceiver(signReceiver, intentFilter2);
		registerBroadcastReceiver();

		pushApplication = PushApplication.getInstance();
	}

	// 注册广播接收器
	private void registerBroadcastReceiver()
	{
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		// The no-network banner netsetting is shown or hidden by connectReceiver on each
		// connectivity broadcast.
		this.registerReceiver(connectReceiver, filter);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.btn_login:
			NetUitls netUitls = new NetUitls();
			// Network availability is checked again on every tap; without a network no request or
			// dialog is started.
			if (netUitls.isNetworkAvailable(LoginActivity.this))
			{
				userLogin();
			}
			else
			{
				ToastUtils.showToast(getString(R.string.net_invalid), LoginActivity.this);
			}
			break;
		case R.id.btn_register:
			NetUitls netUitls2 = new NetUitls();
			if (netUitls2.isNetworkAvailable(LoginActivity.this))
			{
				Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
				intent.putExtra("isConnected", isConnected);
				startActivity(intent);
			}
			else
			{
				ToastUtils.showToast(getString(R.string.net_invalid), LoginActivity.this);
			}
			break;
		case R.id.txt_one:
			// The back label calls onBackPressed and then finish, so finish() still saves
			// preferences and sets the result even without a login.
			this.onBackPressed();
			this.finish();
			break;
		default:
			break;
		}
	}

	ProgressDialog pd;
	String tuiContent;
	/**
	 * Message codes sent by the worker thread: 1 and 2 change the dialog text, 3 shows the latest
	 * push text in tuiContent if both it and the dialog exist, 4 shows a server-error toast and 5
	 * a timeout toast.
	 */
	Handler handler = new Handler()
	{
		public void handleMessage(Message message)
		{
			if (message.what == 1)
			{
				pd.setMessage(getString(R.string.login_succes));
			}
			else if (message.what == 2)
			{
				pd.setMessage(getString(R.string.is_to_login_tuisong));
			}
			else if (message.what == 3)
			{
				if (tuiContent != null && pd != null)
				{
					pd.setMessage(tuiContent);
				}
			}
			else if (message.what == 4)
			{
				ToastUtils.showToast(getString(R.string.server_error), LoginActivity.this);
			}
			else if (message.what == 5)
			{
				ToastUtils.showToast(getString(R.string.time_out), LoginActivity.this);
			}
		}
	};

	/** 用户登录 */
	private void userLogin()
	{
		if (!TextUtils.isEmpty(editUserName.getText().toString()))
		{
			if (!TextUtils.isEmpty(editPwd.getText().toString()))
			{
				final String url = Constant.USER_SERVICE_IP_PORT + "/userLogin/";
				final String userName = editUserName.getText().toString();
				final String pwd = editPwd.getText().toString();

				Log.i("wsq", "登录服务器");
				pd = new ProgressDialog(LoginActivity.this);
				pd.setCanceledOnTouchOutside(false);
				pd.setCancelable(false);
				pd.setMessage(getString(R.string.logining));
				// The dialog cannot be cancelled by a tap or the back key, so it stays up until
				// one of the dismiss calls below.
				pd.show();

				new Thread()
				{
					@Override
					public void run()
					{
						// Looper.prepare gives this worker thread its own message queue, which
						// Android needs before a Toast can be created here; Looper.loop below runs
						// that queue only in the branch where a reply was parsed.
						Looper.prepare();

						WebContentUtils web = new WebContentUtils(LoginActivity.this);
						String strJson = web.webLogin(url, userName, pwd);
						// A null reply maps to message 4 and the literal reply "timeout" maps to
						// message 5; neither reaches the JSON parsing below.
						if(strJson == null)
						{
							pd.dismiss();
							handler.sendEmptyMessage(4);
						}
						else if(strJson.equals("timeout"))
						{
							pd.dismiss();
							handler.sendEmptyMessage(5);
						}
						else
						{
							try
							{
								JSONObject jsonObject = new JSONObject(strJson);
								JSONObject userResponse = jsonObject.getJSONObject("UserResponse");

								boolean isSuccessed = userResponse.getBoolean("isSuccess");
								if (isSuccessed)
								{
									JSONObject results = userResponse.getJSONObject("results");
									userId = results.getInt("userId");
									userToken = results.getString("userToken");
									isSuccess = true;
									// Sends isMeasure 1 when the caller passed isConnected true
									// and 0 otherwise; this report runs on its own thread and does
									// not hold up the login.
									if (isConnected)
									{
										sendMeasureStatu(userId, userToken, 1);
									}
									else
									{
										sendMeasureStatu(userId, userToken, 0);
									}
									// 登录成功后发通知给另一个线程
									handler.sendEmptyMessage(2);
									try
									{
										// The one-second pauses keep each dialog text on screen
										// for about a second before the next step.
										Thread.sleep(1000);
									}
									catch (InterruptedException e)
									{
										e.printStackTrace();
									}
									// The push client gets the numeric user id as a string, for
									// example userId 57 becomes "57".
									pushApplication.getSpTcpClient().login(userId + "", "soscloud");
									handler.sendEmptyMessage(3);// 此时回来来显示消息
									try
									{
										Thread.sleep(1000);
									}
									catch (InterruptedException e)
									{
										e.printStackTrace();
									}
									// finish() dismisses the dialog, saves the login data and sets
									// the result, so the caller receives isSuccess true.
									finish();
								}
								else
								{
									pd.dismiss();
									isSuccess = false;
									userResponse.getString("messageDescript");
									String messageCode = userResponse.getString("messageCode");
									try
									{
										// The server's messageCode is used as a field name in
										// R.string, so a code such as "X" shows R.string.X; if no
										// field has that name the exception is swallowed and no
										// toast appears.
										Field field = R.string.class.getField(messageCode);
										int id = field.getInt(new R.string());
										ToastUtils.showToast(getString(id), LoginActivity.this);
									}
									catch (Exception e)
									{
									}
								}
							}
							catch (JSONException e)
							{
								e.printStackTrace();
							}
							finally
							{
								// Runs after both branches and after a parse error, so the dialog
								// is gone whatever the reply contained.
								pd.dismiss();
							}

							Log.i("wsq", strJson);
							ToastUtils.quitLooperLater();
							Looper.loop();
						}
					}
				}.start();
			}
			else
			{
				showToast(getString(R.string.pwd_hint));
			}
		}
		else
		{
			showToast(getString(R.string.user_name_hint));
		}
	}

	public void sendMeasureStatu(int userId, String userToken, int isMeasure)
	{
		final int soureId = userId;
		// The user id is placed twice in the path, once as soureId and once as userId, followed by
		// the token.
		final String url = Constant.USER_SERVICE_IP_PORT + "/updateIsMeasure/" + isMeasure + "/" + soureId + "/"
							+ userId + "/" + userToken;
		Log.i("web", "测量状态url:" + url);
		new Thread()
		{
			public void run()
			{
				Looper.prepare();
				WebContentUtils contentUtils = new WebContentUtils(LoginActivity.this);
				String strJson = contentUtils.webUpdateMeasureStatu(url);
				Log.i("web", "上传测量状态:" + strJson);
				// Only a null reply is treated as a failure; any other reply is only logged.
				if (strJson == null)
				{
					showToast(getString(R.string.net_unnormal));
				}

				ToastUtils.quitLooperLater();
				Looper.loop();
			};
		}.start();

	}

	@Override
	public void finish()
	{
		if(pd != null)
		{
			pd.dismiss();
		}
		// commit() writes synchronously before the result is sent; the password is removed while
		// the user name stays, so the next login screen shows only the name.
		SharedPreferences.Editor edit = getSharedPreferences("UserLoginMsg", MODE_PRIVATE).edit();
		edit.putInt("userId", userId);
		edit.putString("userToken", userToken);
		edit.putString("userName", editUserName.getText().toString());
		edit.remove("pwd");
		edit.commit();
		Intent intent = new Intent();
		intent.putExtra("isSuccess", isSuccess);
		intent.putExtra("userName", editUserName.getText().toString());
		intent.putExtra("userId", userId);
		// The result intent carries isSuccess, userName and userId under
		// Constant.USER_LOGIN_RESULTCODE for the calling activity.
		this.setResult(Constant.USER_LOGIN_RESULTCODE, intent);
		super.finish();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The null checks pass after any normal onCreate, because initView sets all three
		// receivers.
		if (loginReceiver != null)
			unregisterReceiver(loginReceiver);
		if (signReceiver != null)
			unregisterReceiver(signReceiver);
		if (connectReceiver != null)
		{
			unregisterReceiver(connectReceiver);
		}
	}

	public class LoginReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			Bundle bundle = intent.getExtras();
			if (bundle != null)
			{
				// Stores the pushed "LoginRes" text and asks the handler to show it in the
				// progress dialog via message 3.
				tuiContent = bundle.getString("LoginRes");
				handler.sendEmptyMessage(3);
			}
		}
	}

	public class SignReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			Bundle bundle = intent.getExtras();
			if (bundle != null)
			{
				try
				{
					// 推送来的数据是一个字符串
					String string = bundle.getString("SignModel");
					// The "SignModel" extra is a JSON string; a missing or malformed value is
					// caught below, and every "type" value reaches the default branch, which does
					// nothing.
					JSONObject response = new JSONObject(string);
					// 判断推送的状态
					if (response.has("type"))
					{
						int type = response.getInt("type");
						switch (type)
						{
						default:
							break;
						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	BroadcastReceiver connectReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			NetUitls netUitls = new NetUitls();
			if (netUitls.isNetworkAvailable(context))
			{
				// Connected hides the banner, disconnected shows it; tapping the banner opens the
				// system Wi-Fi settings.
				netsetting.setVisibility(View.GONE);
			}
			else
			{
				netsetting.setVisibility(View.VISIBLE);
			}
		}
	};
	
	/** 描述：Toast提醒 */
	public void showToast(String str)
	{
		Toast.makeText(LoginActivity.this, str, Toast.LENGTH_SHORT).show();
	}

}
