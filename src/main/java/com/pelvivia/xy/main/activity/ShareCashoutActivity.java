/*
 * Lets an agent withdraw money. It shows the balance passed in the intent, checks the entered
 * whole amount against a minimum of 10 and against the balance, and allows at most one successful
 * request per minute. Once the checks pass, it fetches the user's WeChat openid through UMShareAPI
 * and sends the openid, agent name and amount to the "wx_transfers" cloud call. On success it
 * records the time under the "LSCO" preference, returns RESULT_OK to the caller and closes. The
 * right title button opens the withdrawal records for the same agent name.
 */
package com.pelvivia.xy.main.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.bmob.minisdk.CmobQuery;
import cn.bmob.minisdk.listener.FindListener;
import cn.bmob.minisdk.listener.XListener;

import com.google.gson.JsonElement;
import com.pelvivia.xy.main.R;
import com.pelvivia.xy.main.bean.ShareAgent;
import com.pelvivia.xy.main.common.LogUtil;
import com.pelvivia.xy.main.common.PrefsUtil;
import com.pelvivia.xy.main.common.StringUtils;
import com.pelvivia.xy.main.common.ToastUtil;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareCashoutActivity extends BaseActivity implements View.OnClickListener {

    private EditText amountEdit;
    /**
     * Starts as the intent's "Balance" extra and is replaced by loadBalance; withdraw compares the
     * amount against this value.
     */
    private float balance = 0f;
    private String agentName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarDrawable(R.drawable.bg_statusbar);
        setContentView(R.layout.activity_share_cashout);
        balance = getIntent().getFloatExtra("Balance", 0f);
        agentName = getIntent().getStringExtra("AgentName");
        initViews();
        // The views are set up first; with no agent name, the screen then closes with a toast,
        // because the records screen and the transfer both need the name.
        if(StringUtils.isEmpty(agentName)) {
            ToastUtil.showShortToastText(getApplicationContext(), "代理账号为空");
            finish();
        }
    }

    private void initViews(){
        findViewById(R.id.iv_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView rightBtn = (TextView)findViewById(R.id.tv_right);
        rightBtn.setText("提现记录");
        rightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ShareCashoutActivity.this, ShareCashoutOrderDetailActivity.class);
                intent.putExtra("AgentName", agentName);
                startActivity(intent);
            }
        });
        ((TextView)findViewById(R.id.tv_title)).setText("提现");
        ((TextView)findViewById(R.id.balance_tv)).setText(balance+"");
        findViewById(R.id.confirm_btn).setOnClickListener(this);
        amountEdit = (EditText)findViewById(R.id.et_account);
    }

    /**
     * Fetches the agents matching agentName and takes the first one's balance into the field and
     * the balance label; if nothing matches, the old value stays.
     */
    private void loadBalance() {
        CmobQuery<ShareAgent> query = new CmobQuery<>();
        query.addWhereEqualTo("agentName", agentName);
        query.findObjects(getApplicationContext(), new FindListener<ShareAgent>() {
            @Override
            public void onSuccess(List<ShareAgent> data) {
                if (data != null && data.size() > 0) {
                    ShareAgent item = data.get(0);
                    ShareCashoutActivity.this.balance = item.getBalance();
                    ((TextView)findViewById(R.id.balance_tv)).setText(ShareCashoutActivity.this.balance+"");
                }
            }

            @Override
            public void onError(int status, String msg) {
                ToastUtil.showShortToastText(getApplicationContext(), "刷新失败：" + status + msg);
            }
        });
    }

    private void withdraw(){
        // The amount is parsed as a whole number, so the minimum and the balance checks compare
        // integers of yuan.
        final int amount = StringUtils.parseInt(amountEdit.getText().toString());
        if(amount < 10){
            ToastUtil.showShortToastText(getApplicationContext(), "提现金额不能小于10元");
            return;
        }else if(amount > balance){
            ToastUtil.showShortToastText(getApplicationContext(), "余额不足");
            return;
        }
        // The time is measured since the last successful transfer stored under "LSCO", which
        // defaults to 0 so a first request always passes; a retry 45 s after a success is refused.
        if ((System.currentTimeMillis()-PrefsUtil.getLong(getApplicationContext(), "LSCO", 0L))<60*1000L){
            ToastUtil.showShortToastText(getApplicationContext(), "两次提现请求必须间隔1分钟");
            return;
        }
        UMShareAPI.get(this).getPlatformInfo(ShareCashoutActivity.this, SHARE_MEDIA.WEIXIN, new UMAuthListener() {
            @Override
            public void onStart(SHARE_MEDIA share_media) {
                LogUtil.log("UMengLogin", "onStart 授权开始");
            }

            @Override
            public void onComplete(SHARE_MEDIA share_media, int i, Map<String, String> map) {
                LogUtil.log("UMengLogin", "onComplete 授权完成");
                // The openid from the WeChat platform info identifies the payee sent to the
                // transfer call.
                String openId = map.get("openid");
                transfer(agentName, openId, amount+"");
            }

            @Override
            public void onError(SHARE_MEDIA share_media, int i, Throwable throwable) {
                ToastUtil.showShortToastText( getApplicationContext(), "授权失败，请检查您的网络连接");
                LogUtil.log("UMengLogin", "onError 授权失败");
            }

            @Override
            public void onCancel(SHARE_MEDIA share_media, int i) {
                ToastUtil.showShortToastText( getApplicationContext(), "授权取消");
                LogUtil.log("UMengLogin", "onCancel 授权取消");
            }
        });
    }

    private void transfer(String agentName, String openId, String amount) {
        JSONObject jsonObject = new JSONObject();
        try {
            // subject carries the payee openid, body the agent name, and total_amount the amount
            // as a string.
            jsonObject.put("subject", openId);
            jsonObject.put("body", agentName);
            jsonObject.put("total_amount", amount);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        showDialog("正在提现", false);
        CmobQuery.queryNormal(getApplicationContext(), jsonObject, "wx_transfers", new XListener(){
            @Override
            public void onSuccess(JsonElement jsonElement) {
                dismissDialog();
                jsonElement.getAsJsonObject().get("outTradeNo").getAsString();
                // The cooldown time is written only on success, so failed transfers can be retried
                // right away.
                PrefsUtil.putLong2(getApplicationContext(), "LSCO", System.currentTimeMillis());
                ToastUtil.showShortToastText(getApplicationContext(), "提现成功");
                Intent data = new Intent();
                // RESULT_OK with an empty intent tells the caller that a withdrawal went through.
                setResult(RESULT_OK, data);
                ShareCashoutActivity.this.finish();
            }
            @Override
            public void onFailure(int code, String msg) {
                dismissDialog();
                ToastUtil.showLongToast(getApplicationContext(), code + msg);
                LogUtil.log("bmob", code + msg);
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.confirm_btn:
                withdraw();
                break;
        }
    }

}
