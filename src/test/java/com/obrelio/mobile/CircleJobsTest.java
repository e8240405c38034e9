/*
 * Tests the circle features end to end in the app. Each test registers fresh users and sets up
 * circles, memberships, roles and questions by calling the backend directly. It then logs one user
 * in, opens the circle tab of a new MainAct and works the lists, long-press menus, dialogs and
 * forms. The checks cover both what the screens show and what the backend then reports. The fields
 * main and menu hold the current test's main activity and the last long-press menu. open must run
 * before tab() or page(), and longPress fills menu for choose.
 */
package com.obrelio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import com.google.gson.JsonObject;
import com.obrelio.mobile.core.PrefsManager;
import com.obrelio.mobile.ui.*;
import com.obrelio.mobile.ui.widget.MyListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/** Circle jobs through the app: creator, manager, member, stranger. */
public class CircleJobsTest extends AppTest {
    /**
     * Seeded from the clock so that circle names differ between runs on the same backend. It is
     * static, so every test in the JVM draws from one sequence.
     */
    private static int seq = (int) (System.nanoTime() % 90000);
    private MainAct main;
    private AlertDialog menu;

    private static String name() {
        // seq++ % 90000 binds before the addition, so the suffix is always five digits, from 10000
        // to 99999. Example: seq 12345 gives "圈22345". With a one-character suffix added, the
        // search test's names stay within the create screen's 10-character limit.
        return "圈" + (10000 + seq++ % 90000);
    }

    private static String nick(String phone) {
        // The tests expect a user's displayed nickname to be "用户" plus the phone's last four
        // digits, e.g. 13800004243 gives "用户4243". Member and applicant rows are matched by this
        // text.
        return "用户" + phone.substring(phone.length() - 4);
    }

    private static JsonObject get(String path, String token) {
        return backend(path, token, null);
    }

    private static long uid(String phone) {
        return get("/insecure/self", tokenOf(phone)).getAsJsonObject("m").get("id").getAsLong();
    }

    private static long circle(String phone, String name, boolean check) {
        // Creates the circle with theme id 2, which the info screen shows as 科技, and the
        // description "关于" plus the name, which memberSeesInfoAndMembersThenLeaves asserts. check
        // turns approval of applicants on.
        return backend("/community/create", tokenOf(phone), "{\"name\":\"" + name + "\",\"description\":\"关于" + name
                + "\",\"themeIds\":[2],\"check\":" + check + "}").getAsJsonObject("m").get("id").getAsLong();
    }

    private static String join(long id, String phone) {
        // The "m" text is the apply status, which tests compare with AppConfig.CommunityStatus
        // values.
        return get("/community/apply?id=" + id, tokenOf(phone)).get("m").getAsString();
    }

    private static JsonObject detail(long id, String phone) {
        // A null phone sends no token, so the detail is read without a user.
        return get("/community/detail?id=" + id, phone == null ? null : tokenOf(phone)).getAsJsonObject("m");
    }

    private static int role(long id, String phone) {
        return detail(id, phone).get("communityRole").getAsInt();
    }

    private static String notices(String phone) {
        return get("/insecure/adviceList", tokenOf(phone)).toString();
    }

    /** A new member, agreed by owner if approval is on. */
    private static String member(long id, String owner) {
        String phone = registerUser(), query = "?id=" + id + "&consumerId=";
        // When the apply answer says approval is needed, the owner agrees to the request by the
        // applicant's id. Otherwise the join stands as it is.
        if (AppConfig.CommunityStatus.check.equals(join(id, phone))) get("/community/check" + query + uid(phone) + "&isAgree=true", tokenOf(owner));
        return phone;
    }

    private static String manager(long id, String owner) {
        String p = member(id, owner);
        get("/community/setAdministration?id=" + id + "&consumerId=" + uid(p), tokenOf(owner));
        return p;
    }

    private void open(String phone) {
        // Each call replaces main with a fresh MainAct, so earlier activities of the test are no
        // longer used by tab() or page().
        main = startMain();
        login(phone);
        ((ViewGroup) main.findViewById(R.id.tabLay)).getChildAt(3).performClick();
        settle();
    }

