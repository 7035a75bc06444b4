/*
 * Shows one day's temperature history as a chart. The user picks a date on a wheel picker and taps
 * query; getQuest builds a URL from that day's start and end times and the userId and userToken
 * saved by LoginActivity, then fetches the readings on a worker thread. Each reading is added to
 * dataEntities, and initData turns them into 96 fifteen-minute values in lists. initData then
 * messages handler, which dismisses the dialog and replaces the chart in relativeLayout with a new
 * HistoryTempDiagram built from lists.
 */
package com.zenvirio.thermometer.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ab.activity.AbActivity;
import com.ab.view.wheel.AbWheelUtil;
import com.ab.view.wheel.AbWheelView;
import com.zenvirio.thermometer.R;
import com.zenvirio.thermometer.entity.HisDataEntity;
import com.zenvirio.thermometer.global.Constant;
import com.zenvirio.thermometer.utils.ToastUtils;
import com.zenvirio.thermometer.utils.WebContentUtils;
import com.zenvirio.thermometer.view.HistoryTempDiagram;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描述：在线历史数据界面
 */
public class OnlineHisDataActivity extends AbActivity implements View.OnClickListener
{

	private TextView txtOne, txtTwo, txtTitle;
	private TextView txtTimeStep,txtCheckDate;
	private Button btnQuery;
	private View dataView = null;

	/**
	 * Created anew by each query and dismissed by handler once the chart is rebuilt.
	 */
	ProgressDialog pd;
	RelativeLayout relativeLayout;
	HistoryTempDiagram diagram;

	/**
	 * Holds exactly 96 chart values after initData, one per fifteen-minute slot, in tenths of a
	 * degree.
	 */
	List<Integer> lists;
	List<HisDataEntity> dataEntities;

	/**
	 * Any message, whatever its code, rebuilds the chart from lists; removeAllViews first makes
	 * sure only one diagram is shown.
	 */
	Handler handler = new Handler()
	{

		@Override
		public void handleMessage(Message msg)
		{
			pd.dismiss();
			relativeLayout.removeAllViews();
			diagram = new HistoryTempDiagram(OnlineHisDataActivity.this, 0);
			diagram.setOnData(lists);
			relativeLayout.addView(diagram);
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_online_his);
		initView();
	}

	private void initView()
	{
		txtOne = (TextView)findViewById(R.id.txt_one);
		txtOne.setText(R.string.txt_back);
		txtOne.setOnClickListener(this);

		txtTitle = (TextView)findViewById(R.id.txt_tip);
		txtTitle.setText(R.string.look_his);

		txtTwo = (TextView)findViewById(R.id.txt_two);
		txtTwo.setVisibility(View.INVISIBLE);

		txtCheckDate = (TextView)findViewById(R.id.txt_check_date);
		txtCheckDate.setOnClickListener(this);

		btnQuery = (Button)findViewById(R.id.btn_query);
		btnQuery.setOnClickListener(this);
		
		dataView = LayoutInflater.from(this).inflate(R.layout.choose_three, null);
		initWheelDate(dataView, txtCheckDate);

		relativeLayout = (RelativeLayout)findViewById(R.id.linear);

		lists = new ArrayList<Integer>();
		dataEntities = new ArrayList<HisDataEntity>();

	}

	private void getQuest()
	{
		// The date text is empty until a date is picked on the wheel, so no request is sent before
		// that.
		if (TextUtils.isEmpty(txtCheckDate.getText().toString().trim()))
		{
			ToastUtils.showToast("日期不能为空", OnlineHisDataActivity.this);
		}
		else
		{
			// Reads the values LoginActivity.finish() saved; without a prior login the id is 0 and
			// the token is "".
			final int userId = getSharedPreferences("UserLoginMsg", MODE_PRIVATE).getInt("userId", 0);
			final String userToken = getSharedPreferences("UserLoginMsg", MODE_PRIVATE).getString("userToken", "");
			final int type = 0;
			// 查询指定日期的历史数据
			long startDate = parseTime(txtCheckDate.getText().toString() + " 00:00:00");
			long endDate = parseTime(txtCheckDate.getText().toString() + " 23:59:59");
			final String url = new StringBuilder(Constant.DATA_SERVICE_IP_PORT)
												.append("/getSignData/")
												.append(startDate)
												.append("/")
												.append(endDate)
												.append("/")
												.append(userId)
												.append("/")
												.append(type)
												.append("/")
												.append(userId)
												.append("/")
												.append(userToken)
												.toString();
			Log.i("web", "历史记录url:" + url);

			pd = new ProgressDialog(this);
			pd.setCanceledOnTouchOutside(false);
			pd.setMessage("正在加载...");
			pd.show();

			new Thread()
			{
				@Override
				public void run()
				{
					Looper.prepare();
					WebContentUtils contentUtils = new WebContentUtils(OnlineHisDataActivity.this);
					String strJson = contentUtils.webHisData(url);
					Log.i("web", "online历史数据" + strJson);
					// A null reply, a reply with isSuccess false and a parse error all still reach
					// initData, so the chart is always redrawn, even if only with placeholder
					// values.
					if (strJson != null)
					{
						try
						{
							JSONObject jsonObject = new JSONObject(strJson);
							JSONObject healthResponse = jsonObject.getJSONObject("HealthDataResponse");
							boolean isSuccessed = healthResponse.getBoolean("isSuccess");
							if (isSuccessed)
							{
								JSONArray jsonArray = healthResponse.getJSONArray("results");
								for (int i = 0; i < jsonArray.length(); i++)
								{
									JSONObject results = jsonArray.getJSONObject(i);
									HisDataEntity entity = new HisDataEntity();
									entity.setDataTime(results.getLong("dateTime"));
									entity.setMatchResult(results.getString("matchResult"));
									entity.setTemp(results.getDouble("temperature"));

									dataEntities.add(entity);
									Log.i("web", "获取的温度值:" + results.getDouble("temperature"));
								}

							}
							else
							{
								pd.dismiss();
								ToastUtils.showToast("获取数据失败", OnlineHisDataActivity.this);
							}
						}
						catch (JSONException e)
						{
							e.printStackTrace();
							Log.i("web", "解析出错");
							pd.dismiss();
						}
						finally
						{
							initData();
						}

					}
					else
					{
						initData();
					}
					ToastUtils.quitLooperLater();
					Looper.loop();
				}

			}.start();
		}
	}

