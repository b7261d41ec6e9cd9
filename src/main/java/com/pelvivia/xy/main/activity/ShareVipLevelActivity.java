package com.pelvivia.xy.main.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvivia.xy.main.R;
import com.pelvivia.xy.main.bean.ShareLevel;
import com.pelvivia.xy.main.bean.ViewShareAgent;

import java.util.List;

/**
 * VIP等级：代理当前的等级、名称与累计数据，以及全部等级。
 */
public class ShareVipLevelActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarDrawable(R.drawable.bg_statusbar);
        setContentView(R.layout.activity_share_level);
        findViewById(R.id.iv_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.tv_title)).setText("VIP等级");
        ViewShareAgent agent = (ViewShareAgent) getIntent().getSerializableExtra("AgentUser");
        int vipLevel = agent.getVipLevel() == null ? -1 : agent.getVipLevel();
        ((TextView) findViewById(R.id.level_header_tv)).setText("当前等级：VIP" + agent.getVipLevel() + " " + getIntent().getStringExtra("VipName")
                + "\n累计邀请注册 " + agent.getUserNumTotal() + " 人，累计收益 " + agent.getRealFeeTotal() + " 元");
        ((ListView) findViewById(R.id.level_lv)).setAdapter(new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, ShareRemarkActivity.levelNames((List<ShareLevel>) getIntent().getSerializableExtra("VipLevels"), vipLevel)));
    }
}
