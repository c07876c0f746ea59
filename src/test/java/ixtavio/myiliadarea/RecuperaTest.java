/*
 * Each test opens its screen through open, which presses the link's button and waits for that
 * screen's own server check to read online. A correct request shows a dialog whose OK closes the
 * screen. An email typed in a name or ID field is cleared with no dialog at all. An empty field,
 * unknown data and a refused server each show their own dialog. An answer that arrives after the
 * screen is left shows nothing.
 */
package ixtavio.myiliadarea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Recovering the password and the user ID, each reached from the start screen's link. */
public class RecuperaTest extends AppTest {

    /**
     * The controller is returned rather than the activity, so a test can drive the screen's
     * lifecycle.
     */
    private static <T extends Activity> ActivityController<T> open(String link, Class<T> type) {
        MainActivity main = startApp();
        click(main, link);
        ActivityController<T> screen = next(main, type);
        assertEquals("online", awaitStatus(screen.get()));
        return screen;
    }

    private static void okCloses(Activity screen) {
        pressOk();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void recoverPassword() {
        RecuperaPasswordActivity screen = open("Recupera password", RecuperaPasswordActivity.class).get();
        type(screen, R.id.edittext_idutente, ID);
        type(screen, R.id.edittext_email, EMAIL);
        click(screen, "Recupera password");
        assertEquals("Abbiamo inviato la password a " + EMAIL + ".", awaitDialog());
        okCloses(screen);
    }

    @Test
    public void recoverPasswordErrors() throws Exception {
        RecuperaPasswordActivity screen = open("Recupera password", RecuperaPasswordActivity.class).get();
        type(screen, R.id.edittext_idutente, EMAIL);
        type(screen, R.id.edittext_email, EMAIL);
        click(screen, "Recupera password");
        // The ID field is emptied, and no dialog is shown, not even a loading one.
        assertEquals("", text(screen, R.id.edittext_idutente));
        assertNull(ShadowDialog.getLatestDialog());

        // With the ID now empty, the press shows the contenuto_recupera_id text.
        click(screen, "Recupera password");
        assertEquals(screen.getString(R.string.contenuto_recupera_id), awaitDialog());
        // An ID the server has no user for, with the same email, gets the server's message.
        type(screen, R.id.edittext_idutente, "99999999");
        click(screen, "Recupera password");
        assertEquals("Nessun utente con questi ID ed email.", awaitDialog());
        // No closeProxy call follows, since the @After method closes the proxy.
        serverAnswers(null);
        click(screen, "Recupera password");
        assertEquals(screen.getString(R.string.contenuto_login_generico), awaitDialog());
    }

    @Test
    public void recoverUserId() {
        RecuperaDatiActivity screen = open("Recupera ID utente", RecuperaDatiActivity.class).get();
        type(screen, R.id.edittext_cognome, "Rossi");
        type(screen, R.id.edittext_nome, "Mario");
        type(screen, R.id.edittext_email, EMAIL);
        click(screen, "Recupera ID utente");
        assertEquals("Il tuo ID utente è " + ID + ".", awaitDialog());
        okCloses(screen);
    }

    @Test
    public void recoverUserIdErrors() throws Exception {
        RecuperaDatiActivity screen = open("Recupera ID utente", RecuperaDatiActivity.class).get();
        type(screen, R.id.edittext_cognome, EMAIL);
        type(screen, R.id.edittext_nome, EMAIL);
        type(screen, R.id.edittext_email, EMAIL);
        click(screen, "Recupera ID utente");
        // Both name fields are emptied, while the email, a valid value for its own field, stays.
        assertEquals("", text(screen, R.id.edittext_cognome) + text(screen, R.id.edittext_nome));
        assertEquals(EMAIL, text(screen, R.id.edittext_email));
        assertNull(ShadowDialog.getLatestDialog());

        click(screen, "Recupera ID utente");
        assertEquals(screen.getString(R.string.contenuto_recupera_id), awaitDialog());
        type(screen, R.id.edittext_cognome, "Verdi");
        type(screen, R.id.edittext_nome, "Mario");
        click(screen, "Recupera ID utente");
        assertEquals("Nessun utente con questi nome, cognome ed email.", awaitDialog());
        serverAnswers(null);
        click(screen, "Recupera ID utente");
        assertEquals(screen.getString(R.string.contenuto_login_generico), awaitDialog());
    }

    @Test
    public void noAnswerShownAfterBack() {
        ActivityController<RecuperaDatiActivity> controller = open("Recupera ID utente", RecuperaDatiActivity.class);
        RecuperaDatiActivity screen = controller.get();
        type(screen, R.id.edittext_cognome, "Rossi");
        type(screen, R.id.edittext_nome, "Mario");
        type(screen, R.id.edittext_email, EMAIL);
        click(screen, "Recupera ID utente");
        // Right after the click the latest dialog is the loading one. It is cancelled, and the
        // screen is left and destroyed before any answer can be shown.
        Dialog loading = ShadowDialog.getLatestDialog();
        loading.cancel();
        screen.onBackPressed();
        controller.pause().stop().destroy();
        long end = System.currentTimeMillis() + 2000;
        // await idles the main looper for two seconds, letting any late answer run; the latest
        // dialog must still be the loading one.
        await(() -> System.currentTimeMillis() > end);
        assertSame(loading, ShadowDialog.getLatestDialog());
    }
}
