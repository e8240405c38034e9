/*
 * Handles account registration from a phone number, a password typed twice and a verification
 * code. The send-code button posts the phone number and, on success, starts a 60-second countdown
 * that keeps the button disabled. The register button checks the inputs in order and stops at the
 * first failure; if all pass, it posts the request and closes the screen on success. Each click
 * re-reads every field into cell, code and pw before either request is built.
 */
package com.obrelio.mobile.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.obrelio.mobile.App;
import com.obrelio.mobile.AppConfig;
import com.obrelio.mobile.R;
import com.obrelio.mobile.bean.RegistRequest;
import com.obrelio.mobile.core.HttpTask;
import com.obrelio.mobile.utils.MyUtil;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterAct extends BaseAct {
    private EditText cellEt, pwEt, pw2Et, vcodeEt;
    private Button mSendView;
    private Timer mTimer;
    private int mTime;
    /**
     * Length of the resend countdown in seconds.
     */
    private final int mTimeCount = 60;
    private String cell, code, pw;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_act);
        setHeader("注册");
        mSendView = (Button) findViewById(R.id.getVcodeBt);
        cellEt = (EditText) findViewById(R.id.edtUname);
        pwEt = (EditText) findViewById(R.id.edtUpass);
        pw2Et = (EditText) findViewById(R.id.edtAgainUpass);
        vcodeEt = (EditText) findViewById(R.id.edtRegCode);
    }

    private void doGetVcode() {
        JSONObject json = new JSONObject();
        try {
            json.put("c", cell);
            json.put("t", 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new HttpTask(mAct, AppConfig.Urls.insecure_vcode).addResponseListener(new HttpTask.SimpleResponseListener() {
            @Override
            public void onSuccess(Object data) {
                MyUtil.toast("验证码发送成功");
                startTimer();
            }
        }).start(json.toString());
    }

    /**
     * Uses cell, code and pw as filled by onViewClick immediately before this call.
     */
    private void doRegister() {
        RegistRequest request = new RegistRequest();
        request.c = cell;
        request.v = code;
        request.p = pw;
        new HttpTask(mAct, AppConfig.Urls.insecure_register)
                .addResponseListener(new HttpTask.SimpleResponseListener() {
                    @Override
                    public void onSuccess(Object data) {
                        MyUtil.toast("注册成功");
                        finish();
                    }
                }).start(App.get().gson.toJson(request));
    }

    @Override
    protected void onViewClick(View v) {
        // Fields are re-read on every click so requests use the current input. Only the phone
        // number is trimmed; the passwords and the code are taken as typed.
        cell = cellEt.getText().toString().trim();
        code = vcodeEt.getText().toString();
        pw = pwEt.getText().toString();
        String passwordAgain = pw2Et.getText().toString();
        switch (v.getId()) {
            case R.id.getVcodeBt:
                if (TextUtils.isEmpty(cell)) MyUtil.toast("请填写手机号");
                else if (MyUtil.checkCellError(cell)) MyUtil.toast("请填写正确的手机号");
                else doGetVcode();
                break;
            case R.id.btnRegister:
                // Checks run in order: phone number empty, phone number format, either password
                // empty, password rule, passwords match, code empty.
                if (TextUtils.isEmpty(cell)) MyUtil.toast("请填写手机号");
                else if (MyUtil.checkCellError(cell)) MyUtil.toast("请填写正确的手机号");
                else if (MyUtil.isEmpty(pw) || MyUtil.isEmpty(passwordAgain)) MyUtil.toast("密码不能为空");
                else if (MyUtil.checkPwError(pw)) MyUtil.toast("密码必须为6~16位,字母和数字的组合");
                else if (!pw.equals(passwordAgain)) MyUtil.toast("两次密码输入不一致");
                else if (MyUtil.isEmpty(code)) MyUtil.toast("验证码不能为空");
                else doRegister();
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the countdown so no further ticks are posted after the activity is destroyed.
        if (mTimer != null) mTimer.cancel();
    }

    private void startTimer() {
        mSendView.setEnabled(false);
        // Cancels any earlier timer so a repeated send does not run two countdowns at once. The
        // first tick runs at once, then one follows every 1000 ms.
        if (mTimer != null) mTimer.cancel();
        mTimer = new Timer();
        mTime = mTimeCount;
        mTimer.schedule(new MyTimeTask(), 0, 1000);
    }

    class MyTimeTask extends TimerTask {
        @Override
        public void run() {
            // TimerTask runs on the timer's own thread, so the button is only changed inside
            // runOnUiThread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // With mTime starting at 60, the button shows 60 at the first tick and counts
                    // down to 2. The next tick, about 59 seconds after the start, re-enables the
                    // button and cancels the timer.
                    if (mTime > 1) {
                        mSendView.setText(mTime + "秒后可重新发送");
                        mTime--;
                    } else {
                        mSendView.setEnabled(true);
                        mSendView.setText("发送验证码");
                        mTimer.cancel();
                    }
                }
            });
        }
    }
}
