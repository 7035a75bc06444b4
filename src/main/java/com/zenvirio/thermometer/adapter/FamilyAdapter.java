/*
 * Shows each family's name, creator and info in a row. The row's detail button opens
 * FamilyDataActivity for that family id and expects a result back under request code 111.
 */
package com.zenvirio.thermometer.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenvirio.thermometer.R;
import com.zenvirio.thermometer.activity.FamilyDataActivity;
import com.zenvirio.thermometer.entity.FamilyEntity;

import java.util.List;

/**
 * 我的家庭列表适配器，详情按钮进入家庭资料
 */
public class FamilyAdapter extends BaseAdapter {

	/**
	 * Request code passed to startActivityForResult, so the hosting activity can recognise the
	 * return from the detail screen.
	 */
	private static final int FAMILY_DETAIL = 111;// 家庭资料界面,修改后返回111

	private Context context;
	private List<FamilyEntity> families;

	public FamilyAdapter(Context context, List<FamilyEntity> families) {
		this.context = context;
		this.families = families;
	}

	@Override
	public int getCount() {
		return families.size();
	}

	@Override
	public Object getItem(int position) {
		return families.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_family, parent, false);
		}
		final FamilyEntity family = families.get(position);
		((TextView) convertView.findViewById(R.id.txt_item_family_name)).setText(family.getFamilyName());
		((TextView) convertView.findViewById(R.id.txt_item_creator)).setText(context.getString(R.string.creater) + ":" + family.getCreateBy());
		((TextView) convertView.findViewById(R.id.txt_item_info)).setText(family.getFamilyInfo());
		// The listener is rebound on every bind, so a recycled row opens the family it now shows.
		convertView.findViewById(R.id.btn_family_detail).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The context is cast to Activity on click, so the adapter must be built with an
				// Activity context.
				Intent intent = new Intent(context, FamilyDataActivity.class);
				intent.putExtra("familyId", family.getFamilyId());
				((Activity) context).startActivityForResult(intent, FAMILY_DETAIL);
			}
		});
		return convertView;
	}
}