    private View tab() {
        return main.getSupportFragmentManager().getFragments().get(3).getView();
    }

    /** 0 我加入的, 1 我创建的 */
    private MyListView page(int i) {
        ViewPager vp = tab().findViewById(R.id.viewPager);
        // The page comes from the adapter's instantiateItem. The cast needs the pager's pages to
        // be MyListView.
        return (MyListView) vp.getAdapter().instantiateItem(vp, i);
    }

    private static <T extends Activity> T go(Activity a, int id, Class<T> cls) {
        click(a, id);
        return follow(cls);
    }

    private static MyListView list(Activity a) {
        return a.findViewById(R.id.listView);
    }

    private static List<String> rows(MyListView lv) {
        List<String> out = new ArrayList<>();
        ListView l = lv.getRefreshableView();
        for (int i = 0; i < l.getChildCount(); i++) {
            // Circle and member rows carry nameTv, question rows carry contentTv. Children with
            // neither, like label-less header views, are left out. Only children that are laid out
            // are read, so rows off screen don't count.
            View child = l.getChildAt(i), label = child.findViewById(R.id.nameTv) != null ? child.findViewById(R.id.nameTv) : child.findViewById(R.id.contentTv);
            if (label != null) out.add(((TextView) label).getText().toString());
        }
        return out;
    }

    private static void waitRows(MyListView lv, String name, boolean shown) {
        waitUntil((shown ? "row " : "no row ") + name, () -> rows(lv).contains(name) == shown);
    }

    private static View row(MyListView lv, String name) {
        waitRows(lv, name, true);
        ListView l = lv.getRefreshableView();
        // The child index is the label's index plus the header count minus the first visible
        // position. Example: one unlabelled header, nothing scrolled, name third in rows gives
        // child 2 + 1 - 0 = 3.
        return l.getChildAt(rows(lv).indexOf(name) + l.getHeaderViewsCount() - l.getFirstVisiblePosition());
    }

    private static TextView in(View row, int id) {
        return row.findViewById(id);
    }

    /** The colour that the view's background shows in its current state. */
    private static int shade(View v) {
        // getCurrent() picks the drawable for the view's present state, such as disabled. The cast
        // needs that drawable to be a plain colour.
        return ((ColorDrawable) v.getBackground().getCurrent()).getColor();
    }

    /** Whether the row's head image shows that drawable resource. */
    private static boolean shownRes(View row, int res) {
        // The shadow records the resource an image drawable was loaded from. An image loaded over
        // the network has a different or no resource id.
        return shadowOf(((ImageView) row.findViewById(R.id.iconIv)).getDrawable()).getCreatedFromResId() == res;
    }

    private static String cell(MyListView lv, String name, int id) {
        return in(row(lv, name), id).getText().toString();
    }

    /** Taps the row (lv null: 我加入的): the screen the app starts. */
    private <T extends Activity> T enter(MyListView lv, String name, Class<T> cls) {
        lv = lv == null ? page(0) : lv;
        View v = row(lv, name);
        // The click goes through performItemClick with the row's real position, so the list's item
        // listener gets what a tap would give.
        lv.getRefreshableView().performItemClick(v, lv.getRefreshableView().getPositionForView(v), 0);
        return follow(cls);
    }

    private CommunityManageAct manage(String phone, String name) {
        open(phone);
        CommunityQuestionsAct q = enter(null, name, CommunityQuestionsAct.class);
        // The questions screen shows 管理 only to the creator and managers. A plain member sees 信息
        // there, as memberEntersTheCircleQuestions asserts.
        assertEquals("管理", text(q, R.id.headerAction1));
        return go(q, R.id.headerAction1, CommunityManageAct.class);
    }

    private static MyListView members(Activity a) {
        return list(go(a, R.id.memberTv, CommunityMemberListAct.class));
    }

