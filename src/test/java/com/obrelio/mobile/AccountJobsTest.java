/*
 * End-to-end account tests under Robolectric. Each starts MainAct, opens the Mine tab and drives
 * the real screens by clicks and typing. It then checks both what the UI shows and what StubServer
 * stored, reaching the server directly through backend, tokenOf and reflection. Conditions are
 * polled with waitUntil, so asynchronous HTTP replies and broadcasts have time to land. The
 * refusal tests walk each form's checks in order, asserting each toast while the screen stays
 * open.
 */
package com.obrelio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.obrelio.mobile.core.PrefsManager;
import com.obrelio.mobile.ui.FeedbackAct;
import com.obrelio.mobile.ui.HeadIconAct;
import com.obrelio.mobile.ui.LoginAct;
import com.obrelio.mobile.ui.MainAct;
import com.obrelio.mobile.ui.MainMineFrag;
import com.obrelio.mobile.ui.PwFindAct;
import com.obrelio.mobile.ui.PwUpdateAct;
import com.obrelio.mobile.ui.RegisterAct;
import com.obrelio.mobile.ui.UserInfoUpdateAct;
import com.obrelio.stubs.server.StubServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;

/** The account jobs, each from MainAct's Mine tab through the app to the stand-in and back. */
public class AccountJobsTest extends AppTest {
    /**
     * A second valid password, different from PW, used both as the new password and as a wrong
     * one.
     */
    private static final String PW2 = "xyz98765";

    // ------------------------------------------------------------------ helpers
    private static MainAct mineTab() {
        // Clicks the fifth child of tabLay, which MainAct's tab order makes the Mine tab, then
        // settles.
        MainAct main = startMain();
        ((ViewGroup) main.findViewById(R.id.tabLay)).getChildAt(4).performClick();
        settle();
        return main;
    }

    private static MainAct loggedIn(String phone) {
        MainAct main = mineTab();
        login(phone);
        // The phone appearing in desTv is the sign that the login has reached the Mine tab.
        waitUntil("Mine tab of " + phone, () -> phone.equals(text(main, R.id.desTv)));
        return main;
    }

