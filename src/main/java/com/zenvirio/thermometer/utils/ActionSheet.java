/*
 * Shows a dialog anchored to the bottom of the screen, holding three full-width buttons stacked
 * vertically. Tapping a button passes that button's index to the callback and then dismisses the
 * dialog.
 */
package com.zenvirio.thermometer.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface.OnCancelListener;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import com.zenvirio.thermometer.R;

/**
 * 底部弹出的选择框：拍照、从相册选择、取消
 */
public class ActionSheet {

	public interface OnActionSheetSelected {
		void onClick(int whichButton);
	}

	public static void showSheet(Context context, final OnActionSheetSelected actionSheetSelected,
			OnCancelListener cancelListener) {
		final Dialog dialog = new Dialog(context, R.style.ActionSheet);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		// Each label's array index is the value given to onClick: 0 is take photo, 1 is pick from
		// album and 2 is cancel. The cancel button reports 2 through the callback, not through the
		// cancel listener.
		String[] items = { "拍照", "从相册选择", "取消" };
		for (int i = 0; i < items.length; i++) {
			final int which = i;
			Button button = new Button(context);
			button.setText(items[i]);
			button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					actionSheetSelected.onClick(which);
					dialog.dismiss();
				}
			});
			layout.addView(button, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		}
		dialog.setContentView(layout);
		Window w = dialog.getWindow();
		w.setGravity(Gravity.BOTTOM);
		w.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// Touching outside does not close the sheet, so cancelListener runs only when the dialog
		// is cancelled some other way, such as the back key.
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(cancelListener);
		dialog.show();
	}
}