    private List<String> longPress(MyListView lv, String name) {
        // The previous dialog is kept. If the long press opens no menu, menu stays equal to it,
        // and the loop returns an empty list.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        View v = row(lv, name);
        ListView l = lv.getRefreshableView();
        // The listener is called directly instead of simulating a touch.
        l.getOnItemLongClickListener().onItemLongClick(l, v, l.getPositionForView(v), 0);
        settle();
        menu = ShadowAlertDialog.getLatestAlertDialog();
        List<String> out = new ArrayList<>();
        for (int i = 0; menu != before && i < menu.getListView().getCount(); i++) {
            out.add(((MenuItem) menu.getListView().getItemAtPosition(i)).getTitle().toString());
        }
        return out;
    }

    private void choose(MyListView lv, String name, String item, String toast) {
        int i = longPress(lv, name).indexOf(item);
        shadowOf(menu).clickOnItem(i);
        settle();
        // Each menu action asks for confirmation before the app calls the backend and shows the
        // toast.
        confirm();
        waitToast(toast);
    }

    private static void confirm() {
        // Clicks the positive button of whatever dialog is latest, so a confirmation must be the
        // last dialog shown.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static List<String> texts(Activity a, int... ids) {
        List<String> out = new ArrayList<>();
        for (int id : ids) out.add(text(a, id));
        return out;
    }

    private static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static void types(Activity a, int id1, String s1, int id2, String s2) {
        type(a, id1, s1);
        // An id2 of 0 marks a one-field form, whose second text is ignored.
        if (id2 != 0) type(a, id2, s2);
    }

    /** Each case: text 1, text 2, the toast refusing them. */
    private static void refuses(Activity a, int id1, int id2, int bt, String... cases) {
        // cases come in triples: first text, second text, expected toast. The toast is read right
        // after the click without waiting, so every refusal must happen on the device without a
        // network call.
        for (int i = 0; i < cases.length; i += 3) {
            types(a, id1, cases[i], id2, cases[i + 1]);
            click(a, bt);
            assertEquals(cases[i + 2], toast());
        }
        // The form must still be open after all the refusals.
        assertFalse(a.isFinishing());
    }

    private static void resume(Activity a) {
        // The activity is paused and resumed as the host would do on returning from another
        // screen. The tests depend on onResume reloading counts and descriptions.
        Instrumentation in = ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation();
        in.callActivityOnPause(a);
        in.callActivityOnResume(a);
        settle();
    }

    // the circle tab
    @Test
    public void circleTabPagesSwitchAndOpenACircle() {
        String me = registerUser(), other = registerUser(), joined = name(), mine = name();
        // The other user's circle has no approval, so the join is immediate and the circle appears
        // under page 0.
        join(circle(other, joined, false), me);
        circle(me, mine, true);
        open(me);
        waitUntil("page 0", () -> rows(page(0)).containsAll(List.of(joined, mine)));
        ViewPager vp = (ViewPager) page(0).getParent();
        vp.setCurrentItem(1);
        settle();
        // Swiping the pager to page 1 must also check the second radio button. Below, clicking
        // radio1 must move the pager back to page 0.
        assertEquals(R.id.radio2, ((RadioGroup) tab().findViewById(R.id.radioGroup)).getCheckedRadioButtonId());
        waitUntil("page 1", () -> rows(page(1)).contains(mine) && !rows(page(1)).contains(joined));
        tab().findViewById(R.id.radio1).performClick();
        settle();
        assertEquals(0, vp.getCurrentItem());
        assertEquals(joined, text(enter(null, joined, CommunityQuestionsAct.class), R.id.headerTitleTv));
    }

    // create
    private CommunityCreateAct createScreen() {
        // The create screen's theme grid depends on the theme list the app stores in prefs after
        // start. Opening it earlier would show no themes.
        waitUntil("themes", () -> !PrefsManager.get().getString(AppConfig.PrefsKey.themeList).isEmpty());
        tab().findViewById(R.id.headerAction1).performClick();
        return follow(CommunityCreateAct.class);
    }

