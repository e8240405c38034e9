/*
 * Changes the current password. The save button checks the old, new and confirmation fields, posts
 * them as JSON to insecure_resetPassword, and closes the screen on success.
 */
package com.obrelio.mobile.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.obrelio.mobile.AppConfig;
import com.obrelio.mobile.R;
import com.obrelio.mobile.core.HttpTask;
import com.obrelio.mobile.utils.MyUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class PwUpdateAct extends BaseAct {
    
    EditText pw0Et, pw1Et, pw2Et;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pw_update_act);
        setHeader("修改密码");
        
        pw0Et = (EditText) findViewById(R.id.pw0Et);
        pw1Et = (EditText) findViewById(R.id.pw1Et);
        pw2Et = (EditText) findViewById(R.id.pw2Et);
    }

    @Override
    protected void onViewClick(View v) {
        switch (v.getId()) {
        case R.id.saveBt:
            String pw0 = pw0Et.getText().toString();
            String pw1 = pw1Et.getText().toString();
            String pw2 = pw2Et.getText().toString();
            // Validation stops at the first failure, each with its own toast. Only the new
            // password goes through checkPwError, and the confirmation must then equal it exactly.
            if(MyUtil.isEmpty(pw0)) {
                MyUtil.toast("请输入原密码");
                return;
            }
            if(MyUtil.isEmpty(pw1)) {
                MyUtil.toast("请输入新密码");
                return;
            }
            if(MyUtil.isEmpty(pw2)) {
                MyUtil.toast("请确认新密码");
                return;
            }
            if(MyUtil.checkPwError(pw1)) {
                MyUtil.toast("请输入正确的密码格式");
                return;
            }
            if(!pw1.equals(pw2)) {
                MyUtil.toast("密码不一致");
                return;
            }
            
            JSONObject post = new JSONObject();
            try {
                post.put("oldPwd", pw0);
                post.put("pwd", pw1);
                post.put("confirmedPwd", pw2);
                // type is sent as the string "0"; a JSONException is only printed and the request
                // is still sent.
                post.put("type", "0");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            
            new HttpTask(mAct, AppConfig.Urls.insecure_resetPassword)
            .setShowMsg(false)
            .addResponseListener(new HttpTask.ResponseListener() {
                @Override
                public void onResponse(int status, Object data) throws Exception {
                    if(status == HttpTask.HttpCode.SUCCESSFUL) {//成功
                        MyUtil.toast("密码修改成功");
                        finish();
                    } else if(status == 257) {
                        MyUtil.toast("原密码错误");
                    }
                }
            })
            .start(post.toString());
            break;
        }
    }
    
}
