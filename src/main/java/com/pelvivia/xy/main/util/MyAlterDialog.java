/*
 * Shows a dialog-styled screen whose title, body and two button labels come from the launching
 * Intent's extras, while the "kind" extra decides what each button does. For "logout", the
 * positive button stores a flag from the Intent and refreshes the device id, then closes; the
 * neutral button logs out and ends the whole process. For "hasBuyed", the positive button opens
 * registration and the neutral button opens login, each then closing this screen.
 */
package com.pelvivia.xy.main.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.TextView;

import com.afollestad.materialdialogs.internal.MDButton;
import com.pelvivia.xy.main.MyApplication;
import com.pelvivia.xy.main.R;
import com.pelvivia.xy.main.activity.LoginActivity;
import com.pelvivia.xy.main.activity.RegisterActivity;
import com.pelvivia.xy.main.core.common.AppConfig;
import com.umeng.analytics.MobclickAgent;

public class MyAlterDialog extends Activity{

	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_my_alter_dialog);
		// Fills the screen width while the height follows the content of the inflated layout.
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		((TextView)findViewById(R.id.title)).setText(getIntent().getStringExtra("tittle"));
		((TextView)findViewById(R.id.content)).setText(getIntent().getStringExtra("content"));
		((MDButton)findViewById(R.id.buttonDefaultNeutral)).setText(getIntent().getStringExtra("negativeText"));
		((MDButton)findViewById(R.id.buttonDefaultPositive)).setText(getIntent().getStringExtra("positiveText"));
		((MDButton)findViewById(R.id.buttonDefaultPositive)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String resultType = getIntent().getStringExtra("kind");
				// The kind is read from the Intent on every click, and any value other than the
				// two cases leaves the screen open.
				switch (resultType) {
				case "logout":
					AppConfig.setCmobFlag(MyAlterDialog.this.getApplicationContext(),
							getIntent().getStringExtra("nwoolfflagNew"));
					MyApplication.getInstance()
							.refreshDeviceId(AppConfig.getObjectId2(getApplicationContext()), "");
					MyAlterDialog.this.finish();
					break;
				case "hasBuyed":
					Intent intent = new Intent(MyAlterDialog.this,
							RegisterActivity.class);
					MyAlterDialog.this.startActivity(intent);
					MyAlterDialog.this.finish();
					break;

				default:
					break;
				}
			}
		});
		((MDButton)findViewById(R.id.buttonDefaultNeutral)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String resultType = getIntent().getStringExtra("kind");
				switch (resultType) {
				case "logout":
					MyApplication.getInstance().logout();
					MyAlterDialog.this.finish();
					// The analytics library is told the process is ending before System.exit stops
					// it.
					MobclickAgent.onKillProcess(getApplicationContext());
					System.exit(0);
					android.os.Process.killProcess(android.os.Process.myPid());
					break;
				case "hasBuyed":
					Intent intent = new Intent(MyAlterDialog.this,
							LoginActivity.class);
					MyAlterDialog.this.startActivity(intent);
					MyAlterDialog.this.finish();
					break;

				default:
					break;
				}
			}
		});
	}
}
