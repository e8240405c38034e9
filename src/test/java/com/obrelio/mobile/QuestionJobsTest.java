/*
 * Drives the app's question features end to end under Robolectric against a live backend. Static
 * helpers create questions, answers and comments directly over HTTP with a user's token. Each test
 * then opens MainAct, logs in as the author a, the other user b or a fresh user, and walks the
 * screens by clicking views. Rows are compared as their visible texts joined with "|" by texts,
 * and rows first waits until a list has stopped loading and holds exactly n items. Every title
 * starts with the tag t, so searches and order checks see only the questions of the running test.
 */
package com.obrelio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.net.Uri;
import android.os.*;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.*;
import android.widget.*;

import com.google.gson.JsonParser;
import com.obrelio.mobile.core.*;
import com.obrelio.mobile.ui.*;
import com.obrelio.mobile.utils.MyTool;
import com.obrelio.mobile.ui.widget.GalleryDialog;
import com.obrelio.mobile.ui.widget.MyListView;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.junit.Test;
import org.robolectric.shadows.*;

import java.io.File;
import java.net.*;
import java.nio.file.Files;
import java.util.*;

/** The question jobs, from MainAct through the app to the stand-in; an author and other users. */
public class QuestionJobsTest extends AppTest {
    /**
     * Bytes sent for every file part: post writes these bytes for any byte[] value, whatever array
     * the caller passed.
     */
    static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");
    /**
     * Milliseconds in one day, added to the current time to set stop times.
     */
    static final long DAY = 86400000L;
    // author, other user, title tag
    final String a = registerUser(), ta = tokenOf(a), b = registerUser(), tb = tokenOf(b), t = tag();

    /**
     * Creates a question through a multipart request and returns the id found at m.id in the JSON
     * reply. The kv pairs are written before the defaults, so a key given in kv, such as channel
     * or themeIds, is sent twice with the caller's value first. A repeated key, such as option or
     * imgFile, becomes one part per occurrence, in order.
     */
    static long post(String tok, String title, String cat, Object... kv) {
        MultipartEntityBuilder form = MultipartEntityBuilder.create();
        // Defaults: SQUARE channel, theme 2, coordinates 0,0 and content "内容" plus the title;
        // several detail checks look for that content text.
        Object[] dft = {"title", title, "category", cat, "channel", "SQUARE", "content", "内容" + title,
                "themeIds", 2, "longitude", 0, "latitude", 0};
        for (Object[] p : new Object[][]{kv, dft}) {
            for (int i = 0; i < p.length; i += 2) {
                // A byte[] value becomes a file part named "p". Any other value, numbers included,
                // is turned into a string and sent as UTF-8 text.
                if (p[i + 1] instanceof byte[]) form.addBinaryBody("" + p[i], PNG, ContentType.DEFAULT_BINARY, "p");
                else form.addTextBody("" + p[i], "" + p[i + 1], ContentType.create("text/plain", "UTF-8"));
            }
        }
        try {
            var body = form.build();
            var c = (HttpURLConnection) new URL(AppConfig.Urls.HOST_URL + "/question/create").openConnection();
            // Enabling output makes HttpURLConnection send a POST once the body is written.
            c.setDoOutput(true);
            c.setRequestProperty("token", tok);
            // The entity's content type carries the multipart boundary that separates the parts.
            c.setRequestProperty("Content-Type", body.getContentType().getValue());
            body.writeTo(c.getOutputStream());
            // getInputStream throws on an error status, so a rejected request ends in the
            // RuntimeException below instead of a missing id.
            return JsonParser.parseString(new String(c.getInputStream().readAllBytes(), "UTF-8"))
                    .getAsJsonObject().getAsJsonObject("m").get("id").getAsLong();
        } catch (Exception x) {
            // Wraps checked exceptions so that the field initialisers and tests calling post need
            // no throws clause.
            throw new RuntimeException(x);
        }
    }

    static void answer(String tok, long q, String content) {
        // The JSON is built by concatenation and keeps the key spelled questinId, which
        // publishAnswer also uses.
        backend("/reply/addRespond", tok, "{\"questinId\":" + q + ",\"content\":\"" + content + "\"}");
    }

    static void comment(String tok, long q, boolean onAnswer, String content) {
        String on = !onAnswer ? "REPLY\"" : "COMMENT\",\"respondId\":" + backend("/question/questionRespondList?questionId="
                + q, tok, null).getAsJsonObject("m").getAsJsonArray("records").get(0).getAsJsonObject().get("id");
        backend("/reply/addComment", tok, "{\"questionId\":" + q + ",\"content\":\"" + content + "\",\"type\":\"" + on + "}");
    }