    /** The Mine tab's view: other tabs hold views of the same ids (nameTv...). */
    private static View mine(MainAct main) {
        // Views are looked up inside the Mine fragment, because findViewById on the activity could
        // return a view with the same id from another tab.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MainMineFrag) {
                return f.getView();
            }
        }
        throw new AssertionError("no Mine tab");
    }

    private static void tap(MainAct main, int id) {
        mine(main).findViewById(id).performClick();
        // Idling the main looper runs any work posted by the click before the caller checks
        // anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(MainAct main, int id) {
        return ((TextView) mine(main).findViewById(id)).getText().toString();
    }

    private static String text(Activity act, int id) {
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    private static boolean shown(MainAct main, int id) {
        return mine(main).findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static boolean shown(Activity act, int id) {
        return act.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** A pull down on the Mine tab's scroll view, as a finger would make it. */
    private static void pull(MainAct main) {
        View sv = mine(main).findViewById(R.id.scrollView);
        long t = SystemClock.uptimeMillis();
        // The finger goes down near the top and drags to y 2000 in three moves 20 ms apart, far
        // past any pull distance, and lifts at 100 ms. Nothing waits afterwards, so callers poll
        // for the refetch.
        float[] ys = {5, 40, 80, 2000};
        sv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, ys[0], 0));
        for (int i = 1; i < ys.length; i++) {
            sv.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 50, ys[i], 0));
        }
        sv.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50, ys[ys.length - 1], 0));
    }

    private static void toastWhileOpen(Activity act, int button, String text) {
        // Clearing toasts first makes waitToast see only this click's toast. The screen staying
        // open shows that the input was refused.
        ShadowToast.reset();
        click(act, button);
        waitToast(text);
        assertFalse(text, act.isFinishing());
    }

    private static String code(String phone) {
        // Polls until a code has been sent to this phone, then returns the latest one, so after
        // two sends it is the second.
        waitUntil("SMS code for " + phone, () -> StubServer.lastSmsCode(phone) != null);
        return StubServer.lastSmsCode(phone);
    }

    private static JsonObject self(String token) {
        // The user record sits under m in the reply.
        return backend("/insecure/self", token, null).getAsJsonObject("m");
    }

    /** The stand-in's stored feedback rows (it has no call that lists them). */
    @SuppressWarnings("unchecked")
    private static List<JsonObject> feedbacks() throws Exception {
        // Renaming either private field in StubServer makes this throw NoSuchFieldException. The
        // list returned is the server's own field value, read live.
        Field store = StubServer.class.getDeclaredField("store");
        store.setAccessible(true);
        Object st = store.get(StubServer.ensureStarted());
        Field rows = st.getClass().getDeclaredField("feedbacks");
        rows.setAccessible(true);
        return (List<JsonObject>) rows.get(st);
    }

    // ------------------------------------------------------------------ the jobs
    @Test
    public void registerFromLoginScreen() {
        MainAct main = mineTab();
        tap(main, R.id.loginBt);
        LoginAct login = follow(LoginAct.class);
        click(login, R.id.tvwRegister);
        RegisterAct reg = follow(RegisterAct.class);
        String phone = newPhone();
        type(reg, R.id.edtUname, phone);
        ShadowToast.reset();
        // Two sends in a row both succeed, so two success toasts are expected.
        click(reg, R.id.getVcodeBt);
        click(reg, R.id.getVcodeBt);
        waitUntil("two codes sent", () -> ShadowToast.shownToastCount() == 2 && "验证码发送成功".equals(toast()));
        Button codeBt = reg.findViewById(R.id.getVcodeBt);
        waitUntil("countdown", () -> codeBt.getText().toString().endsWith("秒后可重新发送"));
        // The button is disabled while it counts down.
        assertFalse(codeBt.isEnabled());
        // The second send restarts the one countdown, which then goes down a second a second.
        int left = Integer.parseInt(codeBt.getText().toString().replace("秒后可重新发送", ""));
        long end = System.currentTimeMillis() + 2100;
        waitUntil("two seconds", () -> System.currentTimeMillis() > end);
        // At one tick a second, 2.1 s lowers the count by about 2, so if left read 60 the label
        // must still show 57 or more.
        assertTrue(left - Integer.parseInt(codeBt.getText().toString().replace("秒后可重新发送", "")) <= 3);
        // The code is the one StubServer recorded for this phone.
        type(reg, R.id.edtRegCode, code(phone));
        type(reg, R.id.edtUpass, PW);
        type(reg, R.id.edtAgainUpass, PW);
        click(reg, R.id.btnRegister);
        waitToast("注册成功");
        // Registering closes only RegisterAct. The LoginAct opened beneath it is the screen typed
        // into next.
        assertTrue(reg.isFinishing());

        type(login, R.id.edtUname, phone);
        type(login, R.id.edtUpass, PW);
        click(login, R.id.btnLogin);
        waitUntil("Mine tab of the new user", () -> phone.equals(text(main, R.id.desTv)));
        // A new user's nickname is 用户 followed by the phone from index 7. For an 11-digit number
        // such as 13800001234 that gives 用户1234.
        assertEquals("用户" + phone.substring(7), text(main, R.id.nameTv));
    }

    @Test
    public void loginFromMineTab() {
        String phone = registerUser();
        MainAct main = mineTab();
        // Logged out, the Mine tab shows the login prompt layout.
        assertTrue(shown(main, R.id.nologinedLay));
        assertFalse(shown(main, R.id.loginedLay));
        tap(main, R.id.loginBt);
        LoginAct login = follow(LoginAct.class);
        type(login, R.id.edtUname, phone);
        type(login, R.id.edtUpass, PW);
        click(login, R.id.btnLogin);
        waitUntil("Mine tab logged in", () -> shown(main, R.id.loginedLay) && phone.equals(text(main, R.id.desTv)));
        assertTrue(login.isFinishing());
        assertFalse(shown(main, R.id.nologinedLay));
        assertTrue(shown(main, R.id.loginoutBt));
        // When the server is asked for the current user, the saved token must identify this phone.
        assertEquals(phone, self(PrefsManager.get().getToken()).get("cellNo").getAsString());
    }

    @Test
    public void resetForgottenPassword() {
        String phone = registerUser();
        MainAct main = mineTab();
        tap(main, R.id.loginBt);
        LoginAct login = follow(LoginAct.class);
        click(login, R.id.tvwPassword);
        PwFindAct find = follow(PwFindAct.class);
        // The password fields stay hidden until a code has been sent.
        assertFalse(shown(find, R.id.pwLay));
        type(find, R.id.cellEt, phone);
        click(find, R.id.codebtTv);
        waitToast("验证码发送成功");
        assertTrue(shown(find, R.id.pwLay) && shown(find, R.id.submitbtTv));
        type(find, R.id.codeEt, code(phone));
        type(find, R.id.pw0Et, PW2);
        type(find, R.id.pw1Et, PW2);
        click(find, R.id.submitbtTv);
        waitToast("密码重置成功");
        assertTrue(find.isFinishing());

        type(login, R.id.edtUname, phone);
        type(login, R.id.edtUpass, PW);
        // The old password is now refused with the wrong-credentials toast, and the login screen
        // stays open.
        toastWhileOpen(login, R.id.btnLogin, "用户名或密码错误");
        type(login, R.id.edtUpass, PW2);
        click(login, R.id.btnLogin);
        waitUntil("login with the new password", () -> phone.equals(text(main, R.id.desTv)));
    }

    @Test
    public void changePasswordFromMineTab() {
        String phone = registerUser();
        MainAct main = loggedIn(phone);
        tap(main, R.id.updatePwTv);
        PwUpdateAct upd = follow(PwUpdateAct.class);
        type(upd, R.id.pw0Et, PW);
        type(upd, R.id.pw1Et, PW2);
        type(upd, R.id.pw2Et, PW2);
        click(upd, R.id.saveBt);
        waitToast("密码修改成功");
        assertTrue(upd.isFinishing());
        // Signing in with PW2 directly against the server checks that the change reached it.
        backend("/insecure/signin", null, "{\"c\":\"" + phone + "\",\"p\":\"" + PW2 + "\"}");
    }

    @Test
    public void editProfileFromMineTab() {
        String phone = registerUser();
        MainAct main = loggedIn(phone);
        tap(main, R.id.infoTv);
        UserInfoUpdateAct info = follow(UserInfoUpdateAct.class);
        assertEquals(phone, text(info, R.id.cellTv));
        // A new user starts with sex2Rb checked.
        assertEquals(R.id.sex2Rb, ((RadioGroup) info.findViewById(R.id.sexRg)).getCheckedRadioButtonId());
        type(info, R.id.nickNameEt, "小明同学");
        type(info, R.id.addrEt, "杭州西湖区");
        ((RadioGroup) info.findViewById(R.id.sexRg)).check(R.id.sex1Rb);
        click(info, R.id.saveBt);
        waitToast("修改成功");
        assertTrue(info.isFinishing());
        waitUntil("new name on the Mine tab", () -> "小明同学".equals(text(main, R.id.nameTv)));

        // The pull must replace App.user with a new object, compared by reference, so the name
        // shown afterwards comes from the refetch.
        com.obrelio.mobile.bean.User before = App.get().user;
        pull(main);
        waitUntil("user refetched by self", () -> App.get().user != before && "小明同学".equals(text(main, R.id.nameTv)));
        tap(main, R.id.infoTv);
        UserInfoUpdateAct again = follow(UserInfoUpdateAct.class);
        // The reopened form is filled from the refetched user.
        assertEquals("小明同学", text(again, R.id.nickNameEt));
        assertEquals("杭州西湖区", text(again, R.id.addrEt));
        assertEquals(R.id.sex1Rb, ((RadioGroup) again.findViewById(R.id.sexRg)).getCheckedRadioButtonId());
    }

    @Test
    public void changeHeadImageFromMineTab() throws Exception {
        String phone = registerUser();
        MainAct main = loggedIn(phone);
        // Tapping the logged-in header opens HeadIconAct.
        tap(main, R.id.loginedLay);
        HeadIconAct head = follow(HeadIconAct.class);
        click(head, R.id.bt1);
        // The picker Intent is kept so that receiveResult answers that same request, with its
        // request code.
        Intent pick = shadowOf(head).getNextStartedActivityForResult().intent;
        File png = File.createTempFile("head", ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // A small solid 8x8 PNG written to a temp file is the picked image.
            android.graphics.Bitmap bm = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888);
            bm.eraseColor(0xff3366cc);
            bm.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        // This result runs HeadIconAct's pick handling: display, scaled load, JPEG save and
        // upload.
        shadowOf(head).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        waitToast("头像已更新");
        assertTrue(head.isFinishing());
        String url = App.get().user.image.filePath;
        // The new URL points into StubServer's /files/ path, and the server's user record holds
        // the same URL.
        assertTrue(url, url.startsWith(StubServer.BASE_URL + "/files/"));
        assertEquals(url, self(PrefsManager.get().getToken()).getAsJsonObject("image").get("filePath").getAsString());
        ImageView headIv = mine(main).findViewById(R.id.headIv);
        // Waits until the Mine tab's head view holds a bitmap that ImageLoader cached for the new
        // URL, which rules out a placeholder or the old image.
        waitUntil("Mine tab showing " + url, () -> headIv.getDrawable() instanceof BitmapDrawable
                && MemoryCacheUtils.findCachedBitmapsForImageUri(url, ImageLoader.getInstance().getMemoryCache())
                .contains(((BitmapDrawable) headIv.getDrawable()).getBitmap()));
    }

    @Test
    public void mineTabShowsUserAndRefetchesOnPull() {
        String phone = registerUser();
        String other = registerUser();
        MainAct main = loggedIn(phone);
        assertEquals("用户" + phone.substring(7), text(main, R.id.nameTv));
        // There are no unread notices yet, so the count badge is hidden.
        assertFalse(shown(main, R.id.sysmsgNoTv));
        long myId = self(tokenOf(phone)).get("id").getAsLong();
        // The other user sends a friend application to this user, which is the notice the pull
        // should count.
        backend("/friend/apply?id=" + myId + "&content=hi", tokenOf(other), null);
        pull(main);
        // After the refetch the badge shows the count with the unit 条.
        waitUntil("unread notice count", () -> shown(main, R.id.sysmsgNoTv) && "1条".equals(text(main, R.id.sysmsgNoTv)));
    }

    @Test
    public void mineTabRowsOpenTheirScreensOrAskForLogin() {
        MainAct main = mineTab();
        int[] rows = {R.id.infoTv, R.id.updatePwTv, R.id.publishedTv, R.id.canyuTv, R.id.answeredTv,
                R.id.commentedTv, R.id.mycircleTv, R.id.myfriendTv, R.id.sysmsgTv, R.id.feedbackTv};
        // Logged out, every row shows the not-logged-in toast and starts nothing.
        for (int row : rows) {
            ShadowToast.reset();
            tap(main, row);
            waitToast("当前未登录");
            // getNextStartedActivity removes what it returns, so each check sees only the Intent
            // from its own tap.
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        }
        login(registerUser());
        // Names line up with rows by index. The null for mycircleTv means that row starts no
        // activity even when logged in.
        String[] screens = {"UserInfoUpdateAct", "PwUpdateAct", "MyPublishedAct", "MyCanyuAct", "MyRespondedAct",
                "MyCommentedAct", null, "MyFirendsAct", "MySysMsgAct", "FeedbackAct"};
        for (int i = 0; i < rows.length; i++) {
            tap(main, rows[i]);
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (screens[i] == null) {
                assertNull(started);
            } else {
                assertEquals("com.obrelio.mobile.ui." + screens[i], started.getComponent().getClassName());
            }
        }
    }

    @Test
    public void logoutFromMineTab() {
        String phone = registerUser();
        MainAct main = loggedIn(phone);
        tap(main, R.id.loginoutBt);
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button confirms the logout.
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // Logging out clears the token to an empty string, clears App.user and swaps the layouts
        // back.
        assertTrue(PrefsManager.get().getToken().isEmpty());
        assertNull(App.get().user);
        assertTrue(shown(main, R.id.nologinedLay));
        assertFalse(shown(main, R.id.loginedLay) || shown(main, R.id.loginoutBt));
        // a refetch of self now goes without a token: the stand-in answers 2561 and the app asks for a login
        pull(main);
        follow(LoginAct.class);
        assertNull(App.get().user);
    }

    @Test
    public void feedbackFromMineTab() throws Exception {
        String phone = registerUser();
        MainAct main = loggedIn(phone);
        tap(main, R.id.feedbackTv);
        FeedbackAct fb = follow(FeedbackAct.class);
        EditText cell = fb.findViewById(R.id.cellEt);
        // For a logged-in user the phone field is prefilled and locked.
        assertEquals(phone, cell.getText().toString());
        assertFalse(cell.isEnabled());
        type(fb, R.id.contentEt, "希望增加夜间模式");
        click(fb, R.id.submitBt);
        waitToast("提交成功，感谢您的反馈");
        assertTrue(fb.isFinishing());
        // The last stored row is this submission, and its consumerId must be the user's id.
        JsonObject row = feedbacks().get(feedbacks().size() - 1);
        assertEquals(phone, row.get("phone").getAsString());
        assertEquals("希望增加夜间模式", row.get("content").getAsString());
        assertEquals(self(tokenOf(phone)).get("id").getAsLong(), row.get("consumerId").getAsLong());
    }

    // ------------------------------------------------------------------ the screens' checks
    @Test
    public void registerRefusals() {
        RegisterAct reg = Robolectric.buildActivity(RegisterAct.class).setup().get();
        toastWhileOpen(reg, R.id.getVcodeBt, "请填写手机号");
        toastWhileOpen(reg, R.id.btnRegister, "请填写手机号");
        // Eleven digits, yet refused by the format check.
        type(reg, R.id.edtUname, "12345678901");
        toastWhileOpen(reg, R.id.getVcodeBt, "请填写正确的手机号");
        toastWhileOpen(reg, R.id.btnRegister, "请填写正确的手机号");
        String taken = registerUser();
        type(reg, R.id.edtUname, taken);
        // A taken phone is refused before any code is sent, so the button stays enabled with no
        // countdown.
        toastWhileOpen(reg, R.id.getVcodeBt, "该手机号已注册");
        assertTrue(((Button) reg.findViewById(R.id.getVcodeBt)).isEnabled());
        String phone = newPhone();
        type(reg, R.id.edtUname, phone);
        type(reg, R.id.edtUpass, PW);
        // With only the first password field filled, the empty confirm field gives the
        // empty-password toast.
        toastWhileOpen(reg, R.id.btnRegister, "密码不能为空");
        type(reg, R.id.edtUpass, "abc");
        type(reg, R.id.edtAgainUpass, "abc");
        // abc fails the rule of 6 to 16 letters and digits.
        toastWhileOpen(reg, R.id.btnRegister, "密码必须为6~16位,字母和数字的组合");
        type(reg, R.id.edtUpass, PW);
        type(reg, R.id.edtAgainUpass, PW2);
        toastWhileOpen(reg, R.id.btnRegister, "两次密码输入不一致");
        type(reg, R.id.edtAgainUpass, PW);
        toastWhileOpen(reg, R.id.btnRegister, "验证码不能为空");
        click(reg, R.id.getVcodeBt);
        waitToast("验证码发送成功");
        // Picks a code that is sure to differ from the sent one: 111111 if 000000 was sent,
        // otherwise 000000.
        type(reg, R.id.edtRegCode, code(phone).equals("000000") ? "111111" : "000000");
        toastWhileOpen(reg, R.id.btnRegister, "验证码错误");
    }

    @Test
    public void loginRefusals() {
        String phone = registerUser();
        MainAct main = mineTab();
        tap(main, R.id.loginBt);
        LoginAct login = follow(LoginAct.class);
        toastWhileOpen(login, R.id.btnLogin, "请填写手机号");
        type(login, R.id.edtUname, phone);
        toastWhileOpen(login, R.id.btnLogin, "密码不能为空");
        type(login, R.id.edtUpass, PW2);
        // A wrong password and an unknown phone get the same toast.
        toastWhileOpen(login, R.id.btnLogin, "用户名或密码错误");
        type(login, R.id.edtUname, newPhone());
        type(login, R.id.edtUpass, PW);
        toastWhileOpen(login, R.id.btnLogin, "用户名或密码错误");
        // Refused logins save no token and no user, and leave the Mine tab logged out.
        assertTrue(PrefsManager.get().getToken().isEmpty());
        assertNull(App.get().user);
        assertTrue(shown(main, R.id.nologinedLay));
    }

    @Test
    public void pwFindRefusals() {
        PwFindAct find = Robolectric.buildActivity(PwFindAct.class).setup().get();
        // Seven digits fail the format check.
        type(find, R.id.cellEt, "1380000");
        toastWhileOpen(find, R.id.codebtTv, "请输入正确的手机号码");
        type(find, R.id.cellEt, newPhone());
        toastWhileOpen(find, R.id.codebtTv, "该手机号未注册");
        // An unregistered phone gets no code, so the password fields stay hidden.
        assertFalse(shown(find, R.id.pwLay));
        String phone = registerUser();
        type(find, R.id.cellEt, phone);
        click(find, R.id.codebtTv);
        waitToast("验证码发送成功");
        String code = code(phone);
        toastWhileOpen(find, R.id.submitbtTv, "请输入验证码");
        // A wrong code passes the local checks, which move on to the password fields; only the
        // server refuses it, at the end.
        type(find, R.id.codeEt, code.equals("000000") ? "111111" : "000000");
        toastWhileOpen(find, R.id.submitbtTv, "请输入密码");
        type(find, R.id.pw0Et, PW2);
        type(find, R.id.pw1Et, PW);
        toastWhileOpen(find, R.id.submitbtTv, "密码不一致");
        // ab_12 fails the format check.
        type(find, R.id.pw0Et, "ab_12");
        type(find, R.id.pw1Et, "ab_12");
        toastWhileOpen(find, R.id.submitbtTv, "请输入正确的密码格式");
        type(find, R.id.pw0Et, PW2);
        type(find, R.id.pw1Et, PW2);
        toastWhileOpen(find, R.id.submitbtTv, "验证码错误");
        tokenOf(phone); // the old password still signs in
    }

    @Test
    public void pwUpdateRefusals() {
        String phone = registerUser();
        MainAct main = loggedIn(phone);
        tap(main, R.id.updatePwTv);
        PwUpdateAct upd = follow(PwUpdateAct.class);
        // The checks run in this order: old password, new, confirm, format, match, and only then
        // the server. The server refuses PW2 as the old password because the account still has PW.
        toastWhileOpen(upd, R.id.saveBt, "请输入原密码");
        type(upd, R.id.pw0Et, PW2);
        toastWhileOpen(upd, R.id.saveBt, "请输入新密码");
        type(upd, R.id.pw1Et, "abc");
        toastWhileOpen(upd, R.id.saveBt, "请确认新密码");
        type(upd, R.id.pw2Et, "abc");
        toastWhileOpen(upd, R.id.saveBt, "请输入正确的密码格式");
        type(upd, R.id.pw1Et, PW2);
        toastWhileOpen(upd, R.id.saveBt, "密码不一致");
        type(upd, R.id.pw2Et, PW2);
        toastWhileOpen(upd, R.id.saveBt, "原密码错误");
        tokenOf(phone); // unchanged
    }

    @Test
    public void userInfoLengthChecks() {
        String phone = registerUser();
        MainAct main = loggedIn(phone);
        tap(main, R.id.infoTv);
        UserInfoUpdateAct info = follow(UserInfoUpdateAct.class);
        type(info, R.id.nickNameEt, "");
        toastWhileOpen(info, R.id.saveBt, "昵称不能为空");
        // Nine characters is one over the limit of 8, while the eight on the next line pass.
        type(info, R.id.nickNameEt, "一二三四五六七八九");
        toastWhileOpen(info, R.id.saveBt, "昵称不能超过8个字");
        type(info, R.id.nickNameEt, "一二三四五六七八");
        // A single space counts as empty, so the address is trimmed before the check.
        type(info, R.id.addrEt, " ");
        toastWhileOpen(info, R.id.saveBt, "地址不能为空");
        // 26 characters, one over the limit of 25.
        type(info, R.id.addrEt, "一二三四五六七八九十一二三四五六七八九十一二三四五六");
        toastWhileOpen(info, R.id.saveBt, "地址不能超过25个字");
        // The server nickname is still the default, so none of the refused saves was sent.
        assertEquals("用户" + phone.substring(7), self(tokenOf(phone)).get("nickName").getAsString());
    }

    @Test
    public void feedbackChecks() throws Exception {
        int before = feedbacks().size();
        FeedbackAct fb = Robolectric.buildActivity(FeedbackAct.class).setup().get();
        assertTrue(fb.findViewById(R.id.cellEt).isEnabled());
        toastWhileOpen(fb, R.id.submitBt, "手机号码不能为空");
        type(fb, R.id.cellEt, "1234");
        toastWhileOpen(fb, R.id.submitBt, "手机号码格式不正确");
        type(fb, R.id.cellEt, newPhone());
        toastWhileOpen(fb, R.id.submitBt, "内容不能为空");
        // Settling lets any request that was sent arrive, so an unchanged count shows that none
        // was sent.
        settle();
        assertEquals(before, feedbacks().size());
    }
}
