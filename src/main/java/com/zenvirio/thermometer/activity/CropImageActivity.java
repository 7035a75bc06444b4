/*
 * Crops an image file to its centred square and shows it above OK and Cancel buttons. On OK it
 * writes the square as a JPEG in app storage and returns that file's path to the caller.
 */
package com.zenvirio.thermometer.activity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zenvirio.thermometer.R;

/**
 * 头像裁剪: 取图片中间的正方形，确定后保存为jpg，路径通过"PATH"返回
 */
public class CropImageActivity extends Activity implements View.OnClickListener {

	private Bitmap bitmap;
	private Button btnOk;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The source path comes from the "PATH" extra. A missing or undecodable file ends the
		// activity at once with no result set.
		Bitmap src = BitmapFactory.decodeFile(getIntent().getStringExtra("PATH"));
		if (src == null) {
			finish();
			return;
		}
		int size = Math.min(src.getWidth(), src.getHeight());
		// The offsets centre the square on the longer side, for example a 400x300 image gives size
		// 300 and starts at (50, 0).
		bitmap = Bitmap.createBitmap(src, (src.getWidth() - size) / 2, (src.getHeight() - size) / 2, size, size);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		ImageView imageView = new ImageView(this);
		imageView.setImageBitmap(bitmap);
		// Height 0 with weight 1 lets the image take whatever space the button bar leaves.
		layout.addView(imageView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		LinearLayout bar = new LinearLayout(this);
		btnOk = addButton(bar, R.string.okBtn);
		addButton(bar, R.string.cancelBtn);
		layout.addView(bar);
		setContentView(layout);
	}

	private Button addButton(LinearLayout bar, int text) {
		Button button = new Button(this);
		button.setText(text);
		button.setOnClickListener(this);
		bar.addView(button, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		return button;
	}

	@Override
	public void onClick(View v) {
		if (v == btnOk) {
			// The file name comes from the current time in milliseconds, so each confirmation
			// makes a new file.
			File file = new File(getFilesDir(), System.currentTimeMillis() + ".jpg");
			try {
				FileOutputStream out = new FileOutputStream(file);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
				out.close();
				// The result is set only after the stream closes, so an IOException leaves no
				// result; finish below runs for both buttons.
				setResult(RESULT_OK, new Intent().putExtra("PATH", file.getPath()));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		finish();
	}
}
