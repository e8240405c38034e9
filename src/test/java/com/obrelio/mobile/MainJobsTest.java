package com.obrelio.mobile;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obrelio.mobile.ui.MainAct;
import com.obrelio.mobile.ui.MainCommunityFrag;
import com.obrelio.mobile.ui.MainGoodFrag;
import com.obrelio.mobile.ui.MainGuessFrag;
import com.obrelio.mobile.ui.MainMineFrag;
import com.obrelio.mobile.ui.MainSquareFrag;
import com.obrelio.mobile.ui.widget.GalleryDialog;
import com.obrelio.mobile.ui.widget.MyListView;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;
import java.util.List;

/** The start: MainAct's five tabs; the gallery opened from a question row. */
public class MainJobsTest extends AppTest {
    /** A 1x1 PNG. */
    static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");

    @Test
    public void everyTabShowsItsFragment() {
        MainAct main = startMain();
        ViewGroup tabLay = (ViewGroup) main.findViewById(R.id.tabLay);
        String[] names = {"猜题", "精选", "广场", "圈子", "我的"};
        Class<?>[] frags = {MainGuessFrag.class, MainGoodFrag.class, MainSquareFrag.class, MainCommunityFrag.class,
                MainMineFrag.class};
        assertEquals(5, tabLay.getChildCount());
        assertEquals(5, main.getSupportFragmentManager().getFragments().size());
        for (int i = 0; i < 5; i++) {
            assertEquals(names[i], ((TextView) tabLay.getChildAt(i)).getText().toString());
            tabLay.getChildAt(i).performClick();
            settle();
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                assertEquals(f.getClass().getSimpleName(), frags[i] == f.getClass(), f.isVisible());
            }
        }
        // the guess tab lists the official questions from the stand-in's seed
        tabLay.getChildAt(0).performClick();
        settle();
        MyListView guess = (MyListView) visibleFragment(main).getView().findViewById(R.id.listView);
        waitUntil("official questions", () -> guess.getRefreshableView().getAdapter().getCount() >= 5);
        // logged out, the Mine tab offers the login button
        assertEquals(View.VISIBLE, main.findViewById(R.id.nologinedLay).getVisibility());
    }

    @Test
    public void questionRowImageOpensGallery() throws Exception {
        postSquareQuestionWithImages(tokenOf(registerUser()));
        MainAct main = startMain();
        ((ViewGroup) main.findViewById(R.id.tabLay)).getChildAt(2).performClick();
        settle();
        MyListView square = (MyListView) visibleFragment(main).getView().findViewById(R.id.listView);
        square.setRefreshing();
        waitUntil("square question", () -> square.getRefreshableView().getChildCount() > 2
                && square.getRefreshableView().getChildAt(1).findViewById(R.id.pic1Iv) != null);
        square.getRefreshableView().getChildAt(1).findViewById(R.id.pic1Iv).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof GalleryDialog && d.isShowing());
        assertEquals("2/2", ((TextView) d.findViewById(R.id.tv)).getText().toString());
    }

    static Fragment visibleFragment(MainAct main) {
        List<Fragment> list = main.getSupportFragmentManager().getFragments();
        for (Fragment f : list) {
            if (f.isVisible()) {
                return f;
            }
        }
        return null;
    }

    /** Another user's question with two images, posted straight at the stand-in as the app's create screen does. */
    static void postSquareQuestionWithImages(String token) throws Exception {
        HttpEntity body = MultipartEntityBuilder.create()
                .addTextBody("channel", "SQUARE").addTextBody("title", "图上是什么")
                .addTextBody("content", "看图").addTextBody("themeIds", "1").addTextBody("category", "OPEN")
                .addTextBody("checkValue", "猫").addTextBody("stopTime", "0")
                .addBinaryBody("imgFile", PNG, ContentType.create("image/png"), "a.png")
                .addTextBody("description", "一")
                .addBinaryBody("imgFile", new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, 1}, ContentType.create("image/jpeg"), "b.jpg")
                .addTextBody("description", "二")
                .addTextBody("longitude", "0").addTextBody("latitude", "0").build();
        HttpURLConnection c = (HttpURLConnection) new URL(AppConfig.Urls.question_ceate).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("token", token);
        c.setRequestProperty("Content-Type", body.getContentType().getValue());
        try (OutputStream out = c.getOutputStream()) {
            body.writeTo(out);
        }
        String answer = new String(c.getInputStream().readAllBytes(), "UTF-8");
        assertTrue(answer, answer.startsWith("{\"c\":0"));
    }
}
