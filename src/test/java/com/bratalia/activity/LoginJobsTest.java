/*
 * Drives login, profile-name editing and logout end to end through the real screens and
 * UserManager, against the local test server that `TestServer.start()` brings up before each test.
 * Every check reads the shared personal info through `me()`, so the state a screen or callback
 * leaves there is what the asserts see. `login` is a helper that the personal-screen tests also
 * import, so they can start from a logged-in account without the UI. Each test begins logged out,
 * because `setUp` clears the session after starting the server.
 */
package com.bratalia.activity;

import static com.bratalia.activity.ShelfUi.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.bratalia.R;
import com.bratalia.TestServer;
import com.bratalia.control.UserManager;
import com.bratalia.modal.PersonalInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicReference;

/** Login, profile name and logout, through the screens and the stand-in server's test account. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

    /**
     * Reads the personal info afresh on each call, so an assert sees whatever the last login,
     * refresh or logout left in UserManager.
     */
    static PersonalInfo me() {
        return UserManager.getInstance().getPersonalInfo();
    }

    /** Logs in through UserManager (the step LoginActivity takes once the SMS code checks). */
    static String login(String phone, String code) throws InterruptedException {
        // Stays null until a callback fires, so the wait below has a clear "answered" signal; the
        // atomic holder lets a callback on another thread hand over its value.
        AtomicReference<String> out = new AtomicReference<>();
        UserManager.getInstance().login(phone, code, new UserManager.RefreshCallback() {
            public void onSuccess() { out.set("ok"); }
            // Returns the result code's enum name, so callers compare strings such as "SERVER_ERR"
            // against "ok".
            public void onError(UserManager.ResultCode c) { out.set(c.name()); }
        });
        waitFor("login reply", () -> out.get() != null);
        return out.get();
    }

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        // Clears any session a previous test left behind, so every test starts from the logged-out
        // state that the tab's "未登录" check expects.
        me().logout();
    }

    @Test
    public void loginFromPersonalTab() throws Exception {
        // A bare FragmentActivity hosts the personal tab, so the tab can be tested without the
        // app's main screen.
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        PersonalFragmentV2 tab = new PersonalFragmentV2();
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commit();
        // Runs the commit at once, so `tab.getView()` exists on the next line.
        host.get().getSupportFragmentManager().executePendingTransactions();
        TextView name = (TextView) tab.getView().findViewById(R.id.text_view_name);
        assertEquals("未登录", name.getText().toString());

        ((ViewGroup) tab.getView().findViewById(R.id.layout_personal_info)).getChildAt(0).performClick();
        // Robolectric only records the started Intent, so the login screen is built by hand from
        // it below.
        Intent intent = shadowOf(host.get()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        ((EditText) login.findViewById(R.id.edit_phone)).setText("13800000000");
        // a mistyped code first: refused silently, and the next answer logs in only with the new code
        ((EditText) login.findViewById(R.id.edit_verification)).setText("000000");
        login.findViewById(R.id.btn_login).performClick();
        // A refused code leaves no state to poll, so the test waits a fixed 1.5 s for the first
        // reply before checking that the screen is still open.
        long answered = System.currentTimeMillis() + 1500;
        waitFor("first answer", () -> System.currentTimeMillis() > answered);
        assertFalse(login.isFinishing());
        ((EditText) login.findViewById(R.id.edit_verification)).setText("123456");
        login.findViewById(R.id.btn_login).performClick();
        waitFor("login screen closes", login::isFinishing);

        assertTrue(me().isLogin());
        assertEquals("13800000000", me().getPhone());
        assertEquals("测试书友", me().getUserName());
        // the daily login task and the member info (MessageThread INIT_PERSONAL_INFO)
        waitFor("daily login reward", () -> me().getExperience() >= 20);
        assertFalse(org.robolectric.shadows.ShadowToast.showedToast(login.getString(R.string.login_fail)));

        // Pausing and resuming the host makes the tab reread the profile, which updates the name
        // and shows the cache row.
        host.pause().resume();
        assertEquals("测试书友", name.getText().toString());
        assertEquals(View.VISIBLE, tab.getView().findViewById(R.id.line_cache).getVisibility());
    }

    @Test
    public void nothingIsGrantedWithoutTheServer() throws Exception {
        // a wrong code: the SMS service refuses it and the screen stays open, logged out
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.edit_phone)).setText("13800000000");
        ((EditText) login.findViewById(R.id.edit_verification)).setText("654321");
        // The click is asynchronous; nothing is awaited before the next click.
        login.findViewById(R.id.btn_login).performClick();
        // a second, empty-code click shows the code hint; the refused code has come back by now
        ((EditText) login.findViewById(R.id.edit_verification)).setText("");
        login.findViewById(R.id.btn_login).performClick();
        assertFalse(login.isFinishing());
        assertFalse(me().isLogin());
        // the app's own login refuses a wrong code or an unknown phone by itself
        assertEquals("SERVER_ERR", login("13800000000", "654321"));
        assertEquals("SERVER_ERR", login("13900000000", "123456"));
        assertFalse(me().isLogin());
        assertEquals("ok", login("13800000000", "123456"));
        assertTrue(me().isLogin());
    }

    @Test
    public void nameSaveAndLogout() throws Exception {
        assertEquals("ok", login("13800000000", "123456"));
        PersonalInfoActivity info = Robolectric.buildActivity(PersonalInfoActivity.class).setup().get();
        info.findViewById(R.id.layout_personal_name).performClick();
        Intent edit = shadowOf(info).getNextStartedActivity();
        assertEquals(EditorActivity.class.getName(), edit.getComponent().getClassName());
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, edit).setup().get();
        ((EditText) editor.findViewById(R.id.edit_text_content)).setText("山中读者");
        editor.findViewById(R.id.text_view_save).performClick();
        assertTrue(editor.isFinishing());
        Intent result = shadowOf(editor).getResultIntent();
        // Hands the editor's result to the info screen as `startActivityForResult` would, with 200
        // as the request code and RESULT_OK.
        info.onActivityResult(200, android.app.Activity.RESULT_OK, result);
        waitFor("name saved", () -> "山中读者".equals(me().getNickName()));
        assertEquals("山中读者", ((TextView) info.findViewById(R.id.text_view_personal_name)).getText().toString());
        // the server keeps it: a new login brings the saved name back
        me().setNickName("");
        assertEquals("ok", login("13800000000", "123456"));
        assertEquals("山中读者", me().getNickName());

        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        View logout = settings.findViewById(R.id.view_logout);
        assertEquals(View.VISIBLE, logout.getVisibility());
        logout.performClick();
        // The dialog's `button2` confirms the logout here; the three asserts after it check the
        // session, the stored value and the hidden row.
        ShadowDialog.getLatestDialog().findViewById(R.id.button2).performClick();
        assertFalse(me().isLogin());
        assertEquals("", me().getQ());
        assertEquals(View.GONE, logout.getVisibility());
    }
}
