/*
 * Exercises the people and notice screens end to end. Each test seeds users, questions, circles,
 * applications and replies directly through backend calls with per-user tokens. It then logs one
 * user into a fresh MainAct and walks the UI to check the text shown and which activity gets
 * started. Navigation goes through open and follow. List checks go through waitRows, row and
 * shownRow, which read the adapter that MyListView's header adapter wraps. started drains the
 * application's queue of started intents. Server state after UI actions is read back through the
 * same backend helpers, such as friendCount and notices.
 */
package com.obrelio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.obrelio.mobile.bean.CommunityDetail;
import com.obrelio.mobile.ui.CommunityApplyListAct;
import com.obrelio.mobile.ui.CommunityInfoAct;
import com.obrelio.mobile.ui.CommunityQuestionsAct;
import com.obrelio.mobile.ui.FirendApplyAct;
import com.obrelio.mobile.ui.FirendSendAct;
import com.obrelio.mobile.ui.MainAct;
import com.obrelio.mobile.ui.MyFirendApplyListAct;
import com.obrelio.mobile.ui.MyFirendsAct;
import com.obrelio.mobile.ui.MySysMsgAct;
import com.obrelio.mobile.ui.QuestionShowAct;
import com.obrelio.mobile.ui.UserMainAct;
import com.obrelio.mobile.ui.widget.GalleryDialog;
import com.obrelio.mobile.ui.widget.MyListView;
import com.obrelio.mobile.utils.MyTool;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/** People and notice jobs: user pages, friend applications, friends, messages, notices. */
public class PeopleJobsTest extends AppTest {

    // ------------------------------------------------------------------ jobs

