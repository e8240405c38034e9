/*
 * A click on the image or on the button opens the system picker, and the picked URI is shown at
 * once. ImageLoader then loads the picked image again, scaled to AppConfig.uploadImgSize. The
 * bitmap is written as a JPEG into the cache directory, and that file is posted to the upload URL
 * as a multipart body. On success the image record the server returns replaces user.image and is
 * persisted with the user.
 */
package com.obrelio.mobile.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.common.utils.ImageUtil;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.client.multipart.MultipartEntity;
import com.lidroid.xutils.http.client.multipart.content.FileBody;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.obrelio.mobile.App;
import com.obrelio.mobile.AppConfig;
import com.obrelio.mobile.R;
import com.obrelio.mobile.bean.Image;
import com.obrelio.mobile.core.FileManager;
import com.obrelio.mobile.core.HttpTask;
import com.obrelio.mobile.core.PrefsManager;
import com.obrelio.mobile.utils.MyUtil;

import java.io.File;

/** Shows the user's head image; a picked image is scaled, saved and uploaded as the new one. */
public class HeadIconAct extends BaseAct {
    private ImageView headIv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_headicon_act);
        setHeader("头像");
        headIv = (ImageView) findViewById(R.id.headIv);
        // Without a logged-in user there is nothing to show or change, so the screen closes. A
        // user with no image gets an empty path.
        if (App.get().user == null) {
            finish();
        } else {
            MyUtil.displayHeadImg(App.get().user.image == null ? "" : App.get().user.image.filePath, headIv);
        }
    }

    @Override
    protected void onViewClick(View v) {
        switch (v.getId()) {
            case R.id.headIv:
            case R.id.bt1:
                // 91 is the request code that onActivityResult checks for.
                ImageUtil.selectImage(mAct, 91);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The URI is read before the checks, so a cancelled pick or an empty result returns
        // without changing anything.
        String uri = ImageUtil.getReultImageUriOfselect(mAct, data);
        if (requestCode != 91 || resultCode != RESULT_OK || MyUtil.isEmpty(uri)) {
            return;
        }
        MyUtil.displayHeadImg(uri, headIv);
        ImageLoader.getInstance().loadImage(uri, AppConfig.uploadImgSize, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // The same file name is used every time, so each new pick overwrites the previous
                // file.
                String path = FileManager.get().getCacheDirPath() + "headicon.jpg";
                ImageUtil.saveBitmapToLocal(loadedImage, path, Bitmap.CompressFormat.JPEG);
                doUpload(new File(path));
            }
        });
    }

    private void doUpload(File file) {
        MultipartEntity entity = new MultipartEntity();
        entity.addPart("imgFile", new FileBody(file));
        RequestParams p = new RequestParams();
        p.setBodyEntity(entity);
        new HttpTask(mAct, AppConfig.Urls.insecure_uploadImg)
                .addResponseListener(new HttpTask.SimpleResponseListener() {
                    @Override
                    public void onSuccess(Object data) {
                        // data is the server's JSON for the stored image. Saving the user
                        // afterwards lets App.onCreate restore the new image on the next launch.
                        App.get().user.image = App.get().gson.fromJson(data.toString(), Image.class);
                        PrefsManager.get().saveLastLoginedUser(App.get().user);
                        MyUtil.sendBroadCast(AppConfig.Actions.user_info_update);
                        MyUtil.toast("头像已更新");
                        finish();
                    }
                }).start(p);
    }
}
