/*
 * Tests the account screen by building it straight from an Intent whose "dati" extra holds a login
 * answer, so each test can shape that answer. show wraps a JSONObject as an OK answer or passes
 * raw text, dati builds an answer with every section, and the tests remove parts of it. The tests
 * cover logout, unreadable answers that close the screen on OK, missing sections whose cards are
 * hidden, and incomplete sections that show a dialog but keep the screen open.
 */
package ixtavio.myiliadarea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class UtenteActivityTest extends AppTest {

    @Test
    public void logoutClosesTheAccount() {
        UtenteActivity utente = login(ID, PASSWORD, false);
        shadowOf(utente).clickMenuItem(R.id.action_logout);
        assertTrue(utente.isFinishing());
    }

    private static JSONObject traffico() throws JSONException {
        // One group object serves all four keys, so a change inside a group would show in all
        // four; the tests only remove whole keys.
        JSONObject gruppo = new JSONObject().put("effettuato", "1").put("consumi", "0").put("totali", "2");
        return new JSONObject().put("chiamate", gruppo).put("sms", gruppo).put("mms", gruppo).put("gb", gruppo);
    }

    /** The "dati" of a login answer, every section present. */
    private static JSONObject dati() throws JSONException {
        JSONObject offerta = new JSONObject().put("nome", "Offerta Voce").put("durata", "Mensile")
                .put("sottoscritta_il", "01/01/2026").put("vincoli", "Nessuno").put("fine_offerta", "31/12/2026");
        return new JSONObject()
                .put("utente", new JSONObject().put("id", "1").put("nome", "Anna").put("numero", "333").put("offerta", offerta))
                .put("credito", "2,00€")
                .put("traffico", new JSONObject().put("locale", traffico()).put("roaming", traffico()));
    }

    private static UtenteActivity show(Object dati) throws JSONException {
        // A String is passed unchanged, so text that is not JSON can be sent; any other type fails
        // the cast.
        String extra = dati instanceof JSONObject ? new JSONObject().put("stato", "OK").put("dati", dati).toString() : (String) dati;
        Intent intent = new Intent().putExtra("dati", extra);
        // setup runs the screen up to resumed, so its dialogs and cards are in place when it
        // returns.
        return Robolectric.buildActivity(UtenteActivity.class, intent).setup().get();
    }

    private static boolean shown(Activity activity, int card) {
        return activity.findViewById(card).getVisibility() == View.VISIBLE;
    }

    /** Presses OK on the last dialog, after checking that it says this. */
    private static void ok(Activity activity, int message) {
        // The message is checked before OK is pressed, so a different dialog fails here instead of
        // being dismissed.
        assertEquals(activity.getString(message), content(ShadowDialog.getLatestDialog()));
        pressOk();
    }

    @Test
    public void unreadableDataClosesTheScreenOnOk() throws Exception {
        UtenteActivity utente = show("non JSON");
        ok(utente, R.string.contenuto_dati_errore_lettura);
        assertTrue(utente.isFinishing());

        JSONObject dati = dati();
        // Without the number inside utente the whole answer is unreadable. A missing utente
        // section, below, only hides cards.
        dati.getJSONObject("utente").remove("numero");
        utente = show(dati);
        ok(utente, R.string.contenuto_dati_errore_lettura);
        assertTrue(utente.isFinishing());
    }

    @Test
    public void missingSectionsHideTheirCards() throws Exception {
        JSONObject dati = dati();
        // Without utente both the user and the offer cards are hidden, while the credit and local
        // traffic cards still show.
        dati.remove("utente");
        UtenteActivity utente = show(dati);
        assertFalse(shown(utente, R.id.cardview_dati_utente));
        assertFalse(shown(utente, R.id.cardview_dati_offerta));
        assertTrue(shown(utente, R.id.cardview_dati_credito));
        assertEquals("2,00€", text(utente, R.id.textview_credito_utente));
        assertTrue(shown(utente, R.id.cardview_dati_consumi_locali));

        dati = dati();
        dati.remove("traffico");
        dati.remove("credito");
        utente = show(dati);
        assertFalse(shown(utente, R.id.cardview_dati_consumi_locali));
        assertFalse(shown(utente, R.id.cardview_dati_consumi_roaming));
        assertFalse(shown(utente, R.id.cardview_dati_credito));
        assertTrue(shown(utente, R.id.cardview_dati_utente));
        assertEquals("31/12/2026", text(utente, R.id.textview_fine_offerta));
    }

    @Test
    public void incompleteSectionsShowTheirDialog() throws Exception {
        JSONObject dati = dati();
        // A group missing from roaming traffic shows the traffic dialog but keeps the screen open.
        dati.getJSONObject("traffico").getJSONObject("roaming").remove("mms");
        UtenteActivity utente = show(dati);
        ok(utente, R.string.contenuto_dati_errore_traffico);
        assertFalse(utente.isFinishing());

        dati = dati();
        // A missing offer field hides the offer card and shows the offer dialog.
        dati.getJSONObject("utente").getJSONObject("offerta").remove("vincoli");
        utente = show(dati);
        assertFalse(shown(utente, R.id.cardview_dati_offerta));
        ok(utente, R.string.contenuto_dati_errore_offerta);
        assertFalse(utente.isFinishing());
    }
}
