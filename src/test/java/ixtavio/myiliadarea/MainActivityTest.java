/*
 * Tests the start screen: the status label's text and colour for an OK, a KO, an unreadable and a
 * refused answer, and credentials kept across restarts by the checkbox. It also covers the warning
 * on the user ID field, a login that opens the account screen, and the dialog for each failed
 * login. Each startApp call builds a new screen, which reads the saved credentials and checks the
 * server again.
 */
package ixtavio.myiliadarea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import org.junit.Test;

public class MainActivityTest extends AppTest {

    /**
     * The label's colour is compared with resource colours, which tells an online status from an
     * offline one.
     */
    private static int statusColour(MainActivity main) {
        return ((TextView) main.findViewById(R.id.textview_stato_server)).getCurrentTextColor();
    }

    @Test
    public void startShowsServerStatus() throws Exception {
        MainActivity main = startApp();
        assertEquals("online", text(main, R.id.textview_stato_server));
        assertEquals(ContextCompat.getColor(main, R.color.colorAccent), statusColour(main));

        // A new screen is started because the status is checked when a screen starts.
        serverAnswers(null);
        assertEquals("non disponibile", text(startApp(), R.id.textview_stato_server));
    }

    @Test
    public void statusOtherThanOk() throws Exception {
        serverAnswers("{\"stato\":\"KO\"}");
        MainActivity main = startApp();
        assertEquals("offline", text(main, R.id.textview_stato_server));
        assertEquals(ContextCompat.getColor(main, R.color.colorPrimary), statusColour(main));
        closeProxy();

        // An answer with no stato reads as not available, as a refused connection does, and not as
        // offline.
        serverAnswers("{}");
        assertEquals("non disponibile", text(startApp(), R.id.textview_stato_server));
    }

    @Test
    public void rememberedCredentialsComeBack() {
        MainActivity main = startApp();
        type(main, R.id.edittext_idutente, ID);
        type(main, R.id.edittext_password, PASSWORD);
        CheckBox remember = main.findViewById(R.id.checkbox_ricorda_credenziali);
        // The credentials are typed before the box is ticked, and the next screen shows them, so
        // this click saves them.
        remember.performClick();

        MainActivity again = startApp();
        assertEquals(ID, text(again, R.id.edittext_idutente));
        assertEquals(PASSWORD, text(again, R.id.edittext_password));
        assertTrue(((CheckBox) again.findViewById(R.id.checkbox_ricorda_credenziali)).isChecked());

        // Unticking forgets them: the third screen has an empty ID and an unticked box.
        again.findViewById(R.id.checkbox_ricorda_credenziali).performClick();
        MainActivity third = startApp();
        assertEquals("", text(third, R.id.edittext_idutente));
        assertFalse(((CheckBox) third.findViewById(R.id.checkbox_ricorda_credenziali)).isChecked());
    }

    @Test
    public void mobilePrefixWarning() {
        MainActivity main = startApp();
        View warning = main.findViewById(R.id.textview_cellulare_non_valido);
        // Three digits starting with 0 show the warning; a fourth digit hides it, and so does 347.
        type(main, R.id.edittext_idutente, "021");
        assertEquals(View.VISIBLE, warning.getVisibility());
        type(main, R.id.edittext_idutente, "0212");
        assertEquals(View.GONE, warning.getVisibility());
        type(main, R.id.edittext_idutente, "347");
        assertEquals(View.GONE, warning.getVisibility());
    }

    @Test
    public void loginShowsTheAccount() {
        UtenteActivity utente = login(ID, PASSWORD, false);
        // The values come from the server's account for ID.
        assertEquals("ID: " + ID, utente.getTitle().toString());
        assertEquals("Mario Rossi", text(utente, R.id.textview_nome));
        assertEquals("351 1234567", text(utente, R.id.textview_numero));
        assertEquals("5,00€", text(utente, R.id.textview_credito_utente));
        assertEquals("12,5GB/100GB", text(utente, R.id.textview_giga_fatti));
        assertEquals("1h 12m", text(utente, R.id.textview_chiamate_fatte));
        assertEquals("0,8GB/4GB", text(utente, R.id.textview_giga_fatti_estero));
        assertEquals("Giga 100", text(utente, R.id.textview_nome_offerta));
        assertEquals("-", text(utente, R.id.textview_fine_offerta));
    }

    @Test
    public void loginErrors() throws Exception {
        MainActivity main = startApp();
        type(main, R.id.edittext_idutente, ID);
        click(main, "Accedi");
        // A missing password shows the contenuto_login text.
        assertEquals(main.getString(R.string.contenuto_login), awaitDialog());

        type(main, R.id.edittext_password, "sbagliata");
        click(main, "Accedi");
        assertEquals("ID utente o password non corretti.", awaitDialog());

        serverAnswers("{}");
        click(main, "Accedi");
        assertEquals(main.getString(R.string.contenuto_dati_generico), awaitDialog());
        // Only the request head is kept, so this checks that the wrong password is in neither the
        // URL nor a header.
        assertFalse("the password is in the URL", lastRequest.contains("sbagliata"));
        // The next serverAnswers call reuses the proxy field, so this proxy is closed first.
        closeProxy();

        serverAnswers(null);
        click(main, "Accedi");
        assertEquals(main.getString(R.string.contenuto_login_generico), awaitDialog());
        // None of the failed logins started the account screen.
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
