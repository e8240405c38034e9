package com.obrelio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.common.ui.adapter.CBaseAdapter2;
import com.google.gson.JsonObject;
import com.obrelio.mobile.core.PrefsManager;
import com.obrelio.mobile.ui.MainAct;
import com.obrelio.mobile.ui.QuestionShowAct;
import com.obrelio.mobile.ui.widget.MyListView;
import com.obrelio.mobile.ui.widget.SearchView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** The question jobs, from MainAct through the app to the stand-in. */
public class QuestionJobsTest extends AppTest {
    static final long DAY = 86400000L;

    // ------------------------------------------------------------------ stand-in setup
    /** Posts a question as the app's create does (multipart); kv: more parts, byte[] values are images. */
    static long post(String tok, String title, String cat, Object... kv) {
        try {
            String b = "----qjt" + System.nanoTime();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Object[] base = {"channel", "SQUARE", "title", title, "content", "内容" + title, "themeIds", "2",
                    "category", cat, "longitude", "0.0", "latitude", "0.0"};
            Object[][] all = {base, kv};
            boolean circle = false;
            for (Object[] part : all) {
                for (int i = 0; i < part.length; i += 2) {
                    String name = (String) part[i];
                    if (name.equals("communityId")) circle = true;
                    if (name.equals("channel") && circle) continue;
                    boolean file = part[i + 1] instanceof byte[];
                    out.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"" + name + "\""
                            + (file ? "; filename=\"p.png\"\r\nContent-Type: image/png" : "") + "\r\n\r\n")
                            .getBytes(StandardCharsets.UTF_8));
                    out.write(file ? (byte[]) part[i + 1] : String.valueOf(part[i + 1]).getBytes(StandardCharsets.UTF_8));
                    out.write("\r\n".getBytes(StandardCharsets.UTF_8));
                }
            }
            if (circle) out.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"channel\"\r\n\r\nCOMMUNITY\r\n")
                    .getBytes(StandardCharsets.UTF_8));
            out.write(("--" + b + "--\r\n").getBytes(StandardCharsets.UTF_8));
            HttpURLConnection c = (HttpURLConnection) new URL(AppConfig.Urls.HOST_URL + "/question/create").openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("token", tok);
            c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + b);
            try (OutputStream o = c.getOutputStream()) {
                o.write(out.toByteArray());
            }
            try (InputStream in = c.getInputStream()) {
                JsonObject r = com.google.gson.JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                        .getAsJsonObject();
                assertEquals(r.toString(), 0, r.get("c").getAsInt());
                return r.getAsJsonObject("m").get("id").getAsLong();
            }
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }

    static void answer(String tok, long q, String content) {
        backend("/reply/addRespond", tok, "{\"questinId\":" + q + ",\"content\":\"" + content + "\"}");
    }

    static String nick(String phone) {
        return "用户" + phone.substring(phone.length() - 4);
    }

    static String tag() {
        return "T" + Long.toString(System.nanoTime() % 100000000L, 36);
    }

    /** A small real PNG. */
    static byte[] png(int rgb) {
        android.graphics.Bitmap bm = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888);
        bm.eraseColor(0xff000000 | rgb);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        bm.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, o);
        return o.toByteArray();
    }

    // ------------------------------------------------------------------ screen helpers
    /** MainAct, once the theme and reason lists synced at start are cached. */
    static MainAct main() {
        waitUntil("synced lists", () -> !PrefsManager.get().getString("themeList").isEmpty()
                && !PrefsManager.get().getString("reasonList").isEmpty());
        return startMain();
    }

    /** Shows tab i and answers its root view. */
    static View tab(MainAct m, int i) {
        ((ViewGroup) m.findViewById(R.id.tabLay)).getChildAt(i).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return m.getSupportFragmentManager().getFragments().get(i).getView();
    }

    static MyListView list(View root) {
        return root.findViewById(R.id.listView);
    }

    static CBaseAdapter2<?> adapter(MyListView lv) {
        return (CBaseAdapter2<?>) ((HeaderViewListAdapter) lv.getRefreshableView().getAdapter()).getWrappedAdapter();
    }

    static void search(View root, String s) {
        SearchView sv = root.findViewById(R.id.navSearchEt);
        sv.getEdtTxtName().setText(s);
        sv.getImgBtnSearch().performClick();
    }

    /** Waits for n rows and answers the texts the rows show. */
    static String[] rows(MyListView lv, int n) {
        waitUntil(n + " rows", () -> adapter(lv).getCount() == n && !lv.isLoading());
        String[] r = new String[n];
        for (int i = 0; i < n; i++) r[i] = texts(row(lv, i));
        return r;
    }

    static String footer(MyListView lv) {
        ListView l = lv.getRefreshableView();
        for (int i = l.getAdapter().getCount() - 1; ; i--) {
            View v = l.getAdapter().getView(i, null, l);
            if (v instanceof TextView) return String.valueOf(((TextView) v).getText());
        }
    }

    /** A finger dragging v from y0 to y1 (down: pull to refresh; up: scroll on). */
    static void drag(View v, int y0, int y1) {
        long t = android.os.SystemClock.uptimeMillis();
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, 0, 100, y0, 0));
        for (int i = 1; i <= 20; i++) {
            v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 50, 2, 100, y0 + (y1 - y0) * i / 20, 0));
        }
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 1100, 1, 100, y1, 0));
        settle();
    }

    static View row(MyListView lv, int i) {
        return adapter(lv).getView(i, null, lv.getRefreshableView());
    }

    /** The shown texts below v, joined by '|'. */
    static String texts(View v) {
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView) return ((TextView) v).getText() + "|";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    static QuestionShowAct open(MyListView lv, int i) {
        ListView l = lv.getRefreshableView();
        l.performItemClick(null, i + l.getHeaderViewsCount(), 0);
        return follow(QuestionShowAct.class);
    }

    static boolean shown(android.app.Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static void positive() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types into the shown reply dialog and sends it. */
    static void reply(String s) {
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.contentEt)).setText(s);
        d.findViewById(R.id.replyTv).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ------------------------------------------------------------------ jobs
    @Test
    public void browseLists() {
        String author = registerUser(), tok = tokenOf(author), t = tag();
        for (int i = 0; i < 11; i++) {
            post(tok, t + " open" + i, "OPEN", "stopTime", i == 0 ? System.currentTimeMillis() + 3 * DAY : 0);
        }
        org.robolectric.shadows.ShadowLog.stream = System.out;
        MainAct m = main();
        // 猜题: the operator's questions, 无名氏 as author, with their icons
        String[] guess = rows(list(tab(m, 0)), 3);
        assertTrue(guess[0], guess[0].startsWith("北京烤鸭起源于哪个朝代？|无名氏|"));
        // 精选: the chosen ones only
        String[] good = rows(list(tab(m, 1)), 2);
        assertTrue(good[1], good[1].contains("世界上最高的山峰是哪座？"));
        // 广场: search by title, ten rows then the next page when the last row shows
        View sq = tab(m, 2);
        search(sq, t);
        MyListView lv = list(sq);
        String[] r = rows(lv, 10);
        assertTrue(r[0], r[0].startsWith(t + " open10|" + nick(author) + "|"));
        assertTrue(r[0], r[0].contains("|开放时间|0|"));
        assertEquals("", footer(lv));
        ListView l = lv.getRefreshableView();
        for (int i = 0; i < 15 && adapter(lv).getCount() == 10; i++) drag(lv, 280, 10);
        r = rows(lv, 11);
        assertTrue(r[10], r[10].startsWith(t + " open0|") && r[10].contains("|2天后结束|"));
        assertEquals("没有更多的数据了~~", footer(lv));
        // pull to refresh brings a question posted meanwhile
        post(tok, t + " new", "CLOSED", "option", "甲", "option", "乙");
        l.setSelection(0);
        settle();
        drag(lv, 10, 290);
        r = rows(lv, 10);
        assertTrue(r[0], r[0].startsWith(t + " new|"));
    }
}
