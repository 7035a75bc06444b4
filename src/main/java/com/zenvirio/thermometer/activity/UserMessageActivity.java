/*
 * Shows the users stored in the local user table as a selectable list and hands the chosen one
 * back to the caller. initView loads the users through UserTableDao, restores the saved row index
 * from the "user" preferences and marks that row in the adapter. Tapping a row changes the
 * selection in memory only. finish writes the selected user's name, buffer and index to
 * preferences and returns the user as a result extra. Coming back from the register screen reloads
 * the list, so a newly added user appears.
 */
package com.zenvirio.thermometer.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvirio.thermometer.R;
import com.zenvirio.thermometer.adapter.UserAdapter;
import com.zenvirio.thermometer.db.dao.UserTableDao;
import com.zenvirio.thermometer.entity.User;
import com.zenvirio.thermometer.global.Constant;

import java.util.List;

public class UserMessageActivity extends Activity implements View.OnClickListener {

	/**
	 * Static, so the index is shared by all instances in the process; initView overwrites it from
	 * preferences and finish persists it.
	 */
	private static int lastSelected = 0;
	/**
	 * Request code for the register screen; onActivityResult does not check it.
	 */
	private static int ADD_USER = 101;

	private TextView txtOne,txtTip,txtTwo;
	private ListView userList;
	List<User> users;
	
	UserAdapter userAdapter;
	/**
	 * Starts as an empty User, so finish still has a value to write when the list is empty or the
	 * saved index is out of range.
	 */
	User user = new User();

	SharedPreferences.Editor userEditor;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_message);
		// Kept for finish, which commits through it.
		userEditor = getSharedPreferences("user", Context.MODE_PRIVATE).edit();
		initNav();
		initView();
	}

	
	private void initNav() {
		txtOne = (TextView) findViewById(R.id.txt_one);
		txtOne.setText(getString(R.string.back));
		txtOne.setOnClickListener(this);
		txtTip = (TextView) findViewById(R.id.txt_tip);
		txtTip.setText(getString(R.string.user_message));
		txtTwo = (TextView) findViewById(R.id.txt_two);
		txtTwo.setText(getString(R.string.add));
		txtTwo.setOnClickListener(this);
	}


	private void initView() {
		userList = (ListView) findViewById(R.id.user_list);
		initUsers();
		userAdapter = new UserAdapter(this, users);
		userList.setAdapter(userAdapter);
		userList.setOnItemClickListener(itemClickListener);
		
		// Index saved by an earlier finish, or 0 when none was stored.
		lastSelected = getSharedPreferences("user", Context.MODE_PRIVATE).getInt("lastSelected", 0);
		userAdapter.setSelectedPosition(lastSelected);
		userAdapter.notifyDataSetChanged();
		// Guards against an index saved while the list was longer, e.g. index 3 with only 2 users
		// stored now; user then keeps its earlier value.
		if(lastSelected < users.size()){
			user = users.get(lastSelected);
		}
	}

	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			userAdapter.setSelectedPosition(position);
			userAdapter.notifyDataSetChanged();
			// Position indexes users directly because the adapter was built from this same list.
			user = users.get(position);
			lastSelected = position;
 		}
	};

	private void initUsers() {
		UserTableDao dao = new UserTableDao(this);
		users = dao.getAllUser();
		
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.txt_one:
			finish();
			break;
		case R.id.txt_two:
			Intent userRegisterIntent = new Intent(this, UserRegisterActivity.class);
			startActivityForResult(userRegisterIntent, ADD_USER);
			break;

		default:
			break;
		}
	}
	
	@Override
	public void finish() {
		// Runs on every close, including the back text, so the current selection is committed
		// before the result is set.
		userEditor.putString("userName", user.getUserName());
		userEditor.putString("buffer", user.getBuffer());
		userEditor.putInt("lastSelected", lastSelected);
		userEditor.commit();
		
		Intent intent = new Intent();
		// The caller reads the user under key "user2", with the result code from Constant.
		intent.putExtra("user2", user);
		setResult(Constant.USER_REGISTER_RESULTCODE, intent);
		super.finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reloads whatever the request or result code is, and replaces both the list and the
		// adapter so positions match the new data; the user field is left as it was.
		users = new UserTableDao(this).getAllUser();
		userAdapter = new UserAdapter(this, users);
		userList.setAdapter(userAdapter);
		userAdapter.setSelectedPosition(lastSelected);
		userAdapter.notifyDataSetChanged();
	}

}
