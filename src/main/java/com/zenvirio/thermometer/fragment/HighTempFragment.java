/*
 * Watches temperature broadcasts, compares each reading against a user-chosen low and high
 * threshold, and raises or silences looping alarm sounds, a warning dialog and, when the app is in
 * the background, a status-bar notification. The receiver only posts message codes to a Handler,
 * which does the playing, stopping and dialog work. The warning dialog's buttons then mute the
 * receiver for a while, and a delayed Runnable turns it back on. Thresholds, switch states and
 * chosen sounds live in the "switch_status" preferences and are restored in initView, which needs
 * the view to exist. Readings are in tenths of a degree, while the seek bar works in tenths above
 * 35 degrees.
 */
package com.zenvirio.thermometer.fragment;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.zenvirio.thermometer.R;
import com.zenvirio.thermometer.activity.MainActivity;
import com.zenvirio.thermometer.global.Constant;
import com.zenvirio.thermometer.view.RangeSeekBar;
import com.zenvirio.thermometer.view.SwitchButton;
import com.zenvirio.thermometer.widget.ScrollerNumberPicker;

import java.util.ArrayList;
import java.util.List;

/**
 * Alarm state sits in fields shared by the receiver, the handler, the dialogs and the seek
 * listener; the sound-loading threads also set the playing flags.
 */
public class HighTempFragment extends Fragment implements View.OnClickListener{
	private TextView txtOne, txtTwo, txtHighTemp, txtLowTemp;
	private SwitchButton switchButtonH, switchButtonL;
	private LinearLayout seekLayout;
	/**
	 * The switch flags mirror the two switches and decide whether an out-of-range reading may
	 * start a sound; the playing flags record that a looping sound was started, so stop messages
	 * are sent only when needed.
	 */
	private boolean isHSwitchOn = false;
	private boolean isLSwitchOn = false;
	private boolean isHPlaying = false;
	private boolean isLPlaying = false;
	/**
	 * isShowDialog stops a second sound picker from opening when click and focus fire together;
	 * isShowWarnDialog keeps only one warning dialog up; isReceiver false makes the receiver drop
	 * readings until the delayed runnable sets it back.
	 */
	private boolean isShowDialog = false;
	private boolean isShowWarnDialog = false;
	private boolean isReceiver = true;