    /**
     * a creates a community (theme 2, check false) and b applies to join it. Returns the community
     * id used as communityId in post.
     */
    long circle() {
        long c = backend("/community/create", ta, "{\"name\":\"圈\",\"description\":\"d\",\"themeIds\":[2],\"check\":false}")
                .getAsJsonObject("m").get("id").getAsLong();
        backend("/community/apply?id=" + c, tb, null);
        return c;
    }

    /**
     * The nickname the app shows for a phone number: "用户" plus the digits from index 7 on, for
     * example 13800001234 gives 用户1234.
     */
    static String nick(String phone) { return "用户" + phone.substring(7); }

    /**
     * "T" plus nanoTime modulo 10^8 in base 36, so at most six characters after the T: 12345678
     * gives "T7clzi".
     */
    static String tag() { return "T" + Long.toString(System.nanoTime() % 100000000L, 36); }

    static MainAct main() {
        // Waits until the theme and reason lists are stored in the preferences before MainAct
        // starts, so the screens built from them are not empty.
        waitUntil("synced lists", () -> !PrefsManager.get().getString(AppConfig.PrefsKey.themeList).isEmpty()
                && !PrefsManager.get().getString(AppConfig.PrefsKey.reasonList).isEmpty());
        return startMain();
    }

    static View tab(MainAct m, int i) {
        ((ViewGroup) m.findViewById(R.id.tabLay)).getChildAt(i).performClick();
        // Runs the pending main-looper tasks so that the tab switch has finished before its
        // fragment is read. Fragment i is taken as the page for tab i.
        idle();
        return m.getSupportFragmentManager().getFragments().get(i).getView();
    }

    static <T extends Activity> T mine(MainAct m, int id, Class<T> cls) {
        // Tab 4 holds the buttons that open the personal lists; the screen started by the click is
        // returned.
        tab(m, 4).findViewById(id).performClick();
        return follow(cls);
    }

    static MyListView list(View root) { return root.findViewById(R.id.listView); }

    static MyListView list(Activity a) { return list(a.getWindow().getDecorView()); }

    static BaseAdapter adapter(MyListView lv) {
        // The refreshable view's ListView wraps the data adapter in a HeaderViewListAdapter.
        // Unwrapping it means the counts and positions cover data rows only, without headers or
        // footers.
        return (BaseAdapter) ((HeaderViewListAdapter) lv.getRefreshableView().getAdapter()).getWrappedAdapter();
    }

    static String[] rows(MyListView lv, int n) {
        // Requires exactly n rows, so a list that keeps more rows never meets the wait. Each row
        // is then rendered anew and flattened by texts.
        waitUntil(n + " rows", () -> !lv.isLoading() && adapter(lv).getCount() == n);
        String[] r = new String[n];
        for (int i = 0; i < n; i++) r[i] = texts(row(lv, i));
        return r;
    }

    void order(MyListView lv, String names) {
        String[] r = rows(lv, names.length());
        // Each character of names is one row's title suffix: order(lv, "yx") needs row 0 to start
        // with t+"y|" and row 1 with t+"x|".
        for (int i = 0; i < r.length; i++) assertTrue(r[i], r[i].startsWith(t + names.charAt(i) + "|"));
    }

    /**
     * A null convertView makes the adapter build a new view, which shows the current data and
     * carries the listeners the adapter sets.
     */
    static View row(MyListView lv, int i) { return adapter(lv).getView(i, null, lv.getRefreshableView()); }

    static void tap(MyListView lv, int i, int id) { row(lv, i).findViewById(id).performClick(); }

    static View item(MyListView lv, int i) {
        ListView l = lv.getRefreshableView();
        // Counts in the inner ListView, headers and footers included; a negative i counts from the
        // end. For example, with 24 children -2 gives 22, the footer row read in browseLists.
        return l.getAdapter().getView((i + l.getCount()) % l.getCount(), null, l);
    }

    /**
     * Position 1 of the detail list is the view holding the question itself: type, title, content,
     * options and image texts.
     */
    static String head(QuestionShowAct s) { return texts(item(list(s), 1)); }