    @Test
    public void userPageShowsProfileTabsAndOpensItems() throws Exception {
        // b is the user whose page is checked and a is the viewer. c owns a circle that b applies
        // to, so b's circle tab has a row.
        String a = registerUser(), b = registerUser(), c = registerUser();
        String tb = tokenOf(b);
        // sex 1 is what the page is later expected to render as "性别：男", and the address is
        // expected in descTv.
        backend("/insecure/update", tb, "{\"nickName\":\"小北\",\"address\":\"杭州西湖\",\"sex\":1}");
        uploadHead(tb);
        long qa = question(tokenOf(a), "A的题目");
        // b answering a's question does two jobs. It gives a the notice whose linked name leads to
        // b's page, and the test expects a's question to appear in b's second tab.
        backend("/reply/addRespond", tb, "{\"questinId\":" + qa + ",\"content\":\"答\"}");
        question(tb, "B的题目");
        // The circle is created with check false, and the test expects b's bare apply to be enough
        // for the circle to show in b's circle tab.
        long circle = circle(tokenOf(c), "C圈", false);
        backend("/community/apply?id=" + circle, tb, null);

        MainAct main = mine(a);
        MySysMsgAct sys = open(main, R.id.sysmsgTv, MySysMsgAct.class);
        MyListView notices = list(sys, R.id.listView);
        // Exactly one notice is expected for a: b's answer. Row 0 is therefore that notice.
        waitRows(notices, 1);
        // Tapping b's nickname inside the notice sentence is what opens b's UserMainAct here,
        // rather than a direct call to page.
        clickLink(row(notices, 0), "小北");
        UserMainAct page = follow(UserMainAct.class);
        assertEquals("小北", text(page, R.id.nameTv));
        assertEquals("性别：男", text(page, R.id.sexTv));
        assertEquals("杭州西湖", text(page, R.id.descTv));

        MyListView published = list(page, R.id.listView0);
        waitRows(published, 1);
        assertEquals("B的题目", text(row(published, 0), R.id.contentTv));
        // The published row is tapped through the list's own item click; started then waits until
        // a QuestionShowAct intent appears.
        tapRow(published, 0);
        started(QuestionShowAct.class);

        // The other tabs are read through shownRow, not row, so the test also proves that
        // switching tabs really makes listView1 and listView2 visible and drawn.
        click(page, R.id.tab1);
        MyListView joinedQuestions = list(page, R.id.listView1);
        waitRows(joinedQuestions, 1);
        assertEquals("A的题目", text(shownRow(joinedQuestions, 0), R.id.contentTv));

        click(page, R.id.tab2);
        MyListView circles = list(page, R.id.listView2);
        waitRows(circles, 1);
        assertEquals("C圈", text(shownRow(circles, 0), R.id.nameTv));
        tapRow(circles, 0);
        // The circle row hands over a serialized CommunityDetail, and its id must equal the circle
        // created above.
        assertEquals(circle, ((CommunityDetail) started(CommunityInfoAct.class).getSerializableExtra("communityDetail")).id);

        // Tapping the head icon is expected to show a GalleryDialog; it is taken as the latest
        // dialog, which must be showing.
        click(page, R.id.iconIv);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof GalleryDialog && d.isShowing());
    }

    @Test
    public void applyingForFriendReachesTheirApplicationsAndNotices() {
        String a = registerUser(), b = registerUser();
        MainAct main = mine(a);
        // a opens b's page the way the app does and applies from there; on success the apply
        // screen finishes itself.
        UserMainAct page = page(main, idOf(b));
        FirendApplyAct apply = open(page, R.id.addFirendBtTv, FirendApplyAct.class);
        type(apply, R.id.contentEt, "我是你的同事");
        click(apply, R.id.commitbtTv);
        waitToast("申请成功");
        assertTrue(apply.isFinishing());

        // From here the same MainAct is driven while logged in as b, so the screens opened next
        // load b's applications and notices.
        login(b);
        MyFirendsAct friends = open(main, R.id.myfriendTv, MyFirendsAct.class);
        MyFirendApplyListAct applies = open(friends, R.id.headerAction1, MyFirendApplyListAct.class);
        MyListView lv = list(applies, R.id.listView);
        waitRows(lv, 1);
        assertEquals(nameOf(a), text(row(lv, 0), R.id.nameTv));
        assertEquals("我是你的同事", text(row(lv, 0), R.id.contentTv));

        MySysMsgAct sys = open(main, R.id.sysmsgTv, MySysMsgAct.class);
        MyListView notices = list(sys, R.id.listView);
        waitRows(notices, 1);
        // The notice sentence puts two spaces between the applicant's nickname and the phrase; the
        // application text sits separately in msgTv.
        assertEquals(nameOf(a) + "  申请加您为好友", text(row(notices, 0), R.id.contentTv));
        assertEquals("我是你的同事", text(row(notices, 0), R.id.msgTv));
    }

    @Test
    public void agreeingAnApplicationMakesFriends() {
        String a = registerUser(), b = registerUser();
        // b applies through the backend before a logs in, so a's application list has its one row
        // on the first load.
        backend("/friend/apply?id=" + idOf(a) + "&content=hi", tokenOf(b), null);
        MainAct main = mine(a);
        MyFirendsAct friends = open(main, R.id.myfriendTv, MyFirendsAct.class);
        MyFirendApplyListAct applies = open(friends, R.id.headerAction1, MyFirendApplyListAct.class);
        MyListView lv = list(applies, R.id.listView);
        waitRows(lv, 1);
        row(lv, 0).findViewById(R.id.agreeBtTv).performClick();
        waitToast("操作成功");
        // Once agreed, the application drops out of the list, and the reload must end with zero
        // rows.
        waitRows(lv, 0);

        // Opening MyFirendsAct again builds a fresh list, which must now contain b.
        MyListView mine = list(open(main, R.id.myfriendTv, MyFirendsAct.class), R.id.listView);
        waitRows(mine, 1);
        assertEquals(nameOf(b), text(row(mine, 0), R.id.nameTv));
        // Counting from b's side shows that agreeing made the friendship on both sides.
        assertEquals(1, friendCount(b));
    }

    @Test
    public void myFriendsOpensPageAndLongPressRemoves() {
        String a = registerUser(), b = registerUser();
        befriend(a, b);
        MainAct main = mine(a);
        MyFirendsAct friends = open(main, R.id.myfriendTv, MyFirendsAct.class);
        MyListView lv = list(friends, R.id.listView);
        waitRows(lv, 1);
        assertEquals(nameOf(b), text(row(lv, 0), R.id.nameTv));
        tapRow(lv, 0);
        assertEquals(nameOf(b), text(follow(UserMainAct.class), R.id.nameTv));

        ListView l = lv.getRefreshableView();
        // The long-click listener is called directly. Position 1 follows tapRow's offset of one
        // header row before data row 0.
        l.getOnItemLongClickListener().onItemLongClick(l, row(lv, 0), 1, 0);
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("删除该好友？", shadowOf(dlg).getMessage().toString());
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitToast("删除成功");
        waitRows(lv, 0);
        assertEquals(0, friendCount(b));
    }

    @Test
    public void messageToFriendReachesTheirNotices() {
        String a = registerUser(), b = registerUser();
        befriend(a, b);
        MainAct main = mine(a);
        MyListView lv = list(open(main, R.id.myfriendTv, MyFirendsAct.class), R.id.listView);
        waitRows(lv, 1);
        tapRow(lv, 0);
        FirendSendAct send = open(follow(UserMainAct.class), R.id.sendBtTv, FirendSendAct.class);
        type(send, R.id.contentEt, "晚上一起吃饭");
        click(send, R.id.commitbtTv);
        waitToast("发送成功");
        assertTrue(send.isFinishing());

        // b's notices are read straight from the backend. The first record must be the message,
        // with its type, text and a's id as the sender.
        JsonObject n = notices(b).get(0).getAsJsonObject();
        assertEquals(AppConfig.SysMsgType.MESSAGE, n.get("type").getAsString());
        assertEquals("晚上一起吃饭", n.get("msg").getAsString());
        assertEquals(idOf(a), n.get("consumerId").getAsLong());
    }

    @Test
    public void noticesShowSentencesAndClearingZeroesMineCount() {
        String a = registerUser(), b = registerUser();
        String tb = tokenOf(b);
        // Two notices for a are seeded: b's application first, then b's answer to a's question.
        // The Mine tab's counter must therefore read "2条".
        backend("/friend/apply?id=" + idOf(a) + "&content=hello", tb, null);
        long q = question(tokenOf(a), "今天吃什么");
        backend("/reply/addRespond", tb, "{\"questinId\":" + q + ",\"content\":\"面条\"}");

        MainAct main = mine(a);
        TextView count = main.findViewById(R.id.sysmsgNoTv);
        assertEquals(View.VISIBLE, count.getVisibility());
        assertEquals("2条", count.getText().toString());
        MySysMsgAct sys = open(main, R.id.sysmsgTv, MySysMsgAct.class);
        MyListView lv = list(sys, R.id.listView);
        waitRows(lv, 2);
        // The answer, sent after the application, is expected at row 0, so the list shows newer
        // notices first.
        View answer = row(lv, 0), applied = row(lv, 1);
        assertEquals(nameOf(b) + "  回答了您的题目  《今天吃什么》", text(answer, R.id.contentTv));
        assertEquals("面条", text(answer, R.id.msgTv));
        // The date must have the shape yyyy-MM-dd HH:mm:ss, without checking the actual time.
        assertTrue(text(answer, R.id.dateTv).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals(nameOf(b) + "  申请加您为好友", text(applied, R.id.contentTv));
        assertEquals("hello", text(applied, R.id.msgTv));

        click(sys, R.id.headerAction1);
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定要清空通知消息？", shadowOf(dlg).getMessage().toString());
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitToast("已清空所有消息");
        waitRows(lv, 0);
        // The counter on the Mine tab hides only after the clear completes, so the test waits for
        // it instead of asserting at once.
        waitUntil("Mine count hidden", () -> count.getVisibility() != View.VISIBLE);
        assertEquals(0, notices(a).size());
    }

    // ------------------------------------------------------------------ checks

    @Test
    public void emptyAndOverFiftyMessagesAreRefused() {
        String a = registerUser(), b = registerUser(), c = registerUser();
        befriend(a, b);
        MainAct main = mine(a);
        // Ten characters repeated five times plus one gives 51, one over the limit;
        // fiftyOne.substring(1) later gives exactly 50, which must be accepted.
        String fiftyOne = "一二三四五六七八九十".repeat(5) + "多";

        FirendApplyAct apply = open(page(main, idOf(c)), R.id.addFirendBtTv, FirendApplyAct.class);
        // An empty submit is refused with a toast that is already there right after the click,
        // before any request.
        click(apply, R.id.commitbtTv);
        assertEquals("验证信息不能为空", toast());
        type(apply, R.id.contentEt, fiftyOne);
        click(apply, R.id.commitbtTv);
        assertEquals("验证信息不能超过50字", toast());
        // settle lets any pending work run before checking that the screen stayed open and that
        // c's pending-application total on the server is still zero.
        settle();
        assertFalse(apply.isFinishing());
        assertEquals(0, backend("/friend/checkList", tokenOf(c), null).getAsJsonObject("m").get("totalRecordCount").getAsInt());

        FirendSendAct send = open(page(main, idOf(b)), R.id.sendBtTv, FirendSendAct.class);
        click(send, R.id.commitbtTv);
        assertEquals("内容不能为空", toast());
        type(send, R.id.contentEt, fiftyOne);
        click(send, R.id.commitbtTv);
        assertEquals("字数不能超过50", toast());
        settle();
        assertFalse(send.isFinishing());
        // No notice of the MESSAGE type reached b after both refused sends.
        assertFalse(notices(b).toString().contains(AppConfig.SysMsgType.MESSAGE));
        // At exactly 50 characters the send succeeds, which pins the limit at 50 inclusive.
        type(send, R.id.contentEt, fiftyOne.substring(1));
        click(send, R.id.commitbtTv);
        waitToast("发送成功");
    }

    @Test
    public void pageButtonsDependOnRelation() {
        String a = registerUser(), b = registerUser(), c = registerUser();
        befriend(a, b);
        MainAct main = mine(a);
        UserMainAct stranger = page(main, idOf(c));
        // A stranger's page offers adding but not messaging; a friend's page is the reverse.
        assertEquals(View.VISIBLE, stranger.findViewById(R.id.addFirendBtTv).getVisibility());
        assertEquals(View.GONE, stranger.findViewById(R.id.sendBtTv).getVisibility());
        UserMainAct friend = page(main, idOf(b));
        assertEquals(View.GONE, friend.findViewById(R.id.addFirendBtTv).getVisibility());
        assertEquals(View.VISIBLE, friend.findViewById(R.id.sendBtTv).getVisibility());
        UserMainAct own = page(main, idOf(a));
        // On one's own page both buttons are INVISIBLE rather than GONE, so they keep their layout
        // space.
        assertEquals(View.INVISIBLE, own.findViewById(R.id.addFirendBtTv).getVisibility());
        assertEquals(View.INVISIBLE, own.findViewById(R.id.sendBtTv).getVisibility());
    }

    @Test
    public void agreeAndRejectTellTheApplicant() {
        String a = registerUser(), b = registerUser(), c = registerUser();
        // b applies before c, and c's row comes first below, again newest first.
        backend("/friend/apply?id=" + idOf(a) + "&content=b", tokenOf(b), null);
        backend("/friend/apply?id=" + idOf(a) + "&content=c", tokenOf(c), null);
        MainAct main = mine(a);
        MyListView notices = list(open(main, R.id.sysmsgTv, MySysMsgAct.class), R.id.listView);
        waitRows(notices, 2);
        // In an application notice the applicant's name opens the application list, not the
        // applicant's page.
        clickLink(row(notices, 0), nameOf(c)); // an application's name opens the applications
        MyListView lv = list(follow(MyFirendApplyListAct.class), R.id.listView);
        waitRows(lv, 2);
        assertEquals(nameOf(c), text(row(lv, 0), R.id.nameTv));
        // Rejecting c first leaves b as the only row, which is then agreed, emptying the list.
        row(lv, 0).findViewById(R.id.rejectBtTv).performClick();
        waitToast("操作成功");
        waitRows(lv, 1);
        assertEquals(nameOf(b), text(row(lv, 0), R.id.nameTv));
        row(lv, 0).findViewById(R.id.agreeBtTv).performClick();
        waitRows(lv, 0);

        assertEquals(1, friendCount(a));
        assertEquals(1, friendCount(b));
        assertEquals(0, friendCount(c));
        // Logging in as each applicant in turn reads their newest notice. b must see the agreement
        // and c the rejection.
        login(b);
        assertEquals(nameOf(a) + "  同意了您的好友请求", firstNotice(main));
        login(c);
        assertEquals(nameOf(a) + "  拒绝了您的好友申请", firstNotice(main));
    }

    @Test
    public void noticeLinksOpenTheirTargets() {
        String a = registerUser(), b = registerUser(), c = registerUser();
        String ta = tokenOf(a), tb = tokenOf(b), tc = tokenOf(c);
        long q = question(ta, "链接题");
        backend("/reply/addRespond", tb, "{\"questinId\":" + q + ",\"content\":\"x\"}");
        // a's circle needs approval and c applies to it. a joins c's unchecked circle, which c
        // then dissolves. a applies to c's checked circle and c approves. Together with b's
        // answer, this gives a four notices of different kinds.
        long mineCircle = circle(ta, "审核圈", true);
        backend("/community/apply?id=" + mineCircle, tc, null);
        long gone = circle(tc, "解散圈", false);
        backend("/community/apply?id=" + gone, ta, null);
        backend("/community/dissolve?id=" + gone + "&password=" + PW, tc, null);
        long joined = circle(tc, "入圈", true);
        backend("/community/apply?id=" + joined, ta, null);
        backend("/community/check?id=" + joined + "&consumerId=" + idOf(a) + "&isAgree=true", tc, null);

        MainAct main = mine(a);
        MySysMsgAct sys = open(main, R.id.sysmsgTv, MySysMsgAct.class);
        MyListView lv = list(sys, R.id.listView);
        // Each notice is found by a phrase in its sentence through rowWith, so the test does not
        // depend on the order of the four rows.
        waitRows(lv, 4);
        View answer = row(lv, rowWith(lv, "回答了您的题目"));
        clickLink(answer, nameOf(b));
        assertEquals(nameOf(b), text(follow(UserMainAct.class), R.id.nameTv));
        clickLink(answer, "《链接题》");
        started(QuestionShowAct.class);

        // The circle link in an approval notice opens CommunityQuestionsAct for the circle just
        // joined.
        clickLink(row(lv, rowWith(lv, "同意您加入圈子")), "《入圈》");
        assertEquals(joined, ((CommunityDetail) started(CommunityQuestionsAct.class)
                .getSerializableExtra("communityDetail")).id);

        // The circle link in an application to a's own circle opens that circle's application
        // list. c applied with no text, and the content view is expected to be hidden.
        clickLink(row(lv, rowWith(lv, "申请加入您的圈子")), "《审核圈》");
        CommunityApplyListAct applies = follow(CommunityApplyListAct.class);
        MyListView al = list(applies, R.id.listView);
        waitRows(al, 1);
        assertEquals(nameOf(c), text(row(al, 0), R.id.nameTv));
        assertEquals(View.GONE, row(al, 0).findViewById(R.id.contentTv).getVisibility());

        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
        clickLink(row(lv, rowWith(lv, "解散了圈子")), "《解散圈》"); // a dissolved circle: nothing, not even a call
        settle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // The dissolved circle's link must neither start an activity nor end in the not-found
        // toast.
        assertFalse("圈子不存在".equals(toast()));
    }

    // ------------------------------------------------------------------ helpers

    private static Intent lastStarted;

    /** Logs in from a fresh MainAct and shows the Mine tab. */
    private static MainAct mine(String phone) {
        // Each call builds a new MainAct, logs in with the given phone and selects tab index 4,
        // which is the last of the five tabs.
        MainAct main = startMain();
        login(phone);
        ((ViewGroup) main.findViewById(R.id.tabLay)).getChildAt(4).performClick();
        settle();
        return main;
    }

    /** A user's page the way every screen opens it. */
    private static UserMainAct page(Activity from, long userId) {
        // Goes through MyTool.doEnterUserMain so the page receives the same intent the app's own
        // screens send.
        MyTool.doEnterUserMain(from, userId);
        return follow(UserMainAct.class);
    }

    private static <T extends Activity> T open(Activity from, int id, Class<T> cls) {
        // Clicks the view with the given id on from, then hands over to follow to obtain the
        // activity of class cls.
        click(from, id);
        return follow(cls);
    }

    /** Waits for the app to start cls and returns its intent, without building it. */
    private static Intent started(Class<?> cls) {
        // Pulls intents off the queue until one targets cls by component class name. Intents for
        // other classes are discarded along the way. The match is kept in the static lastStarted
        // because the lambda cannot assign a local variable.
        waitUntil("start of " + cls.getSimpleName(), () -> {
            Intent i;
            while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName())) {
                    lastStarted = i;
                    return true;
                }
            }
            return false;
        });
        return lastStarted;
    }

    private static MyListView list(Activity act, int id) {
        // Returns the view with the given id from act as a MyListView.
        return act.findViewById(id);
    }

    private static BaseAdapter adapter(MyListView lv) {
        // The inner ListView's adapter is a HeaderViewListAdapter, because the list has header
        // rows. Unwrapping it gives counts and positions of data rows only.
        return (BaseAdapter) ((HeaderViewListAdapter) lv.getRefreshableView().getAdapter()).getWrappedAdapter();
    }

    private static void waitRows(MyListView lv, int n) {
        // Both conditions are needed. Requiring loading to be over stops an empty list from
        // passing waitRows(lv, 0) before a reload has replaced its rows.
        waitUntil(n + " rows", () -> !lv.isLoading() && adapter(lv).getCount() == n);
    }

    private static View row(MyListView lv, int i) {
        // Builds a new row view with no view to reuse. It is fine for reading text, but it is not
        // attached to the screen, so its visibility and size say nothing.
        return adapter(lv).getView(i, null, lv.getRefreshableView());
    }

    /** The view that the list draws on screen for row i. */
    private static View shownRow(MyListView lv, int i) {
        settle();
        ListView inner = lv.getRefreshableView();
        assertTrue("the rows are hidden", inner.isShown());
        // ListView children cover only visible positions. The child index is therefore headers
        // plus i minus the first visible position: with one header and nothing scrolled, row 0 is
        // child 1.
        View v = inner.getChildAt(inner.getHeaderViewsCount() + i - inner.getFirstVisiblePosition());
        assertTrue("row " + i + " is not drawn", v != null && v.getHeight() > 0);
        return v;
    }

    private static void tapRow(MyListView lv, int i) {
        // The click position counts the header, so row i sits at position i + 1, while the id
        // passed is i itself.
        lv.getRefreshableView().performItemClick(shownRow(lv, i), i + 1, i);
    }

    private static int rowWith(MyListView lv, String part) {
        for (int i = 0; i < adapter(lv).getCount(); i++) {
            // Scans data rows for the phrase in contentTv and returns the first match. If no row
            // matches, it throws an AssertionError naming the phrase.
            if (text(row(lv, i), R.id.contentTv).contains(part)) return i;
        }
        throw new AssertionError("no row with " + part);
    }

    private static String text(Activity act, int id) {
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    private static String text(View v, int id) {
        // Reads the text of the TextView with the given id inside row view v.
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Taps the link over text in a notice's sentence. */
    private static void clickLink(View row, String text) {
        TextView tv = row.findViewById(R.id.contentTv);
        Spanned s = (Spanned) tv.getText();
        for (ClickableSpan span : s.getSpans(0, s.length(), ClickableSpan.class)) {
            // Finds the ClickableSpan whose covered text equals text exactly. It calls its onClick
            // on the TextView, as a tap would, and fails if no span matches.
            if (s.subSequence(s.getSpanStart(span), s.getSpanEnd(span)).toString().equals(text)) {
                span.onClick(tv);
                return;
            }
        }
        fail("no link " + text + " in " + s);
    }

    private static String firstNotice(MainAct main) {
        MyListView lv = list(open(main, R.id.sysmsgTv, MySysMsgAct.class), R.id.listView);
        // Waits for loading to end with at least one notice, then returns the top row's sentence.
        waitUntil("notices", () -> !lv.isLoading() && adapter(lv).getCount() > 0);
        return text(row(lv, 0), R.id.contentTv);
    }

    private static JsonObject self(String phone) {
        // Reads the "m" object of the user's own profile, the source of both the id and the
        // nickname below.
        return backend("/insecure/self", tokenOf(phone), null).getAsJsonObject("m");
    }

    private static long idOf(String phone) {
        return self(phone).get("id").getAsLong();
    }

    private static String nameOf(String phone) {
        return self(phone).get("nickName").getAsString();
    }

    private static int friendCount(String phone) {
        // The friend count is the list's totalRecordCount, so no page of records needs reading.
        return backend("/friend/memberList", tokenOf(phone), null).getAsJsonObject("m").get("totalRecordCount").getAsInt();
    }

    private static JsonArray notices(String phone) {
        return backend("/insecure/adviceList", tokenOf(phone), null).getAsJsonObject("m").getAsJsonArray("records");
    }

    private static void befriend(String a, String b) {
        // a applies to b, then b agrees by naming a's id, so both sides become friends without the
        // UI.
        backend("/friend/apply?id=" + idOf(b) + "&content=hi", tokenOf(a), null);
        backend("/friend/check?id=" + idOf(a) + "&isAgree=true", tokenOf(b), null);
    }

    private static long question(String token, String title) {
        // The title is pasted into the JSON text as it is, so it must not contain quotes or
        // backslashes. The new question's id is read from "m".
        return backend("/question/create", token, "{\"channel\":\"SQUARE\",\"title\":\"" + title
                + "\",\"content\":\"内容\",\"themeIds\":[1],\"category\":\"OPEN\"}").getAsJsonObject("m").get("id").getAsLong();
    }

    private static long circle(String token, String name, boolean check) {
        // check is written as a bare JSON boolean. A checked circle's applicants wait for the
        // owner's /community/check, as noticeLinksOpenTheirTargets relies on.
        return backend("/community/create", token, "{\"name\":\"" + name + "\",\"description\":\"描述\",\"themeIds\":[1],\"check\":"
                + check + "}").getAsJsonObject("m").get("id").getAsLong();
    }

    /** Sets a 1x1 PNG as the user's head image (multipart, as the app uploads it). */
    static void uploadHead(String token) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Writes the PNG signature, then an IHDR chunk. A 13-byte buffer holds width 1 and height
        // 1, bit depth 8 and colour type 2 (RGB). The last three bytes stay zero from allocate.
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(1).putInt(1).put((byte) 8).put((byte) 2).array());
        Deflater z = new Deflater();
        // The one image row is a filter byte 0 followed by three sample bytes, compressed with
        // zlib as IDAT requires.
        z.setInput(new byte[]{0, (byte) 200, 60, 40});
        z.finish();
        byte[] buf = new byte[64];
        int n = z.deflate(buf);
        chunk(png, "IDAT", java.util.Arrays.copyOf(buf, n));
        chunk(png, "IEND", new byte[0]);
        // Posts the image as multipart form data with boundary pjtb under the field name imgFile,
        // sending the user's token in a token header.
        HttpURLConnection c = (HttpURLConnection) new URL(AppConfig.Urls.insecure_uploadImg).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("token", token);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=pjtb");
        try (OutputStream out = c.getOutputStream()) {
            out.write(("--pjtb\r\nContent-Disposition: form-data; name=\"imgFile\"; filename=\"h.png\"\r\n"
                    + "Content-Type: image/png\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(png.toByteArray());
            out.write("\r\n--pjtb--\r\n".getBytes(StandardCharsets.UTF_8));
        }
        // The upload counts as successful only when the response body contains "c":0.
        assertTrue(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("\"c\":0"));
    }

    private static void chunk(ByteArrayOutputStream o, String type, byte[] data) throws Exception {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        // Each chunk is a 4-byte big-endian length, the type, the data, and then a CRC32 over type
        // and data. The cast to int keeps the CRC's low 32 bits for ByteBuffer.
        o.write(ByteBuffer.allocate(4).putInt(data.length).array());
        o.write(t);
        o.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        o.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
