package com.obrelio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.obrelio.mobile.core.PrefsManager;
import com.obrelio.mobile.ui.CommunityCreateAct;
import com.obrelio.mobile.ui.CommunityQuestionsAct;
import com.obrelio.mobile.ui.MainAct;
import com.obrelio.mobile.ui.MainCommunityFrag;
import com.obrelio.mobile.ui.widget.MyListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** The circle jobs (issue 7) run from MainAct through the app against the stand-in. */
public class CircleJobsTest extends AppTest {
    private static int seq = (int) (System.nanoTime() % 90000);
    private MainAct main;

    // ------------------------------------------------------------------ helpers
    /** A fresh circle name of at most 10 characters. */
    private static String name() {
        return "圈" + (10000 + seq++ % 90000);
    }

    /** A circle made straight at the stand-in by token's user, theme 2 (科技); its id. */
    private static long circle(String token, String name, boolean check) {
        return backend("/community/create", token, "{\"name\":\"" + name + "\",\"description\":\"关于" + name
                + "\",\"themeIds\":[2],\"check\":" + check + "}").getAsJsonObject("m").get("id").getAsLong();
    }

    private static JsonObject detail(long id, String token) {
        return backend("/community/detail?id=" + id, token, null).getAsJsonObject("m");
    }

    /** MainAct with phone logged in through the app, on the circle tab. */
    private void open(String phone) {
        main = startMain();
        login(phone);
        ((ViewGroup) main.findViewById(R.id.tabLay)).getChildAt(3).performClick();
        settle();
    }

    private View tab() {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MainCommunityFrag) return f.getView();
        }
        throw new AssertionError("no circle tab");
    }

    /** Page 0 (我加入的) or 1 (我创建的) of the circle tab. */
    private MyListView page(int i) {
        ViewPager vp = (ViewPager) tab().findViewById(R.id.viewPager);
        return (MyListView) vp.getAdapter().instantiateItem(vp, i);
    }

    /** The rows a list shows: each row's nameTv. */
    private static List<String> rows(MyListView lv) {
        List<String> out = new ArrayList<>();
        ListView l = lv.getRefreshableView();
        for (int i = 0; i < l.getChildCount(); i++) {
            TextView t = (TextView) l.getChildAt(i).findViewById(R.id.nameTv);
            if (t != null) out.add(t.getText().toString());
        }
        return out;
    }

    private static View row(MyListView lv, String name) {
        waitUntil("row " + name, () -> rows(lv).contains(name));
        ListView l = lv.getRefreshableView();
        for (int i = 0; i < l.getChildCount(); i++) {
            TextView t = (TextView) l.getChildAt(i).findViewById(R.id.nameTv);
            if (t != null && name.contentEquals(t.getText())) return l.getChildAt(i);
        }
        throw new AssertionError();
    }

    private static void clickRow(MyListView lv, String name) {
        View v = row(lv, name);
        ListView l = lv.getRefreshableView();
        l.performItemClick(v, l.getPositionForView(v), 0);
        settle();
    }

    private static void confirm() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    // ------------------------------------------------------------------ 1. the circle tab
    @Test
    public void circleTabPagesSwitchAndOpenACircle() {
        String me = registerUser(), other = registerUser();
        String joined = name(), mine = name();
        long jid = circle(tokenOf(other), joined, false);
        backend("/community/apply?id=" + jid, tokenOf(me), null);
        circle(tokenOf(me), mine, true);
        open(me);
        waitUntil("joined page", () -> rows(page(0)).contains(joined) && rows(page(0)).contains(mine));
        RadioGroup rg = (RadioGroup) tab().findViewById(R.id.radioGroup);
        ViewPager vp = (ViewPager) tab().findViewById(R.id.viewPager);
        vp.setCurrentItem(1);
        settle();
        assertEquals(R.id.radio2, rg.getCheckedRadioButtonId());
        waitUntil("created page", () -> rows(page(1)).contains(mine) && !rows(page(1)).contains(joined));
        tab().findViewById(R.id.radio1).performClick();
        settle();
        assertEquals(0, vp.getCurrentItem());
        clickRow(page(0), joined);
        CommunityQuestionsAct q = follow(CommunityQuestionsAct.class);
        assertEquals(joined, text(q, R.id.headerTitleTv));
    }

    // ------------------------------------------------------------------ 2. create
    @Test
    public void createdCircleShowsUnderBothPages() {
        open(registerUser());
        waitUntil("themes", () -> !PrefsManager.get().getString("themeList").isEmpty());
        tab().findViewById(R.id.headerAction1).performClick();
        CommunityCreateAct c = follow(CommunityCreateAct.class);
        String n = name();
        type(c, R.id.nameEt, n);
        type(c, R.id.descEt, "一起聊科技");
        ((CheckBox) ((GridView) c.findViewById(R.id.typeGrid)).getChildAt(1)).performClick();
        c.findViewById(R.id.check1Rb).performClick();
        click(c, R.id.headerAction1);
        waitToast("创建成功");
        assertTrue(c.isFinishing());
        waitUntil("both pages", () -> rows(page(0)).contains(n) && rows(page(1)).contains(n));
    }
}
