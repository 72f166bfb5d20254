/*
 * Robolectric tests of what Home does with a stored account. The OTP dialog counts down and copies
 * the code, the token's serial number is shown, an account can be deleted, and Settings shows app
 * values and lets the gateway URL be edited. Each test starts from freshProcess() with one
 * enrolled account and Home opened, through the Steps helpers. Several checks read back from
 * storage, such as the "accts" file or a manager rebuilt from disk, so a result counts only when
 * it has been saved.
 */
package com.telrinia.ooredoo.android.eztoken.activity;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.telrinia.ooredoo.android.eztoken.AppRun;
import com.telrinia.ooredoo.android.eztoken.R;
import com.telrinia.ooredoo.android.eztoken.appdata.AppData;
import com.telrinia.ooredoo.android.eztoken.appdata.EzAccount2;
import com.telrinia.ooredoo.android.eztoken.appdata.EzAccountManager;
import com.telrinia.ooredoo.android.eztoken.widgets.OTPProgressDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.KeyStore;

import static com.telrinia.ooredoo.android.eztoken.activity.Steps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-xxhdpi")
public class HomeJobsTest {

    private Context app;
    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        freshProcess();
        app = RuntimeEnvironment.getApplication();
        enrol();
        home = home();
    }

    @Test
    public void keyShowsRfcOtpWithCountdownAndCopies() throws Exception {
        long before = System.currentTimeMillis();
        tapKey(home);
        // assertOtpShown returns the code it found, and the code appears in the dialog's text in
        // brackets.
        String otp = assertOtpShown(before);
        Dialog d = dialog("[" + otp + "]");
        // The dialog counts the 30 s down in thousandths on its own thread.
        Field count = OTPProgressDialog.class.getDeclaredField("count");
        count.setAccessible(true);
        AppRun.settle(1500);
        int c1 = count.getInt(d);
        AppRun.settle(1000);
        int c2 = count.getInt(d);
        // In thousandths of 30 s, one second is about 33 units, so a rise of more than 15 over the
        // extra second allows for timing slack, and staying below 1000 shows the period has not
        // run out.
        assertTrue(c1 + " then " + c2, c1 > 0 && c2 > c1 + 15 && c2 < 1000);

        // The dialog's button labelled with the code copies it: the dialog closes and the
        // clipboard's first item is the code.
        ok(otp); // Copy
        assertFalse(d.isShowing());
        ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(otp, cm.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void tokenInfoShowsSerialNumber() {
        row(home).findViewById(R.id.rowTxtLayout).performClick();
        AppRun.settle(300);
        waitDialog(app.getString(R.string.account_menu_show_sn));
        dialog(app.getString(R.string.account_menu_show_sn)).findViewById(R.id.tokenInfoBtn).performClick();
        AppRun.settle(300);
        String sn = EzAccountManager.getInstance(app).getAccounts2().first().getAccountSN();
        // The serial is shown in groups of four, e.g. "ABCDEFGHIJKLMNOP" becomes
        // "ABCD-EFGH-IJKL-MNOP"; indices 9 and 14 already count the dashes inserted before them.
        String shown = new StringBuilder(sn).insert(4, "-").insert(9, "-").insert(14, "-").toString();
        waitDialog(app.getString(R.string.token_dialog_sn));
        assertTrue(dialogText(), dialogText().contains("[" + shown + "]"));
    }

    @Test
    public void deletedAccountLeavesListAndStorage() throws Exception {
        home.findViewById(R.id.editBtn).performClick();
        AppRun.settle(300);
        row(home).findViewById(R.id.deleteBtn).performClick();
        ok(app.getString(R.string.remove_account));
        assertTrue(AppRun.until(() -> AppRun.texts(home).contains(app.getString(R.string.btn_add_account))));
        assertFalse(AppRun.texts(home).contains("alice"));
        // The manager singleton is dropped, so the new instance reads only what was saved; zero
        // accounts proves the deletion reached storage.
        Steps.setStatic(EzAccountManager.class, "_instance", null);
        EzAccountManager fresh = EzAccountManager.getInstance(app);
        fresh.loadAccounts();
        assertEquals(0, fresh.getAccounts2().size());
    }

    @Test
    public void settingsShowPushIdVersionAndEditGatewayUrl() {
        home.findViewById(R.id.menuBtn).performClick();
        Intent i = shadowOf(home).getNextStartedActivity();
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class, i).setup().get();
        String shown = AppRun.texts(s);
        // Settings shows each value in brackets: the push ID, the app version and the default
        // gateway URL before any edit.
        assertTrue(shown, shown.contains("[" + AppData.getInstance(app).getPushID() + "]"));
        assertTrue(shown, shown.contains("[1.0.1]"));
        assertTrue(shown, shown.contains("[" + AppData.DEFAULT_GATEWAY_URL + "]"));

        ((View) s.findViewById(R.id.settings_gatewaytitle).getParent()).performClick();
        SetURLActivity u = Robolectric.buildActivity(SetURLActivity.class, shadowOf(s).getNextStartedActivity()).setup().get();
        EditText url = u.findViewById(R.id.gatewayUrlInput);
        url.setText("not a url");
        // saveGatewayURL is called as its click handler with a null view; a value that is not a
        // URL raises the alert and keeps the screen open.
        u.saveGatewayURL(null);
        waitDialog(app.getString(R.string.alert_invalid_gateway_url_title));
        assertFalse(u.isFinishing());
        url.setText("http://127.0.0.1:8443");
        u.saveGatewayURL(null);
        assertTrue(u.isFinishing());
        // Settings refreshes its URL row when it regains focus, so the saved address then shows.
        s.onWindowFocusChanged(true);
        assertTrue(AppRun.texts(s).contains("[http://127.0.0.1:8443]"));
    }

    @Test
    public void saveWithoutTheKeyFailsAndKeepsTheFile() throws Exception {
        byte[] stored = Files.readAllBytes(app.getFileStreamPath("accts").toPath());
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        // With the key deleted, saving cannot encrypt: updateAccount returns false and the file
        // keeps the exact bytes it had before.
        ks.deleteEntry(app.getString(R.string.alias));
        EzAccountManager mgr = EzAccountManager.getInstance(app);
        assertFalse(mgr.updateAccount(mgr.getAccounts2().first()));
        assertArrayEquals(stored, Files.readAllBytes(app.getFileStreamPath("accts").toPath()));
    }

    @Test
    public void deletedBottomRowIsResetAndTheListStaysEnabled() {
        // A second account whose label and secret differ from the first.
        Intent i = new Intent(app, ProcessingActivity.class).putExtra("processAction", 100)
                .putExtra("qrData", OTPAUTH.replace("alice", "bob").replace("GEZDGNBV", "MFRGGZDF"))
                .putExtra("isOAuthQRData", true).putExtra("activationQRTypeScanned", 1);
        Robolectric.buildActivity(ProcessingActivity.class, i).setup();
        assertTrue(AppRun.until(() -> EzAccountManager.getInstance(app).getAccounts2().size() == 2));
        HomeActivity h = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Home shows its loading layout until the accounts are read.
        assertTrue(AppRun.until(() -> h.findViewById(R.id.account_list) != null
                && ((ListView) h.findViewById(R.id.account_list)).getChildCount() == 2));
        ListView list = h.findViewById(R.id.account_list);
        h.findViewById(R.id.editBtn).performClick();
        AppRun.settle(300);
        // Index 1 is the bottom row; the view is kept so its state can be checked after the list
        // drops it.
        View bottom = list.getChildAt(1);
        bottom.findViewById(R.id.deleteBtn).performClick();
        ok(app.getString(R.string.remove_account));
        assertTrue(AppRun.until(() -> list.getChildCount() == 1));
        assertTrue(AppRun.until(list::isEnabled));
        // The removed row's view goes back to the list's recycler as it was.
        assertEquals(0f, bottom.findViewById(R.id.rowForeground).getTranslationX(), 0f);
        assertEquals(1f, bottom.findViewById(R.id.rowBackground).getAlpha(), 0f);
    }

    @Test
    public void accountSheetOpenWhenTheScreenIsRecreatedCloses() {
        ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class).setup();
        assertTrue(AppRun.until(() -> row(c.get()) != null));
        row(c.get()).findViewById(R.id.rowTxtLayout).performClick();
        AppRun.settle(300);
        waitDialog(app.getString(R.string.account_menu_show_sn));
        // After recreation the account sheet must not come back, and the new Home must still list
        // the account.
        c.recreate(); // e.g. the device is rotated
        AppRun.settle(300);
        assertNull(dialog(app.getString(R.string.account_menu_show_sn)));
        assertTrue(AppRun.until(() -> row(c.get()) != null));
    }
}
