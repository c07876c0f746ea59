/*
 * Tests the about screen, opened from the start screen's menu: its name and version, and the
 * developer link handed to the browser as a VIEW intent. It also tests the log upload, whose input
 * dialog checks the email and whose outcome is told by a toast that follows the in-progress one.
 */
package ixtavio.myiliadarea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class InfoActivityTest extends AppTest {

    /** Opens the about screen from the start screen's menu, as a user does. */
    private static InfoActivity open() {
        MainActivity main = startApp();
        // a phone has an ANDROID_ID, which the upload sends; Robolectric's has none until it is set
        Settings.Secure.putString(main.getContentResolver(), Settings.Secure.ANDROID_ID, "5f2c8a9d1e3b4c70");
        shadowOf(main).clickMenuItem(R.id.action_info);
        return next(main, InfoActivity.class).get();
    }

    @Test
    public void aboutShowsNameAndVersion() {
        InfoActivity info = open();
        assertEquals("My Iliad Area", text(info, R.id.nome_app));
        assertEquals("1.0.0.5", text(info, R.id.versione_app));
        shadowOf(info).clickMenuItem(android.R.id.home);
        assertTrue(info.isFinishing());
    }

    @Test
    public void siteOpensInTheBrowser() {
        InfoActivity info = open();
        click(info, "Sito dello sviluppatore");
        // The click only records the intent, so its action and address are read back; no page is
        // opened.
        Intent intent = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://www.sviluppatore.example", intent.getDataString());
    }

    /** Sends the logs with this email, and returns the toast that tells how it went. */
    private static String sendLogs(InfoActivity info, String email) {
        click(info, "Invia log");
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getInputEditText().setText(email);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // Waiting until the latest toast differs from the in-progress one skips past it and
        // returns the toast that tells the result.
        await(() -> !ShadowToast.getTextOfLatestToast().equals("Operazione in corso..."));
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void logsAreSent() {
        InfoActivity info = open();
        assertEquals("Log inviati con successo al server!", sendLogs(info, EMAIL));
    }

    @Test
    public void emailIsCheckedAndUploadErrorsShown() throws Exception {
        InfoActivity info = open();
        click(info, "Invia log");
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        View ok = dialog.getActionButton(DialogAction.POSITIVE);
        // An address with nothing after the at sign disables OK and a full address enables it. An
        // empty field enables it again, so the logs can be sent with no email.
        dialog.getInputEditText().setText("mario@");
        assertFalse(ok.isEnabled());
        dialog.getInputEditText().setText(EMAIL);
        assertTrue(ok.isEnabled());
        dialog.getInputEditText().setText("mario@");
        dialog.getInputEditText().setText("");
        assertTrue(ok.isEnabled());
        // Dismissing this dialog lets sendLogs find the one that its own click opens.
        dialog.dismiss();

        // An error status makes the toast show the server's message after "Errore: ".
        serverAnswers("{\"status\":\"error\",\"message\":\"spazio esaurito\"}");
        assertEquals("Errore: spazio esaurito", sendLogs(info, ""));
        closeProxy();
        serverAnswers(null);
        assertEquals("Impossibile inviare i log al server!", sendLogs(info, ""));
    }
}
