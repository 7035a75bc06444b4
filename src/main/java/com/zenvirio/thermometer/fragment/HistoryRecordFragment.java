/*
 * Shows one day of body-temperature history: a diagram of 96 fifteen-minute averages, event icons
 * under their slots, the day's high and low, and the highest reading at the time the user has
 * scrolled to. Any change to the date label's text, from the previous/next buttons, the date
 * picker or the initial load, picks the query date and user. It then either downloads that day
 * into the local temperature table or reads the local table directly. Background threads download
 * and average the data, then post message codes to the main-thread handler, which redraws views
 * and dismisses the progress dialog.
 */
package com.zenvirio.thermometer.fragment;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvirio.thermometer.R;
import com.zenvirio.thermometer.activity.AddEventActivity;
import com.zenvirio.thermometer.activity.EventDetailActivity;
import com.zenvirio.thermometer.db.dao.EventTableDao;
import com.zenvirio.thermometer.db.dao.TemperatureTableDao;
import com.zenvirio.thermometer.entity.Event;
import com.zenvirio.thermometer.entity.Temperature;
import com.zenvirio.thermometer.global.Constant;
import com.zenvirio.thermometer.utils.NetUitls;
import com.zenvirio.thermometer.utils.TimeUtils;
import com.zenvirio.thermometer.utils.ToastUtils;
import com.zenvirio.thermometer.utils.WebContentUtils;
import com.zenvirio.thermometer.view.HistoryTempDiagram;
import com.zenvirio.thermometer.view.HistoryView;
import com.zenvirio.thermometer.widget.MyHorizontalScrollView;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryRecordFragment extends Fragment implements View.OnClickListener
{
	
	// 屏幕宽度
	int width;
	/** 一天的毫秒数 */
	private static final long DAY = 24 * 60 * 60 * 1000;
	/** 一小时的毫秒数 */
	private static final long HOUR = 60 * 60 * 1000;
	/**
	 * Message codes for the handler below; each value selects one branch of handleMessage, so the
	 * values must stay distinct.
	 */
	public static int SET_LOW_HIGH_TEMP = 2;
	public static int UPDATE_HIS_DATE = 4;
	public static int GET_HIS_DATA = 5;
	public static int TODAY_TIME_DATA = 6;
	public static int GET_ONLINE_DATA = 7;
	public static int TOAST = 8;
	public static int UPDATE_DIAGRAM = 9;
	public static int UPDATE_EVENT = 10;

	// 一天24小时
	private static final int HOURS = 24;
	/**
	 * Both DAOs are created in initView, which runs from onActivityCreated before onResume, so
	 * they exist by the time onResume posts UPDATE_EVENT.
	 */
	TemperatureTableDao dao;
	EventTableDao eventDao;
	private TextView txtTip;
	private TextView txtOne;
	private TextView txtTwo;
	private TextView txtTime;
	private TextView txtDate;
	private TextView txtHighTemp;
	private TextView txtLowTemp;
	private TextView txtTimeHighTemp;
	TextView txtHisDate;
	private TextView txtCurDate;
	/**
	 * Highest temperature at the scrolled time, in tenths of a degree as returned by the DAO, so
	 * 372 is shown as 37.2℃.
	 */
	int timeHighTemp;
	HistoryView historyView;
	HistoryTempDiagram diagram;
	// 图表布局
	RelativeLayout relativeLayout;
	// 事件布局
	RelativeLayout layoutDetail;
	// 前一天Button
	Button btnLastDay;
	// 后一天Button
	Button btnNextDay;
	int mX = 10;
	boolean isFirst = true;
	ProgressDialog pd;
	List<Temperature> historyTemps;
	/**
	 * Query date as a yyyy-MM-dd string; the label may read "today", but this field always holds
	 * the real date.
	 */
	String strDate;
	int slotStartMinute;
	/**
	 * Id passed to every DAO query: the stored login id when the UserIsLogin flag is 1, otherwise
	 * -1.
	 */
	int userId;
	/**
	 * Target date computed by lastDay or nextDay, held here until the UPDATE_HIS_DATE message
	 * copies it into the labels.
	 */
	String uiCurDate;
	/**
	 * One average temperature per 15-minute slot in tenths of a degree (96 entries after
	 * initData), filled on a worker thread and read by the diagram on the main thread.
	 */
	List<Integer> lists;
	List<Temperature> tempHistoryTemps;
	MyHorizontalScrollView horizontalScrollView;
	/**
	 * Created on the main thread, so it is bound to the main Looper; worker threads send codes
	 * here so that all view changes happen on the UI thread.
	 */
	Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			if (msg.what == SET_LOW_HIGH_TEMP)
			{
				setBestTemp(historyTemps);
				setLowestTemp(historyTemps);
			}else if (msg.what == UPDATE_HIS_DATE){
				// Setting txtHisDate's text fires its TextWatcher, which starts a reload for the
				// new date, so changing the day needs only this message.
				if (uiCurDate.equals(TimeUtils.getCurTimeYMD())){
					txtHisDate.setText(R.string.today);
					txtCurDate.setText(R.string.today);
				}else{
					txtHisDate.setText(uiCurDate);
					txtCurDate.setText(uiCurDate);
				}
			}else if(msg.what == GET_HIS_DATA){
				initData();
			}else if(msg.what == UPDATE_DIAGRAM){
				relativeLayout.removeAllViews();
				diagram = new HistoryTempDiagram(
						getActivity(), width);
				diagram.setOnData(lists);
				relativeLayout.addView(diagram);
				
				layoutDetail.removeAllViews();
				
				
				// Slot i spans minutes i*15 to (i+1)*15; i runs from 0 to 95 so the slots cover 0
				// to 1440 minutes, which is the whole day.
				for (int i = 0; i <= 95; i++)
				{
					float tb = getResources().getDimension(
							R.dimen.historyscore_tb);

					RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
					layoutParams.topMargin = (int) getActivity()
							.getResources().getDimension(R.dimen.margin_50);
					// Icons start one scroll-view width in from the left and step tb*2 pixels per
					// slot, the same spacing the scroll listener uses, so slot 10 sits at width +
					// 20*tb.
					layoutParams.leftMargin = (int) ((width) + (i * tb * 2));
					Event event = new Event();
					
					// Login state is read again for each slot, so userId here matches the one used
					// for the event query.
					if (getActivity().getSharedPreferences("UserIsLogin",
							getActivity().MODE_PRIVATE).getInt("isLogin", 0) == 1)
					{
						userId = getActivity()
								.getSharedPreferences("UserLoginMsg",
										getActivity().MODE_PRIVATE)
								.getInt("userId", 0);
						event = eventDao.getEvent(strDate, i * 15, (i + 1) * 15, userId);
					}else{
						userId = -1;
						event = eventDao.getEvent(strDate, i * 15, (i + 1) * 15, userId);
					}
					slotStartMinute = i * 15;
					
					
					if (event != null)
					{	
						View view = LayoutInflater.from(getActivity())
								.inflate(R.layout.row_event, null);
						// 事件图标
						ImageView imgEvent = (ImageView) view
								.findViewById(R.id.img_event);

						String str = Locale.getDefault().getLanguage();
						// Event types are matched in both English and Chinese; an unmatched type
						// keeps the layout's default icon.
						if (event.getEventType().equals("Medication") || event.getEventType().equals("服药")) {
							imgEvent.setImageResource(R.drawable.event_eatdrug);
						}else if (event.getEventType().equals("Cold compress") || event.getEventType().equals("冷敷")) {
							imgEvent.setImageResource(R.drawable.event_cool);
						}else if (event.getEventType().equals("Gua sha") || event.getEventType().equals("刮痧")) {
							imgEvent.setImageResource(R.drawable.event_guasha);
						}
						
						// The Event stored as the tag is how onClick tells an event row from the
						// buttons and opens its details.
						view.setTag(event);
						view.setOnClickListener(HistoryRecordFragment.this);
						layoutDetail.addView(view, layoutParams);
					}
				}
				
				
				// The DAO returns tenths of a degree; dividing by 10.0 gives one decimal place,
				// e.g. 368 becomes 36.8.
				txtHighTemp.setText(getActivity().getString(R.string.max_temp1) + (dao.getMaxTempByDate(strDate, userId) / 10.0) + "℃");
				txtLowTemp.setText(getActivity().getString(R.string.min_temp1) + (dao.getMinTempByDate(strDate, userId) / 10.0) + "℃");
				pd.dismiss();
				// 控制初始滚动的位置
				handler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						horizontalScrollView.scrollTo(width, 0);
					}
				}, 1000);
			}else if (msg.what == TODAY_TIME_DATA){
				txtTimeHighTemp.setText(getActivity().getString(R.string.max1) + timeHighTemp / 10.0 + "℃");
			}else if (msg.what == GET_ONLINE_DATA){
				getOnlineData();
			}else if (msg.what == TOAST){
				ToastUtils.showToast(getActivity().getString(R.string.time_out), getActivity());
			}else if (msg.what == UPDATE_EVENT){
				// Rebuilds only the event icons, not the diagram; onResume sends this so events
				// added in another screen appear on return.
				layoutDetail.removeAllViews();
				
				for (int i = 0; i <= 95; i++)
				{
					float tb = getResources().getDimension(
							R.dimen.historyscore_tb);

					RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
					layoutParams.topMargin = (int) getActivity()
							.getResources().getDimension(R.dimen.margin_50);
					layoutParams.leftMargin = (int) ((width) + (i * tb * 2));
					Event event = new Event();
					
					if (getActivity().getSharedPreferences("UserIsLogin",
							getActivity().MODE_PRIVATE).getInt("isLogin", 0) == 1)
					{
						userId = getActivity()
								.getSharedPreferences("UserLoginMsg",
										getActivity().MODE_PRIVATE)
								.getInt("userId", 0);
						event = eventDao.getEvent(strDate, i * 15, (i + 1) * 15, userId);
					}else{
						userId = -1;
						event = eventDao.getEvent(strDate, i * 15, (i + 1) * 15, userId);
					}
					slotStartMinute = i * 15;
					
					
					if (event != null)
					{	
						View view = LayoutInflater.from(getActivity())
								.inflate(R.layout.row_event, null);
						// 事件图标
						ImageView imgEvent = (ImageView) view
								.findViewById(R.id.img_event);

						if (event.getEventType().equals("Medication") || event.getEventType().equals("服药")) {
							imgEvent.setImageResource(R.drawable.event_eatdrug);
						}else if (event.getEventType().equals("Cold compress") || event.getEventType().equals("冷敷")) {
							imgEvent.setImageResource(R.drawable.event_cool);
						}else if (event.getEventType().equals("Gua sha") || event.getEventType().equals("刮痧")) {
							imgEvent.setImageResource(R.drawable.event_guasha);
						}
						
						view.setTag(event);
						view.setOnClickListener(HistoryRecordFragment.this);
						layoutDetail.addView(view, layoutParams);
					}
				}
			}
		};
	};

	/**
	 * Replaces the diagram with a fresh one built from the current lists, without touching events
	 * or labels.
	 */
	Handler handler2 = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			relativeLayout.removeAllViews();
			diagram = new HistoryTempDiagram(getActivity(), width);
			diagram.setOnData(lists);
			relativeLayout.addView(diagram);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_history_record,
				container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		initView();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		handler.sendEmptyMessage(UPDATE_EVENT);
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	private void initView()
	{
		txtTip = (TextView) getView().findViewById(R.id.txt_tip);
		txtTip.setText(getActivity().getString(R.string.history_record));
		txtOne = (TextView) getView().findViewById(R.id.txt_one);
		txtOne.setVisibility(View.INVISIBLE);
		txtTwo = (TextView) getView().findViewById(R.id.txt_two);
		txtTwo.setVisibility(View.VISIBLE);
		txtTwo.setText(getActivity().getString(R.string.add));
		txtTwo.setOnClickListener(this);

		txtHisDate = (TextView) getView().findViewById(R.id.txt_his_date);
		Log.i("wsq", TimeUtils.getCurTimeYMD());
		txtHisDate.setOnClickListener(this);

		txtCurDate = (TextView) getView().findViewById(R.id.txt_date);
		// Both labels are set before the TextWatcher is attached, so this does not trigger a load;
		// the explicit load at the end of initView covers the first display.
		txtHisDate.setText(R.string.today);
		txtCurDate.setText(R.string.today);
		
		dao = new TemperatureTableDao(getActivity());
		eventDao = new EventTableDao(getActivity());
		lists = new ArrayList<Integer>();
		relativeLayout = (RelativeLayout) getView().findViewById(R.id.linear);
		layoutDetail = (RelativeLayout) getView().findViewById(R.id.layout_event);

		// 用于监听日期改变
		txtHisDate.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count)
			{
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				Log.i("wsq", "文本改变:" + s.toString());
				// The label may show the localized "today" text, which is mapped back to the
				// current yyyy-MM-dd date for the queries.
				strDate = s.toString();
				if (strDate.equals(getActivity().getString(R.string.today))){
					strDate = TimeUtils.getCurTimeYMD();
				}
				pd = new ProgressDialog(getActivity());
				pd.setCancelable(false);
				pd.setCanceledOnTouchOutside(false);
				pd.setMessage(getActivity().getString(R.string.get_data));
				pd.show();
				// Logged in with network: download first (GET_ONLINE_DATA), then reload locally.
				// Logged in without network, or logged out: read only the local table.
				if (getActivity().getSharedPreferences("UserIsLogin", getActivity().MODE_PRIVATE).getInt("isLogin", 0) == 1){
					userId = getActivity().getSharedPreferences("UserLoginMsg", getActivity().MODE_PRIVATE).getInt("userId", 0);
					
					NetUitls mNetUitls = new NetUitls();
					if (mNetUitls.isNetworkAvailable(getActivity())){
						handler.sendEmptyMessage(GET_ONLINE_DATA);
						Log.i("web", "登录了，网络获取" + userId);
					}else{
						ToastUtils.showToast(getActivity().getString(R.string.net_invalid), getActivity());
						handler.sendEmptyMessage(GET_HIS_DATA);
					}
				}else{
					userId = -1;
					handler.sendEmptyMessage(GET_HIS_DATA);
					Log.i("web", "没有登录，本机获取" + userId);
				}
			}
		});

		btnLastDay = (Button) getActivity().findViewById(R.id.btn_last_day);
		btnLastDay.setOnClickListener(this);
		btnNextDay = (Button) getActivity().findViewById(R.id.btn_next_day);
		btnNextDay.setOnClickListener(this);

		txtTime = (TextView) getView().findViewById(R.id.txt_time);
		txtDate = (TextView) getView().findViewById(R.id.txt_date);
		txtHighTemp = (TextView) getView().findViewById(R.id.txt_highTemp);
		txtLowTemp = (TextView) getView().findViewById(R.id.txt_lowTemp);
		txtTimeHighTemp = (TextView) getView().findViewById(
				R.id.txt_time_high_temp);

		
		horizontalScrollView = (MyHorizontalScrollView) getView()
				.findViewById(R.id.history_data_scrollview);
		ViewTreeObserver vto2 = horizontalScrollView.getViewTreeObserver();
		vto2.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{

			@Override
			public void onGlobalLayout()
			{
				// Runs on every layout pass; the measured width is the left offset for the diagram
				// and event icons and the initial scroll target.
				width = horizontalScrollView.getMeasuredWidth();

				if (isFirst)
				{

					isFirst = false;
				}
			}
		});

		horizontalScrollView
				.setOnScrollListener(new MyHorizontalScrollView.OnScrollListener()
				{
					@SuppressLint("SimpleDateFormat")
					@Override
					public void onScroll(int scrollX)
					{
						Resources res = getResources();
						float tb = res.getDimension(R.dimen.historyscore_tb);
						// The content spans 24 hours × 4 slots × 2tb = 192tb pixels, matching 96
						// slots at tb*2 each, so scrollX / scrollWidth is the fraction of the day
						// passed.
						float scrollWidth = HOURS * tb * 4 * 2;
						SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
						sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
						float scrollRatio = scrollX / scrollWidth;

						Log.i("wsq",
								"滚动距离:" + scrollX + ":" + scrollWidth);
						// The fraction is scaled to 0 … 86399 and turned into an HH:mm:ss string
						// by TimeUtils.parseTime2.
						long milliseconds = (long) (scrollRatio * (HOURS * 60 * 60 - 1));
						// 将时间转换成字符串
						String time = new TimeUtils()
								.parseTime2(milliseconds);
						txtTime.setText(time);
						// 计算该时刻的最高温度
						try
						{
							// Parsing in GMT makes getTime return the offset since midnight;
							// "13:45:20" gives 49,520,000 ms, so curHour is 13, curMinutes is 45,
							// and the query minute is 825.
							Date d1 = sdf.parse(time);
							long curTime = d1.getTime();
							
							long nh = HOUR;// 一小时的毫秒数
							long nm = 1000 * 60;// 一分钟的毫秒数
							// 换算成当天的分钟数
							long curHour = curTime / nh;
							long curMinutes = (curTime - curHour * nh) / nm;
							
							timeHighTemp = dao
									.getMaXTempByTimeDate((int) (curHour * 60 + curMinutes), strDate, userId);
							Log.i("wsq", (curHour * 60 + curMinutes) + "");
							
							// Posted to the handler so the label is updated through the same code
							// path the worker threads use.
							handler.sendEmptyMessage(TODAY_TIME_DATA);
							
						} catch (ParseException e)
						{
							e.printStackTrace();
						}
					}
				});
		
		// Initial load, the same steps as the TextWatcher, needed because no text change has fired
		// yet.
		strDate = txtHisDate.getText().toString();
		if (strDate.equals(getActivity().getString(R.string.today))){
			strDate = TimeUtils.getCurTimeYMD();
		}
		pd = new ProgressDialog(getActivity());
		pd.setCancelable(false);
		pd.setCanceledOnTouchOutside(false);
		pd.setMessage(getActivity().getString(R.string.get_data));
		pd.show();
		
		if (getActivity().getSharedPreferences("UserIsLogin", getActivity().MODE_PRIVATE).getInt("isLogin", 0) == 1){
			userId = getActivity().getSharedPreferences("UserLoginMsg", getActivity().MODE_PRIVATE).getInt("userId", 0);
			NetUitls mNetUitls = new NetUitls();
			if (mNetUitls.isNetworkAvailable(getActivity())){
				handler.sendEmptyMessage(GET_ONLINE_DATA);
				Log.i("web", "登录了，网络获取");
			}else{
				ToastUtils.showToast(getActivity().getString(R.string.net_invalid), getActivity());
				handler.sendEmptyMessage(GET_HIS_DATA);
			}
		}else{
			userId = -1;
			handler.sendEmptyMessage(GET_HIS_DATA);
			Log.i("web", "没有登录，本机获取");
		}
	
	}

	// 初始化数据
	private void initData(){
		if (getActivity().getSharedPreferences("UserIsLogin", getActivity().MODE_PRIVATE).getInt("isLogin", 0) == 1)
		{
			userId = getActivity()
					.getSharedPreferences("UserLoginMsg",
							getActivity().MODE_PRIVATE).getInt("userId", 0);
			
		}else{
			userId = -1;
		}
		
		// Runs the 96 DAO queries off the UI thread; when done it posts UPDATE_DIAGRAM, so lists
		// must not be read before that message.
		new Thread(){
			public void run(){
				if (lists.size() > 0)
				{
					lists.clear();
				}
				for (int i = 0; i <= 95; i++)
				{
					List<Temperature> temps = new ArrayList<Temperature>();
					ArrayList<Integer> slotTemps = dao.getBetweenBy(i * 15,
							(i + 1) * 15, strDate, userId);

					int sumTemp = 0;
					for (int j = 0; j < slotTemps.size(); j++){
						sumTemp += slotTemps.get(j);
					}
					// A slot with no readings (sum 0) is drawn at the 310 baseline.
					if (sumTemp == 0){
						lists.add(310);
					}else{
						if (slotTemps.size() != 0){
							// Integer average in tenths: readings 365 and 370 give 735 / 2 = 367.
							// Averages above 420 or below 310 are drawn at 310 instead.
							int averageTemp = sumTemp / slotTemps.size();
							
							if (averageTemp > 420 || averageTemp < 310){
								averageTemp = 310;
							}
							lists.add(averageTemp);
						}else{
							lists.add(310);
						}
					}
				}
				
				if (lists.size() == 0)
				{
					lists.add(310);
				}
				handler.sendEmptyMessage(UPDATE_DIAGRAM);
			}
		}.start();
		
	}
	
	
	// 网络获取数据
	private void getOnlineData()
	{
		// Re-reads the id and token here, since this can run from the handler after a login
		// change.
		userId = getActivity().getSharedPreferences("UserLoginMsg", getActivity().MODE_PRIVATE).getInt("userId", 0);
		Log.i("web", "userId" + userId);
		String userToken = getActivity().getSharedPreferences("UserLoginMsg", getActivity().MODE_PRIVATE).getString("userToken", "");
		int type = 0;
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		
		final long begin, end;
		// The day runs from midnight to the current time for today, or to 23:59:59 for a past day;
		// both bounds are epoch milliseconds from parseTime.
		if (txtHisDate.getText().toString().equals(getActivity().getString(R.string.today)))
		{
			begin = parseTime(sdf.format(new Date()) + " 00:00:00");
		}else{
			begin = parseTime(txtHisDate.getText().toString() + " 00:00:00");
		}
		
		if (txtHisDate.getText().toString().equals(getActivity().getString(R.string.today)))
		{
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			end = parseTime(df.format(new Date()));
		} else
		{
			end = parseTime(txtHisDate.getText().toString() + " 23:59:59");
		}
		
		
		// The path carries the time range, the user id (twice), a type of 0 and the token, which
		// is why the log line below cuts off the token suffix.
		final String url = Constant.DATA_SERVICE_IP_PORT + "/getSignData/" + begin + "/"
				+ end + "/" + userId
				+  "/" + type + "/" + userId + "/" + userToken; 
		// 不把令牌写进日志
		Log.i("web", "历史记录url:" + url.substring(0, url.length() - userToken.length()));
		
		new Thread(){
			public void run(){
				// A Looper is prepared so this thread can show toasts; quitLooperLater followed by
				// Looper.loop keeps it alive until that Looper is quit.
				Looper.prepare();
				WebContentUtils web = new WebContentUtils(getActivity());
				String strJson = web.webHisData(url);
				Log.i("web", "online历史数据" + strJson);
				if (strJson != null)
				{
					// On "timeout" the thread returns before the try, so neither the finally
					// block's reload nor Looper.loop runs.
					if ("timeout".equals(strJson))
					{
						handler.sendEmptyMessage(TOAST);
						pd.dismiss();
						return;
					}
					try
					{
						JSONObject jsonRoot = new JSONObject(strJson);
						JSONObject healthDataResponse = jsonRoot.getJSONObject("HealthDataResponse");
						
						boolean isSuccess = healthDataResponse.getBoolean("isSuccess");
						
						if (isSuccess){
							JSONArray results = healthDataResponse.getJSONArray("results");
							// Rows for this user are cleared before inserting the downloaded
							// results, so the local table holds what the server returned.
							dao.DelAllData(userId);
							for(int i = 0; i < results.length(); i++) { 
			                    JSONObject info = results.getJSONObject(i); 
			                    // Readings at or above 42 or at or below 31 degrees are skipped,
			                    // so only values strictly between them are stored.
			                    if (info.getDouble("temperature") >= 42 || info.getDouble("temperature") <= 31){
			                    	continue;
			                    }
			                    
			                    BigDecimal b = new BigDecimal(info.getDouble("temperature"));
								// Rounded half-up to one decimal and then stored in tenths: 36.55
								// becomes 36.6 and then 366.
								double df = b.setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
								Log.i("temp", "网络温度:" + df);
			                    
			                    Temperature temperature = new Temperature();
			                    temperature.setUserId(userId);
			                    //对date型日期格式化
			                    long dateTime = info.getLong("dateTime");
			                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd",Locale.CHINA);
			                    Date curDate = new Date(dateTime);
			                    temperature.setDate(formatter.format(curDate));
			                    
			                    SimpleDateFormat formatter2 = new SimpleDateFormat("HH:mm:ss",Locale.CHINA);
			                    Date curDate2 = new Date(dateTime);
			                    // Time of day in minutes, using the device's default time zone:
			                    // 14:30 gives 870, the unit used by the slot queries.
			                    int timeT = curDate2.getHours() * 60 + curDate2.getMinutes();
			                    temperature.setTime(timeT);
			                    temperature.setTemp((int) (df * 10));
			                    if (temperature != null){
			                    	long flag = dao.InsertTemp(temperature);
			                    	Log.i("temp", "插入数据库:" + flag + ":" + userId + ":" + curDate2.getHours());
			                    }
							}
							
							
						}else{
							pd.dismiss();
							String msgDes = healthDataResponse.getString("messageDescript");
							String msgCode = healthDataResponse.getString("messageCode");
							try {
								// The server's messageCode is looked up as a field name in
								// R.string, and the matching localized text is shown; any failure
								// of that lookup is ignored.
								Field field = R.string.class.getField(msgCode);
								
								int resId = field.getInt(new R.string());
								ToastUtils.showToast(getActivity().getString(resId), getActivity());
							} catch (Exception e) {
							}
							
						}
					} catch (JSONException e)
					{
						e.printStackTrace();
						Log.i("web", "解析出错");
						pd.dismiss();
					}finally{
						// Runs after success, a server-side failure or a parse error, so each of
						// these ends with a local reload and a diagram redraw.
						pd.dismiss();
						handler.sendEmptyMessage(GET_HIS_DATA);
					}
				} else
				{
					// A null response shows a server error and does not reload.
					ToastUtils.showToast(getActivity().getString(R.string.server_error), getActivity());
					pd.dismiss();
				}
				ToastUtils.quitLooperLater();
				Looper.loop();
			}
		}.start();
	}
	

	/**
	 * Parses "yyyy-MM-dd HH:mm:ss" in the default time zone to epoch milliseconds; returns 0 if
	 * the text does not match.
	 */
	public long parseTime(String time)
	{
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date;
		long mill = 0;
		try
		{
			date = df.parse(time);
			mill = date.getTime();
		} catch (ParseException e)
		{
			e.printStackTrace();
		}
		return mill;
	}

	public int getRandom(int min, int max)
	{
		// Rounds a uniform value scaled to the range, so results lie from min to max inclusive;
		// with 350 and 370, both ends come up about half as often as the values between.
		return (int) Math.round(Math.random() * (max - min) + min);
	}

	// 设置最高温度
	public void setBestTemp(List<Temperature> temperatures)
	{
		if (temperatures != null)
		{
			// 将temperatures进行排序
			sortByTemp(temperatures, 1);
			// Sorting in descending order leaves the highest temperature at index 0.
			float highTemp = temperatures.get(0).getTemp();
			txtHighTemp.setText(getActivity().getString(R.string.max_temp1) + highTemp
					+ "℃");
		}
	}

	// 设置最低温度
	public void setLowestTemp(List<Temperature> temperatures)
	{
		if (temperatures != null)
		{
			// Ascending order puts the lowest temperature first.
			sortByTemp(temperatures, 0);
			float lowTemp = temperatures.get(0).getTemp();
			txtLowTemp.setText(getActivity().getString(R.string.min_temp1) + lowTemp
					+ "℃");
		}
	}

	// 对传入的集合进行排序，0：表示由小到大排序，其他：由大到小排序
	public static void sortByTemp(List<Temperature> list, int flag)
	{
		// Exchange sort that works in place in O(n²): each position i is compared with every later
		// j and swapped when out of order. For temps 365, 372, 360 and flag 1, the result is 372,
		// 365, 360.
		for (int i = 0; i < list.size(); i++)
		{
			for (int j = i + 1; j < list.size(); j++)
			{
				Temperature temperature1 = list.get(i);
				Temperature temperature2 = list.get(j);

				boolean isExchange = false;
				switch (flag)
				{
				case 0:// 升序排序
					isExchange = temperature1.getTemp() > temperature2
							.getTemp();
					break;
				default:// 降序排序
					isExchange = temperature1.getTemp() < temperature2
							.getTemp();
					break;
				}
				if (isExchange)
				{
					list.set(i, temperature2);
					list.set(j, temperature1);
				}
			}
		}
	}

	@Override
	public void onClick(View v)
	{
		// Only event rows carry a tag; the switch below then handles the buttons and labels by id.
		if (v.getTag() != null){
			Event event = (Event) v.getTag();
			Intent intent = new Intent(getActivity(), EventDetailActivity.class);
			intent.putExtra("event", event);
			startActivity(intent);
		}
		
		switch (v.getId()){
		// 前一天
		case R.id.btn_last_day:
			lastDay();
			break;
		// 选择日期
		case R.id.txt_his_date:
			Calendar calendar = Calendar.getInstance();
			pickerDialog = new DatePickerDialog(getActivity(),
					null, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
					calendar.get(Calendar.DAY_OF_MONTH));
			pickerDialog.setButton(DatePickerDialog.BUTTON_POSITIVE, getActivity().getString(R.string.confirm_select),
					onClickListener);
			pickerDialog.setCancelable(false);
			pickerDialog.show();
			break;
		// 后一天
		case R.id.btn_next_day:
			// Moving forward is refused while the label shows today, so the view cannot reach
			// future dates.
			if (!(getActivity().getString(R.string.today).equals(txtHisDate.getText().toString()))){
				nextDay();
			}
			break;
		case R.id.txt_two:
			Intent intent = new Intent(getActivity(), AddEventActivity.class);
			startActivity(intent);
			break;
		}
	}
