/*
 * Plots a live temperature trend for the online user selected in shared preferences and shows a
 * clock that updates every second. Temperature broadcasts are filtered by user id and
 * range-checked. Each accepted reading is sent to the main-thread handler with an x position in
 * pixels that grows by one margin_5 step per reading. The handler draws the point, scrolls the
 * graph so the newest point stays at the right edge, and moves the current-temperature line.
 * Layout listeners capture the graph height and the scroll view width, and the width also sets
 * where plotting starts.
 */
package com.zenvirio.thermometer.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zenvirio.thermometer.R;
import com.zenvirio.thermometer.global.Constant;
import com.zenvirio.thermometer.utils.TimeUtils;
import com.zenvirio.thermometer.view.CurrentTempLineView;
import com.zenvirio.thermometer.view.MyGraphView;
import com.zenvirio.thermometer.view.TempLineView;

/**
 * 温度趋势界面
 *
 */
@SuppressLint("ValidFragment")
public class OnlineThermometerTendFragment extends Fragment {
	
	/**
	 * X pixel position for the next point. It starts at 0, is reset to the scroll view width after
	 * layout, and then advances by margin_5 for each reading that is accepted.
	 */
	private int mX = 0;
	
	private TextView txtTip, txtTime;
	private ImageView imgHead, imgLeftArrow;
	private ToggleButton btnHome;
	HorizontalScrollView scrollView;
	private int tempViewHight ;
	/**
	 * Static and assigned in initView, so it holds the view of the most recently initialised
	 * instance.
	 */
	public static MyGraphView lineView;
	private TempLineView tempLineView;
	private CurrentTempLineView currentTempLineView; //当前体温
	/**
	 * viewWidth is the visible width of the scroll view and the threshold for scrolling.
	 */
	private int viewHight, viewWidth;  //线的高度
	private static final int MSG_DATA_CHANGE = 17;
	private static final int MSG_TIME_UPDATE = 18;
	/**
	 * CAL_COM is posted once the graph height is measured. The handler has no case for it, so it
	 * reaches the default branch.
	 */
	private static final int CAL_COM = 19;
	private int currentTemp; //当前温度
	int userId;
	private Thread timeThread; //更新时间的线程
	
