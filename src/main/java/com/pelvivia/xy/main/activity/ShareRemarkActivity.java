/*
 * Builds the reward-rules screen, which lists the promotion agent's VIP levels. showLevels fills
 * the shared level layout and is reused by ShareVipLevelActivity. It reads the levels from the
 * hosting activity's "VipLevels" intent extra, and levelNames turns them into one text row each.
 */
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
        // Passing -1 as the current level means no row is marked current, unless some level has
        // vipLevel -1.
        showLevels(this, "奖励规则", "邀请用户每消费一笔，佣金提成最高30%，超过10元即可提现至微信零钱。推广等级：", -1);
    }

    /**
     * 等级页（本页与VIP等级页）：标题、说明，及意图中 VipLevels 的各等级；左上角返回。
     */
    static void showLevels(final BaseActivity activity, String title, String header, int currentLevel) {
        // The title, header and list views all come from activity_share_level, so the layout must
        // be set before any findViewById call.
        activity.setStatusBarDrawable(R.drawable.bg_statusbar);
        activity.setContentView(R.layout.activity_share_level);
        activity.findViewById(R.id.iv_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
        ((TextView) activity.findViewById(R.id.tv_title)).setText(title);
        ((TextView) activity.findViewById(R.id.level_header_tv)).setText(header);
        ((ListView) activity.findViewById(R.id.level_lv)).setAdapter(new ArrayAdapter<String>(activity,
                android.R.layout.simple_list_item_1, levelNames((List<ShareLevel>) activity.getIntent().getSerializableExtra("VipLevels"), currentLevel)));
    }

    /**
     * 每个等级一行“VIPn 名称”，当前等级加“（当前）”。
     */
    static List<String> levelNames(List<ShareLevel> levels, int currentLevel) {
        // A missing "VipLevels" extra gives an empty list and an empty ListView, not an error.
        List<String> names = new ArrayList<String>();
        if (levels != null) {
            for (ShareLevel level : levels) {
                // For example, a level with vipLevel 2 and name "Gold", with currentLevel 2, gives
                // "VIP2 Gold（当前）".
                names.add("VIP" + level.getVipLevel() + " " + level.getVipName() + (level.getVipLevel() == currentLevel ? "（当前）" : ""));
            }
        }
        return names;
    }
}
