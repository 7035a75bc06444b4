/*
 * Registers a new account and then signs the user in automatically. The user name, password,
 * mobile number and three radio-group choices are posted to the user service's register endpoint
 * on a worker thread. On success, userLogin posts the same credentials to the login endpoint on a
 * second worker thread. A successful login then reports the measurement status, logs in to the TCP
 * push client and opens MainActivity. The worker threads share the progress dialog pd and update
 * it through handler, which runs on the main thread. Every exit goes through the overridden
 * finish, which saves the login data and returns it as the activity result.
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
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvirio.thermometer.R;
import com.zenvirio.thermometer.entity.RegisterMessage;
import com.zenvirio.thermometer.global.Constant;
import com.zenvirio.thermometer.global.PushApplication;
import com.zenvirio.thermometer.utils.NetUitls;
import com.zenvirio.thermometer.utils.ToastUtils;
import com.zenvirio.thermometer.utils.WebContentUtils;

import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends Activity implements View.OnClickListener {
	
	private EditText editUserName;
	private EditText editPwd;
	private EditText editMobil;
	
	private RadioGroup radioGroupStatus;
	private RadioGroup radioGroupUserType;
	private RadioGroup radioGroupOpen;
	
	/**
	 * These are static, so they start at 0 when no radio button has been changed, and they keep
	 * their last values across instances of this activity within the same process.
	 */
	private static int status;//用户状态
	private static int userType;//用户类型
	private static int isOpen;//是否测量
	
	private Button btnConfirm;
	
	private TextView txtTitle;
	private TextView txtOne;
	private TextView txtTwo;
	
	private LoginReceiver loginReceiver;
	private SignReceiver signReceiver;
	
	/**
	 * Set to true only after a successful login; finish passes it both in the result intent and to
	 * MainActivity.
	 */
	private Boolean isSuccess = false;
	
	private int userId;
	
	private String userToken;
	
	/**
	 * Taken from the launching intent's "isConnected" extra; after login it decides whether
	 * measurement status 1 or 0 is uploaded.
	 */
	private boolean isConnected = false;
	
	/**
	 * 用户状态
	 */
	RadioGroup.OnCheckedChangeListener statusCheckChange = new RadioGroup.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Maps the two status buttons to 0 and 1; any other id leaves the previous value
			// unchanged.
			switch (checkedId) {
			case R.id.radio_status_one:
				status = 0;
				break;
			case R.id.radio_status_two:
				status = 1;
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * 用户类型
	 */
	RadioGroup.OnCheckedChangeListener userTypeCheckChange = new RadioGroup.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Maps the four type buttons in order to 0 through 3.
			switch (checkedId) {
			case R.id.radio_usertype_one:
				userType = 0;
				break;
			case R.id.radio_usertype_two:
				userType = 1;
				break;
			case R.id.radio_usertype_three:
				userType = 2;
				break;
			case R.id.radio_usertype_four:
				userType = 3;
				break;
			default:
				break;
			}
		}
	};
	
	RadioGroup.OnCheckedChangeListener openCheckChange = new RadioGroup.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Note the inverted mapping: the "open" button stores 0 and the "no open" button
			// stores 1.
			switch (checkedId) {
			case R.id.radio_open:
				isOpen = 0;
				break;
			case R.id.radio_no_open:
				isOpen = 1;
				break;
			default:
				break;
			}
		}
	};
	
	
	/**
	 * Created on the main thread, so its messages run there. Worker threads use it to touch the
	 * UI: 1 shows the timeout toast, 2 shows the registered hint and 3 shows the logging-in hint
	 * in pd.
	 */
	Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				ToastUtils.showToast(getString(R.string.time_out), RegisterActivity.this);
			}else if(msg.what == 2){
				pd.setMessage(getString(R.string.register_hint1));
			}else if(msg.what == 3){
				pd.setMessage(getString(R.string.register_hint2));
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		
		initView();
	}
	
	@Override
	protected void onDestroy() {
		// Each receiver is unregistered only if it was created, which covers a destroy that
		// happens before initView has registered them.
		if(loginReceiver != null){
			unregisterReceiver(loginReceiver);
		}
		if(signReceiver != null){
			unregisterReceiver(signReceiver);
		}
		super.onDestroy();
	}

	private void initView(){
		
		txtOne = (TextView)findViewById(R.id.txt_one);
		txtOne.setText(R.string.txt_back);
		txtOne.setOnClickListener(this);
		
		txtTitle = (TextView)findViewById(R.id.txt_tip);
		txtTitle.setText(R.string.register);
		
		txtTwo = (TextView)findViewById(R.id.txt_two);
		txtTwo.setVisibility(View.INVISIBLE);
		
		editUserName = (EditText)findViewById(R.id.edit_user_name);
		editPwd = (EditText)findViewById(R.id.edit_pwd);
		editMobil = (EditText)findViewById(R.id.edit_mobil);
		
		radioGroupStatus = (RadioGroup)findViewById(R.id.radioGroup_status);
		radioGroupStatus.setOnCheckedChangeListener(statusCheckChange);
		
		radioGroupUserType = (RadioGroup)findViewById(R.id.radioGroup_userType);
		radioGroupUserType.setOnCheckedChangeListener(userTypeCheckChange);
		
		radioGroupOpen = (RadioGroup)findViewById(R.id.radioGroup_open);
		radioGroupOpen.setOnCheckedChangeListener(openCheckChange);
		
		btnConfirm = (Button)findViewById(R.id.btn_confirm);
		btnConfirm.setOnClickListener(this);
		
		isConnected = getIntent().getBooleanExtra("isConnected", false);
		
		IntentFilter intentFilter1 = new IntentFilter();
		// The two broadcast actions are listened for only while this activity is alive; each
		// receiver turns the broadcast extras into a toast.
		intentFilter1.addAction("com.alravia.push.sdk.soscloud.login"); 
		loginReceiver = new LoginReceiver();
		registerReceiver(loginReceiver,intentFilter1); 
		
		IntentFilter intentFilter2 = new IntentFilter();
		intentFilter2.addAction("com.alravia.push.sdk.soscloud.sign"); 
		signReceiver = new SignReceiver();
		registerReceiver(signReceiver,intentFilter2);
		
		// The application singleton supplies the TCP client that userLogin signs in through after
		// a successful web login.
		pushApplication = PushApplication.getInstance();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_confirm:
			// Registration is attempted only when a network is available; otherwise a toast is
			// shown and nothing is sent.
			if(new NetUitls().isNetworkAvailable(this)){
				userRegister();
			}else{
				ToastUtils.showToast(getString(R.string.net_invalid), this);
			}
			break;
		case R.id.txt_one:
			// Both calls end in the overridden finish, so the back label still saves preferences
			// and sets the result.
			onBackPressed();
			finish();
			break;
		}
	}
	
	/**
	 * 注册用户
	 */
	private void userRegister() {
		// Fields are checked in order and only the first empty one is reported; a value made only
		// of spaces counts as empty.
		if(TextUtils.isEmpty(editUserName.getText().toString().trim())){
			showToast(getString(R.string.user_name_hint));
		}else if(TextUtils.isEmpty(editPwd.getText().toString().trim())){
			showToast(getString(R.string.pwd_hint));
		}else if(TextUtils.isEmpty(editMobil.getText().toString().trim())){
			showToast(getString(R.string.phone_hint));
		}else{
			final RegisterMessage message = new RegisterMessage();
			// The check above trims, but the untrimmed text is what gets sent.
			message.setUserName(editUserName.getText().toString());
			message.setPwd(editPwd.getText().toString());
			message.setMobil(editMobil.getText().toString());
			message.setStatus(status);
			message.setUserType(userType);
			message.setIsopen(isOpen);
			String url = Constant.USER_SERVICE_IP_PORT + "/register/";// 注册地址
			// pd is created here before the thread starts, because the worker thread and userLogin
			// dismiss or update it.
			pd = new ProgressDialog(this);
			pd.setCanceledOnTouchOutside(false); // 设置不能取消
			pd.setCancelable(false);
			pd.setMessage(getString(R.string.commit_data));
			pd.show();
			new Thread(){
				public void run() {
					// Preparing a Looper lets toasts be shown directly from this worker thread;
					// quitLooperLater and loop at the end keep it running until it is stopped.
					Looper.prepare();
					String jsonContent = new WebContentUtils(RegisterActivity.this).webRegister(url,message);
					if (jsonContent != null) {// 返回json数据
						// The web helper returns the literal "timeout" on timeout and null on
						// failure; any other string is parsed as the JSON response.
						if (jsonContent.equals("timeout")) {
							pd.dismiss();
							handler.sendEmptyMessage(1);
							return;
						}else{  
							try {
								JSONObject respObj = new JSONObject(jsonContent);
								JSONObject userResponse = respObj.getJSONObject("UserResponse");
								Boolean flag = userResponse.getBoolean("isSuccess");
								if (flag){
									// On success the hint is shown, then the thread sleeps 2 s so
									// the user can read it before userLogin starts the login.
									handler.sendEmptyMessage(2);
									//延时用来提示用户
									try {
										Thread.sleep(2000);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									//自动登录
									userLogin();
								}else {
									pd.dismiss();
									userResponse.getString("messageDescript");
									String msgCode = userResponse.getString("messageCode");
									
									try {  
						                 // The server's messageCode is used as the name of a
						                 // string resource; for example, a code named "xyz" with
						                 // no matching resource throws, the exception is caught,
						                 // and no toast is shown.
						                 Field field = R.string.class.getField(msgCode);  
						                 int resId = field.getInt(new R.string());  
						                 ToastUtils.showToast(getString(resId),RegisterActivity.this);  
						            } catch (Exception e) {  
						            }  
								}
							} catch (JSONException e) {
								// Malformed JSON or a missing "UserResponse" or "isSuccess" key
								// ends here with a server-error toast.
								e.printStackTrace();
								pd.dismiss();
								ToastUtils.showToast(getString(R.string.server_error),RegisterActivity.this);
							}
						}
					}else{
						pd.dismiss();
						ToastUtils.showToast(getString(R.string.server_error),RegisterActivity.this);
					}
					
					ToastUtils.quitLooperLater();
					Looper.loop();
				};
			}.start();
		}
	}

	private PushApplication pushApplication;
	ProgressDialog pd;
	
	
	/**
	 * 用户登录
	 */
	private void userLogin(){
		// Repeats the empty checks without trimming, so a value made only of spaces passes here.
		if(!TextUtils.isEmpty(editUserName.getText().toString())){
			if(!TextUtils.isEmpty(editPwd.getText().toString())){
				//web服务器登录
				String url = Constant.USER_SERVICE_IP_PORT + "/userLogin/";
				final String userName = editUserName.getText().toString();
				final String pwd = editPwd.getText().toString();
				Log.i("wsq", "登录服务器");
				new Thread(){
					public void run() {
						Looper.prepare();
						// Uses the same null and "timeout" convention as webRegister.
						String strJson = new WebContentUtils(RegisterActivity.this).webLogin(url,userName,pwd);
						if (strJson == null) {
							pd.dismiss();
							showToast(getString(R.string.get_data_fail));
						} else if (strJson.equals("timeout")) {
							pd.dismiss();
							handler.sendEmptyMessage(1);
						} else {
							try {
								JSONObject respObj = new JSONObject(strJson);
								JSONObject obj = respObj.getJSONObject("UserResponse");
								boolean flag = obj.getBoolean("isSuccess");
								if(flag){
									handler.sendEmptyMessage(3);
									//延时用来提示用户
									try {
										Thread.sleep(2000);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									JSONObject results = obj.getJSONObject("results");
									// userId and userToken are stored in fields so that finish can
									// save them to preferences and return them in its result.
									userId = results.getInt("userId");
									userToken = results.getString("userToken");
									
									isSuccess = true;
									//上传测量状态
									if (isConnected) {
										sendMeasureStatu(userId, userToken, 1);
									}else {
										sendMeasureStatu(userId, userToken, 0);
									}
								  //TCP服务器登录
									pushApplication.getSpTcpClient().login(userId+"", "soscloud");
									// MainActivity receives the same three values that finish also
									// puts into this activity's result.
									Intent intent = new Intent(RegisterActivity.this,MainActivity.class);
									intent.putExtra("isSuccess", isSuccess);
									intent.putExtra("userName", editUserName.getText().toString());
									intent.putExtra("userId", userId);
									startActivity(intent);
									finish();
								}else{
									obj.getString("messageDescript");
									String msgCode = obj.getString("messageCode");
									try {  
						                 Field field = R.string.class.getField(msgCode);  
						                 int resId = field.getInt(new R.string());  
						                 ToastUtils.showToast(getString(resId),RegisterActivity.this);  
						            } catch (Exception e) {  
						            }  
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}finally{
								// pd is dismissed whether parsing succeeds or fails; on a
								// successful login finish has already dismissed it once.
								pd.dismiss();
							}
						}
						ToastUtils.quitLooperLater();
						Looper.loop();
					};
				}.start();
			}else{
				showToast(getString(R.string.pwd_hint));
			}
		}else{
			showToast(getString(R.string.user_name_hint));
		}
	}
	
	@Override
	public void finish() {
		// pd is null when the user leaves before any register attempt.
		if(pd != null){
			pd.dismiss();
		}
		
		// Runs on every exit, not only after a login, so without a login userId is saved as 0 and
		// userToken as null. commit writes synchronously before the activity closes.
		SharedPreferences userLoginMsg = getSharedPreferences("UserLoginMsg", MODE_PRIVATE);
		SharedPreferences.Editor edit = userLoginMsg.edit();
		edit.putInt("userId", userId);
		edit.putString("userToken", userToken);
		edit.putString("userName", editUserName.getText().toString());
		// Any previously saved "pwd" entry is cleared; this activity never stores the password.
		edit.remove("pwd");
		edit.commit();
		
		Intent intent = new Intent();
		intent.putExtra("isSuccess", isSuccess);
		intent.putExtra("userName", editUserName.getText().toString());
		intent.putExtra("userId", userId);
		// The caller reads isSuccess, userName and userId from this result to decide whether the
		// login succeeded.
		setResult(Constant.USER_LOGIN_RESULTCODE, intent);
		super.finish();
	}
	
	/**
	 * 显示Toast信息
	 * @param message
	 */
	public void showToast(String message) {
		  Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}
	
	public class LoginReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			if(bundle != null){
				// Shows the "LoginRes" extra as it arrives.
				String content = bundle.getString("LoginRes");
				showToast(content);
			}
		}
	}
	
	public class SignReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			if(bundle != null){
				JSONObject response = null;
				try {
					response = new JSONObject(bundle.getString("SignModel"));
					// "SignModel" is parsed as JSON; only type 0 does anything, showing the
					// "temperature" value as a toast.
					if (response.has("type")) {
						int type = response.getInt("type");

						switch (type) {
						case 0:
							showToast(response.getString("temperature"));
							break;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * 上传测量状态
	 * @param userId
	 * @param userToken
	 * @param isMeasure
	 */
	//反馈测量
	public void sendMeasureStatu(int userId,String userToken,int isMeasure) {
		int soureId = userId;
		// The source id is the user's own id, so the id appears twice. Example: isMeasure 1 and
		// userId 42 give /updateIsMeasure/1/42/42/ followed by the token.
		String url = Constant.USER_SERVICE_IP_PORT+"/updateIsMeasure/"+isMeasure+"/"+soureId+"/"+userId+"/"+userToken;
		// 日志中不输出userToken
		Log.i("web", "测量状态url:"+Constant.USER_SERVICE_IP_PORT+"/updateIsMeasure/"+isMeasure+"/"+soureId+"/"+userId);
		new Thread() {
			public void run() {
				Looper.prepare();
				String strJson = new WebContentUtils(RegisterActivity.this).webUpdateMeasureStatu(url);
				Log.i("web", "上传测量状态:"+strJson);
				// A timeout is reported through handler; a null result shows a network toast from
				// this thread's looper; any other response is only logged.
				if (strJson != null) {
					if (strJson.equals("timeout")) {
						handler.sendEmptyMessage(1);
						return;
					}
				} else {
					showToast(getString(R.string.net_unnormal));
				}
				ToastUtils.quitLooperLater();
				Looper.loop();
			}
		}.start();
	}
}
