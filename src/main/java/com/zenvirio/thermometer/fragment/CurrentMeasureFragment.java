/*
 * Drives the live-measurement screen: connection results and temperature readings arrive as
 * broadcasts, are filtered into a display value, and animate a pipe gauge. A background thread
 * ticks once per second. It counts seconds of the 255 no-reading value and seconds with no
 * broadcast at all, then asks a handler to sound an alarm, reset the gauge or show a stop prompt.
 * The thread reaches the gauge and the prompts through numbered handler messages, and it shares
 * the counters and flags as fields with the receiver and the dialog buttons. Connect and
 * disconnect are requested by broadcasting actions, and their outcomes come back through the same
 * receiver.
 */
package com.zenvirio.thermometer.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvirio.thermometer.R;
import com.zenvirio.thermometer.db.dao.TemperatureTableDao;
import com.zenvirio.thermometer.entity.Temperature;
import com.zenvirio.thermometer.global.Constant;
import com.zenvirio.thermometer.utils.TimeUtils;
import com.zenvirio.thermometer.view.CustonTextView;
import com.zenvirio.thermometer.view.TempPipeView;
import com.zenvirio.thermometer.widget.VerticalSeekBar;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@SuppressLint("ValidFragment")
public class CurrentMeasureFragment extends Fragment
{
	BluetoothAdapter bluetoothAdapter;
	private TempPipeView pipeView;// 管道控件
	private ImageView imgRightArrow;//右箭头
	private Button btnConnect;//连接按钮
	private VerticalSeekBar verticalSeekBar;//调节进度条
	private ImageView imgSign;//温度标记（好坏）
	private CustonTextView txtTemp;//温度显示
	private TextView txtChar;//温度单位
	/**
	 * Last value the gauge was animated to; each animation starts from here and then overwrites it
	 * with currentTemp.
	 */
	private int lastTemp = 300;//默认值
	/**
	 * Value taken from the latest reading, where 255 marks no valid reading; both fields start at
	 * 300.
	 */
	private int currentTemp = 300;//默认值
	private float curTemp;
	/**
	 * True while the button is in its stop state; set on a successful connection and cleared on
	 * failure, reset or a confirmed stop.
	 */
	private boolean isStart = false;
	
    SoundPool soundPool;  
	int count1;//计时器-连续255的秒数（每5次播放提示音并归零到255）
	int count2;//计时器-连续255的秒数（30次后弹出提示框）
	int count3;//计时器-没有收到数据的秒数（90次弹出提示框，180次断开连接）
	int count4;//计时器-连续255的秒数（15次后归0）
	/**
	 * Counts valid readings; every 20th one triggers a database insert.
	 */
	int count5;
	int count6;
	
	ProgressDialog pd;
	/**
	 * Guard so only one prompt is shown at a time; set when a prompt opens and cleared when it
	 * closes.
	 */
	boolean isShowHintDialog = false;
	Dialog dialog1;
	Dialog dialog2;
	Dialog dialog3;
	/**
	 * Set by each temperature broadcast and cleared at the end of every poll tick, so true means
	 * data arrived during the last second.
	 */
	boolean haveData = false;
	/**
	 * True while a stepped animation runs; incoming readings and the no-data count are skipped
	 * meanwhile.
	 */
	boolean isShow = false;
	/**
	 * Volatile so the poll thread sees the false written in onDestroy and leaves its loop.
	 */
	volatile boolean flag = true;
	/**
	 * Set by the connect broadcasts; gates the gauge animations for incoming readings.
	 */
	boolean isConnected = false;
	
