/*
 * An end-to-end test of adding a child's profile. The drawer's head image opens
 * UserMessageActivity, its add button opens UserRegisterActivity, and the form is filled in,
 * including a date from a wheel dialog and a photo. The photo comes from a camera intent whose
 * output file the test writes itself, then passes through CropImageActivity. The saved profile is
 * then checked in UserTableDao, in the profile list and in the drawer. Results between screens are
 * handed back by hand with receiveResult, and native graphics mode gives real pixels when bitmaps
 * are compressed and decoded.
 */
package com.zenvirio.thermometer;

import static com.zenvirio.thermometer.Host.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvirio.thermometer.activity.CropImageActivity;
import com.zenvirio.thermometer.activity.MainActivity;
import com.zenvirio.thermometer.activity.UserMessageActivity;
import com.zenvirio.thermometer.activity.UserRegisterActivity;
import com.zenvirio.thermometer.db.dao.UserTableDao;
import com.zenvirio.thermometer.entity.User;

import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest {

	/**
	 * Takes the first view whose text matches, so the text must pick out the intended control in
	 * that tree; with no match, get(0) throws and the test fails.
	 */
	private static void click(View screen, String text) {
		ArrayList<View> views = new ArrayList<View>();
		screen.findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
		views.get(0).performClick();
	}

	/** Hands the result of the finished screen back to the one that started it, as the system would. */
	private static void back(Activity from, Activity screen) {
		// The shadow finds the request code by matching screen's intent with one that from
		// started; idling then runs what the receiver's onActivityResult posts.
		shadowOf(from).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void profileWithCroppedPhotoIsSavedListedAndShownInDrawer() throws Exception {
		// External storage reads as mounted before anything starts, as the photo file below is
		// written to storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MainActivity main = Host.launch(false);
		main.findViewById(R.id.img_user_head).performClick();
		UserMessageActivity profiles = Host.next(main, UserMessageActivity.class);
		profiles.findViewById(R.id.txt_two).performClick();
		UserRegisterActivity form = Host.next(profiles, UserRegisterActivity.class);

		// Only the device id is set, so the save below must be refused for the empty baby name,
		// leaving the form open.
		type(form, R.id.edit_deviceId, "T3-0001");
		form.findViewById(R.id.txt_two).performClick();
		assertEquals("宝贝名称不能为空", ShadowToast.getTextOfLatestToast());
		assertFalse(form.isFinishing());

		type(form, R.id.edit_baby_name, "小明");
		form.findViewById(R.id.radio_woman).performClick();
		form.findViewById(R.id.edit_birth_year).performClick();
		ShadowLooper.idleMainLooper();
		Dialog picker = ShadowDialog.getLatestDialog();
		View day = picker.findViewById(R.id.wheelView1);
		// y is the wheel's middle and row is a fifth of its height. For a 500 px wheel, row is 100
		// and the finger moves up from 250 to 250 - 4020 within 100 ms.
		float y = day.getHeight() / 2f, row = day.getHeight() / 5f;
		long t = SystemClock.uptimeMillis();
		day.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
		day.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, y - 40.2f * row, 0));
		day.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, y - 40.2f * row, 0));
		// After the wheel settles, confirming writes the picked date and time into the birth
		// field.
		picker.findViewById(R.id.okBtn).performClick();
		assertEquals("2015-02-10 10:00", ((TextView) form.findViewById(R.id.edit_birth_year)).getText().toString());
		type(form, R.id.edit_birth_weight, "3.5");

		// a picture from a provider that gives no cursor: a message, no crash
		form.findViewById(R.id.img_camera).performClick();
		ShadowLooper.idleMainLooper();
		// The choice buttons of this dialog are found by their label in its decor view.
		click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "从相册选择");
		Intent album = shadowOf(form).getNextStartedActivity();
		// RESULT_OK with a content Uri whose authority has no provider behind it.
		shadowOf(form).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://none/images/1")));
		assertEquals("未在存储卡中找到这个文件", ShadowToast.getTextOfLatestToast());

		form.findViewById(R.id.img_camera).performClick();
		ShadowLooper.idleMainLooper();
		click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "拍照");
		Intent camera = shadowOf(form).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The form names the output file in EXTRA_OUTPUT, and the test writes an 80 by 60 JPEG at
		// that path as a camera would.
		Uri shot = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		FileOutputStream out = new FileOutputStream(shot.getPath());
		Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		// The data intent is null because the picture is already at the agreed path; the form then
		// starts CropImageActivity.
		shadowOf(form).receiveResult(camera, Activity.RESULT_OK, null);
		CropImageActivity crop = Host.next(form, CropImageActivity.class);
		click(crop.getWindow().getDecorView(), "确定");
		back(form, crop);
		// The placeholder head layout gone means the cropped picture is now shown.
		assertEquals(View.GONE, form.findViewById(R.id.default_head_layout).getVisibility());

		form.findViewById(R.id.txt_two).performClick();
		assertEquals("保存成功!", ShadowToast.getTextOfLatestToast());
		User saved = new UserTableDao(form).getAllUser().get(0);
		// Four saved fields are joined into one string so that a single assertion checks them all.
		assertEquals("T3-0001 小明 2015-02-10 10:00 3.5", saved.getDeviceId() + " " + saved.getUserName() + " "
				+ saved.getBirthday() + " " + saved.getWeight());
		UserTableDao dao = new UserTableDao(form);
		dao.getAllUser();
		// Exactly one row, so the refused save earlier stored nothing.
		assertEquals(1, dao.getAllUser().size());
		// The form finished after saving, and its result goes back to the profile list, which then
		// shows the new row.
		back(profiles, form);

		ListView list = (ListView) profiles.findViewById(R.id.user_list);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("小明", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.txt_user_name)).getText().toString());
		// The row is chosen and txt_one confirms it; main then receives the choice and fills the
		// drawer.
		shadowOf(list).performItemClick(0);
		profiles.findViewById(R.id.txt_one).performClick();
		back(main, profiles);
		assertEquals("小明", ((TextView) main.findViewById(R.id.user_name)).getText().toString());
		Bitmap head = ((BitmapDrawable) ((ImageView) main.findViewById(R.id.img_user_head)).getDrawable()).getBitmap();
		// The 80 by 60 shot comes back to the drawer as a 60 by 60 picture.
		assertEquals(60, head.getWidth());
		assertEquals(60, head.getHeight());

		// opened again and left without a tap: the saved first row is still the one chosen
		main.findViewById(R.id.img_user_head).performClick();
		UserMessageActivity again = Host.next(main, UserMessageActivity.class);
		again.findViewById(R.id.txt_one).performClick();
		back(main, again);
		assertEquals("小明", ((TextView) main.findViewById(R.id.user_name)).getText().toString());
	}
}
