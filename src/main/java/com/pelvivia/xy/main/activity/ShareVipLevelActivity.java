/*
 * Shows the agent's VIP page by reusing ShareRemarkActivity.showLevels. The header is built from
 * the "AgentUser" extra and the "VipName" extra, and the agent's own level marks its row in the
 * list.
 */
package com.pelvivia.xy.main.activity;

import android.os.Bundle;

import com.pelvivia.xy.main.bean.ViewShareAgent;

/**
 * VIP等级：代理当前的等级、名称与累计数据，以及全部等级。
 */
public class ShareVipLevelActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewShareAgent agent = (ViewShareAgent) getIntent().getSerializableExtra("AgentUser");
        // A null level becomes -1, so no row is marked as current.
        int vipLevel = agent.getVipLevel() == null ? -1 : agent.getVipLevel();
        ShareRemarkActivity.showLevels(this, "VIP等级", "当前等级：VIP" + agent.getVipLevel() + " " + getIntent().getStringExtra("VipName")
                + "\n累计邀请注册 " + agent.getUserNumTotal() + " 人，累计收益 " + agent.getRealFeeTotal() + " 元", vipLevel);
    }
}