/**
 * Kept as a field so the confirm listener can read the chosen year, month and day back from the
 * picker.
 */
DatePickerDialog pickerDialog;
	
	DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
		@Override
		@SuppressLint("NewApi")
		public void onClick(DialogInterface dialog, int which) {
			//设置指定日期对象
			Calendar calendar = Calendar.getInstance();
            calendar.set(pickerDialog.getDatePicker().getYear(),
            		pickerDialog.getDatePicker().getMonth(),
            		pickerDialog.getDatePicker().getDayOfMonth());
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            // Choosing the current date sets the "today" text rather than the date itself, which
            // keeps the next-day check and the end-of-range rule working.
            if (sdf.format(calendar.getTime()).equals(TimeUtils.getCurTimeYMD())){
            	txtHisDate.setText(R.string.today);
            }else{
            	txtHisDate.setText(sdf.format(calendar.getTime())); 
            }
		}
	};
	
	private void lastDay(){
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		String curDate;
		// Starts from the date shown, mapping the "today" text to the current date, then subtracts
		// DAY milliseconds from that date's midnight.
		if (txtHisDate.getText().toString().equals(getActivity().getString(R.string.today))){
			curDate = TimeUtils.getCurTimeYMD();
		}else{
			curDate = txtHisDate.getText().toString();
		}
		try {
			Log.i("wsq", curDate);
			Date mDate = df.parse(curDate);
			long time = mDate.getTime();    //这就得到了指定时间的时间戳
			final long intervalTime = 1L;
			final long timesTamp = intervalTime * DAY;
			long oldTime = time - timesTamp;
			Date newDate = new Date(oldTime);
			uiCurDate = df.format(newDate);
			handler.sendEmptyMessage(UPDATE_HIS_DATE);
		} catch (ParseException e) {
			Log.i("wsq", "解析时间出错");
		}
	}
	
	/**
	 * Mirrors lastDay but adds one DAY; the result reaches the labels through UPDATE_HIS_DATE.
	 */
	private void nextDay(){
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		String curDate;
		if (txtHisDate.getText().equals(getActivity().getString(R.string.today))){
			curDate = TimeUtils.getCurTimeYMD();
		}else{
			curDate = txtHisDate.getText().toString(); 
		}
		
		try {
			Date mDate = df.parse(curDate);
			long time = mDate.getTime();    //这就得到了指定时间的时间戳
			final long intervalTime = 1L;
			final long timesTamp = intervalTime * DAY;
			long newTime = time + timesTamp;
			Date newDate = new Date(newTime);
			uiCurDate = df.format(newDate);
			handler.sendEmptyMessage(UPDATE_HIS_DATE);
		} catch (ParseException e) {
			Log.i("wsq", "解析时间出错");
		}
	}
	
	
	// 后台任务
	private class AnotherTask extends AsyncTask<String, String, String>
	{
		/**
		 * Returns its first argument unchanged, and onPostExecute does nothing with it.
		 */
		@Override
		protected String doInBackground(String... params)
		{
			Log.i("wsq", "异步调用");
			return params[0];
		}

		@Override
		protected void onPostExecute(String result)
		{
		}
	}

	
}
