/*
 * A click on the login button checks the phone and password fields, and doLogin then posts them as
 * JSON to the login URL. On success the returned token is saved, a user_changed broadcast goes out
 * and the screen closes with RESULT_OK. The two text links open registration and password
 * recovery.
 */
package com.obrelio.mobile.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.obrelio.mobile.App;
import com.obrelio.mobile.AppConfig;
import com.obrelio.mobile.R;
import com.obrelio.mobile.bean.RegistRequest;
import com.obrelio.mobile.core.HttpTask;
import com.obrelio.mobile.core.PrefsManager;
import com.obrelio.mobile.utils.MyUtil;

public class LoginAct extends BaseAct {
    private EditText cellEt, pwEt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_act);
        setHeader("登录");
        cellEt = (EditText) findViewById(R.id.edtUname);
        pwEt = (EditText) findViewById(R.id.edtUpass);
    }

    private void doLogin(String cell, String pw) {
        RegistRequest request = new RegistRequest();
        // The request JSON carries the phone as c and the password as p.
        request.c = cell;
        request.p = pw;
        new HttpTask(mAct, AppConfig.Urls.insecure_login)
                .addResponseListener(new HttpTask.SimpleResponseListener() {
                    @Override
                    public void onSuccess(Object data) {
                        // The response data is the session token, and it is the only thing this
                        // screen stores; App.get().user is not set here.
                        PrefsManager.get().saveToken(data.toString());
                        MyUtil.sendBroadCast(AppConfig.Actions.user_changed);
                        setResult(RESULT_OK);
                        finish();
                    }
                }).start(App.get().gson.toJson(request));
    }

    @Override
    protected void onViewClick(View v) {
        switch (v.getId()) {
            case R.id.btnLogin:
                // The phone is trimmed but the password is not, so spaces in a password are kept.
                // The phone is checked first, so with both fields empty only the phone toast
                // shows.
                String cell = cellEt.getText().toString().trim();
                String pw = pwEt.getText().toString();
                if (MyUtil.isEmpty(cell)) MyUtil.toast("请填写手机号");
                else if (MyUtil.isEmpty(pw)) MyUtil.toast("密码不能为空");
                else doLogin(cell, pw);
                break;
            case R.id.tvwRegister:
                startActivity(new Intent(mAct, RegisterAct.class));
                break;
            case R.id.tvwPassword:
                startActivity(new Intent(mAct, PwFindAct.class));
                break;
        }
    }
}