	protected void initData()
	{
		if(lists.size() > 0)
		{
			lists.clear();
		}
		
		// 按15分钟一段，把当天分成96段求平均温度
		for (int i = 0; i <= 95; i++)
		{
			ArrayList<Double> doubles = new ArrayList<Double>();
			for (int j = 0; j < dataEntities.size(); j++)
			{
				long start = parseTime2(txtCheckDate.getText().toString()) + i * 15 * 60 * 1000;
				long end = parseTime2(txtCheckDate.getText().toString()) + (i + 1) * 15 * 60 * 1000;
				// Both comparisons are strict, so a reading whose time equals a slot edge, such as
				// exactly 01:00, is counted in neither slot.
				if (dataEntities.get(j).getDataTime() > start && dataEntities.get(j).getDataTime() < end)
				{
					doubles.add(dataEntities.get(j).getTemp());
					Log.i("web", i + ":" + dataEntities.get(j).getTemp());
				}
			}
			float sum = 0f;
			for (int j = 0; j < doubles.size(); j++)
			{
				sum += doubles.get(j);
			}
			Log.i("wsq", "sum=" + sum + ";size=" + doubles.size());
			if (doubles.size() != 0)
			{
				float f = sum / doubles.size();
				// Averages above 42 or below 31 are replaced by 310, the same value an empty slot
				// gets; 310 is 31.0 on the tenths scale.
				if ((f > 42) || (f < 31))
				{// 不在规定范围的值记为310
					lists.add(310);
				}
				else
				{
					// Scaled to tenths and cut off, not rounded: an average of 36.57 is stored as
					// 365.
					lists.add((int)(f * 10));
				}
			}
			else
			{
				lists.add(310);
			}
		}
		// The message is sent from the worker thread, so handler draws the chart on the main
		// thread where it was created.
		handler.sendEmptyMessage(0);
	}

	@SuppressLint("SimpleDateFormat")
	public long parseTime(String time)
	{
		// Uses the device's default time zone; text that does not parse leaves the result at 0.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		long mill = 0l;
		try
		{

			Date date = df.parse(time);
			// 毫秒数
			mill = date.getTime();
		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}
		return mill;
	}

	/**
	 * 描述：解析日期转毫秒
	 */
	public long parseTime2(String time)
	{
		// Parses the date alone, giving local midnight of that day, which initData uses as the
		// origin of slot 0.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		long mill = 0l;
		try
		{

			Date date = df.parse(time);
			mill = date.getTime();
		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}
		return mill;
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.txt_check_date:
			// Opens the date wheel layout inflated in initView; its OK button writes the chosen
			// date into txtCheckDate.
			showDialog(1, dataView,40);
			break;
		case R.id.btn_query:
			getQuest();
			break;
		case R.id.txt_one:
			this.onBackPressed();
			this.finish();
			break;

		default:
			break;
		}
	}

	/**
	 * 描述：选择日期控件
	 */
	@SuppressWarnings("deprecation")
	public void initWheelDate(View mDateView, TextView mText)
	{
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		// Calendar.MONTH counts from 0, so 1 is added to get the month number the picker shows.
		int month = calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DATE);
		AbWheelView mWheelViewY = (AbWheelView)mDateView.findViewById(R.id.wheelView1);
		AbWheelView mWheelViewM = (AbWheelView)mDateView.findViewById(R.id.wheelView2);
		AbWheelView mWheelViewD = (AbWheelView)mDateView.findViewById(R.id.wheelView3);
		Button okBtn = (Button)mDateView.findViewById(R.id.okBtn);
		Button cancelBtn = (Button)mDateView.findViewById(R.id.cancelBtn);
		mWheelViewY.setCenterSelectDrawable(this.getResources().getDrawable(R.drawable.wheel_select));
		mWheelViewM.setCenterSelectDrawable(this.getResources().getDrawable(R.drawable.wheel_select));
		mWheelViewD.setCenterSelectDrawable(this.getResources().getDrawable(R.drawable.wheel_select));
		AbWheelUtil.initWheelDatePicker(this, mText, mWheelViewY, mWheelViewM, mWheelViewD, okBtn, cancelBtn, year,
				month, day, year, 120, false);
	}
}
