/*
 * Lists pending requests to join a family and lets the user approve one. The approve button builds
 * a request URL from the entry's member id and the stored login, and runs the request on a
 * background thread. The reply comes back to the main thread through a Handler. On success the
 * entry is removed from the shared list and the list refreshes; otherwise a message is shown,
 * looked up by code in the string resources when possible.
 */
package com.zenvirio.thermometer.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenvirio.thermometer.R;
import com.zenvirio.thermometer.entity.ApplyEntity;
import com.zenvirio.thermometer.global.Constant;
import com.zenvirio.thermometer.utils.ToastUtils;
import com.zenvirio.thermometer.utils.WebContentUtils;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 加入家庭申请列表适配器，同意按钮批准申请
 */
public class ApplyAdapter extends BaseAdapter {

	private Context context;
	private List<ApplyEntity> applies;
	/**
	 * Created on the thread that builds the adapter and used to post results back to it, so list
	 * and toast updates run there.
	 */
	private Handler handler = new Handler();

	public ApplyAdapter(Context context, List<ApplyEntity> applies) {
		this.context = context;
		this.applies = applies;
	}

	@Override
	public int getCount() {
		return applies.size();
	}

	@Override
	public Object getItem(int position) {
		return applies.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_apply, parent, false);
		}
		final ApplyEntity apply = applies.get(position);
		((TextView) convertView.findViewById(R.id.txt_apply_user)).setText(apply.getUserName());
		((TextView) convertView.findViewById(R.id.txt_apply_family)).setText(apply.getFamilyName());
		((TextView) convertView.findViewById(R.id.txt_apply_time)).setText(apply.getCreateTime());
		// The listener is set on every bind, so a recycled row approves the entry it now shows and
		// not the one it held before.
		convertView.findViewById(R.id.btn_approve).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				approve(apply);
			}
		});
		return convertView;
	}

	private void approve(final ApplyEntity apply) {
		SharedPreferences sp = context.getSharedPreferences("UserLoginMsg", Context.MODE_PRIVATE);
		// If login data is missing, the path uses user id 0 and an empty token.
		final String url = Constant.FAMILY_SERVICE_IP_PORT + "/approveMemberApply/" + apply.getMemberId() + "/"
				+ sp.getInt("userId", 0) + "/" + sp.getString("userToken", "");
		new Thread() {
			public void run() {
				final String strJson = new WebContentUtils(context).webApproveMemberApply(url);
				handler.post(new Runnable() {
					public void run() {
						showResult(strJson, apply);
					}
				});
			}
		}.start();
	}

	private void showResult(String strJson, ApplyEntity apply) {
		if (strJson == null) {
			ToastUtils.showToast(context.getString(R.string.server_error), context);
			return;
		}
		// A null reply means no response, and the literal "timeout" marks a timed-out request;
		// each shows its own message.
		if (strJson.equals("timeout")) {
			ToastUtils.showToast(context.getString(R.string.time_out), context);
			return;
		}
		try {
			JSONObject jsonObject = new JSONObject(strJson).getJSONObject("FamilyResponse");
			if (jsonObject.getBoolean("isSuccess")) {
				applies.remove(apply);
				notifyDataSetChanged();
				ToastUtils.showToast("已同意", context);
			} else {
				String code = jsonObject.getString("messageCode");
				try {
					// The server's messageCode is used as a field name in R.string. If no such
					// field exists, reflection throws and the server's description text is shown
					// instead.
					Field field = R.string.class.getField(code);
					int strId = field.getInt(new R.string());
					ToastUtils.showToast(context.getString(strId), context);
				} catch (Exception e) {
					ToastUtils.showToast(jsonObject.optString("messageDescript"), context);
				}
			}
		} catch (JSONException e) {
			// A reply without FamilyResponse or isSuccess is only logged, and the user sees no
			// message.
			e.printStackTrace();
		}
	}
}
