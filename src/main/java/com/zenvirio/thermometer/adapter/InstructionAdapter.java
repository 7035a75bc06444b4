/*
 * Shows a list of instruction strings, one TextView per row. A row layout is inflated only when
 * there is no recycled view to reuse.
 */
package com.zenvirio.thermometer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenvirio.thermometer.R;

import java.util.List;

/**
 * 使用说明列表适配器
 */
public class InstructionAdapter extends BaseAdapter {

	private Context context;
	private List<String> instructions;

	public InstructionAdapter(Context context, List<String> instructions) {
		this.context = context;
		this.instructions = instructions;
	}

	/**
	 * The row count follows the list passed in, so changes to that list appear after
	 * notifyDataSetChanged.
	 */
	@Override
	public int getCount() {
		return instructions.size();
	}

	@Override
	public Object getItem(int position) {
		return instructions.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so they do not stay stable when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_instruction, parent, false);
		}
		((TextView) convertView.findViewById(R.id.txt_instruction)).setText(instructions.get(position));
		return convertView;
	}
}
