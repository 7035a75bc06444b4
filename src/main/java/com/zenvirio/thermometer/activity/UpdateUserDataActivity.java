/*
 * Collects profile details for the user passed in by the previous screen and submits them to the
 * user service. The radio group listener keeps the sex field current. On confirm, commit checks
 * every text field in turn and copies the values into an UpdateUserDataEntity. It also sets the
 * stored token on the passed UserEntity and posts both from a worker thread. A successful reply
 * closes the screen; an unsuccessful or null reply shows a short "fail" toast.
 */
package com.zenvirio.thermometer.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvirio.thermometer.R;
import com.zenvirio.thermometer.entity.UpdateUserDataEntity;
import com.zenvirio.thermometer.entity.UserEntity;
import com.zenvirio.thermometer.global.Constant;
import com.zenvirio.thermometer.utils.NetUitls;
import com.zenvirio.thermometer.utils.ToastUtils;
import com.zenvirio.thermometer.utils.WebContentUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description：修改个人信息
 */
public class UpdateUserDataActivity extends Activity implements View.OnClickListener{

    private TextView txtOne, txtTitle, txtTwo;
    private RadioGroup radioGroupSex;
    private EditText editEmail, editQQ, editBirth, editAge, editRealName;
    private EditText editProvince, editCity, editNation, editAddress, editRace;
    private EditText editNickName, editHeight;
    private Button btnConfirm;
    /**
     * Defaults to male and is changed only by the radio group listener, so male is sent when the
     * user never touches the group.
     */
    String sex = "男";//性别


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_user_data);

        initView();
    }

    private void initView(){
        txtOne = (TextView)findViewById(R.id.txt_one);
        txtOne.setText(R.string.txt_back);
        txtOne.setOnClickListener(this);

        txtTitle = (TextView)findViewById(R.id.txt_tip);
        txtTitle.setText(R.string.finish_user_data);

        txtTwo = (TextView)findViewById(R.id.txt_two);
        txtTwo.setVisibility(View.INVISIBLE);

        // sexCheckChange is a field initialized when the activity is constructed, before onCreate
        // runs, so it is already non-null here.
        radioGroupSex = (RadioGroup)findViewById(R.id.radio_group_sex);
        radioGroupSex.setOnCheckedChangeListener(sexCheckChange);
        editEmail = (EditText)findViewById(R.id.edit_email);
        editQQ = (EditText)findViewById(R.id.edit_QQ);
        editBirth = (EditText)findViewById(R.id.edit_birth);
        editAge = (EditText)findViewById(R.id.edit_age);
        editRealName = (EditText)findViewById(R.id.edit_real_name);
        editProvince = (EditText)findViewById(R.id.edit_province);
        editCity = (EditText)findViewById(R.id.edit_city);
        editNation = (EditText)findViewById(R.id.edit_nation);
        editAddress = (EditText)findViewById(R.id.edit_address);
        editRace = (EditText)findViewById(R.id.edit_race);
        editNickName = (EditText)findViewById(R.id.edit_nick_name);
        editHeight = (EditText)findViewById(R.id.edit_height);
        btnConfirm = (Button)findViewById(R.id.btn_confirm);
        btnConfirm.setOnClickListener(this);

    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            //确认
            case R.id.btn_confirm:
                // commit runs only when a network is available; otherwise a fixed toast is shown
                // and nothing is sent.
                if (new NetUitls().isNetworkAvailable(this)) {
                    commit();
                }else{
                    ToastUtils.showToast("网络不可用", UpdateUserDataActivity.this);
                }
                break;
            //返回
            case R.id.txt_one:
                onBackPressed();
                finish();
                break;
        }
    }

    /**
     * 监听单选框切换
     */
    RadioGroup.OnCheckedChangeListener sexCheckChange = new RadioGroup.OnCheckedChangeListener() {
        // Maps the two radio ids to the Chinese words for male and female; any other checked id
        // leaves the previous value in sex.
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            //判断选中的是哪个单选按钮
            switch (checkedId) {
                //男
                case R.id.radio_male:
                    sex = "男";
                    break;
                //女
                case R.id.radio_status_two:
                    sex = "女";
                    break;
            }
        }
    };
    /**
     * 校验提交
     */
    private void commit(){
        // Fields are checked in this order and only the first empty one is reported; the text is
        // trimmed for the check, so spaces alone count as empty.
        if (TextUtils.isEmpty(editEmail.getText().toString().trim())){
            showToast("邮箱不能为空!");
        }else if (TextUtils.isEmpty(editQQ.getText().toString().trim())){
            showToast("QQ不能为空");
        }else if (TextUtils.isEmpty(editBirth.getText().toString().trim())){
            showToast("生日不能为空");
        }else if (TextUtils.isEmpty(editAge.getText().toString().trim())){
            showToast("年龄不能为空");
        }else if (TextUtils.isEmpty(editRealName.getText().toString().trim())){
            showToast("真实姓名不能为空");
        }else if (TextUtils.isEmpty(editProvince.getText().toString().trim())){
            showToast("省份不能为空");
        }else if (TextUtils.isEmpty(editCity.getText().toString().trim())){
            showToast("城市不能为空");
        }else if (TextUtils.isEmpty(editNation.getText().toString().trim())){
            showToast("国家不能为空");
        }else if (TextUtils.isEmpty(editAddress.getText().toString().trim())){
            showToast("地址不能为空");
        }else if (TextUtils.isEmpty(editRace.getText().toString().trim())){
            showToast("种族不能为空");
        }else if (TextUtils.isEmpty(editNickName.getText().toString().trim())){
            showToast("昵称不能为空");
        }else if (TextUtils.isEmpty(editHeight.getText().toString().trim())){
            showToast("身高不能为空");
        }
        //校验通过
        else {
            getSharedPreferences("UserLoginMsg", MODE_PRIVATE).getInt("userId", 0);
            //token
            String userToken = getSharedPreferences("UserLoginMsg", MODE_PRIVATE).getString("userToken", "");

            // The "user" extra is the UserEntity that UserDataActivity fills from the fetched
            // profile; it is required here because setUserToken is called on it directly. The
            // stored token, or "" if absent, replaces whatever token it carried.
            final UserEntity user = (UserEntity) getIntent().getSerializableExtra("user");
            user.setUserToken(userToken);
            final UpdateUserDataEntity updateUserData = new UpdateUserDataEntity();
            updateUserData.setSex(sex);
            // Unlike the emptiness checks, these store the untrimmed text.
            updateUserData.setEmail(editEmail.getText().toString());
            updateUserData.setQq(editQQ.getText().toString());
            // Birth is parsed as a long, and age and height as ints, so these fields must hold
            // digits only; any other text throws NumberFormatException here, before anything is
            // sent.
            updateUserData.setBirth(Long.parseLong(editBirth.getText().toString()));
            updateUserData.setAge(Integer.parseInt(editAge.getText().toString()));
            updateUserData.setRealName(editRealName.getText().toString());
            updateUserData.setProvince(editProvince.getText().toString());
            updateUserData.setCity(editCity.getText().toString());
            updateUserData.setNation(editNation.getText().toString());
            updateUserData.setAddress(editAddress.getText().toString());
            updateUserData.setRace(editRace.getText().toString());
            updateUserData.setNickName(editNickName.getText().toString());
            updateUserData.setHeight(Integer.parseInt(editHeight.getText().toString()));

            // Unlike the password request, no id or token goes into the path; the user entity
            // carrying the token and the update data are handed to webUpdateUserData together with
            // this URL.
            final String url = Constant.USER_SERVICE_IP_PORT  + "/updateUser/";
            new Thread(){
                public void run() {
                    // Prepares a Looper so showToast can run on this worker thread; loop() at the
                    // end keeps the thread alive to display the toast.
                    Looper.prepare();
                    String strJson = new WebContentUtils(UpdateUserDataActivity.this).webUpdateUserData(url, user, updateUserData);
                    Log.i("web", "修改用户:" + strJson);
                    if (strJson !=null) {

                        // 判断是否成功
                        try {
                            // UserResponse.isSuccess decides the outcome; a JSONException is only
                            // logged, and no toast appears in that case.
                            JSONObject object = new JSONObject(strJson).getJSONObject("UserResponse");
                            boolean flag = object.getBoolean("isSuccess");
                            if (flag) {
                                // Success closes the screen without a confirmation message.
                                finish();
                            }else {
                                showToast("fail");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }else {
                        // A null reply shows the same "fail" toast as an unsuccessful one.
                        showToast("fail");
                    }
                    // Called before loop() because loop() does not return until the looper is
                    // quit.
                    ToastUtils.quitLooperLater();
                    Looper.loop();
                }
            }.start();
        }
    }
    /**
     * Called from both the main thread and the worker thread; the worker can use it only because
     * it prepared a Looper first.
     */
    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

}
