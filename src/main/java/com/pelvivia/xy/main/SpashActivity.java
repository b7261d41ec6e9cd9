/*
 * Splash screen that waits about three seconds on a background thread, then starts PageActivity
 * and closes itself.
 */
package com.pelvivia.xy.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pelvivia.xy.main.activity.BaseActivity;

public class SpashActivity extends BaseActivity
{

    //闪屏
    Context appContext;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        appContext=getApplicationContext();
        Thread thread=new Thread()
        {
            int elapsedMillis=0;

            @Override
            public void run()
            {
                try
                {
                    super.run();
                    // Sleeps in 100 ms steps until 3000 ms have passed, which is 30 sleeps in all.
                    while(elapsedMillis<3000)
                    {
                        sleep(100);
                        elapsedMillis+=100;
                    }
                }catch(Exception e){
                    System.out.println("EXc="+e);
                }
                finally
                {
                    // Because this runs in finally, PageActivity is started and the splash is
                    // closed even if the sleep is interrupted.
                    Intent intent=new Intent(SpashActivity.this, PageActivity.class);//主页
                    startActivity(intent);
                    finish();
                }
            }
        };
        thread.start();
    }
}
