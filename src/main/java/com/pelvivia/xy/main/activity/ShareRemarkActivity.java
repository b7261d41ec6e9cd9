package com.pelvivia.xy.main.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvivia.xy.main.R;
import com.pelvivia.xy.main.bean.ShareLevel;

import java.util.ArrayList;
import java.util.List;

/**
 * 奖励规则：列出推广代理的各VIP等级。
 */
public class ShareRemarkActivity extends BaseActivity {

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
        ((TextView) findViewById(R.id.tv_title)).setText("奖励规则");
        ((TextView) findViewById(R.id.level_header_tv)).setText("邀请用户每消费一笔，佣金提成最高30%，超过10元即可提现至微信零钱。推广等级：");
        ((ListView) findViewById(R.id.level_lv)).setAdapter(new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, levelNames((List<ShareLevel>) getIntent().getSerializableExtra("VipLevels"), -1)));
    }

    /**
     * 每个等级一行“VIPn 名称”，当前等级加“（当前）”。
     */
    static List<String> levelNames(List<ShareLevel> levels, int currentLevel) {
        List<String> names = new ArrayList<String>();
        if (levels != null) {
            for (ShareLevel level : levels) {
                names.add("VIP" + level.getVipLevel() + " " + level.getVipName() + (level.getVipLevel() == currentLevel ? "（当前）" : ""));
            }
        }
        return names;
    }
}