    @Test
    public void createdCircleShowsUnderBothPages() {
        open(registerUser());
        CommunityCreateAct c = createScreen();
        String n = name();
        types(c, R.id.nameEt, n, R.id.descEt, "一起聊科技");
        ((CheckBox) ((GridView) c.findViewById(R.id.typeGrid)).getChildAt(1)).performClick();
        themeRowReused(c);
        // check1Rb turns approval off, which the backend reports as isApplyCheck false.
        c.findViewById(R.id.check1Rb).performClick();
        click(c, R.id.headerAction1);
        waitToast("创建成功");
        waitUntil("pages", () -> rows(page(0)).contains(n) && rows(page(1)).contains(n));
        // The user is new, so the only record in the created list is this circle.
        JsonObject d = detail(get("/community/created", PrefsManager.get().getToken()).getAsJsonObject("m")
                .getAsJsonArray("records").get(0).getAsJsonObject().get("id").getAsLong(), null);
        assertEquals("[\"科技\"] false", d.get("themeName") + " " + d.get("isApplyCheck"));
    }

    @Test
    public void createScreenRefusesBadInput() {
        open(registerUser());
        CommunityCreateAct c = createScreen();
        // Refused in turn: an empty name, an 11-character name, a blank description, a
        // 201-character description, and no theme chosen.
        refuses(c, R.id.nameEt, R.id.descEt, R.id.headerAction1, "", "d", "名称不能为空", "12345678901", "d", "名称不能超过10字",
                "圈", " ", "描述不能为空", "圈", "x".repeat(201), "描述文字不能超过200字", "圈", "d", "请至少选择一种类别");
    }

    // find and join
    private CommunitySearchAct search(String phone, String text) {
        open(phone);
        tab().findViewById(R.id.headerAction2).performClick();
        CommunitySearchAct s = follow(CommunitySearchAct.class);
        type(s, R.id.edtTxtName, text);
        click(s, R.id.imgBtnSearch);
        return s;
    }

    private static void apply(CommunitySearchAct s, String n, String after) {
        in(row(list(s), n), R.id.applyBtTv).performClick();
        confirm();
        waitToast("申请成功");
        waitUntil(after, () -> after.equals(cell(list(s), n, R.id.applyBtTv)));
        assertFalse(in(row(list(s), n), R.id.applyBtTv).isEnabled());
    }


    @Test
    public void strangerFindsAndJoinsByApprovalCapacityAndTheme() {
        String me = registerUser(), owner = registerUser(), stem = name();
        // All four names share the stem, so searching the stem finds them all. The suffix tells
        // their kind apart.
        String open = stem + "开", checked = stem + "审", full = stem + "满", other = stem + "史";
        circle(owner, open, false);
        circle(owner, checked, true);
        long fid = circle(owner, full, false);
        // 99 members plus the owner fill the circle to the 100 shown as capacity.
        for (int i = 0; i < 99; i++) member(fid, owner);
        // This circle gets theme 5 and no check field, so it is the only one the theme filter
        // below should leave.
        backend("/community/create", tokenOf(owner), "{\"name\":\"" + other + "\",\"description\":\"d\",\"themeIds\":[5]}");
        CommunitySearchAct s = search(me, stem);
        assertEquals("申请加入 1/100", cell(list(s), open, R.id.applyBtTv) + " " + cell(list(s), open, R.id.countTv));
        assertEquals("人数已满 100/100", cell(list(s), full, R.id.applyBtTv) + " " + cell(list(s), full, R.id.countTv));
        assertFalse(in(row(list(s), full), R.id.applyBtTv).isEnabled());
        // The full circle's button is disabled and must show a different background colour from
        // the open one.
        assertNotEquals(shade(in(row(list(s), open), R.id.applyBtTv)), shade(in(row(list(s), full), R.id.applyBtTv)));
        CommunityInfoAct info = enter(list(s), open, CommunityInfoAct.class);
        assertEquals(open, text(info, R.id.nameTv));
        // A stranger viewing a circle gets no leave button.
        assertFalse(shown(info, R.id.outbtTv));
        // The open circle joins at once ("已加入"). The approval circle only becomes pending ("待审核")
        // and so stays off page 0.
        apply(s, open, "已加入");
        apply(s, checked, "待审核");
        waitRows(page(0), open, true);
        assertFalse(rows(page(0)).contains(checked));
        click(s, R.id.searchTypeTv);
        GridView g = s.findViewById(R.id.filterTypeGrid);
        // Item 5 of the filter grid is the theme labelled 历史. Filtering by it leaves only the
        // circle made with themeIds [5].
        g.performItemClick(g.getChildAt(5), 5, 5);
        settle();
        assertEquals("历史", text(s, R.id.searchTypeTv));
        waitRows(list(s), full, false);
        assertEquals(List.of(other), rows(list(s)));
    }