	@SuppressLint("ValidFragment")
	public OnlineThermometerTendFragment() {
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_thermometer_tend, container,
				false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// setTime runs before initView. Both call getView(), which is available because
		// onCreateView has already returned the layout.
		setTime();
		initView();
		getActivity().registerReceiver(receiver, makeGattUpdateIntentFilter());
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onDestroy() {
		getActivity().unregisterReceiver(receiver);
		// Interrupting the thread breaks its sleep, and its run() returns.
		timeThread.interrupt();
		super.onDestroy();
	}

	/**
	 * 广播接收器
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			
			/* 实时温度*/
			if(Constant.BROADCAST_CURTEMP_ONLINE.equals(action)){
				//每次都获取当前用户数据，判断是否与当前用户相符，如果不符则不做任何操作
				String userid = intent.getStringExtra("userId");
				
				//获取当前用户user_id
				int id = getActivity().getSharedPreferences("Online_userId", Context.MODE_PRIVATE).getInt("userId", 0); 
				// The user id extra is a String and the stored id is an int (default 0), so they
				// are compared as strings. A reading for another user returns before anything is
				// plotted or advanced.
				if (userid.equals(id + "")) {
					
				}else {
					return;
				}
				
				// The value is in tenths of a degree: the handler divides it by 10, so 365 plots
				// as 36.5.
				currentTemp = intent.getIntExtra("curTemp", 0);
				
				//温度低保护
				if(currentTemp < 310){
					// Readings below 310 are plotted at 310 (31.0) rather than dropped.
					currentTemp = 310;
				}
				
				//温度高保护
				if(currentTemp > 420){
					// Readings above 420 are dropped before mX advances, so they leave no gap on
					// the x axis.
					return;
				}
				
				Message msg = new Message();
				msg.arg1 = mX; //x轴坐标值
				msg.arg2 = currentTemp; //y轴位置
				msg.what = MSG_DATA_CHANGE;
				// mX goes into the message before it is advanced, so each queued point keeps its
				// own x. The next point lands one margin_5 step to the right.
				handler.sendMessage(msg);
				
				//x轴刻度值
				mX += (int) getActivity().getResources().getDimension(R.dimen.margin_5);
			}
			
			/* 温度线值 */
			if(Constant.BROADCAST_TEMP_LINE.equals(action)){
				// If the extras are missing, high defaults to 36.0 and low to 38.0.
				float highTemp = intent.getFloatExtra("high_temp", (float) 36.0);
				float lowTemp = intent.getFloatExtra("low_temp", (float) 38.0);
				Log.i("wsq", "温度线值:" + highTemp + ";" + lowTemp);
				
				tempLineView.setTempLine(highTemp, lowTemp);
			}
			
		}
	};

	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Constant.BROADCAST_CURTEMP_ONLINE);
		intentFilter.addAction(Constant.BROADCAST_TEMP_LINE);
		return intentFilter;
	}
	
	private void initView(){
		scrollView = (HorizontalScrollView) getView().findViewById(R.id.h_scrollview);
		
		//水平滚动条不能滚动
		scrollView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true consumes every touch, so the user cannot scroll. Only the
				// handler's scrollTo moves the graph.
				return true;
			}
		});
		
		lineView = (MyGraphView) getView().findViewById(R.id.lineview);
		tempLineView = (TempLineView) getView().findViewById(R.id.temp_line_view);
		currentTempLineView = (CurrentTempLineView) getView().findViewById(R.id.cur_temp_line_view);
		
		//获取曲线高度
		ViewTreeObserver vto = lineView.getViewTreeObserver(); 
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener () { 
            @Override
            public void onGlobalLayout() { 
            	// The listener removes itself so the measurement runs once, after the first
            	// layout.
            	lineView.getViewTreeObserver().removeGlobalOnLayoutListener(this); 
            	viewHight = lineView.getMeasuredHeight();
            	handler.sendEmptyMessage(CAL_COM);
            } 
        });

        //获取曲线容器宽度
        ViewTreeObserver vto2 = scrollView.getViewTreeObserver();
        vto2.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener () { 
            @Override
            public void onGlobalLayout() { 
            	scrollView.getViewTreeObserver().removeGlobalOnLayoutListener(this); 
            	viewWidth = scrollView.getMeasuredWidth();
            	// Plotting starts at the right edge of the visible area. Any reading handled
            	// before this layout pass is plotted from x = 0.
            	mX = viewWidth;
            } 
        });
		
		/**
		 * 向左点击箭头
		 */
		imgLeftArrow = (ImageView) getView().findViewById(R.id.img_left_arrow);
		imgLeftArrow.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Tapping the arrow only sends this broadcast. The fragment itself changes
				// nothing.
				Intent intent = new Intent(Constant.BROADCAST_LEFT_ARROW_ONLINE);
				getActivity().sendBroadcast(intent);
			}
		});
	}
	
	/**
	 * 设置时间
	 */
	private void setTime(){
		//实时更新时间
		txtTime = (TextView) getView().findViewById(R.id.txt_time);
		
		// Runs until interrupted in onDestroy, posting MSG_TIME_UPDATE every second so the clock
		// text is set on the main thread.
		timeThread = new Thread(){
			public void run() {
				while(true){
					try {
						handler.sendEmptyMessage(MSG_TIME_UPDATE);
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						return; //界面销毁时结束
					}
				}
			}
		};
		timeThread.start();
		
	}
	
	/**
	 * Publishes params[0] once a second until interrupted. Each onProgressUpdate runs on the main
	 * thread and refreshes the clock text. It returns null when interrupted.
	 */
	private class MyAsynacTaskTime extends AsyncTask<Integer, Integer, String>{

		@Override
		protected String doInBackground(Integer... params) {
			
			try {
				while(true){
					publishProgress(params[0]);
					Thread.sleep(1000);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
				return null;
			}
		}
		
		//更新时间
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			Log.i("wsq", "online更新时间");
			txtTime.setText(TimeUtils.getCurTime());
		}
	}
	
	@SuppressLint("NewApi")
	private Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
				case MSG_DATA_CHANGE:
					// This checks the currentTemp field at handling time, not msg.arg2. The
					// receiver's range check has already dropped readings above 420.
					if(currentTemp <= 420){
						lineView.setLinePoint(msg.arg1, (float) (msg.arg2 / 10.0));
						
						//当前温度
						if (msg.arg1 > viewWidth) {
							// Scrolls so the newest point sits at the right edge. For example,
							// with viewWidth 1000 and a 10 px step, the second point has x = 1010
							// and scrolls by 10. The first point, at x = 1000, does not scroll.
							scrollView.scrollTo(msg.arg1 - viewWidth, 0);
						}
						currentTempLineView.setVisibility(View.VISIBLE);
						// The current-temperature line stays hidden until the first point is
						// drawn.
						currentTempLineView.setCurTempLine((float) (msg.arg2 / 10.0));
					}
					break;
				case MSG_TIME_UPDATE:
					txtTime.setText(TimeUtils.getCurTime());
					break;
		
				default:
					break;
			}
			super.handleMessage(msg);
		}
	};

}
