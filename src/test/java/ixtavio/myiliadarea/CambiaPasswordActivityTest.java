/*
 * Tests the change-password screen, reached by logging in and choosing its menu item. open waits
 * for the screen's own server check to read online. change fills the old, new and confirmation
 * fields, presses the button and returns the first dialog after the loading one. The tests cover a
 * change and its reversal, the hints shown while typing, and the dialog for each failed change.
 */
package ixtavio.myiliadarea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Test;

public class CambiaPasswordActivityTest extends AppTest {

    /**
     * Changing ID2's password leaves ID and PASSWORD, which the other tests log in with, as they
     * are. NUOVA is nine characters long and holds a listed symbol, so it clears every hint.
     */
    private static final String ID2 = "87654321", PASSWORD2 = "Segreta2#", NUOVA = "Nuova3$xy";

    /** Opens the change-password screen from the account screen's menu, as a user does. */
    private static CambiaPasswordActivity open(UtenteActivity utente) {
        shadowOf(utente).clickMenuItem(R.id.action_changepwd);
        CambiaPasswordActivity cambia = next(utente, CambiaPasswordActivity.class).get();
        assertEquals("online", awaitStatus(cambia));
        return cambia;
    }

    private static String change(CambiaPasswordActivity cambia, String old, String nuova, String conferma) {
        type(cambia, R.id.edittext_password_vecchia, old);
        type(cambia, R.id.edittext_password_nuova, nuova);
        type(cambia, R.id.edittext_password_nuova_conferma, conferma);
        click(cambia, "Cambia password");
        return awaitDialog();
    }

    @Test
    public void changedPasswordLogsIn() {
        // The credentials are remembered so that the start screen below shows whether the change
        // also replaced the saved password.
        CambiaPasswordActivity cambia = open(login(ID2, PASSWORD2, true));
        assertEquals("La password è stata cambiata.", change(cambia, PASSWORD2, NUOVA, NUOVA));
        pressOk();
        assertTrue(cambia.isFinishing());
        assertEquals(NUOVA, text(startApp(), R.id.edittext_password));

        // the new password logs in; then the old one is given back
        cambia = open(login(ID2, NUOVA, true));
        // Giving PASSWORD2 back leaves the account as it was, so the test can run again.
        assertEquals("La password è stata cambiata.", change(cambia, NUOVA, PASSWORD2, PASSWORD2));
    }

    @Test
    public void newPasswordHints() {
        CambiaPasswordActivity cambia = open(login(ID, PASSWORD, false));
        View hints = cambia.findViewById(R.id.textview_suggerimenti_password);
        // Four characters is under the minimum of seven. Below, 4 + 27 = 31 characters is over the
        // maximum of 30.
        type(cambia, R.id.edittext_password_nuova, "Ab1!");
        assertEquals("La password deve essere lunga almeno 7 caratteri!", text(cambia, R.id.textview_suggerimenti_password));
        type(cambia, R.id.edittext_password_nuova, "Ab1!" + "x".repeat(27));
        assertEquals("La password deve essere lunga al massimo 30 caratteri!", text(cambia, R.id.textview_suggerimenti_password));
        assertEquals(View.VISIBLE, hints.getVisibility());
        // Eight lowercase letters pass both length checks but hold none of the listed symbols.
        type(cambia, R.id.edittext_password_nuova, "abcdefgh");
        assertEquals("La password deve contenere: ][!\"#$%&'()*+,./:;", text(cambia, R.id.textview_suggerimenti_password));
        type(cambia, R.id.edittext_password_nuova, NUOVA);
        assertEquals(View.GONE, hints.getVisibility());

        // The confirmation is NUOVA without its last letter, and the same label that showed the
        // password hints now shows the mismatch.
        type(cambia, R.id.edittext_password_nuova_conferma, "Nuova3$x");
        assertEquals("Le due password non coincidono!", text(cambia, R.id.textview_suggerimenti_password));
        type(cambia, R.id.edittext_password_nuova_conferma, NUOVA);
        assertEquals(View.GONE, hints.getVisibility());
    }

    @Test
    public void changeErrors() throws Exception {
        CambiaPasswordActivity cambia = open(login(ID, PASSWORD, true));
        assertEquals("La vecchia password non è corretta.", change(cambia, "sbagliata", NUOVA, NUOVA));
        assertEquals(cambia.getString(R.string.contenuto_recupera_id), change(cambia, "", NUOVA, NUOVA));
        assertEquals("Le due password non coincidono!", change(cambia, PASSWORD, NUOVA, "Nuova3$xz"));

        serverAnswers("{}");
        assertEquals(cambia.getString(R.string.contenuto_dati_generico), change(cambia, PASSWORD, NUOVA, NUOVA));
        // lastRequest keeps only the request line and headers, so this checks the URL and headers
        // for either password; the body is not checked.
        assertFalse("a password is in the URL", lastRequest.contains("Password1") || lastRequest.contains("Nuova3"));
        // Each serverAnswers call stores its proxy in the same field, so the first proxy is closed
        // here; the @After method closes only the last one.
        closeProxy();
        serverAnswers(null);
        assertEquals(cambia.getString(R.string.contenuto_login_generico), change(cambia, PASSWORD, NUOVA, NUOVA));
        assertFalse(cambia.isFinishing());
        shadowOf(cambia).clickMenuItem(android.R.id.home);
        assertTrue(cambia.isFinishing());
    }
}
