/*
 * Shows an online user's live temperature on an animated pipe view. While the fragment is resumed
 * it listens for online current-temperature broadcasts and keeps only those whose userId extra
 * matches the int stored in the "Online_userId" preferences. For a value below 420 it animates the
 * pipe from the last shown value to the new one. Temperatures travel as tenths of a degree, so 300
 * means 30.0. lastTemp and currentTemp are static, so every instance shares them.
 */
package com.zenvirio.thermometer.fragment;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zenvirio.thermometer.R;
import com.zenvirio.thermometer.global.Constant;
import com.zenvirio.thermometer.view.CustonTextView;
import com.zenvirio.thermometer.view.OnlineTempPipeView;
import com.zenvirio.thermometer.widget.VerticalSeekBar;

@SuppressLint("ValidFragment")
public class OnlineCurrentMeasureFragment extends Fragment {

	private CustonTextView txtTemp;
	private ToggleButton btnConnect;
	private OnlineTempPipeView pipeView;
	private TextView txtChar;
	private ImageView imgSign;
	private ImageView imgRightArrow;
	private VerticalSeekBar verticalSeekBar;
	private float curTemp;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.online_current_measure, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initView();

	}
	

	@Override
	public void onResume() {
		super.onResume();
		// Registering here and unregistering in onPause means pushes are handled only while the
		// fragment is in the foreground.
		getActivity().registerReceiver(receiver, makeGattUpdateIntentFilter());
		// 重置体温柱显示的体温
		currentTemp = 300;
		// Animates from whatever was last shown back to the 300 baseline; setting lastTemp to 300
		// afterwards makes the next push start from that baseline.
		pipeView.onAmotion(lastTemp, 300);
		lastTemp = currentTemp;
		Log.i("wsq", "online_onResume");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		getActivity().unregisterReceiver(receiver);
		pipeView.invalidate();
		Log.i("wsq", "online_onPause");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(Constant.BROADCAST_CURTEMP_ONLINE.equals(action)){
				String userId = intent.getStringExtra("userId");
				// The stored int is turned into a String so it can be compared with the String
				// extra; if nothing is stored, the stored value is 0 and the text is "0".
				String uId = getActivity().getSharedPreferences("Online_userId", Context.MODE_PRIVATE).getInt("userId", 0)+"";
				// 要处理的用户的id
				if(userId.equals(uId)){
					currentTemp = intent.getIntExtra("curTemp", 0);
					Log.i("web", "推送广播"+intent.getStringExtra("userId")+";"+currentTemp);
					// Values of 420 or more are ignored and the pipe keeps its last value; for
					// example 365 animates from lastTemp to 365 and then lastTemp becomes 365.
					if(currentTemp < 420){
						// 要播放的动画
						if(currentTemp > 310){
							// 播放从 lastTemp 到 currentTemp
								OnlineCurrentMeasureFragment.this.pipeView.onAmotion(lastTemp, currentTemp);
								lastTemp = currentTemp;
						}else{
								OnlineCurrentMeasureFragment.this.pipeView.onAmotion(lastTemp, currentTemp);
								lastTemp = currentTemp;
						}
					}
				}
			}
		}
	};
	
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Constant.BROADCAST_CURTEMP_ONLINE);
		return intentFilter;
	}
	

	
	ProgressDialog pd;
	int userId;
	private void initView(){
		Log.i("web", "==userId:"+userId);
		pipeView = (OnlineTempPipeView) getView().findViewById(R.id.temp_pipe);
		
		imgRightArrow = (ImageView) getView().findViewById(R.id.img_right_arrow);
		imgRightArrow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Asks the listening page container to move to the next page, rather than
				// switching pages from here.
				Intent intent = new Intent(Constant.BROADCAST_RIGHT_ARROW_ONLINE);
				getActivity().sendBroadcast(intent);
				
			}
		});
		btnConnect = (ToggleButton) getView().findViewById(R.id.btn_connect);
		// The connect toggle from the shared layout is hidden in the online view.
		btnConnect.setVisibility(View.GONE);
	}
	
	// 体温
	private static int lastTemp = 300;
	/**
	 * Static fields, so the last shown value carries across instances and across recreations of
	 * this fragment.
	 */
	private static int currentTemp = 300;
	
	/**
	 * Steps one tenth-degree at a time from params[0] to params[1] inclusive, pausing 10 ms per
	 * step and publishing each value; 300 to 305 publishes six values over about 60 ms. Equal
	 * start and end take the falling branch and publish once.
	 */
	private class MyAsynacTask extends AsyncTask<Integer, Integer, String>{
		@Override
		protected String doInBackground(Integer... params) {
			String result = "结束";
			Log.i("wsq", "执行异步任务");
			// 上升
			if(params[0] < params[1]){
				for(int i = params[0]; i <= params[1]; i++){
					publishProgress(i);
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}else{// 下降
				for(int i = params[0]; i >= params[1]; i--){
						publishProgress(i);
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
				}
				}
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// When the run finishes, currentTemp becomes the new animation start if it is 420 or
			// less.
			if(currentTemp <= 420){
				lastTemp = currentTemp;
				this.onCancelled();
				}
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			// Converts tenths to degrees, so a published 365 is shown as 36.5.
			OnlineCurrentMeasureFragment.this.pipeView.setCurTemp((float)(values[0] / 10.0));
		}
	}
	
}
