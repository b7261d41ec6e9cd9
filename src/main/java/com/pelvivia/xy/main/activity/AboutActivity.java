/*
 * Shows the app's about screen, with a version label, a support QQ line and controls for going
 * back, checking for updates and opening the service and privacy pages. onCreate sets the status
 * bar drawable and the layout, then wires every view in setupViews. The update button picks one of
 * two updaters from a config flag. The two page links open WebViewActivity, passing a title and a
 * URL built from the configured base address.
 */
package com.pelvivia.xy.main.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvivia.xy.main.R;
import com.pelvivia.xy.main.bean.ConfigC;
import com.pelvivia.xy.main.core.common.AppConfig;
import com.pelvivia.xy.main.common.AppUtils;
import com.pelvivia.xy.main.util.autoupdate.AutoUpdater;
import com.qihoo.appstore.common.updatesdk.lib.UpdateHelper;

public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarDrawable(R.drawable.bg_statusbar);
        setContentView(R.layout.activity_about);
        // Must run after setContentView: findViewById looks only in the inflated layout, so an
        // earlier call would get null views and throw on the first setText.
        setupViews();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void setupViews() {
        TextView versionTextView = (TextView) findViewById(R.id.about_app_version_tv);
        // The text is the app title, two spaces and "v", then the version name; a version name of
        // 2.1 ends the label in "  v2.1".
        versionTextView.setText(getString(R.string.tittle) + "  v" + AppUtils.getVersionName(getApplicationContext()));

        ((TextView) findViewById(R.id.about_qq_tv)).setText("QQ:" + ConfigC.getKfQQ(getApplicationContext()));

        ((ImageView) findViewById(R.id.back_iv)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        ((Button) findViewById(R.id.about_refresh_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When ConfigC.isUseMyUpdate is true, the in-app AutoUpdater checks and receives
                // this activity. Otherwise the update SDK's manual check runs for this package
                // name only.
                if (ConfigC.isUseMyUpdate(getApplicationContext())) {
                    AutoUpdater.getInstance().checkUpdate(AboutActivity.this);
                } else {
                    UpdateHelper.getInstance().manualUpdate(getApplicationContext().getPackageName());
                }

            }
        });
        findViewById(R.id.about_sevice_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AboutActivity.this, WebViewActivity.class);
                intent.putExtra("tittle", "服务协议");
                // The page address is the configured base URL with "/sevice.html" appended; the
                // privacy entry below differs only in its title and in "/privacy.html".
                intent.putExtra("url", AppConfig.getIoUrl(getApplicationContext()) + "/sevice.html");
                startActivity(intent);
            }
        });
        findViewById(R.id.about_privacy_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AboutActivity.this, WebViewActivity.class);
                intent.putExtra("tittle", "隐私声明");
                intent.putExtra("url", AppConfig.getIoUrl(getApplicationContext()) + "/privacy.html");
                startActivity(intent);
            }
        });

    }


}
