/*
 * Checks the forced password change: a doctor whose initial password must be changed is sent to
 * the change screen instead of the main screen. After the change succeeds, the same login screen
 * signs in with the new password and opens the main screen.
 */
package com.quavavo.health.activity;

import android.content.Intent;
import android.widget.EditText;

import com.quavavo.health.R;
import com.quavavo.health.StandInServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.quavavo.health.StandInServer.PASSWORD;
import static com.quavavo.health.StandInServer.idleUntil;
import static com.quavavo.health.activity.LoginActivityTest.name;
import static com.quavavo.health.activity.LoginActivityTest.nextScreen;
import static com.quavavo.health.activity.LoginActivityTest.open;
import static com.quavavo.health.activity.LoginActivityTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class ModifyPasswordActivityTest {
    /** The seed doctor who must change the initial password (isUpdate 0). */
    private static final String NEW_DOCTOR = "13812340000";

    @Rule
    public StandInServer s = new StandInServer();

    @Test
    public void forcedPasswordChangeThenSignInWithTheNewPassword() throws Exception {
        LoginActivity login = open();
        signIn(login, NEW_DOCTOR, PASSWORD);
        Intent intent = nextScreen(login);
        assertEquals(ModifyPasswordActivity.class.getName(), name(intent));
        // The login screen stays open under the change screen, so it is reused for the second
        // sign-in.
        assertFalse(login.isFinishing());

        ModifyPasswordActivity modify = Robolectric.buildActivity(ModifyPasswordActivity.class, intent).setup().get();
        ((EditText) modify.findViewById(R.id.oldPassword)).setText(PASSWORD);
        ((EditText) modify.findViewById(R.id.newPassword)).setText("654321");
        ((EditText) modify.findViewById(R.id.confirmPassword)).setText("654321");
        modify.findViewById(R.id.commit).performClick();
        // The screen finishes only after the server accepts the change, and then shows the
        // passwordModified toast.
        idleUntil(modify::isFinishing);
        assertEquals(modify.getString(R.string.passwordModified), ShadowToast.getTextOfLatestToast());

        // The new password is what now signs in, which shows the change was stored on the server.
        signIn(login, NEW_DOCTOR, "654321");
        assertEquals(MainActivity.class.getName(), name(nextScreen(login)));
    }
}
