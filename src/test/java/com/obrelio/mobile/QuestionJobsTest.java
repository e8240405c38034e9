package com.obrelio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.common.ui.adapter.CBaseAdapter2;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obrelio.mobile.core.PrefsManager;
import com.obrelio.mobile.ui.MainAct;
import com.obrelio.mobile.ui.QuestionCorrectAct;
import com.obrelio.mobile.ui.QuestionCreateAct;
import com.obrelio.mobile.ui.QuestionShowAct;
import com.obrelio.mobile.ui.widget.MyListView;
import com.obrelio.mobile.ui.widget.SearchView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/** The question jobs, from MainAct through the app to the stand-in. */
public class QuestionJobsTest extends AppTest {
    static final long DAY = 86400000L;
    static final Charset UTF8 = StandardCharsets.UTF_8;

    // ------------------------------------------------------------------ stand-in setup
    /** Posts a question as the app's create does (multipart); kv: parts replacing the defaults, byte[] = image. */
    static long post(String tok, String title, String cat, Object... kv) {
        java.util.List<Object> p = new java.util.ArrayList<>(java.util.Arrays.asList("title", title, "category", cat));
        java.util.List<Object> given = java.util.Arrays.asList(kv);
        String[] dft = {"channel", "SQUARE", "content", "内容" + title, "themeIds", "2", "longitude", "0.0", "latitude", "0.0"};
        for (int i = 0; i < dft.length; i += 2) {
            if (!given.contains(dft[i])) p.addAll(java.util.Arrays.asList(dft[i], dft[i + 1]));
        }
        p.addAll(given);
        try {
            org.apache.http.entity.mime.MultipartEntityBuilder e = org.apache.http.entity.mime.MultipartEntityBuilder.create();
            for (int i = 0; i < p.size(); i += 2) {
                if (p.get(i + 1) instanceof byte[]) {
                    e.addBinaryBody((String) p.get(i), (byte[]) p.get(i + 1), org.apache.http.entity.ContentType.create("image/png"), "p.png");
                } else {
                    e.addTextBody((String) p.get(i), String.valueOf(p.get(i + 1)), org.apache.http.entity.ContentType.create("text/plain", UTF8));
                }
            }
            org.apache.http.HttpEntity body = e.build();
            HttpURLConnection c = (HttpURLConnection) new URL(AppConfig.Urls.HOST_URL + "/question/create").openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("token", tok);
            c.setRequestProperty("Content-Type", body.getContentType().getValue());
            try (OutputStream o = c.getOutputStream()) {
                body.writeTo(o);
            }
            JsonObject r = JsonParser.parseString(new String(c.getInputStream().readAllBytes(), UTF8)).getAsJsonObject();
            assertEquals(r.toString(), 0, r.get("c").getAsInt());
            return r.getAsJsonObject("m").get("id").getAsLong();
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
        waitUntil("list idle", () -> !list(root).isLoading());
        SearchView sv = root.findViewById(R.id.navSearchEt);
        sv.getEdtTxtName().setText(s);
        sv.getImgBtnSearch().performClick();
    }

    /** Waits for n rows and answers the texts the rows show. */
    static String[] rows(MyListView lv, int n) {
        waitUntil(n + " rows", () -> !lv.isLoading() && adapter(lv).getCount() == n);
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

    /** Waits for the toast, then forgets it. */
    static void toastIs(String s) {
        waitToast(s);
        org.robolectric.shadows.ShadowToast.reset();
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

    /** The question-list tab (2 = 广场) searched for a title, and the question of its single row opened. */
    static QuestionShowAct openSq(MainAct m, String title) {
        View sq = tab(m, 2);
        search(sq, title);
        rows(list(sq), 1);
        return open(list(sq), 0);
    }

    /** The detail's header (1) or tab bar (2): the list's header views after pull-to-refresh's own. */
    static View hdr(QuestionShowAct s, int i) {
        ListView l = list(s.getWindow().getDecorView()).getRefreshableView();
        return l.getAdapter().getView(i, null, l);
    }

    static MyListView list(android.app.Activity a) {
        return a.findViewById(R.id.listView);
    }

    static String dlgMsg() {
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    static long respondId(String tok, long q, int i) {
        return backend("/question/questionRespondList?questionId=" + q + "&page=0&size=10", tok, null)
                .getAsJsonObject("m").getAsJsonArray("records").get(i).getAsJsonObject().get("id").getAsLong();
    }

    static int optionId(String tok, long q, int i) {
        return backend("/question/detail?questionId=" + q, tok, null).getAsJsonObject("m").getAsJsonArray("options")
                .get(i).getAsJsonObject().get("id").getAsInt();
    }

    static <T extends android.app.Activity> T mine(MainAct m, int id, Class<T> cls) {
        tab(m, 4).findViewById(id).performClick();
        return follow(cls);
    }

    // ------------------------------------------------------------------ jobs
    @Test
    public void browseLists() {
        String author = registerUser(), tok = tokenOf(author), t = tag();
        for (int i = 0; i < 11; i++) {
            post(tok, t + "open" + i, "OPEN", "stopTime", i == 0 ? System.currentTimeMillis() + 3 * DAY : 0);
        }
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
        assertTrue(r[0], r[0].startsWith(t + "open10|" + nick(author) + "|"));
        assertTrue(r[0], r[0].contains("|开放时间|0|"));
        assertEquals("", footer(lv));
        ListView l = lv.getRefreshableView();
        for (int i = 0; i < 15 && adapter(lv).getCount() == 10; i++) drag(lv, 280, 10);
        r = rows(lv, 11);
        assertTrue(r[10], r[10].startsWith(t + "open0|") && r[10].contains("|2天后结束|"));
        assertEquals("没有更多的数据了~~", footer(lv));
        // pull to refresh brings a question posted meanwhile
        post(tok, t + "new", "CLOSED", "option", "甲", "option", "乙");
        l.setSelection(0);
        settle();
        drag(lv, 10, 290);
        r = rows(lv, 10);
        assertTrue(r[0], r[0].startsWith(t + "new|"));
    }

    @Test
    public void openQuestion() {
        String a = registerUser(), b = registerUser(), t = tag();
        post(tokenOf(a), t, "CLOSED", "option", "红", "option", "绿", "checkOption", "2", "stopTime",
                System.currentTimeMillis() + 2 * DAY, "imgFile", png(0xff0000), "description", "红图", "imgFile", png(0xff), "description", "蓝图");
        MainAct m = main();
        // logged out: an operator's question, its award folded past 20 characters, the login button for the actions
        MyListView guess = list(tab(m, 0));
        rows(guess, 3);
        QuestionShowAct s = open(guess, 0);
        String h = texts(hdr(s, 1));
        assertTrue(h, h.startsWith("官方|选择题|") && h.contains("北京烤鸭起源于哪个朝代？（") && h.contains("A：元朝|B：明朝|"));
        TextView award = s.findViewById(R.id.jiangTv);
        assertEquals("烤鸭兑换券一张，全国合作门店通用，有效期  更多", award.getText().toString());
        ((android.text.Spanned) award.getText()).getSpans(0, 99, android.text.style.ClickableSpan.class)[0].onClick(award);
        assertTrue(award.getText().toString().endsWith("节假日不限  收起"));
        assertTrue(shown(s, R.id.nologinbtTv) && !shown(s, R.id.commitBtTv) && !shown(s, R.id.commentBtTv));
        assertEquals("答案|评论|", texts(hdr(s, 2)));
        // logged in: another user's question with its options and images
        login(b);
        s = openSq(m, t);
        h = texts(hdr(s, 1));
        assertTrue(h, h.startsWith(nick(a) + "|选择题|") && h.contains(t + "（") && h.contains("结束）|内容" + t + "|A：红|B：绿|红图|蓝图|"));
        assertTrue(shown(s, R.id.commitBtTv) && shown(s, R.id.commentBtTv) && shown(s, R.id.jubaoBtTv) && !shown(s, R.id.gongbuBtTv));
    }

    @Test
    public void answerQuestion() {
        String a = registerUser(), t = tag();
        post(tokenOf(a), t + "open", "OPEN");
        post(tokenOf(a), t + "closed", "CLOSED", "option", "红", "option", "绿");
        MainAct m = main();
        login(registerUser());
        String me = nick(App.get().user.cellNo);
        QuestionShowAct s = openSq(m, t + "open");
        click(s, R.id.commitBtTv);
        reply("珠穆朗玛峰");
        toastIs("提交成功");
        String r = rows(list(s), 1)[0];
        assertTrue(r, r.startsWith(me + "|1猜|珠穆朗玛峰|"));
        s = openSq(m, t + "closed");
        ((android.widget.RadioGroup) s.findViewById(R.id.selectRg)).getChildAt(1).performClick();
        click(s, R.id.commitBtTv);
        assertEquals("确定提交答案B？", dlgMsg());
        positive();
        toastIs("提交成功");
        r = rows(list(s), 1)[0];
        assertTrue(r, r.startsWith(me + "|1猜|选择了：B|"));
    }

    @Test
    public void commentAndReply() {
        String a = registerUser(), b = registerUser(), tb = tokenOf(b), t = tag();
        long q = post(tokenOf(a), t, "OPEN");
        answer(tb, q, "答案一");
        backend("/reply/addComment", tb, "{\"questionId\":" + q + ",\"type\":\"COMMENT\",\"respondId\":"
                + respondId(tb, q, 0) + ",\"content\":\"补充一下\"}");
        backend("/reply/addComment", tb, "{\"questionId\":" + q + ",\"type\":\"REPLY\",\"content\":\"我的评论\"}");
        MainAct m = main();
        login(a);
        QuestionShowAct s = openSq(m, t);
        // a comment on the question
        click(s, R.id.commentBtTv);
        reply("好题");
        toastIs("评论成功");
        // a reply to the comment line under the answer, to its writer
        rows(list(s), 1);
        ((ViewGroup) row(list(s), 0).findViewById(R.id.commentLay)).getChildAt(0).performClick();
        reply("收到");
        toastIs("评论成功");
        waitUntil("reply line", () -> texts(row(list(s), 0)).contains(nick(b) + "：补充一下|" + nick(a) + " 回复 " + nick(b) + "：收到|"));
        // the comments tab, and a reply to a comment
        click(s, R.id.tab1Tv);
        String[] r = rows(list(s), 2);
        assertTrue(r[0] + r[1], r[0].startsWith(nick(b) + "|1猜|我的评论|") && r[1].startsWith(nick(a) + "|2猜|好题|"));
        row(list(s), 0).findViewById(R.id.commentBtTv).performClick();
        reply("同意");
        toastIs("评论成功");
        waitUntil("comment line", () -> texts(row(list(s), 0)).endsWith("|" + nick(a) + "：同意|"));
    }

    @Test
    public void publishAnswer() {
        String a = registerUser(), ta = tokenOf(a), tb = tokenOf(registerUser()), t = tag();
        long q1 = post(ta, t + "preset", "OPEN", "checkValue", "珠峰");
        long q2 = post(ta, t + "ask", "OPEN", "stopTime", System.currentTimeMillis() + DAY);
        long q3 = post(ta, t + "closed", "CLOSED", "option", "红", "option", "绿");
        for (long q : new long[]{q1, q2}) {
            answer(tb, q, "珠峰");
            answer(tb, q, "泰山");
        }
        backend("/reply/addRespond", tb, "{\"questinId\":" + q3 + ",\"optionId\":" + optionId(tb, q3, 1) + "}");
        MainAct m = main();
        login(a);
        // OPEN with a preset answer: confirmed
        QuestionShowAct s = openSq(m, t + "preset");
        assertTrue(shown(s, R.id.gongbuBtTv) && !shown(s, R.id.commitBtTv));
        click(s, R.id.gongbuBtTv);
        assertEquals("确定公布答案？", dlgMsg());
        positive();
        published(s, "正确答案：珠峰", 0);
        // OPEN without one: asked for
        s = openSq(m, t + "ask");
        click(s, R.id.gongbuBtTv);
        reply("珠峰");
        published(s, "正确答案：珠峰", 0);
        // CLOSED: the chosen option
        s = openSq(m, t + "closed");
        ((android.widget.RadioGroup) s.findViewById(R.id.selectRg)).getChildAt(1).performClick();
        click(s, R.id.gongbuBtTv);
        assertEquals("确定公布答案B？", dlgMsg());
        positive();
        published(s, "正确答案：B", 0);
    }

    /** The question ended with its answer shown, and only answer `win` marked winning. */
    static void published(QuestionShowAct s, String answer, int win) {
        toastIs("公布答案成功");
        String h = texts(hdr(s, 1));
        assertTrue(h, h.contains("（已结束）|") && h.contains(answer) && !shown(s, R.id.gongbuBtTv));
        waitUntil("winner", () -> !list(s).isLoading() && adapter(list(s)).getCount() > 0);
        for (int i = 0; i < adapter(list(s)).getCount(); i++) {
            assertEquals(i == win, row(list(s), i).findViewById(R.id.zhonjiangIv).getVisibility() == View.VISIBLE);
        }
    }

    @Test
    public void postQuestion() throws Exception {
        String t = tag();
        MainAct m = main();
        login(registerUser());
        View sq = tab(m, 2);
        sq.findViewById(R.id.addGuessView).performClick();
        QuestionCreateAct c = follow(QuestionCreateAct.class);
        theme(c, 1);
        type(c, R.id.titleEt, t);
        type(c, R.id.contentEt, "哪种颜色？");
        click(c, R.id.type2Rb2);
        ViewGroup opts = options(c, 3);
        opts.getChildAt(1).findViewById(R.id.delBt).performClick();
        assertEquals("选项1|选项2|", texts(opts).replaceAll("(选项\\d\\|)[^选]*", "$1"));
        ((EditText) opts.getChildAt(0).findViewById(R.id.et)).setText("红");
        ((EditText) opts.getChildAt(1).findViewById(R.id.et)).setText("绿");
        ((CheckBox) opts.getChildAt(1).findViewById(R.id.select)).setChecked(true);
        click(c, R.id.timeRb2);
        click(c, R.id.endDateTv);
        java.util.Calendar day = java.util.Calendar.getInstance();
        day.add(java.util.Calendar.DAY_OF_MONTH, 3);
        DatePickerDialog dd = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dd.updateDate(day.get(java.util.Calendar.YEAR), day.get(java.util.Calendar.MONTH), day.get(java.util.Calendar.DAY_OF_MONTH));
        dd.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        click(c, R.id.endTimeTv);
        TimePickerDialog td = (TimePickerDialog) ShadowDialog.getLatestDialog();
        td.updateTime(10, 30);
        td.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("10:30", ((TextView) c.findViewById(R.id.endTimeTv)).getText().toString());
        pick(c, R.id.pic0Iv, 0x00ff00, 0);
        type(c, R.id.pic0Et, "绿图");
        pick(c, R.id.pic1Iv, 0x0000ff, 1);
        // a long press takes the second image out again
        c.findViewById(R.id.pic1Iv).performLongClick();
        positive();
        click(c, R.id.publishBt);
        toastIs("发布成功");
        assertTrue(c.isFinishing());
        // the square's list refreshes on question_added and shows it first
        waitUntil("new row", () -> !list(sq).isLoading() && texts(row(list(sq), 0)).startsWith(t + "|"));
        QuestionShowAct s = open(list(sq), 0);
        String h = texts(hdr(s, 1));
        assertTrue(h, h.contains("结束）|哪种颜色？|A：红|B：绿|绿图|"));
        assertEquals(1, ((ViewGroup) hdr(s, 1).findViewById(R.id.imgLay)).getChildCount());
        assertTrue(((android.widget.RadioButton) ((ViewGroup) s.findViewById(R.id.selectRg)).getChildAt(1)).isChecked());
    }

    static void theme(QuestionCreateAct c, int i) {
        GridView g = c.findViewById(R.id.typeGrid);
        ((CheckBox) g.getChildAt(i)).setChecked(true);
    }

    static ViewGroup options(QuestionCreateAct c, int n) {
        for (int i = 0; i < n; i++) click(c, R.id.selectItemAddBt);
        return c.findViewById(R.id.selectItemRg);
    }

    /** Picks a small PNG for an image slot and waits for the screen's copy of it. */
    static void pick(QuestionCreateAct c, int id, int rgb, int slot) throws Exception {
        java.io.File cache = new java.io.File(com.obrelio.mobile.core.FileManager.get().getCacheDirPath() + "questioncreate" + slot + ".jpg");
        cache.delete();
        java.io.File f = java.io.File.createTempFile("pick", ".png");
        java.nio.file.Files.write(f.toPath(), png(rgb));
        click(c, id);
        shadowOf(c).receiveResult(shadowOf(c).getNextStartedActivityForResult().intent, android.app.Activity.RESULT_OK,
                new android.content.Intent().setData(android.net.Uri.fromFile(f)));
        waitUntil("image copy", cache::exists);
        settle();
    }

    /** A circle of a's (no approval), b a member: its id. */
    static long circle(String ta, String tb) {
        long c = backend("/community/create", ta, "{\"name\":\"圈" + tag().substring(0, 5) + "\",\"description\":\"d\",\"themeIds\":[2],\"check\":false}")
                .getAsJsonObject("m").get("id").getAsLong();
        backend("/community/apply?id=" + c, tb, null);
        return c;
    }

    @Test
    public void chooseWinners() {
        String a = registerUser(), ta = tokenOf(a), tb = tokenOf(registerUser()), t = tag();
        long q = post(ta, t, "OPEN", "channel", "COMMUNITY", "communityId", circle(ta, tb));
        answer(tb, q, "苹果派");
        answer(tb, q, "香蕉");
        backend("/question/publish", ta, "{\"questionId\":" + q + ",\"checkValue\":\"樱桃\"}");
        MainAct m = main();
        login(a);
        MyListView mine = list(mine(m, R.id.publishedTv, com.obrelio.mobile.ui.MyPublishedAct.class));
        rows(mine, 1);
        QuestionShowAct s = open(mine, 0);
        assertTrue(shown(s, R.id.selectCorrectBt));
        click(s, R.id.selectCorrectBt);
        QuestionCorrectAct c = follow(QuestionCorrectAct.class);
        rows(list(c), 2);
        type(c, R.id.searchEt, "苹果");
        click(c, R.id.searchBt);
        String r = rows(list(c), 1)[0];
        assertTrue(r, r.contains("|1猜|苹果派|"));
        row(list(c), 0).findViewById(R.id.correctTv).performClick();
        click(c, R.id.submit);
        positive();
        toastIs("设置成功");
        assertTrue(c.isFinishing());
        click(s, R.id.selectCorrectBt);
        String[] all = rows(list(follow(QuestionCorrectAct.class)), 2);
        assertTrue(all[0] + all[1], all[0].contains("|苹果派|") && all[0].endsWith("|已中奖|") && !all[1].contains("已中奖"));
    }

    @Test
    public void report() {
        String a = registerUser(), ta = tokenOf(a), c = registerUser(), t = tag();
        long q = post(ta, t, "OPEN");
        answer(tokenOf(c), q, "广告答案");
        backend("/reply/addComment", ta, "{\"questionId\":" + q + ",\"type\":\"REPLY\",\"content\":\"出题人说\"}");
        MainAct m = main();
        login(registerUser());
        QuestionShowAct s = openSq(m, t);
        // the question, an answer, a comment
        s.findViewById(R.id.jubaoBtTv).performClick();
        jubao("举报 （" + nick(a) + "）", 0);
        rows(list(s), 1);
        row(list(s), 0).findViewById(R.id.jubaoBtTv).performClick();
        jubao("举报 （" + nick(c) + "）", 1, 2);
        click(s, R.id.tab1Tv);
        rows(list(s), 1);
        row(list(s), 0).findViewById(R.id.jubaoBtTv).performClick();
        jubao("举报 （" + nick(a) + "）", 3);
    }

    /** The report dialog: its reasons ticked, a note, sent. */
    static void jubao(String title, int... reasons) {
        android.app.AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, String.valueOf(shadowOf(d).getTitle()));
        ViewGroup lay = d.findViewById(R.id.jubaoLay);
        assertEquals("垃圾广告|色情低俗|人身攻击|违法信息|", texts(lay));
        for (int i : reasons) ((CheckBox) lay.getChildAt(i)).setChecked(true);
        ((EditText) d.findViewById(R.id.contentEt)).setText("请处理");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        toastIs("举报成功，我们会尽快查证并处理");
    }

    @Test
    public void myLists() {
        String a = registerUser(), ta = tokenOf(a), b = registerUser(), tb = tokenOf(b), t = tag();
        long q1 = post(ta, t + "answered", "OPEN");
        long q2 = post(ta, t + "commented", "OPEN");
        post(tb, t + "mine", "CLOSED", "option", "甲", "option", "乙");
        answer(tb, q1, "答");
        backend("/reply/addComment", tb, "{\"questionId\":" + q2 + ",\"type\":\"REPLY\",\"content\":\"评\"}");
        MainAct m = main();
        login(b);
        MyListView lv = list(mine(m, R.id.publishedTv, com.obrelio.mobile.ui.MyPublishedAct.class));
        assertTrue(rows(lv, 1)[0].startsWith(t + "mine|" + nick(b) + "|"));
        assertTrue(texts(hdr(open(lv, 0), 1)).contains("|内容" + t + "mine|"));
        lv = list(mine(m, R.id.answeredTv, com.obrelio.mobile.ui.MyRespondedAct.class));
        assertTrue(rows(lv, 1)[0].startsWith(t + "answered|" + nick(a) + "|"));
        assertTrue(texts(hdr(open(lv, 0), 1)).contains("内容" + t + "answered|"));
        lv = list(mine(m, R.id.commentedTv, com.obrelio.mobile.ui.MyCommentedAct.class));
        assertTrue(rows(lv, 1)[0].startsWith(t + "commented|"));
        com.obrelio.mobile.ui.MyCanyuAct cy = mine(m, R.id.canyuTv, com.obrelio.mobile.ui.MyCanyuAct.class);
        ViewGroup vp = cy.findViewById(R.id.viewPager);
        assertTrue(rows((MyListView) vp.getChildAt(0), 1)[0].startsWith(t + "answered|"));
        click(cy, R.id.radio2);
        assertTrue(rows((MyListView) vp.getChildAt(1), 1)[0].startsWith(t + "commented|"));
        assertTrue(texts(hdr(open((MyListView) vp.getChildAt(1), 0), 1)).contains("内容" + t + "commented|"));
    }

    @Test
    public void imagesFullScreen() {
        String t = tag();
        post(tokenOf(registerUser()), t, "OPEN", "imgFile", png(0xff0000), "description", "一", "imgFile", png(0xff00),
                "description", "二", "imgFile", png(0xff), "description", "三");
        MainAct m = main();
        View sq = tab(m, 2);
        search(sq, t);
        rows(list(sq), 1);
        row(list(sq), 0).findViewById(R.id.pic1Iv).performClick();
        assertEquals("2/3", gallery());
        QuestionShowAct s = open(list(sq), 0);
        ((ViewGroup) hdr(s, 1).findViewById(R.id.imgLay)).getChildAt(2).findViewById(R.id.imgIv).performClick();
        assertEquals("3/3", gallery());
    }

    /** The gallery shown last: its page counter. */
    static String gallery() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof com.obrelio.mobile.ui.widget.GalleryDialog && d.isShowing());
        return ((TextView) d.findViewById(R.id.tv)).getText().toString();
    }

    // ------------------------------------------------------------------ checks
    @Test
    public void createRefusals() {
        MainAct m = main();
        View sq = tab(m, 2);
        sq.findViewById(R.id.addGuessView).performClick();
        toastIs("请先登录");
        login(registerUser());
        sq.findViewById(R.id.addGuessView).performClick();
        QuestionCreateAct c = follow(QuestionCreateAct.class);
        refused(c, "请至少选择一种类别");
        theme(c, 0);
        refused(c, "标题不能为空");
        type(c, R.id.titleEt, "题".repeat(41));
        refused(c, "标题不能超过40字");
        type(c, R.id.titleEt, "题");
        refused(c, "内容不能为空");
        type(c, R.id.contentEt, "字".repeat(501));
        refused(c, "内容不能超过500字");
        type(c, R.id.contentEt, "字");
        click(c, R.id.type2Rb2);
        ViewGroup o = options(c, 1);
        refused(c, "请至少设置两个选项");
        options(c, 1);
        for (int i = 0; i < 2; i++) {
            ((EditText) o.getChildAt(i).findViewById(R.id.et)).setText("项" + i);
            ((CheckBox) o.getChildAt(i).findViewById(R.id.select)).setChecked(true);
        }
        refused(c, "只能设置一个正确的选项");
        ((CheckBox) o.getChildAt(0).findViewById(R.id.select)).setChecked(false);
        click(c, R.id.timeRb2);
        refused(c, "请选择日期和时间");
    }

    static void refused(QuestionCreateAct c, String msg) {
        click(c, R.id.publishBt);
        assertEquals(msg, toast());
        assertTrue(!c.isFinishing());
    }

    @Test
    public void detailChecks() {
        String a = registerUser(), ta = tokenOf(a), t = tag();
        post(ta, t + "open", "OPEN");
        post(ta, t + "closed", "CLOSED", "option", "红", "option", "绿");
        MainAct m = main();
        login(registerUser());
        // the reply dialog refuses empty and over 250 and stays up
        QuestionShowAct s = openSq(m, t + "open");
        click(s, R.id.commitBtTv);
        reply(" ");
        assertEquals("请输入内容", toast());
        reply("字".repeat(251));
        assertEquals("内容不能超过250字", toast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // a report needs a reason
        s.findViewById(R.id.jubaoBtTv).performClick();
        positive();
        assertEquals("请至少选择一项原因", toast());
        // a CLOSED answer needs an option
        QuestionShowAct s2 = openSq(m, t + "closed");
        click(s2, R.id.commitBtTv);
        assertEquals("请先选择一个答案", toast());
        settle();
        assertEquals(0, adapter(list(s)).getCount() + adapter(list(s2)).getCount());
        // the author gets no answer button, but the publish one
        login(a);
        waitUntil("author's view", () -> !shown(s2, R.id.commitBtTv) && shown(s2, R.id.gongbuBtTv));
    }

    @Test
    public void filterToggles() {
        String ta = tokenOf(registerUser()), tb = tokenOf(registerUser()), t = tag();
        long now = System.currentTimeMillis();
        long qa = post(ta, t + "a", "OPEN", "stopTime", now + 5 * DAY);
        long qb = post(ta, t + "b", "OPEN", "stopTime", now + DAY, "themeIds", "3");
        post(ta, t + "c", "OPEN", "latitude", "1.0");
        answer(tb, qa, "1");
        answer(tb, qb, "1");
        answer(tb, qb, "2");
        MainAct m = main();
        View sq = tab(m, 2);
        search(sq, t);
        MyListView lv = list(sq);
        order(lv, t, "cba");
        // most answers, then fewest; end time latest, then soonest; latest again
        String[] seq = {"filterCommentRLay", "bac", "filterCommentRLay", "cab", "filterEndTimeRLay", "cab",
                "filterEndTimeRLay", "bac", "filterLastRLay", "cba"};
        int[] arrows = {R.drawable.arrow_down2, R.drawable.arrow_up2, R.drawable.arrow_down2, R.drawable.arrow_up2, 0};
        for (int i = 0; i < seq.length; i += 2) {
            int id = sq.getResources().getIdentifier(seq[i], "id", sq.getContext().getPackageName());
            sq.findViewById(id).performClick();
            order(lv, t, seq[i + 1]);
            TextView tv = (TextView) ((ViewGroup) sq.findViewById(id)).getChildAt(0);
            android.graphics.drawable.Drawable d = tv.getCompoundDrawables()[2];
            assertEquals(arrows[i / 2], d == null ? 0 : shadowOf(d).getCreatedFromResId());
            assertEquals(sq.getResources().getColor(R.color.morange), tv.getCurrentTextColor());
        }
        // a theme from the pop-down, then all again
        sq.findViewById(R.id.filterChoiceRLay).performClick();
        GridView g = sq.findViewById(R.id.filterTypeGrid);
        assertTrue(g.isShown());
        g.performItemClick(null, 3, 3);
        assertEquals("体育", ((TextView) sq.findViewById(R.id.filterChoiceTv)).getText().toString());
        order(lv, t, "b");
        sq.findViewById(R.id.filterChoiceRLay).performClick();
        g.performItemClick(null, 0, 0);
        order(lv, t, "cba");
        // the distance: within 100 m of here
        sq.findViewById(R.id.filterChoiceRLay).performClick();
        // (as the drop-down's choice does; Robolectric's setSelection(int) would tell the listener twice)
        ((android.widget.Spinner) sq.findViewById(R.id.filterDistanceSp)).setSelection(1, false);
        order(lv, t, "ba");
        assertTrue(!g.isShown());
    }

    static void order(MyListView lv, String t, String names) {
        String[] r = rows(lv, names.length());
        for (int i = 0; i < r.length; i++) assertTrue(r[i], r[i].startsWith(t + names.charAt(i) + "|"));
    }
}