	RangeSeekBar<Integer> seekBar;
	SharedPreferences.Editor switchEditor;
	ScrollerNumberPicker LScrollerNumberPicker, HScrollerNumberPicker;
	private EditText editLow, editHigh;
	private ArrayList<String> alarmMediasL;
	private ArrayList<String> alarmMediasH;
	/**
	 * Sound choices 0 to 3 are static, so every instance of this fragment shares them; both start
	 * at 0.
	 */
	private static int lMusic, hMusic = 0;
	SoundPool soundPoolHigh, soundPoolLow;
	/**
	 * Stream ids returned by SoundPool.play; they stay -1 until a sound has started, and the stop
	 * methods skip stopping while they are -1.
	 */
	private static int highTempFlag = -1;
	private static int lowTempFlag = -1;
	/**
	 * Latest reading in tenths of a degree, e.g. 395 for 39.5; static, so it outlives the fragment
	 * instance.
	 */
	private static int currentTemp;
	/**
	 * Thresholds in tenths of a degree, the seek bar value plus 350; e.g. bar value 43 gives HTemp
	 * 393, i.e. 39.3 degrees.
	 */
	int HTemp, LTemp;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view itself.
		return inflater.inflate(R.layout.fragment_high_temp, container,
				false);
	}
	
	/**
	 * Builds a notification with a custom layout that shows the reading divided by 10, e.g. 395
	 * becomes "39.5"; tapping it opens MainActivity, and auto cancel removes it.
	 */
	private void sendNotify(float currentTemp, Context context) {   
        // 创建一个NotificationManager的引用 
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);     
        // 定义Notification的各种属性   
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        // 设置图标
        builder.setSmallIcon(R.drawable.ic_launcher);   
        // 可被清除
        builder.setOngoing(false);
        
        //构建消息布局
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.row_high_temp_warn);
        remoteViews.setTextViewText(R.id.txt_temp, "当前温度为" + (currentTemp/10.0) + "度");
        
       //通知栏跳转
        Intent intent = new Intent(context, MainActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and updates its extras
        // instead of making a new one each time.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);
        builder.setAutoCancel(true);
        builder.setContent(remoteViews);
        Notification notification = builder.build();
        // 通过通知管理器来发起通知，如果id不同，则每click一次，在状态栏都会增加一个
        notificationManager.notify(1, notification);
	}
	
	//判断是否在后台
	public boolean isBackground(Context context) {
		// Starts as false, so if the app's own process is not in the list it counts as foreground.
		boolean isBackground = false;
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
      List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
      for (ActivityManager.RunningAppProcessInfo appProcess : runningProcesses) {
          if (appProcess.processName.equals(context.getPackageName())) {
              // Only IMPORTANCE_BACKGROUND counts; any other importance, such as visible or
              // service, gives false.
              if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND) {
                  isBackground = true;
              } else {
                  isBackground = false;
              }
              break;
          }
      }
      return isBackground;
	}
	
	/**
	 * Receives the current-temperature and disconnect broadcasts registered in onActivityCreated;
	 * it only decides which message code to post and leaves sound and UI work to handler.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// While isReceiver is false, which either warning-dialog button sets, every broadcast
			// is ignored, disconnects included.
			if(isReceiver) {
				if (action.equals(Constant.BROADCAST_CURTEMP)) {
					// The reading defaults to 0 when the extra is missing; 0 falls outside the
					// accepted window and is only logged.
					currentTemp = intent.getIntExtra("curTemp", 0);
					// Readings outside 31.0 to 42.0 degrees (310 to 420 tenths) are logged and
					// otherwise ignored, though currentTemp still keeps that value.
					if(currentTemp > 310 && currentTemp <= 420) {
						// Branch order: strictly between the thresholds, then above HTemp, then at
						// or below LTemp. A reading exactly equal to HTemp matches none of them
						// and changes nothing. With LTemp 376 and HTemp 393, a reading of 380
						// takes the first branch, 400 the second and 370 the third.
						if(currentTemp > LTemp && currentTemp < HTemp) {
							//温度在高低温之间
							if(isHPlaying) {
								handler.sendEmptyMessage(4);
							}
							// In this band the low sound starts only when the low switch is on and
							// it is not already playing, so repeated readings don't restart it.
							if(!isLPlaying && isLSwitchOn) {
								handler.sendEmptyMessage(1);
							}
						}else if(currentTemp > HTemp) {
							//温度在高温之上
							if(isLPlaying) {
								handler.sendEmptyMessage(3);
							}
							// The same guard applies to the high sound: the switch must be on and
							// the sound not yet playing.
							if(!isHPlaying && isHSwitchOn) {
								handler.sendEmptyMessage(2);
							}
						}else if(currentTemp <= LTemp) {
							//温度在低温及以下
							if(isLPlaying) {
								handler.sendEmptyMessage(3);
							}
							if(isHPlaying) {
								handler.sendEmptyMessage(4);
							}
						}
					}else {
						Log.i("shenyin", currentTemp + "");
					}
				}else if (action.equals(Constant.BROADCAST_DISCONNECT)) {
					// On disconnect both alarms are stopped, whatever the last reading was.
					if(isLPlaying) {
						handler.sendEmptyMessage(3);
					}
					if(isHPlaying) {
						handler.sendEmptyMessage(4);
					}
				}
			}
			
		}
	};
	
	/**
	 * Runs on the thread that created the fragment. Codes 1 and 2 start the low or high looping
	 * sound and warn the user; codes 3 and 4 stop the low or high sound.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == 1) {
				playLowTempMusic();
				// While a warning dialog is up, no notification and no new dialog are made, so
				// repeated alarms don't stack them.
				if(!isShowWarnDialog) {
					// The notification is sent only when the process is in the background; the
					// dialog is shown in either case.
					if(isBackground(getActivity())) {
						sendNotify(currentTemp, getActivity());
					}
				}
				if(!isShowWarnDialog) {
					showWarnDialog();
				}
			}else if(msg.what == 2) {
				playHighTempMusic();
				if(!isShowWarnDialog) {
					if(isBackground(getActivity())) {
						sendNotify(currentTemp, getActivity());
					}
				}
				if(!isShowWarnDialog) {
					showWarnDialog();
				}
			}else if(msg.what == 3) {
				stopLowTempMusic();
			}else if(msg.what == 4) {
				stopHighTempMusic();
			}
		};
	};
	
	/**
	 * Used only to post runnable, which turns the receiver back on after the mute delay chosen in
	 * showWarnDialog.
	 */
	Handler handler2 = new Handler();
	Runnable runnable = new Runnable(){  
	    @Override  
	    public void run() {  
            isReceiver = true;
	    }  
	};
	
	/**
	 * Shows a single warning. Both buttons stop whichever sound is playing, checking the high one
	 * first, and mute the receiver: the positive button for 30 seconds and the negative one for 2
	 * minutes. After that delay, runnable turns the receiver back on.
	 */
	protected void showWarnDialog() {
		isShowWarnDialog = true;
		new Dialog(getActivity());
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getActivity().getString(R.string.hint));
		builder.setMessage(getActivity().getString(R.string.hint5));
		// The dialog is not cancelable, so only a button can close it, and the buttons are what
		// clear isShowWarnDialog.
		builder.setCancelable(false);
		builder.setPositiveButton(
				getActivity().getString(R.string.cancelBtn),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						isShowWarnDialog = false;
						// Because of the else-if, only the high sound is stopped here when both
						// are playing.
						if(isHPlaying) {
							stopHighTempMusic();
						}else if(isLPlaying) {
							stopLowTempMusic();
						}
						isReceiver = false;
						// 30 * 1000 ms gives 30 seconds of ignored readings.
						handler2.postDelayed(runnable, 30 * 1000);
						dialog.dismiss();
					}
				});
		builder.setNegativeButton(
				getActivity().getString(R.string.okBtn),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						isShowWarnDialog = false;
						if(isHPlaying) {
							stopHighTempMusic();
						}else if(isLPlaying) {
							stopLowTempMusic();
						}
						isReceiver = false;
						// 2 * 60 * 1000 = 120000 ms. AlertDialog buttons dismiss the dialog on
						// their own, so this path needs no dismiss call.
						handler2.postDelayed(runnable, 2 * 60 * 1000);
					}
				});
		builder.show();
	}
	
	/**
	 * Starts a looping high alarm on a new thread. A fresh SoundPool loads the sound picked by
	 * hMusic and plays it once loading completes. The stream id is kept in highTempFlag for
	 * stopHighTempMusic.
	 */
	protected void playHighTempMusic() {
        new Thread() {
			public void run() {
				isHPlaying = true;
		        soundPoolHigh = new SoundPool(3, AudioManager.STREAM_SYSTEM, 5);  
		        int soundResId = 0;  
		        // hMusic 0 to 3 picks one of four raw sounds; any other value leaves soundResId at
		        // 0.
		        if(hMusic == 0) {
		        	soundResId = R.raw.alarm_music2;
		        }else if(hMusic == 1) {
		        	soundResId = R.raw.alarm_music3;
		        }else if(hMusic == 2) {
		        	soundResId = R.raw.alarm_music4;
		        }else if(hMusic == 3) {
		        	soundResId = R.raw.alarm_music5;
		        }
		        // load is asynchronous. The listener is set right after it, and play is called
		        // only from the callback once the sample is ready.
		        soundPoolHigh.load(getActivity(), soundResId, 1);    
		          
		        soundPoolHigh.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {    
		            @Override    
		            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {    
		            	// Arguments: left and right volume 1, priority 0, loop -1 (repeat until
		            	// stopped), rate 1.
		            	highTempFlag = soundPoolHigh.play(1, 1, 1, 0, -1, 1);
		            }    
		        });  
			};
		}.start();

	}
	
	/**
	 * Same setup as playHighTempMusic, but it runs on the calling thread and uses loop 0, so the
	 * sound plays once; it serves as a preview after a sound is picked.
	 */
	protected void playHighTempMusicOnce() {
		isHPlaying = true;
		soundPoolHigh = new SoundPool(3, AudioManager.STREAM_SYSTEM, 5);  
        int soundResId = 0;  
        if(hMusic == 0) {
        	soundResId = R.raw.alarm_music2;
        }else if(hMusic == 1) {
        	soundResId = R.raw.alarm_music3;
        }else if(hMusic == 2) {
        	soundResId = R.raw.alarm_music4;
        }else if(hMusic == 3) {
        	soundResId = R.raw.alarm_music5;
        }
        soundPoolHigh.load(getActivity(), soundResId, 1);    
          
        soundPoolHigh.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {    
            @Override    
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {    
            	highTempFlag = soundPoolHigh.play(1, 1, 1, 0, 0, 1);
            }    
        });  
	}
	
	/**
	 * Preview counterpart for the low sound: plays the lMusic choice once on the calling thread.
	 */
	protected void playLowTempMusicOnce() {
		isLPlaying = true;
		soundPoolLow = new SoundPool(3, AudioManager.STREAM_SYSTEM, 5);  
        int soundResId = 0;  
        if(lMusic == 0) {
        	soundResId = R.raw.alarm_disconnect;
        }else if(lMusic == 1) {
        	soundResId = R.raw.glass;
        }else if(lMusic == 2) {
        	soundResId = R.raw.upper_limit_alarm2;
        }else if(lMusic == 3) {
        	soundResId = R.raw.upper_limit_alarm3;
        }
        soundPoolLow.load(getActivity(), soundResId, 1);    
          
        soundPoolLow.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {    
            @Override    
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {    
            	lowTempFlag = soundPoolLow.play(1, 1, 1, 0, 0, 1);
            }    
        });  
	}
	
	/**
	 * Clears the playing flag first, so later readings may start the sound again. It then stops
	 * the stream and releases the pool; the next play method builds a new pool.
	 */
	protected void stopHighTempMusic() {
		isHPlaying = false;
		if(highTempFlag != -1 && soundPoolHigh != null) {
			soundPoolHigh.stop(highTempFlag);
			soundPoolHigh.release();
		}
	}
	
	/**
	 * Low-alarm twin of playHighTempMusic: it selects by lMusic and stores the stream id in
	 * lowTempFlag.
	 */
	protected void playLowTempMusic() {
        new Thread() {
			public void run() {
				isLPlaying = true;
		        soundPoolLow = new SoundPool(3, AudioManager.STREAM_SYSTEM, 5);  
		        int soundResId = 0;  
		        if(lMusic == 0) {
		        	soundResId = R.raw.alarm_disconnect;
		        }else if(lMusic == 1) {
		        	soundResId = R.raw.glass;
		        }else if(lMusic == 2) {
		        	soundResId = R.raw.upper_limit_alarm2;
		        }else if(lMusic == 3) {
		        	soundResId = R.raw.upper_limit_alarm3;
		        }
		        soundPoolLow.load(getActivity(), soundResId, 1);    
		          
		        soundPoolLow.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {    
		            @Override    
		            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {    
		            	lowTempFlag = soundPoolLow.play(1, 1, 1, 0, -1, 1);
		            }    
		        });  
			};
		}.start();

	}
	
	/**
	 * Mirror of stopHighTempMusic for the low pool and lowTempFlag.
	 */
	protected void stopLowTempMusic() {
		isLPlaying = false;
		if(lowTempFlag != -1 && soundPoolLow != null) {
			soundPoolLow.stop(lowTempFlag);
			soundPoolLow.release();
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Registered with the activity, so onDestroy must unregister it. initView runs afterwards
		// because getView() is non-null only once onCreateView has returned.
		getActivity().registerReceiver(receiver, makeGattUpdateIntentFilter());
		initView();
	}

	/**
	 * 初始化组件，监听事件
	 */
	private void initView() {
		// The two helper texts start hidden.
		txtOne = (TextView) getView().findViewById(R.id.txt_one);
		txtOne.setVisibility(View.INVISIBLE);
		
		txtHighTemp = (TextView) getView().findViewById(R.id.txt_high_temp);
		txtLowTemp = (TextView) getView().findViewById(R.id.txt_low_temp);
		txtTwo = (TextView) getView().findViewById(R.id.txt_two);
		txtTwo.setVisibility(View.INVISIBLE);
		
		// One editor is shared by every listener below, and each change is saved with commit,
		// which writes synchronously.
		switchEditor = getActivity().getSharedPreferences(
				"switch_status", Context.MODE_PRIVATE).edit();

		seekLayout = (LinearLayout) getView().findViewById(R.id.seekbar_layout);
		// The bar spans 10 to 70, i.e. 36.0 to 42.0 degrees once added to 350 tenths.
		seekBar = new RangeSeekBar<Integer>(10, 70, getActivity());
		// On each move it saves both ends, refreshes the two labels and broadcasts the new lines
		// in degrees. It also recomputes HTemp and LTemp and stops any alarm the new range no
		// longer covers.
		seekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
			@Override
			public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar,
					Integer minValue, Integer maxValue) {
				switchEditor.remove("maxValue");
				switchEditor.remove("minValue");
				switchEditor.putInt("maxValue", maxValue);
				switchEditor.putInt("minValue", minValue);
				Log.i("shenyin", "存：" + maxValue + ":" + minValue);
				switchEditor.commit();
				
				// Degrees from a bar value are 35 + value / 10, so 43 gives 39.3 and 26 gives
				// 37.6.
				float highTemp = 35.0F + (float) (maxValue / 10.0);
				float lowTemp = 35.0F + (float) (minValue / 10.0);
				txtHighTemp.setText(getActivity().getString(R.string.high_temp)
						+ highTemp + getActivity().getString(R.string.temp_sign));
				txtLowTemp.setText(getActivity().getString(R.string.low_temp)
						+ lowTemp + getActivity().getString(R.string.temp_sign));
				
				Intent intent = new Intent();
				intent.setAction(Constant.BROADCAST_TEMP_LINE);
				intent.putExtra("high_temp", highTemp);
				intent.putExtra("low_temp", lowTemp);
				getActivity().sendBroadcast(intent);
				
				HTemp = maxValue + 350;
				LTemp = minValue + 350;
				
				Log.i("shenyin", currentTemp + ";" + HTemp);
				// A reading below the new low threshold stops the low sound, and a reading between
				// the thresholds stops the high one. Readings equal to LTemp or at or above HTemp
				// leave the alarms as they are.
				if((currentTemp < LTemp)) {
					if(isLPlaying) {
						handler.sendEmptyMessage(3);
					}
				}else if(currentTemp > LTemp && currentTemp < HTemp) {
					if(isHPlaying) {
						handler.sendEmptyMessage(4);
					}
				}
				
				
			}
		});
		// The listener fires while the thumb is dragged, not only on release.
		seekBar.setNotifyWhileDragging(true);
		seekBar.setEnabled(true);
		
		// A stored 0 means nothing was saved yet, so the default 26 (37.6 degrees) is used; 43
		// (39.3 degrees) is the default for the high end.
		if (getActivity().getSharedPreferences(
				"switch_status", Context.MODE_PRIVATE).getInt("minValue", 0) == 0) {
			seekBar.setSelectedMinValue(26);
		} else {
			int minValue = getActivity().getSharedPreferences(
					"switch_status", Context.MODE_PRIVATE).getInt("minValue", 0);
			Log.i("shenyin", "取:" + minValue);
			
			seekBar.setSelectedMinValue(minValue);
		}
		if (getActivity().getSharedPreferences(
				"switch_status", Context.MODE_PRIVATE).getInt("maxValue", 0) == 0) {
			seekBar.setSelectedMaxValue(43);
		} else {
			int maxValue = getActivity().getSharedPreferences(
					"switch_status", Context.MODE_PRIVATE).getInt("maxValue", 0);
			seekBar.setSelectedMaxValue(maxValue);
		}
		seekLayout.addView(seekBar);
		// The thresholds are taken from the bar after restoring, so the receiver compares against
		// the restored range.
		HTemp = seekBar.getSelectedMaxValue() + 350;
		LTemp = seekBar.getSelectedMinValue() + 350;
		txtLowTemp.setText(getActivity().getString(R.string.low_temp)
				+ ((float) (seekBar.getSelectedMinValue() / 10.0) + 35.0F) + getActivity().getString(R.string.temp_sign));
		txtHighTemp.setText(getActivity().getString(R.string.high_temp)
				+ ((float) (seekBar.getSelectedMaxValue() / 10.0) + 35.0F) + getActivity().getString(R.string.temp_sign));
		// Announces the restored range in degrees, e.g. 37.6 and 39.3 with the defaults, through
		// the same broadcast the seek listener sends; the low value is passed first.
		sendFirstBroad(35.0F + (float) (seekBar.getSelectedMinValue() / 10.0),
				(float) (seekBar.getSelectedMaxValue() / 10.0) + 35.0F);
		
		switchButtonL = (SwitchButton) getView().findViewById(R.id.switch_button);
		// A stored 1 means on; anything else, including a missing key, leaves the switch off.
		if (getActivity().getSharedPreferences(
				"switch_status", Context.MODE_PRIVATE).getInt("switchButtonL", 0) == 1) {
			switchButtonL.setSwitchButton(true);
			isLSwitchOn = true;
		} else {
			switchButtonL.setSwitchButton(false);
			isLSwitchOn = false;
		}
		switchButtonL.setOnChangeListener(new SwitchButton.OnChangeListener() {
			@Override
			public void onChange(SwitchButton sb, boolean state) {
				Log.i("wsq", state ? "开" : "关");
				if (state) {
					switchEditor.putInt("switchButtonL", 1);
					switchEditor.commit();
					isLSwitchOn = true;
				} else {
					switchEditor.putInt("switchButtonL", 0);
					switchEditor.commit();
					isLSwitchOn = false;
					// Turning the low switch off silences a running low alarm at once.
					if(isLPlaying) {
						stopLowTempMusic();
					}
				}
			}
		});
		
		switchButtonH = (SwitchButton) getView().findViewById(R.id.switch_button2);
		if (getActivity().getSharedPreferences(
				"switch_status", Context.MODE_PRIVATE).getInt("switchButtonH", 0) == 1) {
			switchButtonH.setSwitchButton(true);
			isHSwitchOn = true;
		} else {
			switchButtonH.setSwitchButton(false);
			isHSwitchOn = false;
		}
		switchButtonH.setOnChangeListener(new SwitchButton.OnChangeListener() {
			@Override
			public void onChange(SwitchButton sb, boolean state) {
				Log.i("wsq", state ? "开" : "关");
				if (state) {
					switchEditor.putInt("switchButtonH", 1);
					switchEditor.commit();
					isHSwitchOn = true;
				} else {
					switchEditor.putInt("switchButtonH", 0);
					switchEditor.commit();
					isHSwitchOn = false;
					// Turning the high switch off calls stopHighTempMusic without checking
					// isHPlaying; that method also clears the flag.
					stopHighTempMusic();
				}
			}
		});
		
		editLow = (EditText) getView().findViewById(R.id.edit_low_alarm);
		// The -1 default tells a sound that was never chosen apart from a saved 0. The label shown
		// for each index follows the order in initPicker1.
		if(getActivity().getSharedPreferences(
				"switch_status", Context.MODE_PRIVATE).getInt("LMusicValue", -1) != -1) {
			lMusic = getActivity().getSharedPreferences(
					"switch_status", Context.MODE_PRIVATE).getInt("LMusicValue", 0);
			if (lMusic == 0) {
				editLow.setText(getActivity().getString(R.string.tingting_ring));
			} else if (lMusic == 1) {
				editLow.setText(getActivity().getString(R.string.glass_ring));
			} else if (lMusic == 2) {
				editLow.setText(getActivity().getString(R.string.dudu_ring));
			} else if (lMusic == 3) {
				editLow.setText(getActivity().getString(R.string.ambulance_ring));
			}
		}
		// Both click and focus open the picker, and isShowDialog stops the second event from
		// opening another one.
		editLow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!isShowDialog) {
					showLAlarmDialogh();
				}
			}
		});
		editLow.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus) {
					if(!isShowDialog) {
						showLAlarmDialogh();
					}
				}
			}
		});
		
		editHigh = (EditText) getView().findViewById(R.id.edit_high_alarm);
		// Same restore as for the low sound, with labels in the order of initPicker2.
		if(getActivity().getSharedPreferences(
				"switch_status", Context.MODE_PRIVATE).getInt("HMusicValue", -1) != -1) {
			hMusic = getActivity().getSharedPreferences(
					"switch_status", Context.MODE_PRIVATE).getInt("HMusicValue", 0);
			if (hMusic == 0) {
				editHigh.setText(getActivity().getString(R.string.dida_ring));
			} else if (hMusic == 1) {
				editHigh.setText(getActivity().getString(R.string.dongdong_ring));
			} else if (hMusic == 2) {
				editHigh.setText(getActivity().getString(R.string.phone_ring));
			} else if (hMusic == 3) {
				editHigh.setText(getActivity().getString(R.string.air_defense_ring));
			}
		}
		editHigh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!isShowDialog) {
					showHAlarmDialogh();
				}
			}
		});
		editHigh.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus) {
					if(!isShowDialog) {
						showHAlarmDialogh();
					}
				}
			}
		});
	}

	/**
	 * Sends the same BROADCAST_TEMP_LINE extras as the seek listener, in degrees.
	 */
	private void sendFirstBroad(float lowTemp, float highTemp) {
		Intent intent = new Intent();
		intent.setAction(Constant.BROADCAST_TEMP_LINE);
		intent.putExtra("high_temp", highTemp);
		intent.putExtra("low_temp", lowTemp);
		getActivity().sendBroadcast(intent);
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	/**
	 * Unregisters the receiver, stops any playing alarm and removes a pending runnable, so no
	 * callback runs after the fragment is gone.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		getActivity().unregisterReceiver(receiver);
		if(isLPlaying) {
			stopLowTempMusic();
		}
		if(isHPlaying) {
			stopHighTempMusic();
		}
		handler2.removeCallbacks(runnable);
	}
	
	/**
	 * 按钮、布局等的点击
	 */
	@Override
	public void onClick(View v) {
		// There are no cases, so clicks routed here do nothing.
		switch (v.getId()) {
		}
	}
	
	/**
	 * Matches the two actions the receiver handles; registerReceiver in onActivityCreated uses
	 * this filter.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Constant.BROADCAST_CURTEMP);
		intentFilter.addAction(Constant.BROADCAST_DISCONNECT);
		return intentFilter;
	}
	
	/**
	 * 选择下拉框
	 */
	private void showLAlarmDialogh() {
		// A bottom sheet for picking the low sound. The picker shows the four labels from
		// initPicker1, confirm saves the chosen index as LMusicValue and then previews or restarts
		// the sound, and cancel only closes the sheet.
		final Dialog dialog = new Dialog(getActivity(),
				R.style.ActionSheet);
		LinearLayout layout = (LinearLayout) ((LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.dialog_event, null);
		// The list is rebuilt each time the sheet opens, so this call must come before setData.
		initPicker1();
		LScrollerNumberPicker = (ScrollerNumberPicker) layout
				.findViewById(R.id.eventPicker);
		LScrollerNumberPicker.setData(alarmMediasL);
		// A width larger than any screen makes the sheet fill the width.
		layout.setMinimumWidth(10000);
		TextView txtCancel = (TextView) layout.findViewById(R.id.txt_cancel);
		TextView txtConfirm = (TextView) layout.findViewById(R.id.txt_confirm);
		txtCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				isShowDialog = false;
			}
		});
		txtConfirm.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				editLow.setText(LScrollerNumberPicker.getSelectedText());
				// The picked index becomes lMusic, the same 0 to 3 index the play methods use to
				// choose a sound.
				lMusic = LScrollerNumberPicker.getSelected();
				switchEditor.remove("LMusicValue");
				switchEditor.putInt("LMusicValue", lMusic);
				switchEditor.commit();
				dialog.dismiss();
				// If no alarm is running, a one-shot preview plays and isLPlaying is reset to
				// false right away, so the preview doesn't count as an alarm. If the alarm is
				// looping and the switch is on, it restarts with the new sound.
				if(!isLPlaying) {
					playLowTempMusicOnce();
					isLPlaying = false;
				}else if(isLSwitchOn) {
					stopLowTempMusic();
					playLowTempMusic();
				}
				isShowDialog = false;
			}
		});

		Window w = dialog.getWindow();
		WindowManager.LayoutParams lp = w.getAttributes();
		lp.x = 0;
		final int cMakeBottomMarginRules = 1000;
		// Bottom gravity with a large negative y offset keeps the sheet against the bottom edge.
		lp.y = -1 * cMakeBottomMarginRules;
		lp.gravity = Gravity.BOTTOM;
		dialog.onWindowAttributesChanged(lp);
		// Outside touches don't close the sheet, so only its two buttons reset isShowDialog.
		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(layout);
		dialog.show();
		isShowDialog = true;
	}
	
	private void showHAlarmDialogh() {
		// High-sound picker, with the same flow as showLAlarmDialogh but using initPicker2,
		// HMusicValue and hMusic.
		final Dialog dialog = new Dialog(getActivity(),
				R.style.ActionSheet);
		LinearLayout layout = (LinearLayout) ((LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.dialog_event, null);
		initPicker2();
		HScrollerNumberPicker = (ScrollerNumberPicker) layout
				.findViewById(R.id.eventPicker);
		HScrollerNumberPicker.setData(alarmMediasH);
		layout.setMinimumWidth(10000);
		TextView txtCancel = (TextView) layout.findViewById(R.id.txt_cancel);
		TextView txtConfirm = (TextView) layout.findViewById(R.id.txt_confirm);
		txtCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				isShowDialog = false;
			}
		});
		txtConfirm.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				editHigh.setText(HScrollerNumberPicker.getSelectedText());
				hMusic = HScrollerNumberPicker.getSelected();
				switchEditor.remove("HMusicValue");
				switchEditor.putInt("HMusicValue", hMusic);
				switchEditor.commit();
				dialog.dismiss();
				// A one-shot preview when nothing is playing; otherwise, with the high switch on,
				// the looping alarm restarts with the new choice.
				if(!isHPlaying) {
					playHighTempMusicOnce();
					isHPlaying = false;
				}else if(isHSwitchOn) {
					stopHighTempMusic();
					playHighTempMusic();
				}
				isShowDialog = false;
			}
		});

		Window w = dialog.getWindow();
		WindowManager.LayoutParams lp = w.getAttributes();
		lp.x = 0;
		final int cMakeBottomMarginRules = 1000;
		lp.y = -1 * cMakeBottomMarginRules;
		lp.gravity = Gravity.BOTTOM;
		dialog.onWindowAttributesChanged(lp);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(layout);
		dialog.show();
		isShowDialog = true;
	}

	/**
	 * Labels for lMusic indexes 0 to 3, in the same order the play methods map to sounds.
	 */
	private void initPicker1() {
		alarmMediasL = new ArrayList<String>();
		alarmMediasL.add(getActivity().getString(R.string.tingting_ring));
		alarmMediasL.add(getActivity().getString(R.string.glass_ring));
		alarmMediasL.add(getActivity().getString(R.string.dudu_ring));
		alarmMediasL.add(getActivity().getString(R.string.ambulance_ring));
	}
	
	/**
	 * Labels for hMusic indexes 0 to 3, in the same order the high play methods use.
	 */
	private void initPicker2() {
		alarmMediasH = new ArrayList<String>();
		alarmMediasH.add(getActivity().getString(R.string.dida_ring));
		alarmMediasH.add(getActivity().getString(R.string.dongdong_ring));
		alarmMediasH.add(getActivity().getString(R.string.phone_ring));
		alarmMediasH.add(getActivity().getString(R.string.air_defense_ring));
	}
}
