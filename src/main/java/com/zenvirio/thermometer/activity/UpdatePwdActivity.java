/*
 * Lets a logged-in user change their password. The confirm button first checks for a network, then
 * commit validates the two fields and builds a request URL. A worker thread calls the web service
 * while a progress dialog that cannot be dismissed is shown. The worker reads the JSON reply and
 * closes the screen on success; otherwise it shows a message chosen by the reply's message code. A
 * "timeout" reply is handed to the main-thread handler, which shows the timeout toast.
 */
package com.zenvirio.thermometer.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvirio.thermometer.R;
import com.zenvirio.thermometer.global.Constant;
import com.zenvirio.thermometer.utils.NetUitls;
import com.zenvirio.thermometer.utils.ToastUtils;
import com.zenvirio.thermometer.utils.WebContentUtils;

import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description：修改密码
 */
public class UpdatePwdActivity extends Activity implements View.OnClickListener{

    private TextView txtOne, txtTitle, txtTwo;
    private EditText editOldPwd, editNewPwd;
    private Button btnConfirm;
    /**
     * Created anew in commit for each submission and dismissed from the worker thread on every
     * outcome: timeout, null reply, success, failure or unparsable JSON.
     */
    ProgressDialog pd;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_pwd);

        initView();
    }

    private void initView(){
        txtOne = (TextView)findViewById(R.id.txt_one);
        txtOne.setText(R.string.txt_back);
        txtOne.setOnClickListener(this);

        txtTitle = (TextView)findViewById(R.id.txt_tip);
        txtTitle.setText(R.string.update_pwd);

        txtTwo = (TextView)findViewById(R.id.txt_two);
        txtTwo.setVisibility(View.INVISIBLE);

        editOldPwd = (EditText)findViewById(R.id.edit_old_pwd);
        editNewPwd = (EditText)findViewById(R.id.edit_new_pwd);
        btnConfirm = (Button)findViewById(R.id.btn_confirm);
        btnConfirm.setOnClickListener(this);

    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            //确认
            case R.id.btn_confirm:
                // A request is only attempted when NetUitls reports a network; otherwise the
                // net_invalid string is toasted and nothing is sent.
                if (new NetUitls().isNetworkAvailable(this)) {
                    commit();
                }else{
                    ToastUtils.showToast(getString(R.string.net_invalid), UpdatePwdActivity.this);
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
     * 校验提交
     */
    private void commit(){
        //用户没有登录，提醒登录
        if (getSharedPreferences("UserIsLogin", MODE_PRIVATE).getInt("isLogin", 0) == 0){
            // A stored isLogin of 0 means no login, and so does a key that was never written,
            // since 0 is the default; in that case nothing is validated or sent.
            showToast(getString(R.string.p_login));
        }else {
            // Both fields are checked after trimming and share the same pwd_hint message, so input
            // of only spaces counts as empty.
            if (TextUtils.isEmpty(editOldPwd.getText().toString().trim())){
                showToast(getString(R.string.pwd_hint));
            }else if (TextUtils.isEmpty(editNewPwd.getText().toString().trim())){
                showToast(getString(R.string.pwd_hint));
            }
            //校验通过
            else {
                // The trimmed values are what get sent, so leading or trailing spaces typed into
                // either field are not part of the password.
                String pwd = editOldPwd.getText().toString().trim();
                String newPwd = editNewPwd.getText().toString().trim();
                //userId
                int userId = getSharedPreferences("UserLoginMsg", MODE_PRIVATE).getInt("userId", 0);
                //token
                String userToken = getSharedPreferences("UserLoginMsg", MODE_PRIVATE).getString("userToken", "");

                // Both passwords go through Uri.encode so characters like '/' or spaces stay
                // inside their own path segment; for example "a/b" becomes "a%2Fb". userId (0 if
                // never stored) and the token are appended as stored.
                final String url = Constant.USER_SERVICE_IP_PORT  + "/updatePwd/" + Uri.encode(pwd) + "/" + Uri.encode(newPwd) + "/" + userId + "/" + userToken;
                // Neither touch nor back can close the dialog, so the user waits for the worker
                // thread.
                pd = new ProgressDialog(this);
                pd.setCanceledOnTouchOutside(false);
                pd.setCancelable(false);
                pd.setMessage(getString(R.string.commit_data));
                pd.show();
                new Thread(){
                    public void run() {
                        // The worker thread gets its own Looper so that toasts can be shown from
                        // it; Looper.loop at the end keeps the thread running to process them.
                        Looper.prepare();
                        String strJson = new WebContentUtils(UpdatePwdActivity.this).webUpdatePwd(url);
                        Log.i("web", "更改密码:" + strJson);
                        if (strJson !=null) {
                            // A "timeout" reply returns before Looper.loop, so instead of toasting
                            // here it posts message 1 to handler, which runs on the main thread.
                            if (strJson.equals("timeout")) {
                                pd.dismiss();
                                handler.sendEmptyMessage(1);
                                return;
                            }else {
                                // 判断是否成功
                                try {
                                    // Expects a reply shaped like
                                    // {"UserResponse":{"isSuccess":...,"messageCode":...}}. A
                                    // missing key throws JSONException, which is only logged, and
                                    // the dialog is still dismissed in finally.
                                    JSONObject object = new JSONObject(strJson).getJSONObject("UserResponse");
                                    boolean flag = object.getBoolean("isSuccess");
                                    if (flag) {
                                        // Success closes the screen without showing any message.
                                        finish();
                                    }else {
                                        object.getString("messageDescript");
                                        String code = object.getString("messageCode");
                                        try {
                                            // The server's messageCode is used as the name of a
                                            // string resource and read by reflection; the field is
                                            // static, so the R.string instance passed to getInt is
                                            // ignored. If no resource has that name, the exception
                                            // is swallowed and no message appears.
                                            Field field = R.string.class.getField(code);
                                            int resId = field.getInt(new R.string());
                                            ToastUtils.showToast(getString(resId), UpdatePwdActivity.this);
                                        }catch (Exception e){}
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }finally {
                                    pd.dismiss();
                                }
                            }
                        }else {
                            // For the user, a null reply looks the same as a timeout, but here the
                            // toast is shown directly from this thread.
                            pd.dismiss();
                            ToastUtils.showToast(getString(R.string.time_out), UpdatePwdActivity.this);
                        }
                        // Called before loop() because loop() does not return until the looper is
                        // quit.
                        ToastUtils.quitLooperLater();
                        Looper.loop();
                    }
                }.start();
            }
        }
    }
    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    // 提交超时
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Message 1 is the only code sent, by the worker on a timeout reply. The Handler is
            // created during field initialization, which happens on the main thread, so this code
            // runs there.
            if (msg.what == 1) {
                ToastUtils.showToast(getString(R.string.time_out), UpdatePwdActivity.this);
            }
        }
    };
}
