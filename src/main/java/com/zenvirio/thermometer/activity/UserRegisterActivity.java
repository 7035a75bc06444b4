/*
 * Form for adding a user: device id, name, sex, birth date, weight and an optional head photo. The
 * photo comes from the camera (written to a timestamped file in the image directory) or from the
 * gallery (resolved to a file path through MediaStore). In both cases CropImageActivity crops it,
 * and the path it returns becomes photo_path and the shown image. saveUserData checks the fields
 * in order and stops at the first empty one with a toast; when all are filled it inserts through
 * UserTableDao and closes. finish always returns the user under "user" with code 101, so the
 * caller gets a result even when the user presses back. A "press_img" User extra prefills the
 * form.
 */
package com.zenvirio.thermometer.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.ab.activity.AbActivity;
import com.ab.util.AbFileUtil;
import com.ab.util.AbStrUtil;
import com.ab.view.wheel.AbWheelUtil;
import com.ab.view.wheel.AbWheelView;
import com.zenvirio.thermometer.R;
import com.zenvirio.thermometer.db.dao.UserTableDao;
import com.zenvirio.thermometer.entity.User;
import com.zenvirio.thermometer.utils.ActionSheet;
import com.zenvirio.thermometer.widget.CircleImageView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class UserRegisterActivity extends AbActivity implements View.OnClickListener, ActionSheet.OnActionSheetSelected,
		DialogInterface.OnCancelListener {
	/** 照相获取图片 */
	private static final int CAMERA_WITH_DATA = 3023;
	/** 从相册中选择 */
	private static final int PHOTO_PICKED_WITH_DATA = 3021;
	/** 截取图片 */
	private static final int CAMERA_CROP_DATA = 3022;

	private TextView txtOne, txtTip, txtTwo;
	private CircleImageView circleImageView;
	private LinearLayout defaultHeadLayout, userHeadLayout;
	private RadioButton radioMan, radioWoman;
	private RadioGroup radioGroup;
	private ImageView imgCamera;
	private EditText editDeviceId, editBabyName, editBirthYear, editBirthWeight;
	
	/** 保存路径 */
	private File PHOTO_DIR = null;

	/** 本地文件名 */
	private String fileName;
	/** 本地图片路径 */
	private String photo_path;
	/** 本地文件(拍照,裁切) */
	private File currentPhotoFile;
	
	/**
	 * -1 means no sex has been chosen, and saveUserData refuses to save until the radio listener
	 * sets 0 or 1.
	 */
	private int sex = -1;
	/**
	 * Filled only after the checks in saveUserData pass; otherwise finish returns it as
	 * constructed.
	 */
	User user = new User();
	private View dataView = null;

	DatePickerDialog pickerDialog;
	
	/**
	 * 初始化数据
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_register);
		initNav();
		initView();
	}

	/**
	 * 初始化标题
	 */
	private void initNav() {
		txtOne = (TextView) findViewById(R.id.txt_one);
		txtOne.setText(getString(R.string.back));
		txtOne.setOnClickListener(this);
		txtTip = (TextView) findViewById(R.id.txt_tip);
		txtTip.setText(getString(R.string.user_register));
		txtTwo = (TextView) findViewById(R.id.txt_two);
		txtTwo.setText(getString(R.string.save));
		txtTwo.setOnClickListener(this);

	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		// 初始化目录
		String photo_dir = AbFileUtil.getDefaultImageDownPathDir();
		// With no image directory, PHOTO_DIR stays null, and doTakePhoto still builds its file
		// against it.
		if (AbStrUtil.isEmpty(photo_dir)) {
			showToast("存储卡不存在");
		} else {
			PHOTO_DIR = new File(photo_dir);
		}
		circleImageView = (CircleImageView) findViewById(R.id.user_image);
		defaultHeadLayout = (LinearLayout) findViewById(R.id.default_head_layout);
		radioMan = (RadioButton) findViewById(R.id.radio_man);
		radioWoman = (RadioButton) findViewById(R.id.radio_woman);
		imgCamera = (ImageView) findViewById(R.id.img_camera);
		imgCamera.setOnClickListener(this);
		editDeviceId = (EditText) findViewById(R.id.edit_deviceId);
		editBabyName = (EditText) findViewById(R.id.edit_baby_name);
		editBirthYear = (EditText) findViewById(R.id.edit_birth_year);
		editBirthWeight = (EditText) findViewById(R.id.edit_birth_weight);

		radioGroup = (RadioGroup) findViewById(R.id.radio_group_sex);
		// Registered before initUserMessage runs, so the radio button checked during prefilling
		// also sets sex.
		radioGroup.setOnCheckedChangeListener(checkedChangeListener);

		if (getIntent().getSerializableExtra("press_img") != null) {
			// This local shadows the field; the prefilled values reach the database only through
			// the form fields.
			User user = (User) getIntent().getSerializableExtra("press_img");
			initUserMessage(user);
		}

		// The picker layout is inflated once and reused each time the dialog opens; initWheelTime
		// binds its wheels and buttons to editBirthYear.
		dataView = LayoutInflater.from(this).inflate(R.layout.choose_three, null);
		editBirthYear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(1, dataView, 40);
			}
		});
		
		initWheelTime(dataView, editBirthYear);
				
	}

	private void initUserMessage(User user) {
		// decodeFile gives null for a missing or unreadable path, which leaves the default image
		// in place.
		Bitmap bitmap = BitmapFactory.decodeFile(user.getBuffer());
		if(bitmap!=null){
			circleImageView.setImageBitmap(bitmap);
		}
		editDeviceId.setText(user.getDeviceId());
		editBabyName.setText(user.getUserName());
		// Any gender other than 0 checks the woman radio button.
		if (user.getGander() == 0) {
			radioMan.setChecked(true);
		} else {
			radioWoman.setChecked(true);
		}
		editBirthYear.setText(user.getBirthday());
		// String concatenation turns the float into text, e.g. 3.5f becomes "3.5".
		editBirthWeight.setText(user.getWeight() + "");
		// Keeps the existing photo, so saving without picking a new one stores the same path.
		photo_path = user.getBuffer();
	}

	/**
	 * 初始化滚动选择时间/年的控件
	 * 
	 * @param mTimeView
	 *            控件是属于自身的类
	 * @param mText
	 *            所要显示的内容
	 */
	public void initWheelTime(View mTimeView, final TextView mText) {
		AbWheelView mWheelViewMD = (AbWheelView) mTimeView.findViewById(R.id.wheelView1);
		AbWheelView mWheelViewMM = (AbWheelView) mTimeView.findViewById(R.id.wheelView2);
		AbWheelView mWheelViewHH = (AbWheelView) mTimeView.findViewById(R.id.wheelView3);

		Button okBtn = (Button) mTimeView.findViewById(R.id.okBtn);
		Button cancelBtn = (Button) mTimeView.findViewById(R.id.cancelBtn);

		mWheelViewMD.setCenterSelectDrawable(getResources().getDrawable(R.drawable.wheel_select));
		mWheelViewMM.setCenterSelectDrawable(getResources().getDrawable(R.drawable.wheel_select));
		mWheelViewHH.setCenterSelectDrawable(getResources().getDrawable(R.drawable.wheel_select));

		AbWheelUtil.initWheelTimePicker(this, mText, mWheelViewMD, mWheelViewMM, mWheelViewHH, okBtn, cancelBtn, 2015, 1,
				1, 10, 0, true);

	}

	/**
	 * 编辑画圈符图片和保存事件
	 **/
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_camera:
			// The sheet reports the chosen row to onClick(int) below; a cancel goes to onCancel,
			// which does nothing.
			ActionSheet.showSheet(this, this, this);
			break;
		case R.id.txt_one:
			onBackPressed();
			finish();
			break;
		case R.id.txt_two:
			saveUserData();
			break;
		default:
			break;
		}
	}

	/**
	 * 保存新增用户用户信息
	 */
	private void saveUserData() {
		// Only the first failing check shows a toast; e.g. with both device id and name empty,
		// only the device id message appears.
		if (TextUtils.isEmpty(editDeviceId.getText())) {
			showToast("设备编号不能为空");
		} else if (TextUtils.isEmpty(editBabyName.getText())) {
			showToast("宝贝名称不能为空");
		} else if (sex == -1) {
			showToast("请选择宝贝性别");
		} else if (TextUtils.isEmpty(editBirthYear.getText())) {
			showToast("出生日期不能为空");
		} else if (TextUtils.isEmpty(editBirthWeight.getText())) {
			showToast("体重不能为空");
		} else {
			user.setDeviceId(editDeviceId.getText().toString());
			user.setUserName(editBabyName.getText().toString());
			user.setBirthday(editBirthYear.getText().toString());
			// Text that is not a valid float, such as "3,5", throws NumberFormatException here.
			user.setWeight(Float.parseFloat(editBirthWeight.getText().toString()));
			user.setBuffer(photo_path);
			user.setGander(sex);

			UserTableDao dao = new UserTableDao(this);
			// A result above 0 counts as saved and -1 as failed; any other value shows no message,
			// and the screen closes in every case.
			long index = dao.InserUser(user);
			if (index > 0) {
				showToast("保存成功!");
			} else if(index==-1){
				showToast("保存失败!");
			}
			
			finish();
		}
	}

	@Override
	public void finish() {
		Intent intent = new Intent();
		// Returned even when nothing was saved.
		intent.putExtra("user", user);
		// 101 equals the request code UserMessageActivity uses, though that screen's
		// onActivityResult checks neither code.
		setResult(101, intent);
		super.finish();
	}
	
	
	/**
	 * 性别选择监听
	 */
	RadioGroup.OnCheckedChangeListener checkedChangeListener = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			switch (checkedId) {
			case R.id.radio_man:
				// 0 and 1 are the values that initUserMessage compares against when prefilling.
				sex = 0;
				break;
			case R.id.radio_woman:
				sex = 1;
				break;
			default:
				break;
			}

		}
	};

	/**
	 * 时间对话框
	 */
	DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
		@SuppressLint("NewApi")
		@Override
		public void onClick(DialogInterface dialog, int which) {
			Calendar calendar = Calendar.getInstance();
			// DatePicker months are zero-based like Calendar's, so the formatted month is the one
			// that was picked.
			calendar.set(pickerDialog.getDatePicker().getYear(), pickerDialog.getDatePicker().getMonth(), pickerDialog
					.getDatePicker().getDayOfMonth());
			// The pattern keeps only year and month, and the result goes into the hint, not the
			// text.
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy年MM月");
			editBirthYear.setHint(simpleDateFormat.format(calendar.getTime()));
		}
	};

	@Override
	public void onCancel(DialogInterface dialog) {
	}

	@Override
	public void onClick(int whichButton) {
		// 0 and 1 are the sheet's row indices; any other index does nothing.
		switch (whichButton) {
		case 0:
			doPickPhotoAction();// 照相
			break;
		case 1:
			doPickByAlbum();// 从相册中选择
			break;
		default:
			break;
		}

	}

	/**
	 * 判断存储卡是否可以用，可用进行存储
	 */
	private void doPickPhotoAction() {
		// The camera writes its photo to external storage, so it is only launched when storage is
		// mounted.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			doTakePhoto(); // 用户点击了从照相机获取
		} else {
			showToast("没有可用的存储卡");
		}

	}

	/**
	 * 相册获取图片
	 */
	private void doPickByAlbum() {
		try {
			Intent albmeIntent = new Intent(Intent.ACTION_GET_CONTENT, null);
			albmeIntent.setType("image/*");
			startActivityForResult(albmeIntent, PHOTO_PICKED_WITH_DATA);
		} catch (ActivityNotFoundException e) {
			showToast("没有找到照片");
		}
	}

	/**
	 * 拍照获取图片
	 */
	private void doTakePhoto() {
		try {
			// Millisecond names keep successive shots from overwriting each other;
			// currentPhotoFile is kept because the camera writes into this file instead of
			// returning the image in the intent.
			fileName = System.currentTimeMillis() + ".jpg";
			currentPhotoFile = new File(PHOTO_DIR, fileName);
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(currentPhotoFile));
			startActivityForResult(intent, CAMERA_WITH_DATA);
		} catch (Exception e) {
			showToast("未找到系统相机程序");
		}
	}

	/**
	 * 相机或图库返回
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Cancelled or failed results are ignored, so photo_path keeps its earlier value.
		if (resultCode == Activity.RESULT_OK) {
			Intent intent;
			String currentFilePath;
			switch (requestCode) {
			case PHOTO_PICKED_WITH_DATA:// 调用相册
				Uri uri = data.getData();
				// null when the uri has no authority or no data column, which leads to the
				// not-found toast.
				currentFilePath = getPath(uri);
				if (!AbStrUtil.isEmpty(currentFilePath)) {
					intent = new Intent(this, CropImageActivity.class);
					intent.putExtra("PATH", currentFilePath);
					startActivityForResult(intent, CAMERA_CROP_DATA);
				} else {
					showToast("未在存储卡中找到这个文件");
				}
				break;
			case CAMERA_WITH_DATA:
				// Uses the file chosen before the camera was launched; data is not read because
				// EXTRA_OUTPUT was set.
				currentFilePath = currentPhotoFile.getPath();
				intent = new Intent(this, CropImageActivity.class);
				intent.putExtra("PATH", currentFilePath);
				startActivityForResult(intent, CAMERA_CROP_DATA);
				Log.i("wsq", "拍完照了");
				break;

			case CAMERA_CROP_DATA:
				// The crop screen returns its output under "PATH", the same key used to send it
				// the input.
				currentFilePath = data.getStringExtra("PATH");
				// Set before the existence check, so a path to a missing file is still saved.
				photo_path = currentFilePath;
				File file = new File(currentFilePath);
				if (file.exists()) {
					Bitmap bitmap = BitmapFactory.decodeFile(currentFilePath);
					circleImageView.setImageBitmap(bitmap);
					// The placeholder is hidden only once a file exists for the image.
					defaultHeadLayout.setVisibility(View.GONE);
				}

				break;
			default:
				break;
			}

		}
	}

	/**
	 * 路径
	 */
	private String getPath(Uri uri) {
		String path = null;
		// 以下是兼容获取android多媒体的真实路径
		if (!AbStrUtil.isEmpty(uri.getAuthority())) {
			String[] projection = { MediaStore.Images.Media.DATA };
			// managedQuery ties the cursor to the activity's lifecycle, so it is not closed here.
			Cursor cursor = managedQuery(uri, projection, null, null, null);
			int column_index = cursor == null ? -1 : cursor.getColumnIndex(MediaStore.Images.Media.DATA);
			// Only the first row is read.
			if (column_index != -1 && cursor.moveToFirst()) {
				path = cursor.getString(column_index);
			}
		}
		return path;
	}

	/**
	 * Toast显示
	 * 
	 * @param text
	 *            显示文本
	 */
	private void showToast(CharSequence text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}
}
