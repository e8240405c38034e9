/*
 * Lets a user reset a forgotten password in two steps on one screen. A click on the code button
 * checks the phone number and posts it to insecure_vcode. Only a successful reply reveals the
 * password fields and submit button, and starts a 60-second countdown that keeps the code button
 * disabled. Submit checks every field, posts a RegistRequest to insecure_forget, and on success
 * passes null to saveToken and closes the screen.
 */
package com.obrelio.mobile.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obrelio.mobile.App;
import com.obrelio.mobile.AppConfig;
import com.obrelio.mobile.R;
import com.obrelio.mobile.bean.RegistRequest;
import com.obrelio.mobile.core.HttpTask;
import com.obrelio.mobile.core.PrefsManager;
import com.obrelio.mobile.utils.MyUtil;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class PwFindAct extends BaseAct {

    EditText cellEt, codeEt, pw0Et,pw1Et;
    TextView codebtTv;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pw_find_act);
        setHeader("重置密码");
        
        cellEt = (EditText) findViewById(R.id.cellEt);
        codeEt = (EditText) findViewById(R.id.codeEt);
        pw0Et = (EditText) findViewById(R.id.pw0Et);
        pw1Et = (EditText) findViewById(R.id.pw1Et);
        // The password inputs and submit button stay hidden until a code has been sent
        // successfully, so submit cannot be reached before a code is requested.
        findViewById(R.id.pwLay).setVisibility(View.GONE);
        findViewById(R.id.submitbtTv).setVisibility(View.GONE);
        
        codebtTv = (TextView) findViewById(R.id.codebtTv);
    }

    @Override
    protected void onViewClick(View v) {
        switch (v.getId()) {
        case R.id.codebtTv://发送验证码
            String cell = cellEt.getText().toString();
            if(MyUtil.checkCellError(cell)) {
                MyUtil.toast("请输入正确的手机号码");
                return;
            }
            
            JSONObject post = new JSONObject();
            try {
                post.put("c", cell);
                // The body is {"c": phone, "t": 1}; if put throws, the exception is only printed
                // and the possibly incomplete object is still sent.
                post.put("t", 1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            new HttpTask(mAct, AppConfig.Urls.insecure_vcode)
            .addResponseListener(new HttpTask.ResponseListener() {
                @Override
                public void onResponse(int status, Object data) throws Exception {
                    if(status == HttpTask.HttpCode.SUCCESSFUL) {//成功
                        MyUtil.toast("验证码发送成功");
                        findViewById(R.id.pwLay).setVisibility(View.VISIBLE);
                        findViewById(R.id.submitbtTv).setVisibility(View.VISIBLE);
                        // The countdown starts only on success, so after a failed send the code
                        // button stays enabled for an immediate retry.
                        startTimer();
                    }
                }
            })
            .start(post.toString());
            break;
            
        case R.id.submitbtTv://提交
            doSubmit();
            break;
        }
    }

    private void doSubmit() {
        String cell = cellEt.getText().toString();
        String verifyCode = codeEt.getText().toString();
        String pw0 = pw0Et.getText().toString();
        String pw1 = pw1Et.getText().toString();
        // Checks run in order and stop at the first failure, each with its own toast. Because a
        // mismatch is rejected before the format check, pw0 and pw1 are equal there and the second
        // checkPwError gives the same result as the first.
        if(MyUtil.checkCellError(cell)) {
            MyUtil.toast("请输入正确的手机号码");
            return;
        }
        if(MyUtil.isEmpty(verifyCode)) {
            MyUtil.toast("请输入验证码");
            return;
        }
        if(MyUtil.isEmpty(pw0)) {
            MyUtil.toast("请输入密码");
            return;
        }
        if(!pw0.equals(pw1)) {
            MyUtil.toast("密码不一致");
            return;
        }
        if(MyUtil.checkPwError(pw0) || MyUtil.checkPwError(pw1)) {
            MyUtil.toast("请输入正确的密码格式");
            return;
        }
        
        RegistRequest request = new RegistRequest();
        request.c = cell;
        request.v = verifyCode;
        request.p = pw0;
        request.cp = pw1;
        new HttpTask(mAct, AppConfig.Urls.insecure_forget)
        .addResponseListener(new HttpTask.ResponseListener() {
            @Override
            public void onResponse(int status, Object data) throws Exception {
                if(status == HttpTask.HttpCode.SUCCESSFUL) {//成功
                    MyUtil.toast("密码重置成功");
                    // Runs only on a successful status; any other status leaves the screen open
                    // with no toast from this listener.
                    PrefsManager.get().saveToken(null);
                    finish();
                }
            }
        })
        .start(App.get().gson.toJson(request));
    }

    //启动定时器
    private Timer mTimer;
    private int mTime;
    /**
     * Countdown length in seconds; startTimer copies it into mTime, which the tick task
     * decrements.
     */
    private final int mTimeCount = 60;//60秒
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling here stops further ticks from being scheduled once the activity is destroyed.
        if (mTimer != null) mTimer.cancel();
    }

    private void startTimer() {
        codebtTv.setEnabled(false);
        // Cancelling the earlier timer first keeps a repeated send from running two tasks that
        // both decrement the shared mTime.
        if (mTimer != null) mTimer.cancel();
        mTimer = new Timer();
        mTime = mTimeCount;
        mTimer.schedule(new MyTimeTask(), 0, 1000);
    }

    //定时器任务
    class MyTimeTask extends TimerTask {
        @Override
        public void run() {
            // TimerTask runs on a background thread, so the view updates are posted to the UI
            // thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Trace with 60: the tick at 0 s shows 60 and leaves 59, the tick at 58 s
                    // shows 2 and leaves 1, and the tick at 59 s takes the else branch,
                    // re-enabling the button and cancelling the timer.
                    if(mTime > 1) {
                        codebtTv.setText(mTime + "秒后可重新发送");
                        mTime--;
                    } else {
                        codebtTv.setEnabled(true);
                        codebtTv.setText("发送验证码");
                        mTimer.cancel();
                    }
                }
            });
        }
    };

}
