/*
 * Lists local users with a photo, a name and a radio button. The photo is decoded from the file
 * path stored in each user's buffer field. The radio button is checked only on the selected
 * position.
 */
package com.zenvirio.thermometer.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zenvirio.thermometer.R;
import com.zenvirio.thermometer.entity.User;

import java.util.List;

/**
 * 本地用户列表适配器，标记选中的用户
 */
public class UserAdapter extends BaseAdapter {

	private Context context;
	private List<User> users;
	/**
	 * Starts at 0, so the first user is checked until a position is set. The view changes only
	 * after notifyDataSetChanged.
	 */
	private int selectedPosition;

	public UserAdapter(Context context, List<User> users) {
		this.context = context;
		this.users = users;
	}

	public void setSelectedPosition(int selectedPosition) {
		this.selectedPosition = selectedPosition;
	}

	@Override
	public int getCount() {
		return users.size();
	}

	@Override
	public Object getItem(int position) {
		return users.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_user, parent, false);
		}
		// The photo is decoded from file on every bind, on the UI thread. An unreadable file gives
		// a null bitmap and an empty image.
		User user = users.get(position);
		((ImageView) convertView.findViewById(R.id.img_user_photo)).setImageBitmap(BitmapFactory.decodeFile(user.getBuffer()));
		((TextView) convertView.findViewById(R.id.txt_user_name)).setText(user.getUserName());
		((RadioButton) convertView.findViewById(R.id.radio_user_selected)).setChecked(position == selectedPosition);
		return convertView;
	}
}
