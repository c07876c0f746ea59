/*
 * Shows an account summary built from JSON text passed in the launching Intent under the key dati.
 * onCreate parses that text and pulls four sub-objects into fields: user, local traffic, roaming
 * traffic and offer. It then reads the credit string, and hides the card of each part it cannot
 * read. After that it fills the remaining cards from those fields. If the text cannot be parsed or
 * the user fields are bad, a dialog appears and the screen closes. The options menu either closes
 * this screen or opens the password change screen.
 */
package ixtavio.myiliadarea;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.hypertrack.hyperlog.HyperLog;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class UtenteActivity extends AppCompatActivity {

    // Variabili globali
    private static final String TAG = "UtenteActivity";
    /**
     * Each field stays null when its part of the payload is missing. The display stage below
     * checks for null, so a null field means its card was hidden and its views stay untouched.
     */
    private JSONObject datiUtente = null, datiTrafficoItalia = null, datiTrafficoRoaming = null, datiOfferta = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_utente);

        JSONObject datiRicevuti = null;
        // Recupero dei dati dall'activity precedente che me li passa in JSON
        try {
            // Parse errors leave datiRicevuti null, and the check that follows turns that into a
            // closing dialog.
            datiRicevuti = new JSONObject(getIntent().getStringExtra("dati"));
        } catch (JSONException je) {
            HyperLog.e(TAG, "Eccezione su UtenteActivity in lettura dei dati!");
            HyperLog.exception(TAG, je);
        }
        // Solo nel caso di eccezione nella lettura sopra mostro l'errore e non proseguo
        if (Objects.isNull(datiRicevuti)) {
            HyperLog.i(TAG, "datiRicevuti è null, praticamente non posso leggere mostrare i dati!");
            new MaterialDialog.Builder(this)
                    .title(R.string.titolo_login)
                    .content(R.string.contenuto_dati_errore_lettura)
                    .neutralText(R.string.ok)
                    .icon(ContextCompat.getDrawable(this,R.drawable.ic_warning))
                    .onNeutral(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            HyperLog.i(TAG, "Chiudo la activity dopo aver mostrato il dialog di errore!");
                            finish();
                        }
                    })
                    .cancelable(false)
                    .canceledOnTouchOutside(false)
                    .show();
            // This return is needed because show() does not block. Without it, onCreate would go
            // on and call getJSONObject on the null datiRicevuti.
            return;
        }

        // Recupero dei dati da JSON dove posso
        try {
            // The expected shape is
            // {"dati":{"utente":{...,"offerta":{...}},"traffico":{"locale":{...},"roaming":{...}},"credito":"..."}}.
            // Every getJSONObject throws when its key is missing or is not an object.
            datiUtente = datiRicevuti.getJSONObject("dati").getJSONObject("utente");
        } catch (JSONException je) {
            HyperLog.e(TAG, "Eccezione su UtenteActivity in lettura dei dati dell'utente!");
            HyperLog.exception(TAG, je);
            // La cardview coi dati utente non esiste, la rendo invisibile
            if (Objects.isNull(datiUtente)) {
                // datiUtente is still null here because the assignment threw. Only the user card is
                // hidden: the credit card follows "credito" below.
                HyperLog.i(TAG, "datiUtente è null!");
                findViewById(R.id.cardview_dati_utente).setVisibility(View.GONE);
            }
        }
        try {
            // The two traffic parts are read separately, so a payload with locale but no roaming
            // hides only the roaming card.
            datiTrafficoItalia = datiRicevuti.getJSONObject("dati").getJSONObject("traffico").getJSONObject("locale");
        } catch (JSONException je) {
            HyperLog.e(TAG, "Eccezione su UtenteActivity in lettura dei dati del traffico italiano!");
            HyperLog.exception(TAG, je);
            // La cardview coi dati di consumo traffico in italia non esiste, la rendo invisibile
            if (Objects.isNull(datiTrafficoItalia)) {
                HyperLog.i(TAG, "datiTrafficoItalia è null!");
                findViewById(R.id.cardview_dati_consumi_locali).setVisibility(View.GONE);
            }
        }

        try {
            datiTrafficoRoaming = datiRicevuti.getJSONObject("dati").getJSONObject("traffico").getJSONObject("roaming");
        } catch (JSONException je) {
            HyperLog.e(TAG, "Eccezione su UtenteActivity in lettura dei dati del traffico roaming!");
            HyperLog.exception(TAG, je);
            // La cardview coi dati di consumo traffico roaming non esiste, la rendo invisibile
            if (Objects.isNull(datiTrafficoRoaming)) {
                HyperLog.i(TAG, "datiTrafficoRoaming è null!");
                findViewById(R.id.cardview_dati_consumi_roaming).setVisibility(View.GONE);
            }
        }
            try {
                // getString throws when credito is missing, and the catch hides the credit card. A
                // present value is trimmed, so " 5,00€ " is shown as 5,00€.
                if (!Objects.isNull(datiRicevuti.getJSONObject("dati").getString("credito"))) {
                    ((TextView) findViewById(R.id.textview_credito_utente)).setText((datiRicevuti.getJSONObject("dati").getString("credito").trim()));
                }
            } catch (JSONException je) {
                HyperLog.e(TAG, "Eccezione su UtenteActivity in lettura dei dati del credito!");
                HyperLog.exception(TAG, je);
                // La cardview coi dati del credito non esiste, la rendo invisibile
                HyperLog.i(TAG, "credito è null!");
                findViewById(R.id.cardview_dati_credito).setVisibility(View.GONE);
            }
        try {
            // The offer is read from inside utente, so a payload without utente hides both the
            // user card and the offer card.
            datiOfferta = datiRicevuti.getJSONObject("dati").getJSONObject("utente").getJSONObject("offerta");
        } catch (JSONException je) {
            HyperLog.e(TAG, "Eccezione su UtenteActivity in lettura dei dati della offerta");
            HyperLog.exception(TAG, je);
            // La cardview coi dati di offerta non esiste, la rendo invisibile
            if (Objects.isNull(datiOfferta)) {
                HyperLog.i(TAG, "datiOfferta è null!");
                findViewById(R.id.cardview_dati_offerta).setVisibility(View.GONE);
            }
        }

        // Analisi dei dati utente
        if (!Objects.isNull(datiUtente)) {
            // The title and the ID view both show the trimmed id. If id, nome or numero is
            // missing, a closing dialog appears, and any views already set before the failing key
            // keep their values until the screen closes.
            try {
                // Imposto il titolo dell'activity con l'ID dell'utente
                setTitle("ID: " + datiUtente.getString("id").trim());
                // Interrogo la UI per recuperare altre informazioni
                TextView textViewIDUtente = findViewById(R.id.textview_id_utente);
                TextView textViewNomeUtente = findViewById(R.id.textview_nome);
                TextView textViewNumeroUtente = findViewById(R.id.textview_numero);
                // Applico i dati ricevuti dal server
                textViewIDUtente.setText(datiUtente.getString("id").trim());
                textViewNomeUtente.setText(datiUtente.getString("nome").trim());
                textViewNumeroUtente.setText(datiUtente.getString("numero").trim());
            } catch (JSONException je) {
                HyperLog.e(TAG, "Eccezione su lettura e aggiornamento view per la parte di dati dell'utente!");
                HyperLog.exception(TAG, je);

                // Mostro un dialog con il messaggio di errore e chiudo l'activity
                new MaterialDialog.Builder(UtenteActivity.this)
                        .title(R.string.titolo_login)
                        .content(R.string.contenuto_dati_errore_lettura)
                        .neutralText(R.string.ok)
                        .icon(ContextCompat.getDrawable(this, R.drawable.ic_warning))
                        .onNeutral(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                HyperLog.i(TAG, "Chiudo la activity dopo aver mostrato il dialog di errore!");
                                // The traffic and offer dialogs leave the screen open.
                                finish();
                            }
                        })
                        .cancelable(false)
                        .canceledOnTouchOutside(false)
                        .show();
            }
        }

        // Analisi dei dati relativi al traffico in Italia e in roaming (un errore interrompe entrambe le parti)
        try {
            // Both traffic blocks share one try. A missing key in locale therefore skips the whole
            // roaming block and leaves the local views filled only up to that point.
            if (!Objects.isNull(datiTrafficoItalia)) {
                // Interrogo la UI per recuperare altre informazioni
                TextView textViewChiamateFatte = findViewById(R.id.textview_chiamate_fatte);
                TextView textViewChiamateConsumi = findViewById(R.id.textview_chiamate_consumi);
                TextView textViewSmsFatti = findViewById(R.id.textview_sms_fatti);
                TextView textViewSmsConsumi = findViewById(R.id.textview_sms_consumi);
                TextView textViewGigaFatti = findViewById(R.id.textview_giga_fatti);
                TextView textViewGigaConsumi = findViewById(R.id.textview_giga_consumi);
                TextView textViewMmsFatti = findViewById(R.id.textview_mms_fatti);
                TextView textViewMmsConsumi = findViewById(R.id.textview_mms_consumi);
                // Applico i dati ricevuti dal server
                textViewChiamateFatte.setText(datiTrafficoItalia.getJSONObject("chiamate").getString("effettuato").trim());
                textViewChiamateConsumi.setText(datiTrafficoItalia.getJSONObject("chiamate").getString("consumi").trim());
                textViewSmsFatti.setText(datiTrafficoItalia.getJSONObject("sms").getString("effettuato").trim());
                textViewSmsConsumi.setText(datiTrafficoItalia.getJSONObject("sms").getString("consumi").trim());
                // Data is shown as used over total: effettuato 3,2GB and totali 40GB give
                // 3,2GB/40GB. Calls, SMS and MMS show only the used amount.
                textViewGigaFatti.setText(datiTrafficoItalia.getJSONObject("gb").getString("effettuato").trim() + "/" + datiTrafficoItalia.getJSONObject("gb").getString("totali").trim());
                textViewGigaConsumi.setText(datiTrafficoItalia.getJSONObject("gb").getString("consumi").trim());
                textViewMmsFatti.setText(datiTrafficoItalia.getJSONObject("mms").getString("effettuato").trim());
                textViewMmsConsumi.setText(datiTrafficoItalia.getJSONObject("mms").getString("consumi").trim());
            }

            // Roaming fills the _estero views with the same keys and the same used/total format
            // for data as the local block.
            if (!Objects.isNull(datiTrafficoRoaming)) {
                // Interrogo la UI per recuperare altre informazioni
                TextView textViewChiamateFatte = findViewById(R.id.textview_chiamate_fatte_estero);
                TextView textViewChiamateConsumi = findViewById(R.id.textview_chiamate_consumi_estero);
                TextView textViewSmsFatti = findViewById(R.id.textview_sms_fatti_estero);
                TextView textViewSmsConsumi = findViewById(R.id.textview_sms_consumi_estero);
                TextView textViewGigaFatti = findViewById(R.id.textview_giga_fatti_estero);
                TextView textViewGigaConsumi = findViewById(R.id.textview_giga_consumi_estero);
                TextView textViewMmsFatti = findViewById(R.id.textview_mms_fatti_estero);
                TextView textViewMmsConsumi = findViewById(R.id.textview_mms_consumi_estero);
                // Applico i dati ricevuti dal server
                textViewChiamateFatte.setText(datiTrafficoRoaming.getJSONObject("chiamate").getString("effettuato").trim());
                textViewChiamateConsumi.setText(datiTrafficoRoaming.getJSONObject("chiamate").getString("consumi").trim());
                textViewSmsFatti.setText(datiTrafficoRoaming.getJSONObject("sms").getString("effettuato").trim());
                textViewSmsConsumi.setText(datiTrafficoRoaming.getJSONObject("sms").getString("consumi").trim());
                textViewGigaFatti.setText(datiTrafficoRoaming.getJSONObject("gb").getString("effettuato").trim() + "/" + datiTrafficoRoaming.getJSONObject("gb").getString("totali").trim());
                textViewGigaConsumi.setText(datiTrafficoRoaming.getJSONObject("gb").getString("consumi").trim());
                textViewMmsFatti.setText(datiTrafficoRoaming.getJSONObject("mms").getString("effettuato").trim());
                textViewMmsConsumi.setText(datiTrafficoRoaming.getJSONObject("mms").getString("consumi").trim());
            }
        } catch (JSONException je) {
            HyperLog.e(TAG, "Eccezione su lettura dati traffico!");
            HyperLog.exception(TAG, je);

            // Both traffic cards stay visible with the values written before the failure. The
            // offer path below works differently and hides its card.
            new MaterialDialog.Builder(UtenteActivity.this)
                    .title(R.string.titolo_login)
                    .content(R.string.contenuto_dati_errore_traffico)
                    .neutralText(R.string.ok)
                    .icon(ContextCompat.getDrawable(this, R.drawable.ic_warning))
                    .cancelable(false)
                    .canceledOnTouchOutside(false)
                    .show();
        }

        // Analisi dei dati relativi all'offerta sottoscritta
        try {
            if (!Objects.isNull(datiOfferta)) {
                // Interrogo la UI per recuperare altre informazioni
                TextView textViewNomeOffertaUtente = findViewById(R.id.textview_nome_offerta);
                TextView textViewDurataOffertaUtente = findViewById(R.id.textview_durata_offerta);
                TextView textViewSottoscrizioneOffertaUtente = findViewById(R.id.textview_sottoscrizione_offerta);
                TextView textViewVincoliOffertaUtente = findViewById(R.id.textview_vincoli_offerta);
                TextView textViewFineOffertaUtente = findViewById(R.id.textview_fine_offerta);
                // Applico i dati ricevuti dal server
                textViewNomeOffertaUtente.setText(datiOfferta.getString("nome").trim().replace("Offerta ", ""));
                textViewDurataOffertaUtente.setText(datiOfferta.getString("durata").trim());
                textViewSottoscrizioneOffertaUtente.setText(datiOfferta.getString("sottoscritta_il").trim());
                textViewVincoliOffertaUtente.setText(datiOfferta.getString("vincoli").trim());
                // A blank end date such as "  " trims to length 0 and is shown as -. getString
                // runs twice here, once for the test and once for the value.
                textViewFineOffertaUtente.setText(datiOfferta.getString("fine_offerta").trim().length() == 0 ? "-" : datiOfferta.getString("fine_offerta").trim());
            }
        } catch (JSONException je) {
            // A partial offer is never shown: the card is hidden even if some offer views were
            // already filled before the missing key.
            HyperLog.e(TAG, "Eccezione su lettura offerta!");
            HyperLog.exception(TAG, je);
            // La cardview dati dell'offerta rimane nascosta
            findViewById(R.id.cardview_dati_offerta).setVisibility(View.GONE);

            new MaterialDialog.Builder(UtenteActivity.this)
                    .title(R.string.titolo_login)
                    .content(R.string.contenuto_dati_errore_offerta)
                    .neutralText(R.string.ok)
                    .icon(ContextCompat.getDrawable(this, R.drawable.ic_warning))
                    .cancelable(false)
                    .canceledOnTouchOutside(false)
                    .show();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_utente, menu);
        // Returning true makes the menu_utente items appear.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Logout only finishes this activity; this code sends no request and clears no stored
        // state. The user goes back to whatever activity launched this one.
        if (id == R.id.action_logout) {

            // Termino l'activity corrente
            finish();
            return true;
        }

        if (id == R.id.action_changepwd) {
            // The password change screen opens on top of this one, so back returns to this summary
            // with its data still shown.
            startActivity(new Intent(this, CambiaPasswordActivity.class));
            return true;
        }

        // Every other item, such as the home button, goes to the default handling.
        return super.onOptionsItemSelected(item);
    }

}
