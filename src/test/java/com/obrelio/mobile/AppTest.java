/*
 * Robolectric tests extend this class to drive the app's activities against a local backend, which
 * StubServer starts before each test class. Tests create accounts and data by calling the backend
 * directly with backend(). They then drive the screens through startMain, login, follow, type and
 * click. The HTTP answers arrive on real background threads while Robolectric's main looper stays
 * paused. So the helpers keep idling the main looper (waitUntil, settle) until the callbacks
 * posted back to it have run. drain does the same after every test, so late answers land before
 * the next test's app starts.
 */
package com.obrelio.mobile;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obrelio.mobile.core.HttpTask;
import com.obrelio.mobile.core.PrefsManager;
import com.obrelio.mobile.ui.LoginAct;
import com.obrelio.mobile.ui.MainAct;
import com.obrelio.stubs.server.StubServer;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** Runs the app under Robolectric against the backend stand-in (stubs/server), started once per JVM. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Seeded from the clock so that runs against a backend that outlives one run are likely to
     * pick new phone numbers. It is shared by all subclasses and incremented atomically. Example:
     * a seed of 4242 makes the first newPhone() return "13800004243".
     */
    private static final AtomicInteger PHONES = new AtomicInteger((int) (System.nanoTime() % 100000));
    /**
     * The password every test user gets. registerUser, tokenOf, login and the dissolve test all
     * depend on this single value.
     */
    protected static final String PW = "abc12345";

    @BeforeClass
    public static void startBackend() {
        // Runs before any test of each subclass, so the backend is up before the first backend()
        // call or activity start.
        StubServer.ensureStarted();
    }

    /** Lets the calls a test leaves in flight answer before the next test's app starts. */
    @After
    public void drain() {
        settle();
    }

    /** Runs the main looper until cond holds; the HTTP calls answer on other threads meanwhile. */
    protected static void waitUntil(String what, BooleanSupplier cond) {
        // The deadline uses the wall clock, not Robolectric's clock, because the answers come from
        // real threads.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // idleFor also advances the paused looper's clock by 20 ms, so postDelayed work moves
            // forward while the test waits.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // The condition is checked after idling, so callbacks delivered in this round already
            // count.
            if (cond.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                // The sleep gives the network threads real time to answer between rounds.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Lets the calls in flight answer (for when nothing visible is awaited). */
    protected static void settle() {
        // There is no condition to stop on, so this always spends the whole 400 ms, even when
        // nothing is pending.
        long end = System.currentTimeMillis() + 400;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected static String newPhone() {
        // "%08d" zero-pads the counter, and the modulo keeps it to eight digits. That gives 11
        // characters starting with 138, e.g. counter 4243 gives "13800004243".
        return String.format("138%08d", PHONES.incrementAndGet() % 100000000);
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Waits for the toast text. */
    protected static void waitToast(String text) {
        // Only the latest toast is compared. A matching toast left over from an earlier action
        // satisfies the wait at once.
        waitUntil("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    protected static MainAct startMain() {
        // setup() takes the activity through create, start and resume. settle() then lets the
        // calls made at startup answer.
        MainAct main = Robolectric.buildActivity(MainAct.class).setup().get();
        settle();
        return main;
    }

    /** Builds the activity that the app asked for last, as the host would start it. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T follow(Class<T> cls) {
        // A one-element array, because the lambda cannot assign a local variable.
        Intent[] found = new Intent[1];
        waitUntil("start of " + cls.getSimpleName(), () -> {
            Intent i;
            // getNextStartedActivity pops the recorded intents in order. Intents that don't match
            // are consumed and lost to any later follow.
            while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                // Implicit intents have no component, so they are skipped.
                if (i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        // Robolectric does not launch the requested activity itself. It is built here from the
        // matched intent so that its extras reach it.
        T act = Robolectric.buildActivity(cls, found[0]).setup().get();
        settle();
        return act;
    }

    protected static void type(Activity act, int id, String text) {
        ((EditText) act.findViewById(id)).setText(text);
    }

    protected static void click(Activity act, int id) {
        View v = act.findViewById(id);
        assertNotNull("view " + id, v);
        v.performClick();
        // idle() runs only the tasks due now and doesn't advance the clock. Work the click posts
        // synchronously has taken effect when this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A theme grid's row view handed on to another theme shows that theme's state (theme 1 checked). */
    protected static void themeRowReused(Activity act) {
        // Precondition: theme 1 is checked and the grid has at least three items. Row 1's view is
        // handed to getView as the view to reuse, first for position 2 (must come back unchecked),
        // then for position 1 (must be checked again).
        GridView g = act.findViewById(R.id.typeGrid);
        View v = g.getChildAt(1);
        assertFalse(((CompoundButton) g.getAdapter().getView(2, v, g)).isChecked());
        assertTrue(((CompoundButton) g.getAdapter().getView(1, v, g)).isChecked());
    }

    /** Registers a user straight at the stand-in (as another phone would) and returns the phone. */
    protected static String registerUser() {
        String phone = newPhone();
        // Asks the backend to send a code for the phone; lastSmsCode then reads back the code the
        // server recorded, so registration needs no real SMS.
        backend("/insecure/sms/verify_code", null, "{\"c\":\"" + phone + "\",\"t\":0}");
        backend("/insecure/register", null, "{\"c\":\"" + phone + "\",\"v\":\"" + StubServer.lastSmsCode(phone)
                + "\",\"p\":\"" + PW + "\"}");
        return phone;
    }

    /** The token of a user, for calls that other users make straight at the stand-in. */
    protected static String tokenOf(String phone) {
        // The sign-in answer carries the token in its "m" field.
        return backend("/insecure/signin", null, "{\"c\":\"" + phone + "\",\"p\":\"" + PW + "\"}").get("m").getAsString();
    }

    /** Logs in through LoginAct from the running MainAct and waits for the Mine tab's user. */
    protected static void login(String phone) {
        // LoginAct is built directly, not through follow. The wait below reads the App and
        // PrefsManager state it updates.
        LoginAct login = Robolectric.buildActivity(LoginAct.class).setup().get();
        type(login, R.id.edtUname, phone);
        type(login, R.id.edtUpass, PW);
        click(login, R.id.btnLogin);
        // The test waits for both the user and the stored token, so that later app calls run under
        // the new session.
        waitUntil("login of " + phone, () -> App.get().user != null && phone.equals(App.get().user.cellNo)
                && !PrefsManager.get().getToken().isEmpty());
    }

    /** One call straight at the stand-in: POST with a JSON body, or GET when body is null. */
    protected static JsonObject backend(String path, String token, String body) {
        try {
            // HOST_URL is the app's own configured host, so direct calls reach the same server the
            // app uses.
            HttpURLConnection c = (HttpURLConnection) new URL(AppConfig.Urls.HOST_URL + path).openConnection();
            if (token != null) {
                c.setRequestProperty("token", token);
            }
            if (body != null) {
                // A call without a body stays a GET, the default method of HttpURLConnection.
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            // HttpURLConnection throws an IOException from getInputStream on 4xx and 5xx statuses,
            // and that surfaces as a RuntimeException below. Refusals the tests inspect must
            // therefore come back with a normal status and a "c" code.
            try (InputStream in = c.getInputStream()) {
                in.transferTo(buf);
            }
            JsonObject o = JsonParser.parseString(buf.toString(StandardCharsets.UTF_8)).getAsJsonObject();
            // The message holds the whole body, and tests match the server's refusal text against
            // it with endsWith.
            if (o.get("c").getAsInt() != HttpTask.HttpCode.SUCCESSFUL) {
                throw new AssertionError(path + " answered " + o);
            }
            return o;
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }
}
