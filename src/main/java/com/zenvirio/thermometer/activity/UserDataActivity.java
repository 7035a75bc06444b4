/*
 * Shows the logged-in user's profile and opens the edit screen for it. When the activity is
 * started with isLogined = 1 and a network is available, getUserData requests the profile on a
 * worker thread. initData parses the reply on that thread, storing each value in a field and
 * sending a numbered message so the main-thread handler updates the matching view. The same parse
 * fills userEntity, which the update link passes to UpdateUserDataActivity. That link stays hidden
 * until the user name has been shown.
 */
package com.zenvirio.thermometer.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvirio.thermometer.R;
import com.zenvirio.thermometer.entity.UserEntity;
import com.zenvirio.thermometer.global.Constant;
import com.zenvirio.thermometer.utils.NetUitls;
import com.zenvirio.thermometer.utils.ToastUtils;
import com.zenvirio.thermometer.utils.WebContentUtils;

import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description：用户档案
 */
public class UserDataActivity extends Activity implements View.OnClickListener{

    private TextView txtOne, txtTitle, txtTwo;
    private TextView txtUserName, txtState, txtIsOpened, txtPhoneNum, txtUserType;
    /**
     * Hidden in initView and made visible only by message 5, so the edit screen can't be opened
     * before a profile has loaded.
     */
    private TextView txtUpdate;//更改资料确认
    ProgressDialog pd;
    /**
     * Written by initData on the worker thread and read by handler on the main thread; each value
     * is assigned before its message is sent.
     */
    private String strUserName, strPhoneNum;
    private int state, isOpened, userType;
    /**
     * Starts empty and is filled only by a successful initData; it is the object sent as the
     * "user" extra.
     */
    private UserEntity userEntity = new UserEntity();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_data);

        initView();
    }

    private void initView(){
        txtOne = (TextView)findViewById(R.id.txt_one);
        txtOne.setText(R.string.txt_back);
        txtOne.setOnClickListener(this);

        txtTitle = (TextView)findViewById(R.id.txt_tip);
        txtTitle.setText(R.string.user_data);

        txtTwo = (TextView)findViewById(R.id.txt_two);
        txtTwo.setVisibility(View.INVISIBLE);

        txtUserName = (TextView)findViewById(R.id.txt_userName);
        txtState = (TextView)findViewById(R.id.txt_state);
        txtIsOpened = (TextView)findViewById(R.id.txt_isOpened);
        txtPhoneNum = (TextView)findViewById(R.id.txt_phone_number);
        txtUserType = (TextView)findViewById(R.id.txt_user_type);
        txtUpdate = (TextView)findViewById(R.id.txt_update);
        txtUpdate.setVisibility(View.INVISIBLE);
        txtUpdate.setOnClickListener(this);

        //判断用户是否登录
        if (getIntent().getIntExtra("isLogined", -1) == 1) {
            if (new NetUitls().isNetworkAvailable(this)) {
                getUserData();
            }else {
                showToast(getString(R.string.net_invalid));
            }
        }else {
            showToast(getString(R.string.p_login));
            txtUpdate.setVisibility(View.INVISIBLE);
        }
    }

    private void getUserData(){
        // The same stored userId is used both as the profile to show and as the requester, so this
        // screen shows the user's own profile; 0 and "" are used if nothing was stored.
        int userId = getSharedPreferences("UserLoginMsg", MODE_PRIVATE).getInt("userId", 0);
        String userToken = getSharedPreferences("UserLoginMsg", MODE_PRIVATE).getString("userToken", "");
        int showuserId = userId;

        final String url = Constant.USER_SERVICE_IP_PORT + "/getUserByUserId/" + showuserId + "/" + userId + "/" + userToken;
        // Touches outside don't close the dialog, but setCancelable is left at its default, so the
        // back key can still dismiss it.
        pd = new ProgressDialog(this);
        pd.setCanceledOnTouchOutside(false);
        pd.setMessage(getString(R.string.get_data));
        pd.show();
        new Thread(){
            public void run() {
                // Prepares a Looper so toasts can be shown from this worker thread.
                Looper.prepare();
                String strJson = new WebContentUtils(UserDataActivity.this).webUserData(url);
                Log.i("web", "用户资料" + strJson);
                if (strJson !=null) {
                    // A "timeout" reply returns before Looper.loop and lets handler show the
                    // message on the main thread through code 10.
                    if (strJson.equals("timeout")) {
                        pd.dismiss();
                        handler.sendEmptyMessage(10);
                        return;
                    }else {
                        // initData runs on this worker thread, so it updates views only through
                        // handler.
                        initData(strJson);
                    }
                }else {
                    pd.dismiss();
                    // A null reply shows get_data_fail directly from this thread.
                    showToast(getString(R.string.get_data_fail));
                }
                ToastUtils.quitLooperLater();
                Looper.loop();
            }
        }.start();
    }

    /**
     * Runs on the worker thread and always dismisses the dialog in finally. On success, each field
     * is stored just before its message is sent (5 name, 6 state, 7 opened, 8 phone, 9 user type),
     * so the handler reads the new value.
     */
    protected void initData(String strJson) {
        try {
            JSONObject object = new JSONObject(strJson).getJSONObject("UserResponse");
            boolean flag = object.getBoolean("isSuccess");
            if (flag) {
                JSONObject userJson = object.getJSONObject("results");
                strUserName = userJson.getString("userName");
                handler.sendEmptyMessage(5);
                state = userJson.getInt("state");
                handler.sendEmptyMessage(6);
                isOpened = userJson.getInt("opened");
                handler.sendEmptyMessage(7);
                // mobil is read as a string for display and later parsed with Long.parseLong, so
                // it must be numeric text.
                strPhoneNum = userJson.getString("mobil");
                handler.sendEmptyMessage(8);
                userType = userJson.getInt("userType");
                handler.sendEmptyMessage(9);

                // userEntity is filled after the messages are sent, so if a key is missing here,
                // the JSONException comes after some views may already have been updated.
                userEntity.setUserId(userJson.getInt("userId"));
                userEntity.setUserName(strUserName);
                userEntity.setState(state);
                userEntity.setOpend(isOpened);
                userEntity.setUserType(userType);
                userEntity.setMobil(Long.parseLong(strPhoneNum));
            }else {
                object.getString("messageDescript");
                // The messageCode is taken as the name of a string resource and looked up by
                // reflection; an unknown code is swallowed and nothing is shown.
                String code = object.getString("messageCode");
                try {
                    Field field = R.string.class.getField(code);
                    int resId = field.getInt(new R.string());
                    ToastUtils.showToast(getString(resId), this);
                }catch (Exception e){}
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }finally {
            pd.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            //更改资料
            case R.id.txt_update:
                Intent intent = new Intent(this, UpdateUserDataActivity.class);
                // userEntity is passed as a Serializable extra and read back with
                // getSerializableExtra("user") by the edit screen.
                intent.putExtra("user", userEntity);
                startActivity(intent);
                break;
            //返回
            case R.id.txt_one:
                onBackPressed();
                finish();
                break;
        }
    }
    /**
     * 显示数据
     */
    Handler handler= new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Runs on the main thread because the Handler is created during field initialization.
            // Codes 5 to 9 each copy one stored field into its view, and 10 reports a timeout.
            switch(msg.what){
                case 5:
                    txtUserName.setText(strUserName);
                    txtUpdate.setVisibility(View.VISIBLE);
                    break;
                case 6:
                    // Only state 0 and 1 pick a string; any other value leaves the view's text as
                    // it was.
                    if (state == 0) {
                        txtState.setText(R.string.activity_state);
                    }else if (state == 1) {
                        txtState.setText(R.string.account_invlid);
                    }
                    break;
                case 7:
                    if (isOpened == 0) {
                        txtIsOpened.setText(R.string.no_open);
                    }else if (isOpened == 1){
                        txtIsOpened.setText(R.string.open);
                    }
                    break;
                case 8:
                    txtPhoneNum.setText(strPhoneNum);
                    break;
                case 9:
                    // userType 0 to 3 map in order to four strings; other values leave the text
                    // unchanged.
                    if (userType == 0) {
                        txtUserType.setText(R.string.txt_user_type1);
                    }else if (userType == 1) {
                        txtUserType.setText(R.string.txt_user_type2);
                    }else if (userType == 2) {
                        txtUserType.setText(R.string.txt_user_type3);
                    }else if (userType == 3) {
                        txtUserType.setText(R.string.txt_user_type4);
                    }
                    break;
                case 10:
                    ToastUtils.showToast(getString(R.string.time_out), UserDataActivity.this);
                    break;
            }
        }
    };
    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

}
