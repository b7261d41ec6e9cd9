/*
 * Listens for phone call state changes and reports them through a settable callback. On any
 * broadcast whose action is not the outgoing-call action, onReceive registers phoneStateListener
 * with the TelephonyManager for call state. From then on, each idle, off-hook or ringing state
 * goes to the matching CallStateListener method.
 */
package com.pelvivia.xy.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class PhoneReceiver extends BroadcastReceiver
{
    // 来电、去电监听

    CallStateListener listener;
    /**
     * Maps the idle, off-hook and ringing states to one callback each. Any other state is ignored.
     * If no listener is set, nothing is called.
     */
    PhoneStateListener phoneStateListener=new PhoneStateListener()
    {

        @Override
        public void onCallStateChanged(int state, String incomingNumber)
        {
            super.onCallStateChanged(state, incomingNumber);
            // state 当前状态 incomingNumber,貌似没有去电的API
            switch(state)
            {
                case TelephonyManager.CALL_STATE_IDLE:
                    // 挂断
                    if(listener!=null)
                        listener.onCallIdle();
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    // 通话
                    if(listener!=null)
                        listener.onCallOffhook();
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    // 等待接电话
                    if(listener!=null)
                        listener.onCallRinging();
                    break;
                default:
                    break;
            }
        }

    };

    /**
     * Replaces any earlier listener. Passing null silences the callbacks.
     */
    public void setCallStateListener(CallStateListener listener)
    {
        this.listener=listener;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Outgoing-call broadcasts are skipped. Any other action is treated as an incoming call
        // and starts call-state listening.
        if(!intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL"))
        {
            // 查了下android文档,貌似没有专门用于接收来电的action,所以,非去电即来电.

            // 获取手机的TelephonyManager实例
            TelephonyManager telephonyManager=(TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // 开始监听来电状态.
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        }

    }

    /**
     * //关于电话状态的回调，到时候通过广播接口的形式回调到页面。
     */
    public interface CallStateListener
    {
        /**
         * Called when the call ends and the line is idle.
         */
        void onCallIdle();

        void onCallRinging();

        void onCallOffhook();
    }
}
