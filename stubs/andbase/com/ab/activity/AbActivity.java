// Stands in for the AndBase library (com.ab.activity.AbActivity): just the members the app calls.
package com.ab.activity;

import android.app.Dialog;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

public abstract class AbActivity extends FragmentActivity {

	private Dialog mBottomDialog;

	/**
	 * 显示对话框，id 1（唯一用到的）：在屏幕底部显示 view，宽度为屏幕宽度减去 paddingWidth
	 */
	public void showDialog(int id, View view, int paddingWidth) {
		if (mBottomDialog == null) {
			mBottomDialog = new Dialog(this);
			mBottomDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		if (view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		mBottomDialog.setContentView(view);
		Window window = mBottomDialog.getWindow();
		window.setBackgroundDrawableResource(android.R.color.transparent);
		window.setGravity(Gravity.BOTTOM);
		window.setLayout(getResources().getDisplayMetrics().widthPixels - paddingWidth,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		mBottomDialog.show();
	}

	/**
	 * 关闭 showDialog 打开的对话框
	 */
	public void hideDialog() {
		if (mBottomDialog != null) {
			mBottomDialog.dismiss();
		}
	}
}