	ExecutorService executorService = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_current_measure,container, false);
	}
	/**
	 * Saves one reading for the logged-in user, with the date as yyyy-MM-dd and the time as
	 * minutes since midnight.
	 */
	protected void insertDB(int temp)
	{
		//获取用户id
		SharedPreferences sp = getActivity().getSharedPreferences("UserIsLogin", Context.MODE_PRIVATE);
		int isLogin = sp.getInt("isLogin", 0);
		
		// Stays -1 unless the login flag is 1; only a stored id of 0 skips the insert below.
		int userId = -1;
		if(isLogin == 1){
			SharedPreferences sp1 = getActivity().getSharedPreferences("UserLoginMsg", Context.MODE_PRIVATE);
			userId = sp1.getInt("userId", 0);
		}
		//开始存储到数据库
		if(userId != 0){
			Temperature temperature = new Temperature();
			temperature.setUserId(userId);
			temperature.setTemp(temp);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			Date date = new Date();
			temperature.setDate(sdf.format(date));
			SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm:ss");
			// Changes the process-wide default zone, so the hour and minute read below, and any
			// later default-zone formatting, use GMT+8.
			TimeZone.setDefault(TimeZone.getTimeZone("GMT+8"));
			Date d = new Date(TimeUtils.getCurTimeM());
			//时间存为当天的分钟数
			int  time = d.getHours()*60+d.getMinutes();
			temperature.setTime(time);
			Log.i("dao", time+"");
			long flag = 0;
			if(temperature!=null){
				flag = new TemperatureTableDao(getActivity()).InsertTemp(temperature);
			}
			Log.i("dao", "测量温度插入数据库:"+flag);
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs after onCreateView, so the views initView looks up already exist; the receiver is
		// unregistered in onDestroy.
		getActivity().registerReceiver(receiver, makeGattUpdateIntentFilter());
		initView();
		curListener();
	}
	//收集当前温度
	private void curListener(){
		// Poll thread: one tick per second until flag is cleared, reading fields that the receiver
		// and dialog buttons also write.
		new Thread(){
			public void run() {
				while(flag){
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// Counts consecutive seconds of the 255 value; any other value resets all
					// three counters.
					if(currentTemp==255){//没测温
						
						count1++;
						count2++;
						count4++;
						// Every 5 seconds, if a broadcast came in this second, request the alarm
						// and snap the gauge to 255.
						if(count1 == 5){
							count1 = 0;
							if(haveData){//有新数据传来
								//播放提示音
								handler.sendEmptyMessage(1);
								lastTemp = currentTemp;
								if(currentTemp == 255){
									handler.sendEmptyMessage(3);
								}
							}
						}
						// count4 restarts only when it reaches 15 in a second with data; otherwise
						// it keeps climbing past 15.
						if(count4 == 15){
							if(haveData){
								count4 = 0;
							}
						}
						// After 30 seconds of 255 while started, ask whether to stop; the counter
						// restarts either way.
						if(count2 == 30){//连续30秒没有测到温度
							count2 = 0;
							if(isStart){
								//弹出确定框,取消后把计时器归0，点确定，就断开连接，把计时器归0
								handler.sendEmptyMessage(2);
							}
							}
					}else{//温度不是255
						count1 = 0;
						count2 = 0;
						count4 = 0;
					}	
					// count3 counts seconds with no broadcast; it pauses while an animation runs.
					if(!haveData){//计算没有收到数据的时间
						 {
							if(!isShow){
								Log.i("temp", count3+"");
								// At 90 the gauge snaps to 255 and, if started, the no-data prompt
								// is requested; at 180, if a prompt is still open, a disconnect is
								// broadcast and every prompt is closed.
								if(count3 == 90){
									//进度条滑到255
									handler.sendEmptyMessage(3);
									//弹出提示框
									if(isStart){
										handler.sendEmptyMessage(4);
									}
								}else if(count3 == 180){
									if(isShowHintDialog){
										//发送断开连接广播并关闭对话框
										Intent intent = new Intent(Constant.BROADCAST_DISCONNECT);
										getActivity().sendBroadcast(intent);
										if(dialog1 != null){
											dialog1.dismiss();
										}
										if(dialog2 != null){
											dialog2.dismiss();
										}
										if(dialog3 != null){
											dialog3.dismiss();
										}
										isShowHintDialog = false;
									}
								}
								// Incremented after the checks, so the 90 test fires on the 91st
								// silent tick.
								count3++;
							}
						}
					}else{//收到数据就归0
						count3=0;
					}
					// Cleared every tick so the next tick only sees broadcasts that arrive after
					// this point.
					haveData = false;
				}
			};
		}.start();
	}
	//播放声音
	private void playWarn() {
		Log.i("web", "播放");
		soundPool = new SoundPool(3,AudioManager.STREAM_SYSTEM,5);
		soundPool.load(getActivity(), R.raw.upper_limit_alarm2,1);
		soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {  
            @Override  
            public void onLoadComplete(SoundPool soundPool, int sampleId,  
                    int status) {  
                    float volume = 1;
                    int loop = 0;
					soundPool.play(1, volume, volume, 0, loop,
							1f);
            }
        }); 
	}
	@Override
	public void onResume() {
		super.onResume();
		Log.i("wsq", "onResume");
	}
	@Override
	public void onPause() {
		super.onPause();
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the receiver and the poll thread, then closes any open prompt so none outlives the
		// screen.
		getActivity().unregisterReceiver(receiver);
		flag = false;
		//将对话框取消掉
		if(dialog3!=null){
			dialog3.dismiss();
		}
		if(dialog2!=null){
			dialog2.dismiss();
		}
		if(dialog1!=null){
			dialog1.dismiss();
		}
	}
	//提示框
	protected void showHint() {
		isShowHintDialog = true;
		dialog1 = new Dialog(getActivity());
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.hint);
		builder.setCancelable(false);
		builder.setMessage(R.string.hint1);
		builder.setPositiveButton(R.string.cancelBtn, new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	            count2 = 0;
	            isShowHintDialog = false;
	        }
	    });
		builder.setNegativeButton(R.string.okBtn, new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	        	Intent intent = new Intent(Constant.BROADCAST_DISCONNECT);
				getActivity().sendBroadcast(intent);
				handler.sendEmptyMessage(7);
				isStart = false;
				count2 = 0;
				isShowHintDialog = false;
				}
	    });
		 // show() returns the dialog actually displayed, replacing the placeholder built above;
		 // onDestroy and the poll thread dismiss it through this field.
		 dialog1 = builder.show();
	}
	//提示框2
	protected void showHint2() {
		isShowHintDialog = true;
		dialog2 = new Dialog(getActivity());
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.hint);
		builder.setCancelable(false);
		builder.setMessage(R.string.hint2);
		builder.setPositiveButton(R.string.cancelBtn, new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	            count3 = 0;
	            isShowHintDialog = false;
	        }
	    });
		builder.setNegativeButton(R.string.okBtn, new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	        	Intent intent = new Intent(Constant.BROADCAST_DISCONNECT);
				getActivity().sendBroadcast(intent);
				count3 = 0;
				isShowHintDialog = false;
				}
	    });
		 dialog2 = builder.show();
	}
	//提示框3
	protected void showHint3() {
		isShowHintDialog = true;
		dialog3 = new Dialog(getActivity());
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.hint);
		builder.setCancelable(false);
		builder.setMessage(R.string.hint3);
		builder.setPositiveButton(R.string.cancelBtn, new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	            count3 = 0;
	            count1 = 0;
	            count2 = 0;
	            isShowHintDialog = false;
	        }
	    });
		builder.setNegativeButton(R.string.okBtn, new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	        	Intent intent = new Intent(Constant.BROADCAST_DISCONNECT);
				getActivity().sendBroadcast(intent);
				count3 = 0;
				count1 = 0;
	            count2 = 0;
				handler.sendEmptyMessage(3);
				isShowHintDialog = false;
				handler.sendEmptyMessage(7);
	            isStart = false;
				}
	    });
		 dialog3 = builder.show();
	}
	/**
	 * Actions the receiver listens for; registered in onActivityCreated.
	 */
	private  static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Constant.BROADCAST_CURTEMP);
		intentFilter.addAction(Constant.BROADCAST_CONNECT_SUCCESS);
		intentFilter.addAction(Constant.BROADCAST_CONNECT_FAIL);
		intentFilter.addAction(Constant.BROADCAST_CONNECT_RESET);
		intentFilter.addAction(Constant.BROADCAST_DISCONNECT);
		return intentFilter;
		}
	@SuppressLint("NewApi")
	private void initView() {
		executorService = Executors.newFixedThreadPool(50);
		BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
		bluetoothAdapter = bluetoothManager.getAdapter();
		//控件初始化
		pipeView = (TempPipeView) getView().findViewById(R.id.temp_pipe);
		imgRightArrow = (ImageView) getView().findViewById(R.id.img_right_arrow);
		
		//右箭头初始化
		imgRightArrow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				//通知切换到下一个界面
				Intent intent = new Intent(Constant.BROADCAST_RIGHT_ARROW); 
				getActivity().sendBroadcast(intent); 
				
			}
		});
		//连接按钮
		btnConnect = (Button) getView().findViewById(R.id.btn_connect);
		btnConnect.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i("temp", "开始按钮:"+isStart);
				// Not started: request a connection, zero the stall counters so no prompt fires
				// from earlier time, and show the progress dialog until a connect result arrives.
				if(!isStart){//未连接
					Intent intent = new Intent(Constant.BROADCAST_CONNECT); 
					getActivity().sendBroadcast(intent); 
					count3 = 0;
					count1 = 0;
					count2 = 0;
					pd.show();
				}else{//已经连接
					Log.i("temp", ""+isShowHintDialog);
					
					// Started: ask to stop, unless a prompt is already up.
					if(!isShowHintDialog){
						showHint3();
					}
				}
			}
		});
		//progressDialog初始化
		pd = new ProgressDialog(getActivity());
		pd.setCanceledOnTouchOutside(false);
		// Not cancellable, so only the success, fail or reset broadcasts close it.
		pd.setCancelable(false);
		pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});
		pd.setMessage(getActivity().getString(R.string.is_to_connect));
		//显示初始温度37
		handler.sendEmptyMessage(9);
		//1秒后显示30
		handler.postDelayed(new Runnable() {
				
			@Override
			public void run() {
				pipeView.setCurTemp(30);
			}
		}, 1000);
	}
	
	//界面更新
	Handler handler = new Handler(){
		
		public void handleMessage(Message msg) {
			if(msg.what == 1){
				// Checked again here because the reading may have changed between the poll tick
				// and this message.
				if(currentTemp==255){
					playWarn();
				}
			}else if(msg.what == 2){
				if(!isShowHintDialog){
					showHint();
				}
			}else if(msg.what == 3){
				//归零到255
				currentTemp = 255;
				// Animates from the last shown value to 255, then records 255 as the next starting
				// point.
				Integer[] temp = new Integer[]{lastTemp, currentTemp};
				synchronized (temp) {
					pipeView.onAmotion(lastTemp, currentTemp);
					lastTemp = currentTemp;
				}
			}else if(msg.what == 4){
				if(!isShowHintDialog){
					showHint2();
				}
			}else if(msg.what == 5){//存入数据库
				insertDB(currentTemp);
			}else if(msg.what == 6){
				
				showHint3();
			}else if(msg.what == 7){
				
				btnConnect.setBackgroundResource(R.drawable.start_btn);
			}else if(msg.what == 8){
				
				btnConnect.setBackgroundResource(R.drawable.stop_btn);
			}else if(msg.what == 9){//显示初始温度37
				pipeView.setCurTemp(37);
			}else if(msg.what == 10){//管道动画到当前温度
				
				synchronized (msg) {
					pipeView.onAmotion(lastTemp, currentTemp);
					lastTemp = currentTemp;
				}
			}
		};
	};
	//接收当前温度
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if(Constant.BROADCAST_CURTEMP .equals(action)){
				// Marks this second as having data for the poll thread, and closes the no-data
				// prompt if it is showing.
				haveData = true;
				if(isShowHintDialog && dialog2 != null && dialog2.isShowing()){
					dialog2.dismiss();
					isShowHintDialog = false;
				}
				//如果正在过渡则temp不滚动
				if(!isShow){
					// A missing extra yields 0, which falls below 310 and becomes 255.
					currentTemp = intent.getIntExtra("curTemp", 00);
					Log.i("wsq", "当前的温度为:"+currentTemp);
					// Only 310..420 inclusive counts as valid, and 415 becomes 255 even though it
					// is in range; for example 365 animates the gauge, while 305 or 421 snaps it
					// to 255.
					if(currentTemp == 415){//415按255处理
						currentTemp = 255;
						//手动归零
						if(isConnected)
							handler.sendEmptyMessage(10);
					}else{
						if(currentTemp > 420){
							currentTemp = 255;
							//手动归零
							if(isConnected)
								handler.sendEmptyMessage(10);
						}else if(currentTemp< 310){
							currentTemp = 255;
							//手动归零
							if(isConnected)
								handler.sendEmptyMessage(10);
						}else if(currentTemp>= 310 && currentTemp<=420){
							Integer[] temp = new Integer[]{lastTemp, currentTemp};
							if(isConnected)
								handler.sendEmptyMessage(10);
							// On the 20th valid reading, message 5 stores currentTemp and the
							// count restarts; haveData is always true here because it was set at
							// the top.
							count5++;
							if(count5==20){
								count5=0;
								if(haveData)
									handler.sendEmptyMessage(5);
							}
						}
					}	
				}
			}else if(Constant.BROADCAST_CONNECT_SUCCESS.equals(action)){
				// Marks the session as started and swaps the button to its stop image.
				isConnected = true;
				pd.dismiss();
				handler.sendEmptyMessage(8);
				isStart = true;
				try {
					// This sleep blocks the main thread for one second.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}else if(Constant.BROADCAST_CONNECT_FAIL.equals(action)){
				isConnected = false;
				pd.dismiss();
				handler.sendEmptyMessage(7);
				isStart = false;
			}else if(Constant.BROADCAST_CONNECT_RESET.equals(action)){
				// Snaps any leftover reading to 255 and restores the start image.
				isConnected = false;
				handler.sendEmptyMessage(3);//将未归零的归零
				handler.sendEmptyMessage(7);//将开始菜单变为开始
				isStart = false;
				pd.dismiss();
			}
		}
	};
	//温度渐变
	public void tempChangeAnimotion(int start , int end){
		isShow = true;
		// Equal ends take the descending branch and post a single value.
		int deviation = start < end ? 1 : -1;
		if(deviation<0){
			for (int i = start; i >= end; i+=deviation) {
				handler2.sendEmptyMessage(i);
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}else{
			for (int i = start; i <= end; i+=deviation) {
				handler2.sendEmptyMessage(i);
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		lastTemp = currentTemp;
		isShow = false;
	}
	/**
	 * Shows msg.what divided by 10, so 365 appears as 36.5 on the gauge.
	 */
	Handler handler2 = new Handler(){
		public void handleMessage(android.os.Message msg) {
			pipeView.setCurTemp((float)(msg.what/10.0));
		};
	};
	/**
	 * Same stepping as tempChangeAnimotion, but 50 ms per step on a background thread; each value
	 * reaches the gauge through onProgressUpdate and handler2.
	 */
	private class MyAsynacTask extends AsyncTask<Integer, Integer, String>{
		@Override
		protected void onPreExecute() {
			// Set before stepping starts so the receiver ignores readings until onPostExecute
			// clears it.
			isShow = true;
			super.onPreExecute();
		}
		@Override
		protected String doInBackground(Integer...params) {
			int start = params[0];
			int end = params[1];
			// Equal start and end fall into the descending branch and publish one value.
			if(params[0]<params[1]){//递增
				int deviation = 1;
				for (int i = start; i <= end; i+=deviation) {
					publishProgress(i);
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}else{//递减
				int deviation = -1;
				for (int i = start; i >= end; i+=deviation) {
					publishProgress(i);
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			return "end";
		}
		@Override
		protected void onPostExecute(String result) {
			// lastTemp takes currentTemp rather than the end parameter.
			lastTemp = currentTemp;
			isShow = false;
			onCancelled();
			super.onPostExecute(result);
		}
		@Override
		protected void onProgressUpdate(Integer... values) {
			handler2.sendEmptyMessage(values[0]);
			super.onProgressUpdate(values);
		}
	}
}
