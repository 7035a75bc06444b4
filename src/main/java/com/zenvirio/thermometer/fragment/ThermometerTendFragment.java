/*
 * Draws a live temperature trend while a device is connected and shows a clock. Connect and
 * disconnect broadcasts set a volatile flag. The flag gates both the plotting of readings and the
 * per-second clock updates, which come from an AsyncTask running on a one-thread pool. Temperature
 * readings are range-checked and posted to the main-thread handler with an x position that
 * advances by margin_5 for each reading. The handler draws the point, keeps the newest point at
 * the right edge by scrolling, and moves the current-temperature line. Layout listeners capture
 * the graph height and the scroll view width, and the width also sets where plotting starts.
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
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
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

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 温度趋势界面
 *
 */
public class ThermometerTendFragment extends Fragment {
	
	
	/**
	 * X pixel position for the next point. It starts at 0, is reset to the scroll view width after
	 * layout, and then advances one margin_5 step per reading that is accepted.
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
	private CurrentTempLineView currentTempLineView; //当前温度
	private int viewHight, viewWidth;  //线的高度
	private static final int MSG_DATA_CHANGE = 17;
	private static final int MSG_TIME_UPDATE = 18;
	private static final int MSG_UPDATE_UI = 19;
	private int currentTemp; //当前温度
	/**
	 * Screen width in density-independent units. It is computed in initView and only logged.
	 */
	private int screenWidth; //屏幕宽度
	/**
	 * Volatile because the background task reads it while the receiver writes it on the main
	 * thread. True only between a connect and a disconnect broadcast.
	 */
	volatile boolean flag = false; //连接标记
	/**
	 * A single thread, so the clock task runs on its own and does not wait behind other
	 * AsyncTasks.
	 */
	private ExecutorService pool = Executors.newFixedThreadPool(1); //更新时间的线程池
	
	public ThermometerTendFragment() {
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
		// The receiver is registered before initView, but broadcasts are delivered later on the
		// main thread, after these views are found.
		getActivity().registerReceiver(receiver, makeGattUpdateIntentFilter());
		initView();

	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();

	}
	
