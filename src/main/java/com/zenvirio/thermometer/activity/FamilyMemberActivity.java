/*
 * Shows the members of one family, named by the "familyName" intent extra, in a swipeable list,
 * and lets the family's creator remove members or dismiss the whole family. Every server call runs
 * on a new worker thread that prepares its own Looper so toasts can be shown there. Results reach
 * the UI only as messages to the main-thread handler: 1 installs a parsed member list, 2 removes
 * one row, 3 ends a load, 4 reports a timeout, and 5 shows a refusal toast to a non-creator. The
 * creator's user ID comes from the "createBy" extra, and parsing records the creator's member row,
 * which the delete and dismiss actions rely on.
 */
package com.zenvirio.thermometer.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvirio.thermometer.R;
import com.zenvirio.thermometer.adapter.MemberAdapter;
import com.zenvirio.thermometer.entity.MemberEntity;
import com.zenvirio.thermometer.entity.UserEntity;
import com.zenvirio.thermometer.global.Constant;
import com.zenvirio.thermometer.utils.NetUitls;
import com.zenvirio.thermometer.utils.TimeUtils;
import com.zenvirio.thermometer.utils.ToastUtils;
import com.zenvirio.thermometer.utils.WebContentUtils;
import com.zenvirio.thermometer.widget.SwipeListView;
import com.zenvirio.thermometer.widget.pulltofresh.ILoadingLayout;
import com.zenvirio.thermometer.widget.pulltofresh.PullToRefreshBase;
import com.zenvirio.thermometer.widget.pulltofresh.PullToRefreshScrollView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @comment 家庭成员界面。创建者可以删除其他家庭成员或解散家庭，点击其他成员的条目可进入该成员的在线体温界面。
 */