    // enter a circle
    @Test
    public void memberEntersTheCircleQuestions() {
        String owner = registerUser(), n = name();
        long id = circle(owner, n, false);
        String me = member(id, owner);
        for (String t : new String[]{"Alpha", "Beta"}) {
            // The owner posts two questions inside the circle, and the member's screen must list
            // them.
            backend("/question/create", tokenOf(owner), "{\"channel\":\"COMMUNITY\",\"communityId\":" + id + ",\"title\":\""
                    + t + "\",\"content\":\"内容\",\"themeIds\":[2],\"category\":\"OPEN\"}");
        }
        open(me);
        CommunityQuestionsAct q = enter(null, n, CommunityQuestionsAct.class);
        // A plain member sees 信息 and 搜索 in the header, not 管理.
        assertEquals(List.of("信息", "搜索"), texts(q, R.id.headerAction1, R.id.headerAction2));
        MyListView lv = q.findViewById(R.id.contentLay).findViewById(R.id.listView);
        waitUntil("questions", () -> rows(lv).containsAll(List.of("Alpha", "Beta")));
        click(q, R.id.headerAction2);
        assertTrue(shown(q, R.id.searchLay) && !shown(q, R.id.headerLay));
        type(q, R.id.edtTxtName, "Beta");
        click(q, R.id.imgBtnSearch);
        waitRows(lv, "Alpha", false);
        assertEquals(List.of("Beta"), rows(lv));
        click(q, R.id.searchCancelBtTv);
        assertTrue(shown(q, R.id.headerLay) && !shown(q, R.id.searchLay));
        click(q, R.id.addGuessView);
        // The add button starts QuestionCreateAct with the COMMUNITY channel and the circle's id.
        // The test reads that intent directly instead of building the activity.
        Intent i = shadowOf(q).getNextStartedActivity();
        assertEquals(QuestionCreateAct.class.getName() + " COMMUNITY " + id,
                i.getComponent().getClassName() + " " + i.getStringExtra("channel") + " " + i.getLongExtra("communityId", 0));
    }

    // circle info
    @Test
    public void memberSeesInfoAndMembersThenLeaves() {
        String owner = registerUser(), n = name();
        long id = circle(owner, n, false);
        String me = member(id, owner);
        open(me);
        CommunityQuestionsAct q = enter(null, n, CommunityQuestionsAct.class);
        CommunityInfoAct info = go(q, R.id.headerAction1, CommunityInfoAct.class);
        // The member count is 2: the owner and this member.
        assertEquals(List.of(n, "关于" + n, "科技", "2"), texts(info, R.id.nameTv, R.id.descTv, R.id.themesTv, R.id.memberCountTv));
        assertTrue(text(info, R.id.dateTv).startsWith("创建于20"));
        assertFalse(shown(info, R.id.authFlagTv));
        MyListView ml = members(info);
        waitUntil("members", () -> rows(ml).equals(List.of(nick(owner), nick(me))));
        // A plain member gets no long-press menu on the owner.
        assertTrue(longPress(ml, nick(owner)).isEmpty());
        click(info, R.id.outbtTv);
        confirm();
        waitToast("成功退出圈子");
        assertTrue(info.isFinishing());
        // Leaving must also close the questions screen that opened the info screen.
        waitUntil("closed", q::isFinishing);
        waitRows(page(0), n, false);
    }