	@Override
	public void onDestroy() {
		getActivity().unregisterReceiver(receiver);
		flag = false; //恢复
		// shutdownNow interrupts the clock task's sleep, which ends its loop and makes it return
		// "end".
		pool.shutdownNow(); //结束更新时间的任务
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
			if(Constant.BROADCAST_CURTEMP.equals(action)){
				//415时不作处理
				if (intent.getIntExtra("curTemp", 0) == 415) {
					// A reading of exactly 415 is dropped, and mX does not advance for it.
					return;
				}
				//高于420时不处理
				if (intent.getIntExtra("curTemp", 0) > 420) {
					// Readings above 420 are dropped without advancing mX.
					return;
				}
				//温度低保护
				if(intent.getIntExtra("curTemp", 0) < 310){
					// Readings below 310 are plotted at 310, which the handler shows as 31.0.
					currentTemp = 310;
				}else {
					currentTemp = intent.getIntExtra("curTemp", 0);
				}
				Log.i("wsq", "温度趋势的广播" + currentTemp);
				
				// Readings are queued and mX advances whether or not a device is connected. The
				// handler checks flag and skips drawing while disconnected, which leaves a gap on
				// the x axis.
				Message msg = new Message();
				msg.arg1 = mX; //x轴坐标值
				msg.arg2 = currentTemp; //y轴位置
				msg.what = MSG_DATA_CHANGE;
				// mX goes into the message before it is advanced, so each queued point keeps its
				// own x.
				handler.sendMessage(msg);
				
				//x轴刻度值
				mX += (int) getActivity().getResources().getDimension(R.dimen.margin_5);
			}
			
			/* 温度线值 */
			if(Constant.BROADCAST_TEMP_LINE.equals(action)){
				// If the extras are missing, high defaults to 36.0 and low to 38.0.
				float highTemp = intent.getFloatExtra("high_temp", (float) 36.0);
				float lowTemp = intent.getFloatExtra("low_temp", (float) 38.0);
				//让温度线显示出来
				tempLineView.setVisibility(View.VISIBLE);
				// The temperature lines are shown only after the first temp line broadcast
				// arrives.
				tempLineView.setTempLine(highTemp, lowTemp);
			}
			if (Constant.BROADCAST_CONNECT_SUCCESS.equals(action)) {
				flag = true;
			}
			if (Constant.BROADCAST_DISCONNECT.equals(action)) {
				flag = false;
			}
			
		}
	};

	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Constant.BROADCAST_CURTEMP);
		intentFilter.addAction(Constant.BROADCAST_TEMP_LINE);
		intentFilter.addAction(Constant.BROADCAST_CONNECT_SUCCESS);
		intentFilter.addAction(Constant.BROADCAST_DISCONNECT);
		return intentFilter;
	}
	
	private void initView(){
		
		setTime();
		scrollView = (HorizontalScrollView) getView().findViewById(R.id.h_scrollview);
		
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
		int px = wm.getDefaultDisplay().getWidth();  
		
		float denisty = getActivity().getResources().getDisplayMetrics().density;
		// Converts pixels to density units and rounds. For example, 1080 px at density 3.0 gives
		// (int)(360 + 0.5) = 360.
		screenWidth = (int) (px / denisty + 0.5f);
		
		
		lineView = (MyGraphView) getView().findViewById(R.id.lineview);
		tempLineView = (TempLineView) getView().findViewById(R.id.temp_line_view);
		currentTempLineView = (CurrentTempLineView) getView().findViewById(R.id.cur_temp_line_view);
		Log.i("temp", "屏幕宽度" + screenWidth + ":" + mX);
		//获取曲线高度
		ViewTreeObserver vto = lineView.getViewTreeObserver(); 
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener () { 
            @Override
            public void onGlobalLayout() { 
            	// The listener removes itself so the height is measured once.
            	lineView.getViewTreeObserver().removeGlobalOnLayoutListener(this); 
            	viewHight = lineView.getMeasuredHeight();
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
				// Tapping the arrow only sends this broadcast.
				Intent intent = new Intent(Constant.BROADCAST_LEFT_ARROW);
				getActivity().sendBroadcast(intent);
			}
		});
	}
	
	/**
	 * 设置时间
	 */
	private void setTime(){
		txtTime = (TextView) getView().findViewById(R.id.txt_time);
		// The clock is set once right away, so it shows a time before any connection arrives.
		handler.sendEmptyMessage(MSG_UPDATE_UI);
		
		
		//实时更新时间
		MyAsynacTask myAsynacTask = new MyAsynacTask();
		// The argument 10 becomes params[0]. It is published but onProgressUpdate ignores it.
		myAsynacTask.executeOnExecutor(pool, 10);
	}
	
	private class MyAsynacTask extends AsyncTask<Integer, Integer, String>{

		@Override
		protected String doInBackground(Integer... params) {
			
			try {
				while(true){
					// Ticks while disconnected sleep without updating, so the clock stops until
					// flag becomes true again.
					if (flag) {
						publishProgress(params[0]);
					}
					Thread.sleep(1000);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
				return "end";
			}
		}
		
		//更新时间
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			// Runs on the main thread and posts the clock refresh to the handler.
			handler.sendEmptyMessage(MSG_UPDATE_UI);
		}
	}
	
	@SuppressLint("NewApi")
	private Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
				case MSG_DATA_CHANGE:
					// Points queued before a disconnect are dropped if flag has turned false by
					// the time they are handled.
					if (flag) {
						lineView.setLinePoint(msg.arg1, (float) (msg.arg2 / 10.0));
						
						//当前温度
						if (msg.arg1 > viewWidth) {
							// Scrolls so the newest point sits at the right edge. For example,
							// with viewWidth 1000 and a 10 px step, the second point at x = 1010
							// scrolls by 10.
							scrollView.scrollTo(msg.arg1 - viewWidth, 0);
						}
						currentTempLineView.setVisibility(View.VISIBLE);
						// The current-temperature line becomes visible with the first drawn point
						// and follows each new reading.
						currentTempLineView.setCurTempLine((float) (msg.arg2 / 10.0));
					}
					break;
				case MSG_UPDATE_UI:
					txtTime.setText(TimeUtils.getCurTime());
					break;
		
				default:
					break;
			}
			super.handleMessage(msg);
		}
	};

}
