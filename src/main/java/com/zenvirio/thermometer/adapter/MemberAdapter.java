/*
 * Shows family member names. Each row has a delete view on the right, sized to the width given at
 * construction. Tapping it calls the registered listener with the row's position.
 */
package com.zenvirio.thermometer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvirio.thermometer.R;
import com.zenvirio.thermometer.entity.UserEntity;

import java.util.List;

/**
 * 家庭成员列表适配器，左滑露出右侧删除按钮
 */
public class MemberAdapter extends BaseAdapter {

	private Context context;
	private List<UserEntity> members;
	private int rightViewWidth;
	private onRightItemClickListener listener;

	public MemberAdapter(Context context, List<UserEntity> members, int rightViewWidth) {
		this.context = context;
		this.members = members;
		this.rightViewWidth = rightViewWidth;
	}

	public void setOnRightItemClickListener(onRightItemClickListener listener) {
		this.listener = listener;
	}

	@Override
	public int getCount() {
		return members.size();
	}

	@Override
	public Object getItem(int position) {
		return members.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_member, parent, false);
		}
		View right = convertView.findViewById(R.id.btn_member_del);
		// The width is reapplied on every bind, so recycled rows keep the configured width.
		right.setLayoutParams(new LinearLayout.LayoutParams(rightViewWidth, LinearLayout.LayoutParams.MATCH_PARENT));
		right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The position is captured at bind time. The listener is called without a null
				// check, so it must be set before any tap.
				listener.onRightItemClick(v, position);
			}
		});
		((TextView) convertView.findViewById(R.id.txt_member_name)).setText(members.get(position).getUserName());
		return convertView;
	}

	/**
	 * Callback for taps on a row's delete view; it receives the view and the row position.
	 */
	public interface onRightItemClickListener {
		void onRightItemClick(View v, int position);
	}
}
