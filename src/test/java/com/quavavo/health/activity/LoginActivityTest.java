/*
 * Tests sign-in against the StandInServer rule: password and SMS-code login, the start-up decision
 * made from a stored token, token refresh and sign-out, and push-id registration. The static
 * helpers open, signIn, nextScreen and name are also imported by the other activity tests. Token
 * expiry is simulated on both sides: the app's stored start time is moved back, and the server
 * clock is moved forward by the same lifetime. nextScreen consumes started intents, so each call
 * moves on to the next screen opened.
 */
package com.quavavo.health.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.EditText;

import com.quavavo.health.MyApplication;
import com.quavavo.health.R;
import com.quavavo.health.StandInServer;
import com.quavavo.health.fragment.OutpatientFragment;
import com.quavavo.health.util.SPUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;

import cn.jpush.android.api.JPushInterface;

import static com.quavavo.health.StandInServer.PASSWORD;
import static com.quavavo.health.StandInServer.USER;
import static com.quavavo.health.StandInServer.idleUntil;
import static com.quavavo.health.StandInServer.idleUntilAnswered;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * Token lifetime in seconds; it is used as seconds for the server clock and multiplied by 1000
     * for the app's start time in milliseconds.
     */
    private static final long TOKEN_LIFE = 7200;

    @Rule
    public StandInServer s = new StandInServer();

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Each call builds a new LoginActivity, which then decides from the stored token whether to
     * show the form or move on.
     */
    static LoginActivity open() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /** Fills the form and taps login, the privacy box ticked. */
    static void signIn(LoginActivity login, String user, String password) {
        ((EditText) login.findViewById(R.id.phone)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        // performClick toggles the box, so it is clicked only when unchecked; otherwise a second
        // signIn on the same screen would untick it.
        CheckBox agree = login.findViewById(R.id.ck);
        if (!agree.isChecked()) {
            agree.performClick();
        }
        login.findViewById(R.id.login).performClick();
    }

    /** The next screen of the app that it opens, once it has (the system's permission screen is passed over). */
    static Intent nextScreen(Activity activity) throws InterruptedException {
        // Intents without a component are consumed and skipped, and the wait keeps going until an
        // intent that names a class is next.
        idleUntil(() -> {
            Intent next = shadowOf(activity).peekNextStartedActivity();
            if (next != null && next.getComponent() == null) {
                shadowOf(activity).getNextStartedActivity();
                return false;
            }
            return next != null;
        });
        // That intent is taken off the queue, so a later call returns the screen started after it.
        return shadowOf(activity).getNextStartedActivity();
    }

    static String name(Intent intent) {
        return intent.getComponent().getClassName();
    }

    @Test
    public void passwordLoginShowsTheServersRefusalThenStoresTokensAndOpensTheTabs() throws Exception {
        LoginActivity login = open();
        // A wrong password leaves the stored access token empty, and the server's message is shown
        // as a toast.
        signIn(login, USER, "wrong");
        idleUntilAnswered();
        assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
        assertEquals("", SPUtil.getInstance(app).getAccessToken());

        signIn(login, USER, PASSWORD);
        Intent intent = nextScreen(login);
        assertEquals(MainActivity.class.getName(), name(intent));
        // The stored token carries the "bearer " prefix.
        assertTrue(SPUtil.getInstance(app).getAccessToken().startsWith("bearer "));
        assertTrue(login.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        TabLayout tabs = main.findViewById(R.id.mainTabs);
        // The main screen has five tabs and opens on tab 0, with the outpatient list in its
        // container.
        assertEquals(5, tabs.getTabCount());
        assertEquals(0, tabs.getSelectedTabPosition());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.mainContainer) instanceof OutpatientFragment);
    }

    @Test
    public void smsCodeIsAskedForAValidPhoneOnlyAndSignsIn() throws Exception {
        // The controller is kept so the screen can be destroyed at the end of the test.
        ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = screen.get();
        login.findViewById(R.id.codeLogin).performClick();
        EditText phone = login.findViewById(R.id.phone);
        // A ten-digit number fails the format check before any request is made, so the server
        // records no code for it.
        phone.setText("1381234567");
        login.findViewById(R.id.getVeryCode).performClick();
        assertEquals(login.getString(R.string.wrongPhoneFormat), ShadowToast.getTextOfLatestToast());
        assertNull(s.server.lastSmsCode("1381234567"));

        // a code typed but never asked for goes out without a key, and the server's refusal shows
        signIn(login, USER, "123456");
        idleUntilAnswered();
        assertEquals("验证码已失效，请重新获取", ShadowToast.getTextOfLatestToast());

        // With an eleven-digit account number, the code request goes through, and its code is read
        // back from the server.
        phone.setText(USER);
        login.findViewById(R.id.getVeryCode).performClick();
        idleUntilAnswered();
        signIn(login, USER, s.server.lastSmsCode(USER));

        assertEquals(MainActivity.class.getName(), name(nextScreen(login)));
        assertTrue(SPUtil.getInstance(app).getAccessToken().startsWith("bearer "));
        // the finished screen is destroyed, as on a device, which ends its resend countdown: its
        // timer would otherwise go on updating the screen while later tests set up
        screen.pause().stop().destroy();
    }

    @Test
    public void storedTokenGoesStraightInExpiredIsRefreshedRefusedRefreshShowsTheForm() throws Exception {
        // With a token stored, opening the login screen goes straight to the main screen without
        // showing the form.
        SPUtil sp = SPUtil.getInstance(app);
        s.signIn(app);
        LoginActivity login = open();
        assertEquals(MainActivity.class.getName(), name(nextScreen(login)));
        assertNull(login.findViewById(R.id.login));

        String old = sp.getAccessToken();
        // Moving the start time back by 7200 * 1000 ms and the server forward by 7200 s makes both
        // sides treat the token as expired, so the app refreshes it and gets a different one.
        sp.setStartTime(System.currentTimeMillis() - TOKEN_LIFE * 1000);
        s.server.skipTime(TOKEN_LIFE);
        login = open();
        assertEquals(MainActivity.class.getName(), name(nextScreen(login)));
        assertNotEquals(old, sp.getAccessToken());

        // The refresh token has run out too (30 days).
        sp.setStartTime(System.currentTimeMillis() - TOKEN_LIFE * 1000);
        // A further 30 * 24 * 3600 = 2,592,000 seconds also puts the refresh token out of date, so
        // the refresh is refused.
        s.server.skipTime(30 * 24 * 3600);
        login = open();
        idleUntilAnswered();
        // After the refusal, the form is shown, no screen is started and the stored token is
        // cleared.
        assertNotNull(login.findViewById(R.id.login));
        assertNull(shadowOf(login).peekNextStartedActivity());
        assertEquals("", sp.getAccessToken());
    }

    /** Offline with an expired token, the refresh can't be made: the form is shown to sign in with. */
    @Test
    public void expiredTokenWithTheServerOutOfReachShowsTheForm() throws Exception {
        s.signIn(app);
        SPUtil.getInstance(app).setStartTime(System.currentTimeMillis() - TOKEN_LIFE * 1000);
        int closedPort;
        // Binding port 0 gets a free port, and the try block closes the socket, so connecting to
        // that port fails.
        try (ServerSocket free = new ServerSocket(0)) {
            closedPort = free.getLocalPort();
        }
        // The property is set before open(), so the login screen's refresh request is aimed at the
        // closed port.
        System.setProperty(MyApplication.SERVER_PROPERTY, "http://127.0.0.1:" + closedPort);
        LoginActivity login = open();
        idleUntil(() -> login.findViewById(R.id.login) != null);
        assertNull(shadowOf(login).peekNextStartedActivity());
    }

    @Test
    public void tokenRefusedInUseIsRefreshedOnceAndRetriedThenSignsOut() throws Exception {
        SPUtil sp = SPUtil.getInstance(app);
        s.signIn(app);
        String old = sp.getAccessToken();
        // Only the server clock moves here, so the app still sends its token and the server
        // refuses it while it is in use.
        s.server.skipTime(TOKEN_LIFE);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleUntilAnswered();
        // Loading the main screen refreshed the token, and the retried request filled the three
        // seeded cases.
        assertNotEquals(old, sp.getAccessToken());
        RecyclerView cases = main.findViewById(R.id.recyclerView);
        assertEquals(3, cases.getAdapter().getItemCount());

        // After a second lifetime passes, selecting the detect tab ends in the login screen, with
        // the main screen finishing and the token cleared.
        s.server.skipTime(TOKEN_LIFE);
        ((TabLayout) main.findViewById(R.id.mainTabs)).getTabAt(MainActivity.TAB_DETECT).select();
        assertEquals(LoginActivity.class.getName(), name(nextScreen(main)));
        assertTrue(main.isFinishing());
        assertEquals("", sp.getAccessToken());
    }

    @Test
    public void signInRegistersThePushIdWithTheServer() throws Exception {
        LoginActivity login = open();
        signIn(login, USER, PASSWORD);
        idleUntilAnswered();

        // The server's record for the push registration id shows the device was registered at
        // sign-in, with deviceType DEVICE_OTHER.
        String device = s.server.registeredDevice(JPushInterface.getRegistrationID(app));
        assertNotNull(device);
        assertTrue(device.contains("\"deviceType\":\"DEVICE_OTHER\""));
    }
}
