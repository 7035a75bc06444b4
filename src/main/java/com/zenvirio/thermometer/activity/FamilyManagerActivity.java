/*
 * Shows the signed-in user's families in a pull-to-refresh list, with a search box that filters
 * them by name and buttons that open screens to create a family, join one, or view applications.
 * getMyFamily builds a request URL from the stored user id and token and fetches it on a worker
 * thread; initMyfamily parses the JSON there and posts the parsed list to the main-thread handler
 * as message 1, which replaces the shared families list and rebuilds the adapter. Message 2 ends a
 * refresh without new data, and message 3 shows a timeout toast. Child screens started for result
 * trigger a reload when they return UPDATE_FAMILY. A connectivity receiver, registered in onCreate
 * and unregistered in onDestroy, shows or hides the network-settings row.
 */
package com.zenvirio.thermometer.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvirio.thermometer.R;
import com.zenvirio.thermometer.adapter.FamilyAdapter;
import com.zenvirio.thermometer.entity.FamilyEntity;
import com.zenvirio.thermometer.global.Constant;
import com.zenvirio.thermometer.utils.NetUitls;
import com.zenvirio.thermometer.utils.TimeUtils;
import com.zenvirio.thermometer.utils.ToastUtils;
import com.zenvirio.thermometer.utils.WebContentUtils;
import com.zenvirio.thermometer.widget.ListViewForScrollView;
import com.zenvirio.thermometer.widget.pulltofresh.PullToRefreshBase;
import com.zenvirio.thermometer.widget.pulltofresh.PullToRefreshScrollView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FamilyManagerActivity extends Activity implements View.OnClickListener {

	private TextView txtOne, txtTwo, txtTitle;
	Button btnInviteMsg;
	Button btnJionFamily;
	private ListViewForScrollView listMyFamily;
	private RelativeLayout netsetting;
	private EditText editQuery;
	private ImageButton clearSeacrh;
	List<FamilyEntity> families;
	FamilyAdapter familyAdapter;
	ProgressDialog pd;
	/**
	 * Result code that child screens return to ask for a reload; onActivityResult checks it for
	 * each of the three request codes below.
	 */
	int UPDATE_FAMILY=100;
	/**
	 * These request codes are passed to startActivityForResult and matched again in
	 * onActivityResult.
	 */
	public static int FAMILY_MEMBER=63;//进入家庭成员界面
	public static int CREATE_FAMILY=64;//进入创建家庭界面
	public static int JOIN_FAMILY=65;//进入加入家庭界面
	
	private PullToRefreshScrollView pullRefreshScrollView;
	/**
	 * True while a pull-triggered load runs, so getMyFamily skips the progress dialog; it is reset
	 * by message 2, by the finally block in initMyfamily and by the listener's early exits.
	 */
	boolean isPullToRefresh=false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_family_manager);
		initView(); 
		registerBroadcastReceiver();
	}
	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate, which must have run before this.
		unregisterReceiver(connectReceiver);
		super.onDestroy();
	}
	private void initView() {
		
		txtOne = (TextView) findViewById(R.id.txt_one);
		txtOne.setText(R.string.txt_back);
		txtOne.setOnClickListener(this);

		txtTitle = (TextView) findViewById(R.id.txt_tip);
		txtTitle.setText(R.string.btn_family_manager);

		txtTwo = (TextView) findViewById(R.id.txt_two);
		txtTwo.setText(R.string.create);
		txtTwo.setOnClickListener(this);
		
		netsetting = (RelativeLayout) findViewById(R.id.rl_error_item);
		netsetting.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 跳转到无线网络设置界面
				Intent intent = new Intent(
						android.provider.Settings.ACTION_WIFI_SETTINGS);
				startActivity(intent);
			}
		});
		clearSeacrh = (ImageButton) findViewById(R.id.search_clear);
		editQuery = (EditText) findViewById(R.id.query);
		clearSeacrh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				editQuery.getText().clear();
			}
		});

		editQuery.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Filtering builds a new adapter over a temporary list and leaves families
				// untouched, so clearing the query can redraw the full list. Pattern.quote makes
				// the text literal and find() matches it anywhere, case-sensitively: "Ho" matches
				// "Home" and "My Home" but not "house".
				if (s.length() > 0) {
					clearSeacrh.setVisibility(View.VISIBLE);
					Pattern p = Pattern.compile(Pattern.quote(s.toString()));
					Matcher matcher;
					List<FamilyEntity> temp = new ArrayList<FamilyEntity>();
					for (int i = 0; i < families.size(); i++) {
						matcher = p.matcher(families.get(i).getFamilyName());
						if (matcher.find()) {
							temp.add(families.get(i));
						}
					}
					familyAdapter = new FamilyAdapter(FamilyManagerActivity.this,
							temp);
					listMyFamily.setAdapter(familyAdapter);
				} else {
					clearSeacrh.setVisibility(View.INVISIBLE);
					// Message 1 with no object keeps families as it is and only rebuilds the
					// adapter over the full list.
					handler.sendEmptyMessage(1);
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		
		btnInviteMsg = (Button) findViewById(R.id.btn_invite_msg);
		btnInviteMsg.setOnClickListener(this);
		
		btnJionFamily = (Button) findViewById(R.id.btn_join_family);
		btnJionFamily.setOnClickListener(this);
		
		listMyFamily = (ListViewForScrollView) findViewById(R.id.list_myfamily);
		listMyFamily.setOnItemClickListener(itemClickListener);
		families = new ArrayList<FamilyEntity>();
		
		// The login flag is an int in the "UserIsLogin" preferences, where 1 means signed in. If
		// the user is signed in but offline, nothing is loaded and no message is shown.
		int isLogin=getSharedPreferences("UserIsLogin", Context.MODE_PRIVATE).getInt("isLogin", 0);
		if(isLogin==1){
			boolean isAvailable = new NetUitls().isNetworkAvailable(FamilyManagerActivity.this);
			if (isAvailable) {
				getMyFamily();
				}
			}else{
				showToast(getString(R.string.p_login));
			}
		
		pullRefreshScrollView=(PullToRefreshScrollView) findViewById(R.id.refreshable_view);
		pullRefreshScrollView.getLoadingLayoutProxy().setPullLabel(getString(R.string.pull_to_refresh));
		pullRefreshScrollView.getLoadingLayoutProxy().setRefreshingLabel(getString(R.string.refreshing));
		pullRefreshScrollView.getLoadingLayoutProxy().setReleaseLabel(getString(R.string.release_to_refresh));
		// PULL_FROM_START means only pulling down from the top starts a refresh.
		pullRefreshScrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		pullRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				
				int isLogin=getSharedPreferences("UserIsLogin", Context.MODE_PRIVATE).getInt("isLogin", 0);
				// When the user is signed out, the refresh ends at once, with no request.
				if(isLogin==0){
					pullRefreshScrollView.onRefreshComplete();
					isPullToRefresh=false;
					listMyFamily.setEnabled(true);
				}else{
					
					Log.i("wsq", "刷新成功");
					isPullToRefresh=true;
					// Disabling the list keeps items from being tapped while the load runs.
					// Message 1, message 2 or the offline branch below enables it again.
					listMyFamily.setEnabled(false);
					boolean isAvailable = new NetUitls().isNetworkAvailable(FamilyManagerActivity.this);
					if (isAvailable) {
						getMyFamily();
					}else{
						ToastUtils.showToast(getString(R.string.net_invalid), FamilyManagerActivity.this);
						isPullToRefresh=false;
						listMyFamily.setEnabled(true);
						pullRefreshScrollView.onRefreshComplete();
					}
					
				}
				
			}
		});
			
	}
	// 注册网络连接信息监听广播
		private void registerBroadcastReceiver() {
			IntentFilter filter = new IntentFilter();
			// 网络连接信息变化
			filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
			registerReceiver(connectReceiver, filter);
		}
		// 定于一个网络连接广播监听器
		BroadcastReceiver connectReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// The error row is visible only while offline, and tapping it opens Wi-Fi
				// settings.
				if(new NetUitls().isNetworkAvailable(context)){
					netsetting.setVisibility(View.GONE);
				}else{
					netsetting.setVisibility(View.VISIBLE);
				}
				
			}
		};
		AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View v,
					int position, long id) {
				Intent intent = new Intent(FamilyManagerActivity.this,FamilyMemberActivity.class);
				// The item is read through the adapter view, so after filtering the position
				// refers to the filtered list and not to families.
				intent.putExtra("familyName", ((FamilyEntity) arg0.getItemAtPosition(position)).getFamilyName());
				intent.putExtra("createBy", ((FamilyEntity) arg0.getItemAtPosition(position)).getCreateBy());
				startActivityForResult(intent, FAMILY_MEMBER);
			}

		};
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_invite_msg:
				Intent intent1=new Intent(FamilyManagerActivity.this,ApplyActivity.class);
				startActivity(intent1);
				break;
			case R.id.btn_join_family:
				Intent intent2=new Intent(FamilyManagerActivity.this,AddFamilyMemberActivity.class);
				startActivityForResult(intent2, JOIN_FAMILY);
				break;
			case R.id.txt_one:
				FamilyManagerActivity.this.onBackPressed();
				finish();
				break;
			case R.id.txt_two:
				Intent intent=new Intent(FamilyManagerActivity.this, CreateFamilyActivity.class);
				startActivityForResult(intent, CREATE_FAMILY);
				break;
			default:
				break;
			}
		}

		Handler handler2=new Handler();
		Runnable runnable=new Runnable() {
			
			@Override
			public void run() {
				handler.sendEmptyMessage(2);
			}
		};
		private void getMyFamily() {
		
			// A missing user id reads as 0 and a missing token as "". With user 42 and token abc,
			// the URL ends in "/getMyFamily/42/abc".
			int userId = getSharedPreferences("UserLoginMsg", Context.MODE_PRIVATE).getInt("userId",
					0);
			String userToken=getSharedPreferences("UserLoginMsg", Context.MODE_PRIVATE).getString("userToken", "");
			final String url = Constant.FAMILY_SERVICE_IP_PORT + "/getMyFamily/"
					+ userId +"/"+userToken;
			Log.d("web", "我的家庭url:" + url);
			// Each call creates a new non-cancelable dialog. It is shown only for loads not
			// started by a pull, and every path through the worker dismisses it.
			pd=new ProgressDialog(FamilyManagerActivity.this);
			pd.setCanceledOnTouchOutside(false);
			pd.setCancelable(false);
			pd.setMessage(getString(R.string.get_data));
			if(!isPullToRefresh){
				pd.show();}
			new Thread() {
				public void run() {
					// The worker gets its own Looper so that toasts can be shown from it;
					// Looper.loop at the end blocks until that looper quits.
					Looper.prepare();

					WebContentUtils wc = new WebContentUtils(FamilyManagerActivity.this);
					String strJson = wc.webMyFamily(url);

					Log.i("web", "我的家庭:" + strJson);
					if (strJson != null) {
						// The "timeout" reply sends message 3 (toast) and then message 2 (end
						// refresh), so the list keeps its old contents. The return also skips
						// Looper.loop.
						if (strJson.equals("timeout")) {
							pd.dismiss();
							handler.sendEmptyMessage(3);
							handler.sendEmptyMessage(2);
							return;
						}else{
							initMyfamily(strJson);	
						}
					} else {
						// On a null reply the refresh ends and a server-error toast appears, but
						// the list is left as it was.
						pd.dismiss();
						handler.sendEmptyMessage(2);
						showToast(getString(R.string.server_error));
					}
					ToastUtils.quitLooperLater();
					Looper.loop();
				}
			}.start();

		}
		
		/**
		 * Runs on the worker thread. Whatever it parsed ends up in loaded, which the finally block
		 * always hands to the handler.
		 */
		private void initMyfamily(String strJson) {
			List<FamilyEntity> loaded = new ArrayList<FamilyEntity>();// 解析出的家庭交给主线程, 在那里替换列表
			try {
				JSONObject object = new JSONObject(strJson)
						.getJSONObject("FamilyResponse");
				boolean isSuccess = object.getBoolean("isSuccess");
				if (isSuccess) {
					// Each field is copied only when its key is present and not null, so missing
					// keys leave the entity's defaults.
					JSONArray jsonArray = object.getJSONArray("results");
					for (int i = 0; i < jsonArray.length(); i++) {
						FamilyEntity family = new FamilyEntity();
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						if (!jsonObject.isNull("familyId")) {
							family.setFamilyId(jsonObject.getInt("familyId"));
						}
						if (!jsonObject.isNull("createBy")) {
							family.setCreateBy(jsonObject.getInt("createBy"));
						}
						if (!jsonObject.isNull("familyName")) {
							family.setFamilyName(jsonObject.getString("familyName"));
						}
						if (!jsonObject.isNull("info")) {
							family.setFamilyInfo(jsonObject.getString("info"));
						}
						if (!jsonObject.isNull("address")) {
							family.setFamilyAddress(jsonObject.getString("address"));
						}
						if (!jsonObject.isNull("createTime")) {
							family.setCreateTime(jsonObject.getString("createTime"));
						}
						loaded.add(family);
					}
					// This redraws with no object; the finally block then sends the parsed list as
					// a second message 1.
					handler.sendEmptyMessage(1);
				} else {
					// On failure the messageCode is looked up as a field name in R.string and that
					// string is shown. A code with no matching field throws, the exception is
					// caught and ignored, and no toast appears.
					String messageDescript = object.getString("messageDescript");
					String messageCode = object.getString("messageCode");

					// 根据messageCode获取res下string里的MessageCode值，在values下的strings.xml
					try {
						// 得到资源文件的Class
						// 得到id属性(就是string的资源)
						Field field = R.string.class.getField(messageCode);
						// The field is static, so the instance passed to getInt is ignored.
						int resID = field.getInt(new R.string());
						ToastUtils.showToast(getString(resID), FamilyManagerActivity.this);
					} catch (Exception e1) {
			
					}
				}
			} catch (JSONException e) {
				// A JSONException on the first pass leads to a retry that reads results as a
				// single object instead of an array.
				e.printStackTrace();//一条数据时
				Log.i("wsq", "解析错误");
				 try {
						JSONObject object = new JSONObject(strJson)
								.getJSONObject("FamilyResponse");
						boolean isSuccess = object.getBoolean("isSuccess");
						if (isSuccess) {
							JSONObject jsonObject = object.getJSONObject("results");
							FamilyEntity family = new FamilyEntity();
							if (!jsonObject.isNull("familyId")) {
								family.setFamilyId(jsonObject.getInt("familyId"));
							}
							if (!jsonObject.isNull("createBy")) {
								family.setCreateBy(jsonObject.getInt("createBy"));
							}
							if (!jsonObject.isNull("familyName")) {
								family.setFamilyName(jsonObject.getString("familyName"));
							}
							if (!jsonObject.isNull("info")) {
								family.setFamilyInfo(jsonObject.getString("info"));
							}
							if (!jsonObject.isNull("address")) {
								family.setFamilyAddress(jsonObject.getString("address"));
							}
							if (!jsonObject.isNull("createTime")) {
								family.setCreateTime(jsonObject.getString("createTime"));
							}
							loaded.add(family);
						} else {
							String messageDescript = object.getString("messageDescript");
							String messageCode = object.getString("messageCode");

							// 根据messageCode获取res下string里的MessageCode值，在values下的strings.xml
							try {
								// 得到资源文件的Class
								// 得到id属性(就是string的资源)
								Field field = R.string.class.getField(messageCode);
								int resID = field.getInt(new R.string());
								ToastUtils.showToast(getString(resID), FamilyManagerActivity.this);
							} catch (Exception e1) {
					
							}
						}
					} catch (JSONException e1) {
						e1.printStackTrace();
						
					}
			}finally {
				// The finally block runs on every path. When isSuccess is false or the JSON cannot
				// be parsed, loaded is empty, so the list is cleared.
				isPullToRefresh=false;
				// obtainMessage attaches a non-null list even when it is empty, so the handler
				// always replaces families here.
				handler.obtainMessage(1, loaded).sendToTarget();
				pd.dismiss();
			}
		}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Message 1 sets the last-updated label and always rebuilds the adapter over the full
			// families list, which discards any filtered adapter.
			if(msg.what==1){
				if (msg.obj != null) {// 工作线程解析出的家庭
					families.clear();
					families.addAll((List<FamilyEntity>) msg.obj);
				}
				pullRefreshScrollView.onRefreshComplete();
				pullRefreshScrollView.getLoadingLayoutProxy().setLastUpdatedLabel(TimeUtils.getCurTimeYMD4());
				listMyFamily.setEnabled(true);
				familyAdapter = new FamilyAdapter(FamilyManagerActivity.this, families);
				listMyFamily.setAdapter(familyAdapter);
				if (pd != null) {
					pd.dismiss();
				}
			}else if(msg.what==2){
				// Message 2 only ends the refresh state and leaves the data alone.
				pullRefreshScrollView.onRefreshComplete();
				isPullToRefresh=false;
				listMyFamily.setEnabled(true);
			}else if(msg.what==3){
				ToastUtils.showToast(getString(R.string.time_out), FamilyManagerActivity.this);
			}
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The list reloads only when the user is signed in and online. The query is cleared first,
		// so the search box matches the full list that the reload redraws.
		int isLogin=getSharedPreferences("UserIsLogin", Context.MODE_PRIVATE).getInt("isLogin", 0);
		if(isLogin==1){
			boolean isAvailable = new NetUitls().isNetworkAvailable(FamilyManagerActivity.this);
			if (isAvailable) {
				if(requestCode==FAMILY_MEMBER){
					if(resultCode==UPDATE_FAMILY){
						editQuery.getText().clear();
						getMyFamily();
					}
				}else if(requestCode==CREATE_FAMILY){
					if(resultCode==UPDATE_FAMILY){
						editQuery.getText().clear();
						getMyFamily();
					}
				}else if(requestCode==JOIN_FAMILY){
					if(resultCode==UPDATE_FAMILY){
						editQuery.getText().clear();
						getMyFamily();
					}
				}else{
					// Any other request code reloads only on result code 111, not on
					// UPDATE_FAMILY.
					if(resultCode==111){
						editQuery.getText().clear();
						getMyFamily();
					}
				}
			}
		}
	}
	/**
	 * Short toast used for the login prompt and for the server-error message.
	 */
	public void showToast(String message) {
		Toast.makeText(FamilyManagerActivity.this, message, Toast.LENGTH_SHORT)
				.show();
	}
}