@SuppressWarnings("unused")
public class FamilyMemberActivity extends Activity implements View.OnClickListener {
	// handler消息：1：创建列表，2：刷新列表，3：刷新完成，4：请求超时，5：没有删除权限
    private SwipeListView listFamilyMember;// 家庭成员列表
    private TextView txtOne;// 返回按钮
    private TextView txtTitle;// 标题显示
    private TextView txtTwo;// 解散家庭按钮
    private RelativeLayout netsetting;
    ProgressDialog pd;
    private PullToRefreshScrollView pullRefreshScrollView;
    /**
     * Backing list of the adapter; it is changed only inside handleMessage on the main thread, so
     * worker threads build a separate list and hand it over in message 1.
     */
    List<UserEntity> userEntities = new ArrayList<UserEntity>();
    /**
     * Stays 0 until parsing finds the row whose userId equals createBy; dismissFamily does nothing
     * while it is 0, and deleting the row that carries this member ID is refused.
     */
    int createByMemberId = 0;// 创建者在家庭中的成员ID
    int createBy = 0;// 创建者的用户ID
    /**
     * Passed to setResult only when the server confirms the dismissal, just before the activity
     * finishes.
     */
    int UPDATE_FAMILY = 100;// 解散家庭后返回的结果码
    /**
     * True while a pull-down refresh runs; requests then skip the progress dialog because the pull
     * header already shows progress, and message 3 or 4 clears it again.
     */
    boolean isPullToRefresh = false;
    /**
     * Filled in by initMember from the creator's row; until a load finds that row it is a fresh,
     * unfilled entity.
     */
    MemberEntity memberEntity = new MemberEntity();// 解散家庭时提交的创建者成员
    /**
     * Recreated by every message 1 rather than reused across loads.
     */
    MemberAdapter adapter;// 成员列表适配器
    // 控制条目的点击事件
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,long id) {if (userEntities.get(position).getUserId() != getSharedPreferences(
                    "UserLoginMsg", Activity.MODE_PRIVATE).getInt("userId", 0)) {
                Intent intent = new Intent(FamilyMemberActivity.this, OnlineTempratureActivity.class);
                intent.putExtra("userId", userEntities.get(position).getUserId());// 页面传值
                // The name passed on is the displayed one, so the creator's name arrives with the
                // creator suffix appended.
                intent.putExtra("userName", userEntities.get(position).getUserName());
                startActivity(intent);
            } else {// 不能查看自己的体温
                ToastUtils.showToast(FamilyMemberActivity.this.getString(R.string.no_look_own),FamilyMemberActivity.this);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_family_member);
        initView();
        registerBroadcastReceiver();
    }

    @SuppressWarnings("deprecation")
    private void initView() {// 开始显示的页面部分
        txtOne = (TextView) findViewById(R.id.txt_one);
        txtOne.setText(R.string.txt_back);
        txtOne.setOnClickListener(this);
        txtTitle = (TextView) findViewById(R.id.txt_tip);
        txtTitle.setText(R.string.family_member);
        txtTwo = (TextView) findViewById(R.id.txt_two);
        txtTwo.setText(R.string.dismiss);// 解散家庭的按钮
        txtTwo.setOnClickListener(this);
        // Hidden until message 3 finds at least one member in the list.
        txtTwo.setVisibility(View.INVISIBLE);
        // Error bar toggled by connectReceiver: it is visible while no network is available, and
        // tapping it opens the system Wi-Fi settings.
        netsetting = (RelativeLayout) findViewById(R.id.rl_error_item);
        netsetting.setOnClickListener(new View.OnClickListener() {// 打开网络设置
            @Override
            public void onClick(View v) {
                Intent intent = new Intent("android.settings.WIFI_SETTINGS");// 联网界面的管理
                startActivity(intent);
            }
        });
        listFamilyMember = (SwipeListView) findViewById(R.id.list_family_member);
        listFamilyMember.setOnItemClickListener(itemClickListener);
        NetUitls netutils = new NetUitls();
        // Without a network no request starts, the list stays empty and only a toast is shown; a
        // pull-down can retry later.
        if (netutils.isNetworkAvailable(this)) {
            getFamilyMemberData();// 获取成员的数据
        } else {
            ToastUtils.showToast("网络不可用", FamilyMemberActivity.this);
        }
        pullRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.refreshable_view);
        pullRefreshScrollView.getLoadingLayoutProxy().setPullLabel(getString(R.string.pull_to_refresh));
        pullRefreshScrollView.getLoadingLayoutProxy().setRefreshingLabel(getString(R.string.refreshing));
        pullRefreshScrollView.getLoadingLayoutProxy().setReleaseLabel(getString(R.string.release_to_refresh));
        // Only pulling down from the top of the scroll view triggers a refresh.
        pullRefreshScrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        pullRefreshScrollView
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
                    @Override
                    public void onRefresh(
                            PullToRefreshBase<ScrollView> refreshView) {
                        // 下拉刷新任务
                        isPullToRefresh = true;
                        // Rows cannot be tapped or swiped while their data may be replaced;
                        // messages 3 and 4 re-enable the list.
                        listFamilyMember.setEnabled(false);
                        NetUitls netUtils = new NetUitls();
                        if (netUtils.isNetworkAvailable(FamilyMemberActivity.this)) {// 联网获取数据
                            getFamilyMemberData();
                        } else {
                            ToastUtils.showToast(getString(R.string.net_invalid),FamilyMemberActivity.this);
                            // No worker is started here, so the refresh state must be reset at
                            // once; otherwise the header would keep spinning and the list would
                            // stay disabled.
                            isPullToRefresh = false;
                            listFamilyMember.setEnabled(true);
                            pullRefreshScrollView.onRefreshComplete();
                        }
                    }
                });
        // Creator's user ID from the launching intent, or 0 if absent; it decides who may delete
        // members or dismiss the family.
        createBy = getIntent().getIntExtra("createBy", 0);
    }

    private void getFamilyMemberData() {
        // The user ID and token are placed in the URL path. The family name is encoded first so
        // that spaces or slashes stay within one path segment; for example, "My Home" becomes
        // "My%20Home".
        int userId = getSharedPreferences("UserLoginMsg", Activity.MODE_PRIVATE)
                .getInt("userId", 0);
        String userToken = getSharedPreferences("UserLoginMsg",Activity.MODE_PRIVATE).getString("userToken", "");
        String familyName = getIntent().getStringExtra("familyName");
        final String url = Constant.FAMILY_SERVICE_IP_PORT + "/getFamilyMember/" + Uri.encode(familyName) + "/" + userId + "/" + userToken;
        // Each request replaces the field with a new non-cancellable dialog; it is shown only for
        // loads that are not pull refreshes, but the worker dismisses it on every path.
        pd = new ProgressDialog(this);
        pd.setCanceledOnTouchOutside(false);
        pd.setCancelable(false);
        pd.setMessage(getString(R.string.get_data));
        if (!isPullToRefresh) {
            pd.show();
        }
        new Thread() {// 请求家庭成员列表
            @Override
            public void run() {
                // Toasts need a thread with a Looper, and this worker shows toasts through
                // showToast and ToastUtils.
                Looper.prepare();
                WebContentUtils webContentUtils = new WebContentUtils(FamilyMemberActivity.this);
                String strJson = webContentUtils.webMyFamilyMember(url);
                // 日志中不输出令牌
                Log.d("web", "家庭成员url:" + url.substring(0, url.lastIndexOf('/') + 1) + "***");
                Log.i("web", "家庭成员数据为:" + strJson);
                if (strJson != null) {
                    // A response equal to "timeout" is handled as a timed-out request; message 4
                    // resets the refresh state and shows a timeout toast.
                    if (strJson.equals("timeout")) {
                        pd.dismiss();
                        handler.sendEmptyMessage(4);// 请求超时
                        return;
                    }
                    // initMember runs on this worker thread, sends message 1 with the new list on
                    // success, and sends message 3 from its finally block in every outcome.
                    initMember(strJson);// 解析家庭成员数据

                } else {
                    // A null response is treated as a server error, and message 3 still ends the
                    // refresh state.
                    pd.dismiss();
                    showToast(getString(R.string.server_error));
                    handler.sendEmptyMessage(3);
                }
                ToastUtils.quitLooperLater();
                // Looper.loop blocks and keeps this thread processing its message queue, which the
                // toasts above need, until the looper is quit.
                Looper.loop();
            }
        }.start();
    }

    /**
     * Parses the response on the calling worker thread and never touches userEntities directly. It
     * first reads "FamilyResponse.results" as an array of member objects. If that throws a
     * JSONException, for example because results is a single object, it parses again expecting one
     * member. Each member becomes a UserEntity; the row matching createBy gets the creator suffix
     * and fills createByMemberId and memberEntity. A failed response shows the string resource
     * named by messageCode, if such a resource exists.
     */
    protected void initMember(String strJson) {
        List<UserEntity> entities = new ArrayList<UserEntity>();// 解析出的成员交给主线程, 在那里替换列表
        try {
            JSONObject jsonObject = new JSONObject(strJson)
                    .getJSONObject("FamilyResponse");
            boolean isSuccess = jsonObject.getBoolean("isSuccess");
            if (isSuccess) {// 请求是否成功
                JSONArray jsonArray = jsonObject.getJSONArray("results");
                for (int i = 0; i < jsonArray.length(); i++) {
                    UserEntity userEntity = new UserEntity();
                    userEntity.setFamilyName(jsonArray.getJSONObject(i).getString("familyName"));
                    userEntity.setMemberId(jsonArray.getJSONObject(i).getInt("memberId"));
                    JSONObject userJsonObject = jsonArray.getJSONObject(i).getJSONObject("user");
                    userEntity.setUserId(userJsonObject.getInt("userId"));
                    userEntity.setIsMeasure(userJsonObject.getInt("isMeasure"));
                    // Rows are matched to the creator by user ID, and only the matching row
                    // records the creator's member ID and family data for dismissing.
                    if (userJsonObject.getInt("userId") == createBy) {
                        createByMemberId = jsonArray.getJSONObject(i).getInt("memberId");
                        userEntity.setUserName(userJsonObject.getString("userName") + "("+ getString(R.string.creater) + ")");    
                        //如果是创建者，记录创建者信息和对应的家庭关系
                        memberEntity.setMemberId(createByMemberId);
                        memberEntity.setUserId(userJsonObject.getInt("userId"));
                        memberEntity.setFamilyName(jsonArray.getJSONObject(i).getString("familyName"));
                    } else {
                        userEntity.setUserName(userJsonObject.getString("userName"));
                    }
                    entities.add(userEntity);
                }
                // The whole list goes to the main thread in one message, so the adapter sees
                // either the old list or the complete new one, never a half-filled one.
                handler.obtainMessage(1, entities).sendToTarget();
            } else {
                String messageDescript = jsonObject .getString("messageDescript");
                String messageCode = jsonObject.getString("messageCode");
                try {
                    // messageCode is looked up by reflection as a field name in R.string, so a
                    // code "x" shows the text of R.string.x. A code with no matching field throws,
                    // and the exception is swallowed, so nothing is shown. getInt reads a static
                    // field, so the R.string instance passed is ignored.
                    Field field = R.string.class.getField(messageCode);
                    int resId = field.getInt(new R.string());
                    ToastUtils.showToast(getString(resId),FamilyMemberActivity.this);
                } catch (Exception e) {
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.i("web", "解析出错1");
            // Second attempt, for a response whose results is one object rather than an array,
            // such as a family with a single member; the same creator handling applies.
            try {
                JSONObject jsonObject = new JSONObject(strJson).getJSONObject("FamilyResponse");
                boolean isSuccess = jsonObject.getBoolean("isSuccess");
                if (isSuccess) {
                    JSONObject results = jsonObject.getJSONObject("results");
                    UserEntity userEntity = new UserEntity();
                    userEntity.setFamilyName(results.getString("familyName"));
                    userEntity.setMemberId(results.getInt("memberId"));
                    JSONObject userJsonObject = results
                            .getJSONObject("user");
                    userEntity.setUserId(userJsonObject.getInt("userId"));
                    userEntity.setIsMeasure(userJsonObject.getInt("isMeasure"));
                    userEntity.setUserName(userJsonObject.getString("userName"));
                    if (userJsonObject.getInt("userId") == createBy) {
                        createByMemberId = results.getInt("memberId");
                        userEntity.setUserName(userJsonObject.getString("userName") + "(创建者)");
                        // 如果是创建者，记录创建者信息和对应的家庭关系
                        memberEntity.setMemberId(createByMemberId);
                        memberEntity.setUserId(userJsonObject.getInt("userId"));
                        memberEntity.setFamilyName(results.getString("familyName"));
                    } else {
                        userEntity.setUserName(userJsonObject.getString("userName"));
                    }
                    entities.add(userEntity);
                    handler.obtainMessage(1, entities).sendToTarget();
                } else {
                    String messageDescript = jsonObject.getString("messageDescript");
                    String messageCode = jsonObject.getString("messageCode");
                    try {
                        Field field = R.string.class.getField(messageCode);
                        int resId = field.getInt(new R.string());
                        ToastUtils.showToast(getString(resId),FamilyMemberActivity.this);
                    } catch (Exception e1) {
                    }
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
                Log.i("web", "解析出错2");
                handler.sendEmptyMessage(3);
            }
        } finally {
            // Runs after success, failure and parse errors alike. Both messages go from this
            // thread to the same handler in order, so message 3 is handled after message 1 when
            // message 1 was sent.
            handler.sendEmptyMessage(3);
            pd.dismiss();
        }
    }

    /**
     * Reacts to connectivity broadcasts by toggling the network error bar; it is registered in
     * onCreate and unregistered in onDestroy.
     */
    BroadcastReceiver connectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            NetUitls netUtils = new NetUitls();
            if (netUtils.isNetworkAvailable(context)) {
                netsetting.setVisibility(View.GONE);
            } else {
                netsetting.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Created as a field on the main thread, so the default constructor binds it to the main
     * Looper, and all cases below run there, where views and userEntities may be changed.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 1:// 创建列表适配器
                // The list object is kept and only its contents are replaced, because the new
                // adapter and the item listeners read this same list.
                userEntities.clear();
                userEntities.addAll((List<UserEntity>) msg.obj);
                adapter = new MemberAdapter(FamilyMemberActivity.this,userEntities, listFamilyMember.getRightViewWidth());
                adapter.setOnRightItemClickListener(new MemberAdapter.onRightItemClickListener() {
				@Override
				public void onRightItemClick(View v, int position) {
                        // Only the creator may delete members, and a non-creator gets message 5.
                        // The creator cannot delete their own row, which is recognised by
                        // createByMemberId.
                        int userId = getSharedPreferences("UserLoginMsg",Activity.MODE_PRIVATE).getInt("userId",0);
                        if (createBy != userId) {//需要验证是否为创建者，不是创建者不能删除成员
                            handler.sendEmptyMessage(5);
                        } else {
                            if (createByMemberId != userEntities.get(position).getMemberId()) {
                                // A local entity is built for the row, so the memberEntity field,
                                // which holds the creator for dismissing, stays unchanged.
                                MemberEntity memberEntity = new MemberEntity();//要删除的成员
                                memberEntity.setMemberId(userEntities.get(position).getMemberId());
                                memberEntity.setFamilyName(userEntities.get(position).getFamilyName());
                                memberEntity.setUserId(userEntities.get(position).getUserId());
                                delMember(memberEntity, position);
                            } else {
                                showToast(getString(R.string.not_del_oneself));
                            }
                        }
                    }
                });
                listFamilyMember.setAdapter(adapter);
                break;
            case 2:
                // arg1 carries the deleted row's position from delMember; the row is removed by
                // index, so that position must still refer to the same member when this runs.
                userEntities.remove(msg.arg1);
                adapter.notifyDataSetChanged();//刷新列表
                break;
            case 3:
                // The dismiss button appears only after a load that left at least one member in
                // the list, and this case never hides it again.
                if (userEntities.size() > 0) {
                    txtTwo.setVisibility(View.VISIBLE);
                }
                pullRefreshScrollView.onRefreshComplete();
                ILoadingLayout startLayout = pullRefreshScrollView.getLoadingLayoutProxy();
                // Records the time of this load in the pull header's last-updated label.
                startLayout.setLastUpdatedLabel(TimeUtils.getCurTimeYMD4());
                listFamilyMember.setEnabled(true);
                isPullToRefresh = false;break;
            case 4:
                // On a timeout the refresh state is reset as in message 3, but the time label is
                // not updated and the dismiss button is not shown.
                pullRefreshScrollView.onRefreshComplete();
                listFamilyMember.setEnabled(true);
                isPullToRefresh = false;
                ToastUtils.showToast(getString(R.string.time_out),FamilyMemberActivity.this);break;
            case 5:
                ToastUtils.showToast(getString(R.string.not_del_oneself),FamilyMemberActivity.this);
                break;
            default:break;
            }
        };
    };

    /**
     * Sends a delete request for one member on a worker thread, with the user ID and token in the
     * path and the member passed to webDelMember. Only a response whose FamilyResponse.isSuccess
     * is true removes the row, through message 2 carrying position. Otherwise a failure toast is
     * shown and the list stays as it was.
     */
    private void delMember(final MemberEntity memberEntity, final int position) {
        int userId = getSharedPreferences("UserLoginMsg",Activity.MODE_PRIVATE).getInt("userId",0);
        String userToken = getSharedPreferences("UserLoginMsg",Activity.MODE_PRIVATE).getString("userToken", "");
        final String url = Constant.FAMILY_SERVICE_IP_PORT + "/delFamilyMember/"
                + userId + "/" + userToken;
        pd = new ProgressDialog(this);
        pd.setCanceledOnTouchOutside(false);
        pd.setCancelable(false);
        pd.setMessage(getString(R.string.commit_data));
        if (!isPullToRefresh) {
            pd.show();
        }
        new Thread() {//删除家庭成员的操作
            @Override
            public void run() {
                Looper.prepare();
                WebContentUtils webContentUtils = new WebContentUtils(FamilyMemberActivity.this);
                String strJson = webContentUtils.webDelMember(url, memberEntity);
                Log.i("web", "删除家庭成员" + strJson);
                if (strJson != null) {
                    // A timed-out delete leaves the row in place; message 4 only resets the
                    // refresh state and shows a toast.
                    if (strJson.equals("timeout")) {
                        pd.dismiss();
                        handler.sendEmptyMessage(4);
                        return;
                    }
                    try {// 解析数据逻辑
                        JSONObject jsonObject = new JSONObject(strJson).getJSONObject("FamilyResponse");
                        boolean isSuccess = jsonObject.getBoolean("isSuccess");
                        if (isSuccess) {// 在页面上进行操作
                            handler.obtainMessage(2, position, 0).sendToTarget();
                            pd.dismiss();
                        } else {
                            showToast(getString(R.string.del_fail));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    showToast(getString(R.string.get_data_fail));
                }
                // Reached after success, failure, parse errors and a null response, so the dialog
                // closes in each of these cases.
                pd.dismiss();
                ToastUtils.quitLooperLater();
                Looper.loop();
            }
        }.start();
    }// 结束删除家庭成员的方法

    private void registerBroadcastReceiver() {// 广播注册的部分
        // Connectivity broadcasts keep the error bar in step with the network while this screen
        // exists.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(connectReceiver, intentFilter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.txt_one:
            onBackPressed();
            finish();
            break;
        case R.id.txt_two:// 解散家庭功能触发
            int userId = getSharedPreferences("UserLoginMsg", Activity.MODE_PRIVATE).getInt("userId",0);
            // Only the creator may dismiss the family; anyone else gets the refusal toast of
            // message 5.
            if (createBy == userId) {
                dismissFamily(memberEntity);
            } else {
                handler.sendEmptyMessage(5);
            }
            break;
        default:break;
        }
    }

    /**
     * Dismisses the family by sending the creator's own member entry to the same delete endpoint
     * that removes single members. It does nothing while createByMemberId is 0, that is, before a
     * load has found the creator's row. On success the launching activity receives result code
     * UPDATE_FAMILY (100) and this screen closes. Timeouts, failures and null responses follow the
     * same paths as in delMember.
     */
    private void dismissFamily(final MemberEntity memberEntity) {
        if (createByMemberId == 0) {// 未找到创建者时不处理
        }else{
        int userId = getSharedPreferences("UserLoginMsg",Activity.MODE_PRIVATE).getInt("userId", 0);
        String userToken = getSharedPreferences("UserLoginMsg",Activity.MODE_PRIVATE).getString("userToken", "");
        final String url = Constant.FAMILY_SERVICE_IP_PORT+ "/delFamilyMember/"+ userId + "/" + userToken;
        // 日志中不输出令牌
        Log.i("web", "删除家庭成员url:" + url.substring(0, url.lastIndexOf('/') + 1) + "***");
        pd = new ProgressDialog(this);
        pd.setCanceledOnTouchOutside(false);
        pd.setCancelable(false);
        pd.setMessage(getString(R.string.commit_data));
        if (!isPullToRefresh) {
            pd.show();
        }
        new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                WebContentUtils webContentUtils = new WebContentUtils(FamilyMemberActivity.this);
                String strJson = webContentUtils.webDelMember(url, memberEntity);
                Log.i("web", "删除家庭成员" + strJson);
                if (strJson != null) {
                    if (strJson.equals("timeout")) {
                        pd.dismiss();
                        handler.sendEmptyMessage(4);
                        return;
                    }
                    try {
                        JSONObject jsonObject = new JSONObject(strJson).getJSONObject("FamilyResponse");
                        boolean isSuccess = jsonObject.getBoolean("isSuccess");
                        if (isSuccess) {// 解散家庭成功
                            // The result must be set before finish for it to reach the launching
                            // activity.
                            setResult(UPDATE_FAMILY);
                            finish();
                            pd.dismiss();
                        } else {
                            showToast(getString(R.string.del_fail));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    showToast(getString(R.string.get_data_fail));
                }
                pd.dismiss();
                ToastUtils.quitLooperLater();
                Looper.loop();
                   }
                   }.start();
        }
    }

    @Override
    public void finish() {// @see android.app.Activity#finish()
        super.finish();
    }

    @Override
    protected void onDestroy() {
        // Balances the registration made in onCreate.
        if (connectReceiver != null) {// 注销网络状态广播
            unregisterReceiver(connectReceiver);
        }
        super.onDestroy();
    }

    /**
     * Shows the toast on the calling thread; the worker threads call this only after
     * Looper.prepare.
     */
    public void showToast(String showString) {
        Toast.makeText(this, showString, Toast.LENGTH_SHORT).show();
    }
}
