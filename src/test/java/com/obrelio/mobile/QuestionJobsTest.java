package com.obrelio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.*;
import android.widget.*;

import com.common.ui.adapter.CBaseAdapter2;
import com.google.gson.JsonParser;
import com.obrelio.mobile.core.FileManager;
import com.obrelio.mobile.core.PrefsManager;
import com.obrelio.mobile.ui.*;
import com.obrelio.mobile.ui.widget.GalleryDialog;
import com.obrelio.mobile.ui.widget.MyListView;
import com.obrelio.mobile.ui.widget.SearchView;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.junit.Test;
import org.robolectric.shadows.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;

/** The question jobs, from MainAct through the app to the stand-in; an author and other users. */
public class QuestionJobsTest extends AppTest {
    static final long DAY = 86400000L;
    static final String DELETED = "|*******该楼层已被管理员删除*******|";

    // ---------------------------------------------------------------- other users, straight at the stand-in
    /** A question posted as the create screen does (multipart); kv come first, so they win; byte[] is an image. */
    static long post(String tok, String title, String cat, Object... kv) throws Exception {
        MultipartEntityBuilder e = MultipartEntityBuilder.create();
        Object[] dft = {"title", title, "category", cat, "channel", "SQUARE", "content", "内容" + title,
                "themeIds", 2, "longitude", 0, "latitude", 0};
        for (Object[] p : new Object[][]{kv, dft}) {
            for (int i = 0; i < p.length; i += 2) {
                if (p[i + 1] instanceof byte[]) e.addBinaryBody("" + p[i], (byte[]) p[i + 1], ContentType.create("image/png"), "p.png");
                else e.addTextBody("" + p[i], "" + p[i + 1], ContentType.create("text/plain", StandardCharsets.UTF_8));
            }
        }
        HttpEntity body = e.build();
        HttpURLConnection c = (HttpURLConnection) new URL(AppConfig.Urls.HOST_URL + "/question/create").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("token", tok);
        c.setRequestProperty("Content-Type", body.getContentType().getValue());
        body.writeTo(c.getOutputStream());
        return JsonParser.parseString(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8))
                .getAsJsonObject().getAsJsonObject("m").get("id").getAsLong();
    }

    static void answer(String tok, long q, String content) {
        backend("/reply/addRespond", tok, "{\"questinId\":" + q + ",\"content\":\"" + content + "\"}");
    }

    /** A comment on the question (REPLY), or under its first answer (COMMENT). */
    static void comment(String tok, long q, boolean onAnswer, String content) {
        String on = !onAnswer ? "REPLY\"" : "COMMENT\",\"respondId\":" + backend("/question/questionRespondList?questionId="
                + q, tok, null).getAsJsonObject("m").getAsJsonArray("records").get(0).getAsJsonObject().get("id");
        backend("/reply/addComment", tok, "{\"questionId\":" + q + ",\"content\":\"" + content + "\",\"type\":\"" + on + "}");
    }

    /** A circle of a's that b joins (no approval): its id. */
    static long circle(String ta, String tb) {
        long c = backend("/community/create", ta, "{\"name\":\"圈" + tag().substring(0, 5)
                + "\",\"description\":\"d\",\"themeIds\":[2],\"check\":false}").getAsJsonObject("m").get("id").getAsLong();
        backend("/community/apply?id=" + c, tb, null);
        return c;
    }

    static String nick(String phone) {
        return "用户" + phone.substring(7);
    }

    static String tag() {
        return "T" + Long.toString(System.nanoTime() % 100000000L, 36);
    }

    static byte[] png(int rgb) {
        Bitmap bm = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bm.eraseColor(0xff000000 | rgb);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.PNG, 100, o);
        return o.toByteArray();
    }

    // ---------------------------------------------------------------- the screens
    /** MainAct, once the theme and reason lists synced at start are cached. */
    static MainAct main() {
        waitUntil("synced lists", () -> !PrefsManager.get().getString("themeList").isEmpty()
                && !PrefsManager.get().getString("reasonList").isEmpty());
        return startMain();
    }

    static View tab(MainAct m, int i) {
        ((ViewGroup) m.findViewById(R.id.tabLay)).getChildAt(i).performClick();
        idle();
        return m.getSupportFragmentManager().getFragments().get(i).getView();
    }

    static <T extends Activity> T mine(MainAct m, int id, Class<T> cls) {
        tab(m, 4).findViewById(id).performClick();
        return follow(cls);
    }

    static MyListView list(View root) {
        return root.findViewById(R.id.listView);
    }

    static MyListView list(Activity a) {
        return list(a.getWindow().getDecorView());
    }

    static CBaseAdapter2<?> adapter(MyListView lv) {
        return (CBaseAdapter2<?>) ((HeaderViewListAdapter) lv.getRefreshableView().getAdapter()).getWrappedAdapter();
    }

    /** Waits for n rows, answers their texts. */
    static String[] rows(MyListView lv, int n) {
        waitUntil(n + " rows", () -> !lv.isLoading() && adapter(lv).getCount() == n);
        String[] r = new String[n];
        for (int i = 0; i < n; i++) r[i] = texts(row(lv, i));
        return r;
    }

    static void order(MyListView lv, String t, String names) {
        String[] r = rows(lv, names.length());
        for (int i = 0; i < r.length; i++) assertTrue(r[i], r[i].startsWith(t + names.charAt(i) + "|"));
    }

    static View row(MyListView lv, int i) {
        return adapter(lv).getView(i, null, lv.getRefreshableView());
    }

    /** The list's view i with its headers and footers (from the end when negative). */
    static View item(MyListView lv, int i) {
        ListView l = lv.getRefreshableView();
        return l.getAdapter().getView(i < 0 ? l.getAdapter().getCount() + i : i, null, l);
    }

    /** A question's header view. */
    static String head(QuestionShowAct s) {
        return texts(item(list(s), 1));
    }

    /** The shown texts below v, each followed by '|'. */
    static String texts(View v) {
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView) return ((TextView) v).getText() + "|";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            sb.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    static void search(View root, String s) {
        waitUntil("list idle", () -> !list(root).isLoading());
        SearchView sv = root.findViewById(R.id.navSearchEt);
        sv.getEdtTxtName().setText(s);
        sv.getImgBtnSearch().performClick();
    }

    static QuestionShowAct open(MyListView lv, int i) {
        ListView l = lv.getRefreshableView();
        l.performItemClick(null, i + l.getHeaderViewsCount(), 0);
        return follow(QuestionShowAct.class);
    }

    /** 广场 searched for the title, its one row opened. */
    static QuestionShowAct openSq(MainAct m, String title) {
        View sq = tab(m, 2);
        search(sq, title);
        rows(list(sq), 1);
        return open(list(sq), 0);
    }

    static void longPress(MyListView lv, int i) {
        ListView l = lv.getRefreshableView();
        l.getOnItemLongClickListener().onItemLongClick(l, null, i + l.getHeaderViewsCount(), 0);
        idle();
    }

    /** A finger from y0 to y1: down pulls to refresh, up scrolls on. */
    static void drag(View v, int y0, int y1) {
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i <= 21; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, i == 0 ? 0 : i == 21 ? 1 : 2, 100, y0 + (y1 - y0) * Math.min(i, 20) / 20, 0));
        }
        settle();
    }

    static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void toastIs(String s) {
        waitToast(s);
        ShadowToast.reset();
    }

    /** The confirm dialog asks ask; yes. */
    static void confirm(String ask) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(ask, "" + shadowOf(d).getMessage());
        d.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Types into the reply dialog and sends. */
    static void reply(String s) {
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.contentEt)).setText(s);
        d.findViewById(R.id.replyTv).performClick();
        idle();
    }

    // ---------------------------------------------------------------- jobs
    @Test
    public void browseLists() throws Exception {
        String a = registerUser(), ta = tokenOf(a), t = tag();
        for (int i = 0; i < 11; i++) post(ta, t + "o" + i, "OPEN", "stopTime", i > 0 ? 0 : System.currentTimeMillis() + 3 * DAY);
        MainAct m = main();
        // 猜题: the operator's; 精选: the chosen ones
        assertTrue(rows(list(tab(m, 0)), 3)[0].startsWith("北京烤鸭起源于哪个朝代？|无名氏|"));
        assertTrue(rows(list(tab(m, 1)), 2)[1].startsWith("世界上最高的山峰是哪座？|无名氏|"));
        // 广场 searched: ten rows, the next page once the last row shows
        View sq = tab(m, 2);
        search(sq, t);
        MyListView lv = list(sq);
        assertTrue(rows(lv, 10)[0].matches(t + "o10\\|" + nick(a) + "\\|\\d\\d-\\d\\d \\d\\d:\\d\\d\\|开放时间\\|0\\|"));
        assertEquals("|", texts(item(lv, -2)));
        for (int i = 0; i < 15 && adapter(lv).getCount() == 10; i++) drag(lv, 280, 10);
        assertTrue(rows(lv, 11)[10].startsWith(t + "o0|" + nick(a) + "|") && texts(row(lv, 10)).endsWith("|2天后结束|0|"));
        assertEquals("没有更多的数据了~~|", texts(item(lv, -2)));
        // pull to refresh: a question posted meanwhile
        post(ta, t + "new", "OPEN");
        lv.getRefreshableView().setSelection(0);
        settle();
        drag(lv, 10, 290);
        assertTrue(rows(lv, 10)[0].startsWith(t + "new|"));
    }

    @Test
    public void openQuestion() throws Exception {
        String a = registerUser(), t = tag();
        post(tokenOf(a), t, "CLOSED", "option", "红", "option", "绿", "stopTime", System.currentTimeMillis() + DAY,
                "imgFile", png(0xff0000), "description", "红图", "imgFile", png(0xff), "description", "蓝图");
        MainAct m = main();
        // logged out: an operator's question, its award folded past 20 characters, the login button
        MyListView guess = list(tab(m, 0));
        rows(guess, 3);
        QuestionShowAct s = open(guess, 0);
        assertTrue(head(s).matches("官方\\|选择题\\|.*\\|北京烤鸭起源于哪个朝代？（.*\\|A：元朝\\|B：明朝\\|C：清朝\\|D：宋朝\\|.*"));
        TextView award = s.findViewById(R.id.jiangTv);
        assertEquals("烤鸭兑换券一张，全国合作门店通用，有效期  更多", award.getText().toString());
        ((Spanned) award.getText()).getSpans(0, 99, ClickableSpan.class)[0].onClick(award);
        assertTrue(award.getText().toString().endsWith("有效期一年，节假日不限  收起"));
        assertTrue(shown(s, R.id.nologinbtTv) && !shown(s, R.id.commitBtTv) && !shown(s, R.id.commentBtTv));
        assertEquals("答案|评论|", texts(item(list(s), 2)));
        // logged in: a user's question, its end, options and images with their descriptions
        login(registerUser());
        String h = head(s = openSq(m, t));
        assertTrue(h, h.matches(nick(a) + "\\|选择题\\|.*\\|" + t + "（.*结束）\\|内容" + t + "\\|A：红\\|B：绿\\|红图\\|蓝图\\|"));
        assertTrue(shown(s, R.id.commitBtTv) && shown(s, R.id.commentBtTv) && shown(s, R.id.jubaoBtTv) && !shown(s, R.id.gongbuBtTv));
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
        // three options, the second deleted: renumbered
        ViewGroup o = options(c, 3, "红", "黄", "绿");
        o.getChildAt(1).findViewById(R.id.delBt).performClick();
        assertEquals("选项1|红|正确|删除|选项2|绿|正确|删除|", texts(o));
        ((CheckBox) o.getChildAt(1).findViewById(R.id.select)).setChecked(true);
        // the end from the pickers
        click(c, R.id.timeRb2);
        click(c, R.id.endDateTv);
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 3);
        DatePickerDialog dd = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dd.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        dd.getButton(Dialog.BUTTON_POSITIVE).performClick();
        click(c, R.id.endTimeTv);
        TimePickerDialog td = (TimePickerDialog) ShadowDialog.getLatestDialog();
        td.updateTime(10, 30);
        td.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // two images, the second taken out again by a long press
        pick(c, R.id.pic0Iv, 0);
        type(c, R.id.pic0Et, "绿图");
        pick(c, R.id.pic1Iv, 1);
        c.findViewById(R.id.pic1Iv).performLongClick();
        confirm("删除该图片？");
        click(c, R.id.publishBt);
        toastIs("发布成功");
        assertTrue(c.isFinishing());
        // 广场 refreshed on question_added
        waitUntil("new row", () -> !list(sq).isLoading() && texts(row(list(sq), 0)).startsWith(t + "|"));
        QuestionShowAct s = open(list(sq), 0);
        assertTrue(head(s).endsWith(String.format("（%tm-%<td 10:30结束）|哪种颜色？|A：红|B：绿|绿图|", day)));
        assertTrue(((RadioButton) ((ViewGroup) s.findViewById(R.id.selectRg)).getChildAt(1)).isChecked());
    }

    static void theme(QuestionCreateAct c, int i) {
        ((CheckBox) ((GridView) c.findViewById(R.id.typeGrid)).getChildAt(i)).setChecked(true);
    }

    static ViewGroup options(QuestionCreateAct c, int n, String... texts) {
        ViewGroup o = c.findViewById(R.id.selectItemRg);
        for (int i = 0; i < n; i++) {
            click(c, R.id.selectItemAddBt);
            ((EditText) o.getChildAt(o.getChildCount() - 1).findViewById(R.id.et)).setText(texts[i]);
        }
        return o;
    }

    /** Picks a PNG for image slot i, waits for the screen's copy of it. */
    static void pick(QuestionCreateAct c, int id, int i) throws Exception {
        File copy = new File(FileManager.get().getCacheDirPath() + "questioncreate" + i + ".jpg");
        copy.delete();
        File f = File.createTempFile("pick", ".png");
        Files.write(f.toPath(), png(0xff << i * 8));
        click(c, id);
        shadowOf(c).receiveResult(shadowOf(c).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(f)));
        waitUntil("image copy", copy::exists);
        settle();
    }

    @Test
    public void answerQuestion() throws Exception {
        String ta = tokenOf(registerUser()), t = tag();
        post(ta, t + "o", "OPEN");
        post(ta, t + "c", "CLOSED", "option", "红", "option", "绿");
        MainAct m = main();
        login(registerUser());
        String me = nick(App.get().user.cellNo);
        QuestionShowAct s = openSq(m, t + "o");
        click(s, R.id.commitBtTv);
        reply("珠穆朗玛峰");
        toastIs("提交成功");
        assertTrue(rows(list(s), 1)[0].startsWith(me + "|1猜|珠穆朗玛峰|"));
        s = openSq(m, t + "c");
        ((ViewGroup) s.findViewById(R.id.selectRg)).getChildAt(1).performClick();
        click(s, R.id.commitBtTv);
        confirm("确定提交答案B？");
        toastIs("提交成功");
        assertTrue(rows(list(s), 1)[0].startsWith(me + "|1猜|选择了：B|"));
    }

    @Test
    public void commentAndReply() throws Exception {
        String a = registerUser(), b = registerUser(), tb = tokenOf(b), t = tag();
        long q = post(tokenOf(a), t, "OPEN");
        answer(tb, q, "答案一");
        comment(tb, q, true, "补充一下");
        comment(tb, q, false, "我的评论");
        MainAct m = main();
        login(a);
        QuestionShowAct s = openSq(m, t);
        click(s, R.id.commentBtTv);
        reply("好题");
        toastIs("评论成功");
        // a reply to the line under the answer, to its writer
        rows(list(s), 1);
        ((ViewGroup) row(list(s), 0).findViewById(R.id.commentLay)).getChildAt(0).performClick();
        reply("收到");
        toastIs("评论成功");
        String lines = nick(b) + "：补充一下|" + nick(a) + " 回复 " + nick(b) + "：收到|";
        waitUntil("reply line", () -> texts(row(list(s), 0)).endsWith(lines));
        // the comments tab; a reply to a comment
        click(s, R.id.tab1Tv);
        String[] r = rows(list(s), 2);
        assertTrue(r[0] + r[1], r[0].startsWith(nick(b) + "|1猜|我的评论|") && r[1].startsWith(nick(a) + "|2猜|好题|"));
        row(list(s), 0).findViewById(R.id.commentBtTv).performClick();
        reply("同意");
        toastIs("评论成功");
        waitUntil("comment line", () -> texts(row(list(s), 0)).endsWith("|" + nick(a) + "：同意|"));
    }

    @Test
    public void publishAnswer() throws Exception {
        String a = registerUser(), ta = tokenOf(a), tb = tokenOf(registerUser()), t = tag();
        long q3 = post(ta, t + "c", "CLOSED", "option", "红", "option", "绿");
        for (long q : new long[]{post(ta, t + "p", "OPEN", "checkValue", "珠峰"), post(ta, t + "o", "OPEN")}) {
            answer(tb, q, "珠峰");
            answer(tb, q, "泰山");
        }
        int green = backend("/question/detail?questionId=" + q3, tb, null).getAsJsonObject("m").getAsJsonArray("options")
                .get(1).getAsJsonObject().get("id").getAsInt();
        backend("/reply/addRespond", tb, "{\"questinId\":" + q3 + ",\"optionId\":" + green + "}");
        MainAct m = main();
        login(a);
        // OPEN with a preset answer: confirmed; without: asked for; CLOSED: the chosen option
        QuestionShowAct s = openSq(m, t + "p");
        assertTrue(shown(s, R.id.gongbuBtTv) && !shown(s, R.id.commitBtTv));
        click(s, R.id.gongbuBtTv);
        confirm("确定公布答案？");
        published(s, "珠峰");
        click(s = openSq(m, t + "o"), R.id.gongbuBtTv);
        reply("珠峰");
        published(s, "珠峰");
        s = openSq(m, t + "c");
        ((ViewGroup) s.findViewById(R.id.selectRg)).getChildAt(1).performClick();
        click(s, R.id.gongbuBtTv);
        confirm("确定公布答案B？");
        published(s, "B");
    }

    /** Ended, the answer shown, only the first answer winning. */
    static void published(QuestionShowAct s, String answer) {
        toastIs("公布答案成功");
        assertTrue(head(s), head(s).matches(".*（已结束）\\|.*\\|正确答案：" + answer + "\\|") && !shown(s, R.id.gongbuBtTv));
        waitUntil("answers", () -> !list(s).isLoading() && adapter(list(s)).getCount() > 0);
        for (int i = 0; i < adapter(list(s)).getCount(); i++) {
            assertEquals(i == 0, row(list(s), i).findViewById(R.id.zhonjiangIv).getVisibility() == View.VISIBLE);
        }
    }

    @Test
    public void chooseWinners() throws Exception {
        String a = registerUser(), ta = tokenOf(a), tb = tokenOf(registerUser()), t = tag();
        long q = post(ta, t, "OPEN", "channel", "COMMUNITY", "communityId", circle(ta, tb));
        answer(tb, q, "苹果派");
        answer(tb, q, "香蕉");
        backend("/question/publish", ta, "{\"questionId\":" + q + ",\"checkValue\":\"樱桃\"}");
        MainAct m = main();
        login(a);
        MyListView mine = list(mine(m, R.id.publishedTv, MyPublishedAct.class));
        rows(mine, 1);
        QuestionShowAct s = open(mine, 0);
        click(s, R.id.selectCorrectBt);
        QuestionCorrectAct c = follow(QuestionCorrectAct.class);
        rows(list(c), 2);
        type(c, R.id.searchEt, "苹果");
        click(c, R.id.searchBt);
        assertTrue(rows(list(c), 1)[0].contains("|1猜|苹果派|"));
        row(list(c), 0).findViewById(R.id.correctTv).performClick();
        click(c, R.id.submit);
        confirm("确定要设置所选答案为中奖");
        toastIs("设置成功");
        assertTrue(c.isFinishing());
        click(s, R.id.selectCorrectBt);
        String[] r = rows(list(follow(QuestionCorrectAct.class)), 2);
        assertTrue(r[0] + r[1], r[0].matches(".*\\|苹果派\\|.*\\|已中奖\\|") && r[1].matches(".*\\|香蕉\\|.*\\|中奖\\|"));
    }

    @Test
    public void report() throws Exception {
        String a = registerUser(), ta = tokenOf(a), c = registerUser(), t = tag();
        long q = post(ta, t, "OPEN");
        answer(tokenOf(c), q, "广告");
        comment(ta, q, false, "出题人说");
        MainAct m = main();
        login(registerUser());
        // the question, an answer, a comment
        QuestionShowAct s = openSq(m, t);
        click(s, R.id.jubaoBtTv);
        jubao(a, 0);
        rows(list(s), 1);
        row(list(s), 0).findViewById(R.id.jubaoBtTv).performClick();
        jubao(c, 1, 2);
        click(s, R.id.tab1Tv);
        rows(list(s), 1);
        row(list(s), 0).findViewById(R.id.jubaoBtTv).performClick();
        jubao(a, 3);
    }

    /** The report dialog on whom: reasons ticked, a note, sent. */
    static void jubao(String whom, int... reasons) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("举报 （" + nick(whom) + "）", "" + shadowOf(d).getTitle());
        ViewGroup lay = d.findViewById(R.id.jubaoLay);
        assertEquals("垃圾广告|色情低俗|人身攻击|违法信息|", texts(lay));
        for (int i : reasons) ((CheckBox) lay.getChildAt(i)).setChecked(true);
        ((EditText) d.findViewById(R.id.contentEt)).setText("请处理");
        d.getButton(Dialog.BUTTON_POSITIVE).performClick();
        toastIs("举报成功，我们会尽快查证并处理");
    }

    @Test
    public void circleModeration() throws Exception {
        String a = registerUser(), ta = tokenOf(a), b = registerUser(), tb = tokenOf(b), t = tag();
        long c = circle(ta, tb);
        long q = post(ta, t + "x", "OPEN", "channel", "COMMUNITY", "communityId", c);
        post(ta, t + "y", "OPEN", "channel", "COMMUNITY", "communityId", c);
        answer(tb, q, "答一");
        comment(tb, q, true, "评一");
        comment(tb, q, false, "评二");
        MainAct m = main();
        login(a);
        View cf = tab(m, 3);
        cf.findViewById(R.id.radio2).performClick();
        MyListView circles = (MyListView) ((ViewGroup) cf.findViewById(R.id.viewPager)).getChildAt(1);
        rows(circles, 1);
        circles.getRefreshableView().performItemClick(null, 1, 0);
        MyListView ql = list(follow(CommunityQuestionsAct.class));
        order(ql, t, "yx");
        // pin the older: first, with its icon
        longPress(ql, 1);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("设置置顶", "" + ((MenuItem) menu.getListView().getAdapter().getItem(0)).getTitle());
        shadowOf(menu).clickOnItem(0);
        confirm("确定要设置为置顶吗？");
        toastIs("设置成功");
        order(ql, t, "xy");
        assertEquals(View.VISIBLE, row(ql, 0).findViewById(R.id.topIconIv).getVisibility());
        // delete the line under the answer, the answer, the comment on the question
        QuestionShowAct s = open(ql, 0);
        rows(list(s), 1);
        ((ViewGroup) row(list(s), 0).findViewById(R.id.commentLay)).getChildAt(0).performLongClick();
        confirm("删除该条评论？");
        toastIs("删除成功");
        longPress(list(s), 0);
        confirm("删除该条回答？");
        toastIs("删除成功");
        waitUntil("deleted answer", () -> texts(row(list(s), 0)).matches(nick(b) + "\\|1猜\\Q" + DELETED + "\\E[^|]+\\|"));
        click(s, R.id.tab1Tv);
        rows(list(s), 1);
        longPress(list(s), 0);
        confirm("删除该条评论？");
        toastIs("删除成功");
        waitUntil("deleted comment", () -> texts(row(list(s), 0)).contains(DELETED));
    }

    @Test
    public void myLists() throws Exception {
        String ta = tokenOf(registerUser()), b = registerUser(), tb = tokenOf(b), t = tag();
        answer(tb, post(ta, t + "a", "OPEN"), "答");
        comment(tb, post(ta, t + "c", "OPEN"), false, "评");
        post(tb, t + "m", "OPEN");
        MainAct m = main();
        login(b);
        MyListView lv = list(mine(m, R.id.publishedTv, MyPublishedAct.class));
        assertTrue(rows(lv, 1)[0].startsWith(t + "m|" + nick(b) + "|"));
        assertTrue(head(open(lv, 0)).contains("|内容" + t + "m|"));
        order(lv = list(mine(m, R.id.answeredTv, MyRespondedAct.class)), t, "a");
        assertTrue(head(open(lv, 0)).contains("|内容" + t + "a|"));
        order(lv = list(mine(m, R.id.commentedTv, MyCommentedAct.class)), t, "c");
        assertTrue(head(open(lv, 0)).contains("|内容" + t + "c|"));
        // 我参与的: answered, then commented
        MyCanyuAct cy = mine(m, R.id.canyuTv, MyCanyuAct.class);
        ViewGroup pages = cy.findViewById(R.id.viewPager);
        order((MyListView) pages.getChildAt(0), t, "a");
        click(cy, R.id.radio2);
        order(lv = (MyListView) pages.getChildAt(1), t, "c");
        assertTrue(head(open(lv, 0)).contains("|内容" + t + "c|"));
    }

    @Test
    public void imagesFullScreen() throws Exception {
        String t = tag();
        post(tokenOf(registerUser()), t, "OPEN", "imgFile", png(0xff), "imgFile", png(0xff00), "imgFile", png(0xff0000));
        MainAct m = main();
        View sq = tab(m, 2);
        search(sq, t);
        rows(list(sq), 1);
        row(list(sq), 0).findViewById(R.id.pic1Iv).performClick();
        assertEquals("2/3", gallery());
        QuestionShowAct s = open(list(sq), 0);
        ((ViewGroup) s.findViewById(R.id.imgLay)).getChildAt(2).findViewById(R.id.imgIv).performClick();
        assertEquals("3/3", gallery());
    }

    /** The gallery shown: its page counter. */
    static String gallery() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof GalleryDialog && d.isShowing());
        return ((TextView) d.findViewById(R.id.tv)).getText().toString();
    }

    // ---------------------------------------------------------------- checks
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
        ViewGroup o = options(c, 1, "甲");
        refused(c, "请至少设置两个选项");
        options(c, 1, "乙");
        ((CheckBox) o.getChildAt(0).findViewById(R.id.select)).setChecked(true);
        ((CheckBox) o.getChildAt(1).findViewById(R.id.select)).setChecked(true);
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
    public void detailChecks() throws Exception {
        String a = registerUser(), t = tag();
        post(tokenOf(a), t + "o", "OPEN");
        post(tokenOf(a), t + "c", "CLOSED", "option", "红", "option", "绿");
        MainAct m = main();
        login(registerUser());
        // the reply dialog refuses empty and over 250, and stays up
        QuestionShowAct s = openSq(m, t + "o");
        click(s, R.id.commitBtTv);
        reply(" ");
        assertEquals("请输入内容", toast());
        reply("字".repeat(251));
        assertEquals("内容不能超过250字", toast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // a report needs a reason
        click(s, R.id.jubaoBtTv);
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertEquals("请至少选择一项原因", toast());
        // a CLOSED answer needs an option
        QuestionShowAct s2 = openSq(m, t + "c");
        click(s2, R.id.commitBtTv);
        assertEquals("请先选择一个答案", toast());
        settle();
        assertEquals(0, adapter(list(s)).getCount() + adapter(list(s2)).getCount());
        // the author: no answer button, the publish one instead
        login(a);
        waitUntil("author's view", () -> !shown(s2, R.id.commitBtTv) && shown(s2, R.id.gongbuBtTv));
    }

    @Test
    public void filterToggles() throws Exception {
        String ta = tokenOf(registerUser()), tb = tokenOf(registerUser()), t = tag();
        long now = System.currentTimeMillis(), qa = post(ta, t + "a", "OPEN", "stopTime", now + 5 * DAY);
        long qb = post(ta, t + "b", "OPEN", "stopTime", now + DAY, "themeIds", 3);
        post(ta, t + "c", "OPEN", "latitude", 1);
        answer(tb, qa, "1");
        answer(tb, qb, "1");
        answer(tb, qb, "2");
        MainAct m = main();
        View sq = tab(m, 2);
        search(sq, t);
        MyListView lv = list(sq);
        order(lv, t, "cba");
        // most answers, fewest; latest end, soonest; newest again: each marked, with its arrow
        int[] ids = {R.id.filterCommentRLay, R.id.filterCommentRLay, R.id.filterEndTimeRLay, R.id.filterEndTimeRLay, R.id.filterLastRLay};
        String[] orders = {"bac", "cab", "cab", "bac", "cba"};
        int[] arrows = {R.drawable.arrow_down2, R.drawable.arrow_up2, R.drawable.arrow_down2, R.drawable.arrow_up2, 0};
        for (int i = 0; i < ids.length; i++) {
            sq.findViewById(ids[i]).performClick();
            order(lv, t, orders[i]);
            TextView tv = (TextView) ((ViewGroup) sq.findViewById(ids[i])).getChildAt(0);
            Drawable d = tv.getCompoundDrawables()[2];
            assertEquals(arrows[i], d == null ? 0 : shadowOf(d).getCreatedFromResId());
            assertEquals(sq.getResources().getColor(R.color.morange), tv.getCurrentTextColor());
        }
        // a theme from the pop-down, then all again
        sq.findViewById(R.id.filterChoiceRLay).performClick();
        GridView g = sq.findViewById(R.id.filterTypeGrid);
        g.performItemClick(null, 3, 3);
        assertEquals("体育|", texts(sq.findViewById(R.id.filterChoiceTv)));
        order(lv, t, "b");
        sq.findViewById(R.id.filterChoiceRLay).performClick();
        g.performItemClick(null, 0, 0);
        order(lv, t, "cba");
        // within 100 m; closes the pop-down (setSelection(int) would tell the listener twice under Robolectric)
        sq.findViewById(R.id.filterChoiceRLay).performClick();
        assertTrue(g.isShown());
        ((Spinner) sq.findViewById(R.id.filterDistanceSp)).setSelection(1, false);
        order(lv, t, "ba");
        assertTrue(!g.isShown());
    }
}