    static String texts(View v) {
        // Hidden or gone subtrees add nothing, so texts only match what the user would see.
        if (v.getVisibility() != View.VISIBLE) return "";
        // Any TextView subclass ends the descent, so EditText, Button and CheckBox texts also
        // appear, as in "正确|删除|" for an option row.
        if (v instanceof TextView) return ((TextView) v).getText() + "|";
        String s = "";
        // Children are read depth first in layout order. A plain View that is not a ViewGroup
        // gives "".
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) s += texts(((ViewGroup) v).getChildAt(i));
        return s;
    }

    static void search(View root, String s) {
        // Waits for any running load to finish first, so the search is not mixed with a load that
        // is still running.
        waitUntil("list idle", () -> !list(root).isLoading());
        ((EditText) root.findViewById(R.id.edtTxtName)).setText(s);
        root.findViewById(R.id.imgBtnSearch).performClick();
    }

    static QuestionShowAct open(MyListView lv, int i) {
        ListView l = lv.getRefreshableView();
        // ListView positions include header rows, so the data index is shifted by the header
        // count. The item view passed is null.
        l.performItemClick(null, i + l.getHeaderViewsCount(), 0);
        return follow(QuestionShowAct.class);
    }

    static QuestionShowAct openSq(MainAct m, String title) {
        View sq = tab(m, 2);
        search(sq, title);
        // The search must leave exactly one row, so the title has to be unique among the results.
        rows(list(sq), 1);
        return open(list(sq), 0);
    }

    static void longPress(MyListView lv, int i) {
        ListView l = lv.getRefreshableView();
        // Calls the long-click listener directly with a null view, at the same header-shifted
        // position as open.
        l.getOnItemLongClickListener().onItemLongClick(l, null, i + l.getHeaderViewsCount(), 0);
        idle();
    }

    /** The list tells of its last row shown, as a scroll that stops there does. */
    static void lastRowShown(MyListView lv) {
        ListView l = lv.getRefreshableView();
        // Reports every row as visible, from position 0 through the last, then an idle scroll
        // state.
        lv.onScroll(l, 0, l.getCount(), l.getCount());
        lv.onScrollStateChanged(l, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /**
     * Sends 22 touch events 50 ms apart: DOWN at y0, twenty MOVEs reaching y1, and UP at y1. For
     * drag(lv, 280, 10), event 10 is at 280 - 270*10/20 = 145. An upward drag scrolls toward the
     * end of the list; a downward drag from the top pulls it.
     */
    static void drag(View v, int y0, int y1) {
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i <= 21; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 50, i == 0 ? MotionEvent.ACTION_DOWN : i == 21 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, 100, y0 + (y1 - y0) * Math.min(i, 20) / 20, 0));
        }
        settle();
    }

    static boolean shown(Activity a, int id) { return a.findViewById(id).getVisibility() == View.VISIBLE; }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * Resets the toasts after matching, so a later check cannot match the same toast again.
     */
    static void toastIs(String s) { waitToast(s); ShadowToast.reset(); }

    /** Yes to the last dialog (asking ask). */
    static void yes(String ask) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // A null ask skips the message check, for the date and time pickers and the report dialog.
        if (ask != null) assertEquals(ask, "" + shadowOf(d).getMessage());
        d.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    static void reply(String s) {
        // The latest dialog serves the answer, comment and reply inputs alike: text goes into
        // contentEt and replyTv sends it.
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.contentEt)).setText(s);
        d.findViewById(R.id.replyTv).performClick();
        idle();
    }

    @Test
    public void browseLists() {
        // Only o0 gets a stop time, three days ahead; the other twenty send 0 and are expected to
        // show "开放时间".
        for (int i = 0; i < 21; i++) post(ta, t + "o" + i, "OPEN", "stopTime", i > 0 ? 0 : System.currentTimeMillis() + 3 * DAY);
        var m = main();
        // Tab 0 is expected to show three fixed rows, the third being the mountain question by
        // "无名氏".
        assertTrue(rows(list(tab(m, 0)), 3)[2].startsWith("世界上最高的山峰是哪座？|无名氏|"));
        assertTrue(rows(list(tab(m, 1)), 2)[1].contains("|无名氏|"));
        View sq = tab(m, 2);
        search(sq, t);
        var lv = list(sq);
        // The square shows 10 rows per page, newest first, so o20 comes first with author, time,
        // "开放时间" and count 0.
        assertTrue(rows(lv, 10)[0].matches(t + "o20\\|" + nick(a) + "\\|[-\\d :]+\\|开放时间\\|0\\|"));
        lastRowShown(lv);
        lastRowShown(lv);
        // Two end-of-list signals must have brought the list to 20 rows.
        rows(lv, 20);
        // Drags upward, at most 15 times, until the third page arrives; the loop ends as soon as
        // the count leaves 20.
        for (int i = 0; i < 15 && adapter(lv).getCount() == 20; i++) drag(lv, 280, 10);
        // Slightly less than three days remain by now, so o0 is expected to read "2天后结束".
        assertTrue(rows(lv, 21)[20].matches(t + "o0\\|.*\\|2天后结束\\|0\\|"));
        assertEquals("没有更多的数据了~~|", texts(item(lv, -2)));
        post(ta, t + "new", "OPEN");
        // Back at the top, so the downward drag pulls the list to refresh and the refreshed first
        // page starts with the new question.
        lv.getRefreshableView().setSelection(0);
        settle();
        drag(lv, 10, 290);
        assertTrue(rows(lv, 10)[0].startsWith(t + "new|"));
        post(ta, t + " 北京 & 上海", "OPEN");
        // The search text keeps spaces and "&" and must still find the title that contains them.
        search(sq, t + " 北京 & ");
        assertTrue(rows(lv, 1)[0].startsWith(t + " 北京 & 上海|"));
    }

    @Test
    public void openQuestion() {
        // The repeated option, imgFile and description keys each become their own part, in order,
        // giving two options and two captioned images.
        post(ta, t, "CLOSED", "option", "红", "option", "绿", "stopTime", System.currentTimeMillis() + DAY,
                "imgFile", PNG, "description", "红图", "imgFile", PNG, "description", "蓝图");
        var m = main();
        var lv = list(tab(m, 0));
        rows(lv, 3);
        // Opened while logged out: row 0 of tab 0 is the official question with options A to D.
        var s = open(lv, 0);
        assertTrue(head(s).matches("官方\\|选择题\\|.*（.*\\|A：元朝\\|B：明朝\\|C：清朝\\|D：宋朝\\|.*"));
        TextView award = s.findViewById(R.id.jiangTv);
        assertEquals("烤鸭兑换券一张，全国合作门店通用，有效期  更多", "" + award.getText());
        ((Spanned) award.getText()).getSpans(0, 99, ClickableSpan.class)[0].onClick(award);
        assertTrue(("" + award.getText()).endsWith("不限  收起"));
        // Logged out, only the login button is shown; the answer and comment buttons stay hidden.
        assertTrue(shown(s, R.id.nologinbtTv) && !shown(s, R.id.commitBtTv) && !shown(s, R.id.commentBtTv));
        login(b);
        // After login the question is opened again, and its header lists author, type, title with
        // end time, content, options and image captions.
        assertTrue(head(s = openSq(m, t)).matches(nick(a) + "\\|选择题\\|.*\\|" + t + "（.*结束）\\|内容" + t + "\\|A：红\\|B：绿\\|红图\\|蓝图\\|"));
        assertTrue(shown(s, R.id.commitBtTv) && !shown(s, R.id.nologinbtTv));
    }

    @Test
    public void postQuestion() throws Exception {
        var m = main();
        login(a);
        View sq = tab(m, 2);
        sq.findViewById(R.id.addGuessView).performClick();
        var c = follow(QuestionCreateAct.class);
        // Ticks the second theme. A question needs at least one theme, as createRefusals shows.
        theme(c, 1);
        themeRowReused(c);
        type(c, R.id.titleEt, t);
        type(c, R.id.contentEt, "问");
        click(c, R.id.type2Rb2);
        var o = options(c, "红", "黄", "绿");
        // Deleting the middle option renumbers the rest, so 绿 becomes 选项2.
        o.getChildAt(1).findViewById(R.id.delBt).performClick();
        assertEquals("选项1|红|正确|删除|选项2|绿|正确|删除|", texts(o));
        right(o, 1, true);
        click(c, R.id.timeRb2);
        click(c, R.id.endDateTv);
        // Calendar months start at 0, as DatePickerDialog.updateDate expects, so the fields pass
        // through unchanged.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 3);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        yes(null);
        click(c, R.id.endTimeTv);
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(10, 30);
        yes(null);
        // Image 0 keeps its caption 绿图; image 1 is added and then deleted by long press, so only
        // 绿图 should appear.
        pick(c, R.id.pic0Iv, 0);
        type(c, R.id.pic0Et, "绿图");
        pick(c, R.id.pic1Iv, 1);
        c.findViewById(R.id.pic1Iv).performLongClick();
        yes("删除该图片？");
        click(c, R.id.publishBt);
        toastIs("发布成功");
        // Waits until row 0 of the reloaded square shows the new title.
        waitUntil("new row", () -> !list(sq).isLoading() && texts(row(list(sq), 0)).startsWith(t + "|"));
        var s = open(list(sq), 0);
        // %tm-%<td prints the month and day of the same Calendar with two digits each, for example
        // "03-07", followed by the chosen time 10:30.
        assertTrue(head(s).endsWith(String.format("（%tm-%<td 10:30结束）|问|A：红|B：绿|绿图|", day)));
        // Option B, marked right before publishing, is shown checked to the author.
        assertTrue(((RadioButton) ((ViewGroup) s.findViewById(R.id.selectRg)).getChildAt(1)).isChecked());
    }

    static void theme(Activity c, int i) {
        ((CheckBox) ((GridView) c.findViewById(R.id.typeGrid)).getChildAt(i)).setChecked(true);
    }

    static ViewGroup options(Activity c, String... texts) {
        ViewGroup o = c.findViewById(R.id.selectItemRg);
        for (String s : texts) {
            click(c, R.id.selectItemAddBt);
            ((EditText) o.getChildAt(o.getChildCount() - 1).findViewById(R.id.et)).setText(s);
        }
        return o;
    }

    static void right(ViewGroup o, int i, boolean right) {
        ((CheckBox) o.getChildAt(i).findViewById(R.id.select)).setChecked(right);
    }

    /**
     * Answers the image request for slot i with a temporary file and waits until the app has
     * written its cache copy.
     */
    static void pick(Activity c, int id, int i) throws Exception {
        File copy = new File(FileManager.get().getCacheDirPath() + "questioncreate" + i + ".jpg");
        // Removes any copy left by an earlier run, so the wait below only ends on a new copy.
        copy.delete();
        File f = File.createTempFile("pick", ".png");
        Files.write(f.toPath(), PNG);
        click(c, id);
        // The picker intent the app started for a result is answered with RESULT_OK and the file's
        // Uri.
        shadowOf(c).receiveResult(shadowOf(c).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(f)));
        waitUntil("image copy", copy::exists);
        settle();
    }

    /** a's open (t+"o") and choice (t+"c") questions, b logged in: the main screen. */
    MainAct twoQuestionsForB() {
        post(ta, t + "o", "OPEN");
        post(ta, t + "c", "CLOSED", "option", "红", "option", "绿");
        var m = main();
        login(b);
        return m;
    }

    @Test
    public void answerQuestion() {
        var m = twoQuestionsForB();
        var s = openSq(m, t + "o");
        click(s, R.id.commitBtTv);
        reply("珠峰");
        toastIs("提交成功");
        // The new answer row shows b's nickname, "1猜" and the answer text.
        assertTrue(rows(list(s), 1)[0].startsWith(nick(b) + "|1猜|珠峰|"));
        s = openSq(m, t + "c");
        choose(s, 1);
        click(s, R.id.commitBtTv);
        yes("确定提交答案B？");
        assertTrue(rows(list(s), 1)[0].startsWith(nick(b) + "|1猜|选择了：B|"));
    }

    static void choose(Activity s, int option) {
        ((ViewGroup) s.findViewById(R.id.selectRg)).getChildAt(option).performClick();
    }

    @Test
    public void commentAndReply() {
        // Through the backend, b answers, comments under that answer and comments on the question,
        // before the app is opened.
        long q = post(ta, t, "OPEN");
        answer(tb, q, "答案一");
        comment(tb, q, true, "补充一下");
        comment(tb, q, false, "我的评论");
        var m = main();
        login(a);
        var s = openSq(m, t);
        click(s, R.id.commentBtTv);
        reply("好题");
        toastIs("评论成功");
        rows(list(s), 1);
        ((ViewGroup) row(list(s), 0).findViewById(R.id.commentLay)).getChildAt(0).performClick();
        reply("收到");
        String lines = nick(b) + "：补充一下|" + nick(a) + " 回复 " + nick(b) + "：收到|";
        waitUntil("reply line", () -> texts(row(list(s), 0)).endsWith(lines));
        click(s, R.id.tab1Tv);
        // The selected tab is told apart by a different text colour.
        assertNotEquals(((TextView) s.findViewById(R.id.tab0Tv)).getCurrentTextColor(),
                ((TextView) s.findViewById(R.id.tab1Tv)).getCurrentTextColor());
        String[] r = rows(list(s), 2);
        // On the comment tab, b's comment is listed first and a's new one second.
        assertTrue(r[0].startsWith(nick(b) + "|1猜|我的评论|") && r[1].startsWith(nick(a) + "|2猜|好题|"));
        tap(list(s), 0, R.id.commentBtTv);
        reply("同意");
        waitUntil("comment line", () -> texts(row(list(s), 0)).endsWith("|" + nick(a) + "：同意|"));
    }

    @Test
    public void publishAnswer() {
        long closed = post(ta, t + "c", "CLOSED", "option", "红", "option", "绿");
        // p has a preset answer "珠峰", o has none; b answers both with "珠峰" and then "泰山".
        for (long q : new long[]{post(ta, t + "p", "OPEN", "checkValue", "珠峰"), post(ta, t + "o", "OPEN")}) {
            answer(tb, q, "珠峰");
            answer(tb, q, "泰山");
        }
        // Option B's id is taken from the question detail, m.options[1].id, and sent as b's choice
        // on the choice question.
        int green = backend("/question/detail?questionId=" + closed, tb, null).getAsJsonObject("m").getAsJsonArray("options")
                .get(1).getAsJsonObject().get("id").getAsInt();
        backend("/reply/addRespond", tb, "{\"questinId\":" + closed + ",\"optionId\":" + green + "}");
        var m = main();
        login(a);
        var s = openSq(m, t + "p");
        click(s, R.id.gongbuBtTv);
        yes("确定公布答案？");
        published(s, "珠峰");
        // Without a preset answer, publishing asks for the answer in a reply dialog.
        click(s = openSq(m, t + "o"), R.id.gongbuBtTv);
        reply("珠峰");
        published(s, "珠峰");
        // For the choice question, the author picks B before publishing.
        choose(s = openSq(m, t + "c"), 1);
        click(s, R.id.gongbuBtTv);
        yes("确定公布答案B？");
        published(s, "B");
    }

    static void published(QuestionShowAct s, String answer) {
        // After publishing, the header shows the question as ended with the correct answer, and
        // the publish button is hidden.
        toastIs("公布答案成功");
        assertTrue(head(s).matches(".*（已结束）\\|.*\\|正确答案：" + answer + "\\|") && !shown(s, R.id.gongbuBtTv));
        waitUntil("answers", () -> !list(s).isLoading() && adapter(list(s)).getCount() > 0);
        for (int i = 0; i < adapter(list(s)).getCount(); i++) {
            // Exactly row 0 carries the winner icon.
            assertEquals(i == 0, row(list(s), i).findViewById(R.id.zhonjiangIv).getVisibility() == View.VISIBLE);
        }
    }

    @Test
    public void chooseWinners() {
        long q = post(ta, t, "OPEN", "channel", "COMMUNITY", "communityId", circle());
        answer(tb, q, "苹果派");
        answer(tb, q, "香蕉");
        // Publishing with "樱桃" matches neither answer, so the author picks the winner by hand.
        backend("/question/publish", ta, "{\"questionId\":" + q + ",\"checkValue\":\"樱桃\"}");
        var m = main();
        login(a);
        var lv = list(mine(m, R.id.publishedTv, MyPublishedAct.class));
        rows(lv, 1);
        var s = open(lv, 0);
        click(s, R.id.selectCorrectBt);
        var c = follow(QuestionCorrectAct.class);
        rows(list(c), 2);
        // Searching "苹果" narrows the two answers to the matching one.
        type(c, R.id.searchEt, "苹果");
        click(c, R.id.searchBt);
        assertTrue(rows(list(c), 1)[0].contains("|1猜|苹果派|"));
        tap(list(c), 0, R.id.correctTv);
        click(c, R.id.submit);
        yes("确定要设置所选答案为中奖");
        toastIs("设置成功");
        click(s, R.id.selectCorrectBt);
        String[] r = rows(list(follow(QuestionCorrectAct.class)), 2);
        // Reopened, the chosen answer reads "已中奖" and the other still offers "中奖".
        assertTrue(r[0].matches(".*\\|苹果派\\|.*\\|已中奖\\|") && r[1].matches(".*\\|香蕉\\|.*\\|中奖\\|"));
    }

    @Test
    public void report() {
        long q = post(ta, t, "OPEN");
        answer(tb, q, "广告");
        comment(ta, q, false, "说");
        var m = main();
        // A third user reports, so no report concerns the reporter's own content.
        login(registerUser());
        var s = openSq(m, t);
        click(s, R.id.jubaoBtTv);
        // The question is reported under a's nickname with reason 0.
        jubao(a, 0);
        rows(list(s), 1);
        tap(list(s), 0, R.id.jubaoBtTv);
        jubao(b, 1, 2);
        click(s, R.id.tab1Tv);
        rows(list(s), 1);
        tap(list(s), 0, R.id.jubaoBtTv);
        // On the comment tab, a's comment is reported with reason 3.
        jubao(a, 3);
    }

    static void jubao(String whom, int... reasons) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog title names the reported user's nickname.
        assertEquals("举报 （" + nick(whom) + "）", "" + shadowOf(d).getTitle());
        ViewGroup lay = d.findViewById(R.id.jubaoLay);
        // The four reasons come in this order; indexes 0 to 3 in the tests refer to it.
        assertEquals("垃圾广告|色情低俗|人身攻击|违法信息|", texts(lay));
        for (int i : reasons) ((CheckBox) lay.getChildAt(i)).setChecked(true);
        ((EditText) d.findViewById(R.id.contentEt)).setText("请处理");
        yes(null);
        toastIs("举报成功，我们会尽快查证并处理");
    }

    @Test
    public void circleModeration() {
        long c = circle(), q = post(ta, t + "x", "OPEN", "channel", "COMMUNITY", "communityId", c);
        post(ta, t + "y", "OPEN", "channel", "COMMUNITY", "communityId", c);
        answer(tb, q, "答一");
        comment(tb, q, true, "评一");
        comment(tb, q, true, "评二");
        var m = main();
        login(a);
        MyTool.doEnterCommunity(m, c);
        var lv = list(follow(CommunityQuestionsAct.class));
        // The community list starts newest first: y, then x.
        order(lv, "yx");
        longPress(lv, 1);
        // Item 0 of the long-press menu is the one that asks to pin the question.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        yes("确定要设置为置顶吗？");
        toastIs("设置成功");
        // The pinned x moves to the top and shows the top icon.
        order(lv, "xy");
        assertEquals(View.VISIBLE, row(lv, 0).findViewById(R.id.topIconIv).getVisibility());
        var s = open(lv, 0);
        rows(list(s), 1);
        ((ViewGroup) row(list(s), 0).findViewById(R.id.commentLay)).getChildAt(0).performLongClick();
        yes("删除该条评论？");
        toastIs("删除成功");
        waitUntil("answers reloaded", () -> !list(s).isLoading());
        assertTrue(texts(row(list(s), 0).findViewById(R.id.commentLay)).contains("评二"));
        longPress(list(s), 0);
        yes("删除该条回答？");
        // A deleted answer keeps its row, with placeholder text in place of the content.
        waitUntil("deleted", () -> texts(row(list(s), 0)).startsWith(nick(b) + "|1猜|*******该楼层已被管理员删除*******|"));
    }

    @Test
    public void myLists() {
        // b posts both questions; a answers one and comments on the other, so each personal list
        // holds exactly one row.
        answer(ta, post(tb, t + "a", "OPEN"), "答");
        comment(ta, post(tb, t + "c", "OPEN"), false, "评");
        post(ta, t + "m", "OPEN");
        var m = main();
        login(a);
        var lv = list(mine(m, R.id.publishedTv, MyPublishedAct.class));
        order(lv, "m");
        order(list(mine(m, R.id.answeredTv, MyRespondedAct.class)), "a");
        order(list(mine(m, R.id.commentedTv, MyCommentedAct.class)), "c");
        var cy = mine(m, R.id.canyuTv, MyCanyuAct.class);
        ViewGroup pages = cy.findViewById(R.id.viewPager);
        // The participation screen's pages are MyListView children of the viewPager: page 0 lists
        // answered questions, page 1 commented ones.
        order((MyListView) pages.getChildAt(0), "a");
        click(cy, R.id.radio2);
        order(lv = (MyListView) pages.getChildAt(1), "c");
        assertTrue(head(open(lv, 0)).contains("|内容" + t + "c|"));
    }

    @Test
    public void imagesFullScreen() {
        post(ta, t, "OPEN", "imgFile", PNG, "imgFile", PNG, "imgFile", PNG);
        View sq = tab(main(), 2);
        search(sq, t);
        rows(list(sq), 1);
        // Tapping the second thumbnail opens the gallery at "2/3".
        tap(list(sq), 0, R.id.pic1Iv);
        assertEquals("2/3|", gallery());
        var s = open(list(sq), 0);
        ((ViewGroup) s.findViewById(R.id.imgLay)).getChildAt(2).findViewById(R.id.imgIv).performClick();
        assertEquals("3/3|", gallery());
        post(ta, t + "单", "OPEN", "imgFile", PNG);
        search(sq, t + "单");
        rows(list(sq), 1);
        // A one-image question's image is tapped through pic2Iv and opens as "1/1".
        tap(list(sq), 0, R.id.pic2Iv);
        assertEquals("1/1|", gallery());
    }

    static String gallery() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Requires the latest dialog to be a GalleryDialog that is showing; the counter text is
        // read from tv.
        assertTrue(d instanceof GalleryDialog && d.isShowing());
        return texts(d.findViewById(R.id.tv));
    }

    @Test
    public void createRefusals() {
        View sq = tab(main(), 2);
        login(a);
        sq.findViewById(R.id.addGuessView).performClick();
        var c = follow(QuestionCreateAct.class);
        refused(c, "请至少选择一种类别");
        theme(c, 0);
        int ti = R.id.titleEt, co = R.id.contentEt;
        // Triples of field id, text to type and expected toast. null means no publish attempt. For
        // example, 41 characters of title is refused, and the one-character title passes on to the
        // empty-content refusal.
        Object[] steps = {ti, "", "标题不能为空", ti, "题".repeat(41), "标题不能超过40字", ti, "题", "内容不能为空",
                co, "字".repeat(501), "内容不能超过500字", co, "字", null};
        for (int i = 0; i < steps.length; i += 3) {
            type(c, (Integer) steps[i], (String) steps[i + 1]);
            if (steps[i + 2] != null) refused(c, (String) steps[i + 2]);
        }
        click(c, R.id.type2Rb2);
        var o = options(c, "甲");
        // One option is refused; after a second option, marking both right is refused too.
        refused(c, "请至少设置两个选项");
        options(c, "乙");
        right(o, 0, true);
        right(o, 1, true);
        refused(c, "只能设置一个正确的选项");
        // With one right option left, choosing timed mode without a date and time is refused.
        right(o, 0, false);
        click(c, R.id.timeRb2);
        refused(c, "请选择日期和时间");
    }

    static void refused(Activity c, String msg) {
        // Publishes and requires exactly this toast message.
        click(c, R.id.publishBt);
        assertEquals(msg, toast());
    }

    @Test
    public void detailChecks() {
        var m = twoQuestionsForB();
        var s = openSq(m, t + "o");
        click(s, R.id.commitBtTv);
        // Whitespace-only input counts as empty.
        reply(" ");
        assertEquals("请输入内容", toast());
        reply("字".repeat(251));
        assertEquals("内容不能超过250字", toast());
        click(s, R.id.jubaoBtTv);
        // Confirming a report with no reason ticked is refused.
        yes(null);
        assertEquals("请至少选择一项原因", toast());
        var s2 = openSq(m, t + "c");
        click(s2, R.id.commitBtTv);
        assertEquals("请先选择一个答案", toast());
        login(a);
        // After logging in as the author, the open screen switches to the author's buttons without
        // being reopened.
        waitUntil("author's view", () -> !shown(s2, R.id.commitBtTv) && shown(s2, R.id.gongbuBtTv));
    }

    @Test
    public void filterToggles() {
        long now = System.currentTimeMillis(), qa = post(ta, t + "a", "OPEN", "stopTime", now + 5 * DAY);
        // b ends in one day with theme 3 and two answers, a in five days with one answer; c has
        // latitude 1 and no answers.
        long qb = post(ta, t + "b", "OPEN", "stopTime", now + DAY, "themeIds", 3);
        post(ta, t + "c", "OPEN", "latitude", 1);
        answer(tb, qa, "1");
        answer(tb, qb, "1");
        answer(tb, qb, "2");
        View sq = tab(main(), 2);
        search(sq, t);
        var lv = list(sq);
        // The default order is newest first.
        order(lv, "cba");
        int byCount = R.id.filterCommentRLay, byEnd = R.id.filterEndTimeRLay, dn = R.drawable.arrow_down2, up = R.drawable.arrow_up2;
        // Clicks in turn: count twice, end time twice, then latest. The expected orders run in
        // parallel to the right-side arrow each click must show: down on the first click, up on
        // the second, and none for latest.
        int[] ids = {byCount, byCount, byEnd, byEnd, R.id.filterLastRLay}, arrows = {dn, up, dn, up, 0};
        for (int i = 0; i < 5; i++) {
            sq.findViewById(ids[i]).performClick();
            order(lv, new String[]{"bac", "cab", "cab", "bac", "cba"}[i]);
            var d = ((TextView) ((ViewGroup) sq.findViewById(ids[i])).getChildAt(0)).getCompoundDrawables()[2];
            // No drawable is compared as 0, the value given for the latest filter.
            assertEquals(arrows[i], d == null ? 0 : shadowOf(d).getCreatedFromResId());
        }
        GridView g = sq.findViewById(R.id.filterTypeGrid);
        for (int i : new int[]{3, 0}) {
            sq.findViewById(R.id.filterChoiceRLay).performClick();
            // Grid item 3 keeps only the theme-3 question b; item 0 brings all three back.
            g.performItemClick(null, i, i);
            order(lv, i > 0 ? "b" : "cba");
        }
        sq.findViewById(R.id.filterChoiceRLay).performClick();
        assertTrue(g.isShown());
        // (setSelection(int) would tell the listener twice under Robolectric)
        ((Spinner) sq.findViewById(R.id.filterDistanceSp)).setSelection(1, false);
        // Distance choice 1 leaves out c, the question posted at latitude 1, and closes the filter
        // grid.
        order(lv, "ba");
        assertTrue(!g.isShown());
    }
}