    @Test
    public void infoDescriptionEditActsOnTheCircleShownAndComesBack() {
        String owner = registerUser(), n = name();
        long id = circle(owner, n, true);
        String me = member(id, owner);
        open(me);
        CommunityInfoAct info = go(enter(null, n, CommunityQuestionsAct.class), R.id.headerAction1, CommunityInfoAct.class);
        CommunityDescUpdateAct d = go(info, R.id.descTv, CommunityDescUpdateAct.class);
        assertEquals("关于" + n, text(d, R.id.descEt));
        assertEquals(R.id.check0Rb, ((RadioGroup) d.findViewById(R.id.checkRg)).getCheckedRadioButtonId());
        type(d, R.id.descEt, "新的描述");
        click(d, R.id.commitBtTv);
        waitToast("更新成功");
        // Hands the edit screen's result to the info screen, as the host would. The new
        // description must show there without reopening it.
        shadowOf(info).receiveResult(d.getIntent(), shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
        assertEquals("新的描述 新的描述", text(info, R.id.descTv) + " " + detail(id, null).get("description").getAsString());
        String stranger = tokenOf(registerUser());
        // The backend refuses a non-member's description change, and the AssertionError from
        // backend() carries the refusal message.
        assertTrue(assertThrows(AssertionError.class, () -> get("/community/updateDesc?id=" + id + "&description=x", stranger))
                .getMessage().endsWith("\"m\":\"只有圈子成员可以修改描述\"}"));
    }

    // manage
    @Test
    public void rolesDecideManageButtonsAndMemberMenus() {
        String creator = registerUser(), n = name();
        long id = circle(creator, n, true);
        // Two managers and one plain member, so with the creator the circle has 4 people.
        String manager = manager(id, creator), other = manager(id, creator), plain = member(id, creator);
        CommunityManageAct m = manage(creator, n);
        assertEquals(List.of(n, "4人"), texts(m, R.id.nameTv, R.id.memberCountTv));
        // The creator sees no pending count and no leave button, but does see certification and
        // dissolve.
        assertFalse(shown(m, R.id.checkCountTv) || shown(m, R.id.outbtTv));
        assertTrue(shown(m, R.id.authenticLay) && shown(m, R.id.jiesanBtTv));
        MyListView lv = members(m);
        assertEquals(List.of("踢出", "取消管理员"), longPress(lv, nick(manager)));
        assertEquals(List.of("踢出", "设置管理员"), longPress(lv, nick(plain)));
        assertTrue(longPress(lv, nick(creator)).isEmpty());
        // A new applicant to this approval circle makes the pending count 1 in the manager's view.
        join(id, registerUser());
        m = manage(manager, n);
        assertEquals("1人", text(m, R.id.checkCountTv));
        assertTrue(shown(m, R.id.checkCountTv) && shown(m, R.id.outbtTv));
        assertFalse(shown(m, R.id.authenticLay) || shown(m, R.id.jiesanBtTv));
        lv = members(m);
        assertEquals(List.of("踢出", "设置管理员"), longPress(lv, nick(plain)));
        // A manager gets no menu on the creator, on another manager, or on themself.
        for (String p : new String[]{creator, other, manager}) assertTrue(longPress(lv, nick(p)).isEmpty());
        choose(lv, nick(plain), "设置管理员", "设置成功");
        assertEquals(AppConfig.CommunityRole.manager, role(id, plain));
    }

    @Test
    public void creatorSetsAndRemovesAManagerAndKicksAMember() {
        String creator = registerUser(), n = name();
        long id = circle(creator, n, false);
        String a = member(id, creator), b = member(id, creator);
        CommunityManageAct m = manage(creator, n);
        MyListView lv = members(m);
        choose(lv, nick(b), "设置管理员", "设置成功");
        // Members are listed creator first, then managers, then plain members. Promoting b moves b
        // ahead of a, and demoting b moves b back behind a.
        waitUntil("b a manager", () -> rows(lv).equals(List.of(nick(creator), nick(b), nick(a))));
        choose(lv, nick(b), "取消管理员", "取消成功");
        waitUntil("b a member", () -> rows(lv).equals(List.of(nick(creator), nick(a), nick(b))));
        choose(lv, nick(a), "踢出", "踢出成功");
        waitRows(lv, nick(a), false);
        assertEquals(AppConfig.CommunityRole.not_joined, role(id, a));
        // The resume reloads the count: creator plus b gives 2.
        resume(m);
        assertEquals("2人", text(m, R.id.memberCountTv));
    }

    @Test
    public void descriptionAndApprovalAreSaved() {
        String creator = registerUser(), n = name();
        long id = circle(creator, n, true);
        CommunityManageAct m = manage(creator, n);
        CommunityDescUpdateAct d = go(m, R.id.descTv, CommunityDescUpdateAct.class);
        // The circle was created with approval on, which the form shows as check0Rb. Choosing
        // check1Rb turns approval off, so a later applicant joins straight away ("already").
        assertEquals(R.id.check0Rb, ((RadioGroup) d.findViewById(R.id.checkRg)).getCheckedRadioButtonId());
        type(d, R.id.descEt, "只聊硬件");
        d.findViewById(R.id.check1Rb).performClick();
        click(d, R.id.commitBtTv);
        waitToast("更新成功");
        assertTrue(d.isFinishing());
        resume(m);
        assertEquals("只聊硬件 只聊硬件", text(m, R.id.descTv) + " " + detail(id, null).get("description").getAsString());
        assertEquals(AppConfig.CommunityStatus.already, join(id, registerUser()));
    }

    @Test
    public void applicantsAreAgreedAndRejected() throws Exception {
        String creator = registerUser(), a = registerUser(), b = registerUser(), n = name();
        // Only a gets a head image; b keeps the default common_photo drawable.
        PeopleJobsTest.uploadHead(tokenOf(a));
        long id = circle(creator, n, true);
        join(id, a);
        join(id, b);
        CommunityManageAct m = manage(creator, n);
        assertEquals("2人", text(m, R.id.checkCountTv));
        MyListView lv = list(go(m, R.id.checkTv, CommunityApplyListAct.class));
        waitUntil("list", () -> rows(lv).equals(List.of(nick(a), nick(b))));
        // Waits until a's head image has replaced the default drawable.
        waitUntil("head of " + nick(a), () -> !shownRes(row(lv, nick(a)), R.drawable.common_photo));
        row(lv, nick(a)).findViewById(R.id.agreeBtTv).performClick();
        waitToast("操作成功");
        waitRows(lv, nick(a), false);
        assertTrue(shownRes(row(lv, nick(b)), R.drawable.common_photo));
        row(lv, nick(b)).findViewById(R.id.rejectBtTv).performClick();
        waitRows(lv, nick(b), false);
        assertEquals(AppConfig.CommunityRole.member, role(id, a));
        assertEquals(AppConfig.CommunityRole.not_joined, role(id, b));
        resume(m);
        assertFalse(shown(m, R.id.checkCountTv));
        // After a is agreed and b rejected, the circle holds the creator and a.
        assertEquals("2人", text(m, R.id.memberCountTv));
    }

    @Test
    public void managerSendsAMessageToEveryMember() {
        String creator = registerUser(), n = name();
        long id = circle(creator, n, false);
        String manager = manager(id, creator), member = member(id, creator);
        CommunitySendAllAct s = go(manage(manager, n), R.id.sendTv, CommunitySendAllAct.class);
        type(s, R.id.descEt, "周六线下聚会");
        click(s, R.id.commitBtTv);
        waitToast("发送成功");
        // The member's notices must include the text the manager sent.
        assertTrue(notices(member).contains("周六线下聚会"));
    }


    @Test
    public void creatorAsksForCertification() throws Exception {
        String creator = registerUser(), n = name();
        circle(creator, n, false);
        CommunityManageAct m = manage(creator, n);
        CommunityAuthAct a = go(m, R.id.authenticTv, CommunityAuthAct.class);
        assertEquals(List.of("未认证", "提交"), texts(a, R.id.statusTv, R.id.headerAction1));
        types(a, R.id.firmNameEt, "猜想科技", R.id.firmPhoneEt, "010-12345678");
        click(a, R.id.yingyezhengIv);
        // A real 24x24 PNG file is written. It is returned as the result of the pick the licence
        // image click started.
        File png = File.createTempFile("licence", ".png");
        ImageIO.write(new BufferedImage(24, 24, BufferedImage.TYPE_INT_RGB), "png", png);
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(png)));
        click(a, R.id.headerAction1);
        waitToast("提交认证成功");
        assertTrue(a.isFinishing());
        a = go(m, R.id.authenticTv, CommunityAuthAct.class);
        assertEquals(List.of("待审核", "猜想科技"), texts(a, R.id.statusTv, R.id.firmNameEt));
        assertFalse(a.findViewById(R.id.firmNameEt).isEnabled() || shown(a, R.id.headerAction1));
    }

    @Test
    public void manageFormsRefuseBadInput() {
        String creator = registerUser(), n = name();
        circle(creator, n, false);
        CommunityManageAct m = manage(creator, n);
        refuses(go(m, R.id.descTv, CommunityDescUpdateAct.class), R.id.descEt, 0, R.id.commitBtTv,
                " ", "", "描述不能为空", "x".repeat(201), "", "描述不能超过200字");
        refuses(go(m, R.id.sendTv, CommunitySendAllAct.class), R.id.descEt, 0, R.id.commitBtTv,
                "", "", "内容不能为空", "x".repeat(51), "", "内容不能超过50字");
        // Refused: an empty company name, an empty phone, a 5-digit phone, and a valid form with
        // no licence image.
        refuses(go(m, R.id.authenticTv, CommunityAuthAct.class), R.id.firmNameEt, R.id.firmPhoneEt, R.id.headerAction1,
                "", "13812345678", "请填写公司名称", "公司", "", "请填写联系电话",
                "公司", "12345", "请填写正确的联系电话", "公司", "13812345678", "请选择营业执照图片");
    }

    private static void dissolve(CommunityManageAct m, String pw) {
        click(m, R.id.jiesanBtTv);
        confirm();
        // After the confirmation, a second dialog appears whose view is the password field.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText(pw);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    @Test
    public void creatorDissolvesWithTheAccountPassword() {
        String creator = registerUser(), n = name();
        long id = circle(creator, n, false);
        String member = member(id, creator);
        CommunityManageAct m = manage(creator, n);
        // An empty password is refused locally, so the toast is read at once. A wrong one needs
        // the backend, so that toast is awaited.
        dissolve(m, "");
        assertEquals("请输入密码", toast());
        dissolve(m, "wrong123");
        waitToast("密码错误");
        assertFalse(m.isFinishing());
        dissolve(m, PW);
        waitToast("解散成功");
        assertTrue(m.isFinishing());
        // Dissolving sends members a notice whose text includes the DISSOLVE_JOIN_COMMUNITY type.
        assertTrue(notices(member).contains(AppConfig.SysMsgType.DISSOLVE_JOIN_COMMUNITY));
        waitUntil("gone", () -> !rows(page(0)).contains(n) && !rows(page(1)).contains(n));
    }

    @Test
    public void managerLeavesTheCircle() {
        String creator = registerUser(), n = name();
        long id = circle(creator, n, false);
        String manager = manager(id, creator);
        CommunityManageAct m = manage(manager, n);
        click(m, R.id.outbtTv);
        confirm();
        waitToast("成功退出圈子");
        assertTrue(m.isFinishing());
        waitRows(page(0), n, false);
        // After leaving, the backend reports the former manager as not joined.
        assertEquals(AppConfig.CommunityRole.not_joined, role(id, manager));
    }
}
