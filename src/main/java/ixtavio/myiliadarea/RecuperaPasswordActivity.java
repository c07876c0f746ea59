/*
 * Shows a password recovery screen that first checks the server status and then, on request, posts
 * a user ID and email for recovery. In onCreate, a GET request's result is written to one status
 * label as online, offline or non disponibile. Later, eseguiRecuperaPassword sends the recovery
 * request and shows the server's message in a dialog. Both requests go through the single Volley
 * queue made in onCreate and carry the same User-Agent header. setStatoServer and setTestoServer
 * share the status label, so whichever runs last decides its text. onDestroy cancels whatever is
 * still queued before the activity goes away.
 */
package ixtavio.myiliadarea;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.hypertrack.hyperlog.HyperLog;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class RecuperaPasswordActivity extends AppCompatActivity {

    // Variabili globali
    private static final String TAG = "RecuperaPasswordActivity";
    private static final String URL_RECUPERA_PASSWORD = "https://www.area-utente.example/api/iliadAPI.php?azione=recuperapwd";
    private static final String URL_CHECK_STATO = "https://www.area-utente.example/api/iliadAPI.php?azione=test";
    /**
     * Built in onCreate and shut down in onDestroy. eseguiRecuperaPassword uses it and can only
     * run after onCreate has assigned it.
     */
    private RequestQueue queue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recupera_password);

        setTitle("Recupera password");

        // Mi abilita la freccia per tornare indietro dalla activity
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Istanziazione coda per le richieste
        queue = Volley.newRequestQueue(this);

        // Richiede al server lo stato del servizio
        JsonObjectRequest richiestaStatoServer = new JsonObjectRequest(
                Request.Method.GET,
                URL_CHECK_STATO,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        // Volley delivers listener callbacks on the main thread, so this code can
                        // update views directly.
                        HyperLog.i(TAG, "Richiesta richiestaStatoServer completata con successo!");
                        try {
                            // getString throws when stato is missing, which sends control to the
                            // catch. Any value other than exactly OK, such as ok or an empty
                            // string, counts as offline.
                            if (jsonObject.getString("stato").equals("OK")) {
                                setStatoServer(true);
                            } else {
                                setStatoServer(false);
                            }
                        } catch (JSONException e) {
                            HyperLog.e(TAG, "Eccezione su richiestaStatoServer!");
                            HyperLog.exception(TAG,e);
                            // Order matters: setStatoServer writes offline and the primary color,
                            // then setTestoServer replaces only the text. The label ends up
                            // reading non disponibile in the offline color.
                            setStatoServer(false);
                            setTestoServer("non disponibile");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // Network and HTTP failures end the same way as a malformed reply: offline
                        // color with the text non disponibile.
                        HyperLog.e(TAG, "onErrorResponse su richiestaStatoServer!");
                        if (!Objects.isNull(volleyError)) {
                            HyperLog.e(TAG,volleyError.getMessage());
                        }
                        setStatoServer(false);
                        setTestoServer("non disponibile");
                    }
                })
        {
            // Volley asks for headers when it sends the request. A new map is built on each call,
            // so User-Agent is the only header this request adds, and its value comes from the app
            // version name.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Valorizza l'header di tipo User-Agent
                Map<String, String> headers = new HashMap<>();
                // The recovery request sends the same User-Agent.
                headers.put("User-Agent", "My Iliad Area " + BuildConfig.VERSION_NAME);
                HyperLog.d(TAG, "Imposto lo User-Agent prima della richiesta!");
                HyperLog.d(TAG, "My Iliad Area " + BuildConfig.VERSION_NAME);
                return headers;
            }
        };
        // Metto la richiesta in coda di richieste
        queue.add(richiestaStatoServer);
    }

    /**
     * Maps the boolean to both text and color of the status label: true gives online in
     * colorAccent, false gives offline in colorPrimary. The view is looked up again on every call
     * instead of being kept in a field.
     */
    private void setStatoServer(boolean stato) {
        // Interrogo la UI per recuperare altre informazioni
        TextView testoStato = findViewById(R.id.textview_stato_server);
        HyperLog.d(TAG, "setStatoServer: " + stato);
        if (stato) {
            testoStato.setText("online");
            testoStato.setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
        } else {
            testoStato.setText("offline");
            testoStato.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
        }
    }

    /**
     * Changes only the text and keeps whatever color the last setStatoServer call set. For that
     * reason, callers run it after setStatoServer.
     */
    private void setTestoServer(String testo) {
        // Interrogo la UI per recuperare altre informazioni
        TextView testoStato = findViewById(R.id.textview_stato_server);
        HyperLog.d(TAG, "setTestoServer: " + testo);
        testoStato.setText(testo);
    }

    /**
     * Checks the two fields, then posts a recovery request and shows the reply in a dialog; the
     * View argument is not read. There are three outcomes. If either field is empty, a warning
     * appears and nothing is sent. If both fields hold the same text, the ID field is reset.
     * Otherwise, a loading dialog opens and the request is queued, and every listener path then
     * dismisses that dialog.
     */
    public void eseguiRecuperaPassword(View vista) {

        // Dichiarazione variabili locali
        EditText campoIdUtente = findViewById(R.id.edittext_idutente);
        EditText campoEmailUtente = findViewById(R.id.edittext_email);

        // Controllo che nessun campo sia vuoto
        if (campoIdUtente.getText().toString().isEmpty() || campoEmailUtente.getText().toString().isEmpty()) {

            // Mostro un dialog con il messaggio di errore
            new MaterialDialog.Builder(this)
                    .title(R.string.titolo_login)
                    .content(R.string.contenuto_recupera_id)
                    .neutralText(R.string.ok)
                    .icon(ContextCompat.getDrawable(this, R.drawable.ic_warning))
                    .show();
            // Reached when either field is empty. Nothing is queued, and both raw values are
            // written to the debug log.
            HyperLog.i(TAG, "ID Utente o email sono vuoti!");
            HyperLog.d(TAG, "ID Utente: " + campoIdUtente.getText().toString());
            HyperLog.d(TAG, "Email: " + campoEmailUtente.getText().toString());
        } else {
            // Controllo che id e email non siano uguali (l'autocomplete può riempire entrambi i campi)
            if (campoIdUtente.getText().toString().equals(campoEmailUtente.getText().toString())) {
                // Matching non-empty values are treated as an autocomplete slip. For ID abc and
                // email abc, the ID field is cleared and focused, no dialog or request follows,
                // and the user has to press again.
                HyperLog.i(TAG, "L'autocomplete ha impostato i 2 campi allo stesso valore!");
                campoIdUtente.setText("");
                campoIdUtente.requestFocus();
            } else {
                // Dichiarazione variabili locali
                MaterialDialog dialogCaricamento;
                // Inizializzo il dialog di caricamento dati
                dialogCaricamento = new MaterialDialog.Builder(this)
                        .title(R.string.titolo_caricamento)
                        .content(R.string.contenuto_caricamento)
                        .progress(true,0)
                        .widgetColor(ContextCompat.getColor(this, R.color.colorPrimary))
                        .show();

                // Richiede al server il recupero della password per ID utente ed email
                JsonObjectRequest richiestaRecuperaPassword = new JsonObjectRequest(
                        Request.Method.POST,
                        URL_RECUPERA_PASSWORD + "&l=" + Uri.encode(campoIdUtente.getText().toString()) + "&e=" + Uri.encode(campoEmailUtente.getText().toString()),
                        null,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject jsonObject) {
                                // The full reply is logged before parsing. The loading dialog
                                // closes before any parsing, so it is gone on every outcome of
                                // this listener, including the JSONException path.
                                HyperLog.d(TAG, jsonObject.toString());
                                HyperLog.i(TAG, "Richiesta eseguiRecuperaPassword completata con successo!");
                                // Chiudo il dialog
                                dialogCaricamento.dismiss();

                                try {
                                    // When stato is OK, the dialog text comes from dati.messaggio;
                                    // any other stato reads dati.errore instead. A missing dati
                                    // object or key throws inside content() before any dialog is
                                    // shown, so control reaches the catch.
                                    if (jsonObject.getString("stato").equals("OK")) {
                                        // Mostro il messaggio del server e alla conferma termino l'activity corrente
                                        new MaterialDialog.Builder(RecuperaPasswordActivity.this)
                                                .title(R.string.titolo_recupero)
                                                .content(jsonObject.getJSONObject("dati").getString("messaggio"))
                                                .neutralText(R.string.ok)
                                                .icon(ContextCompat.getDrawable(RecuperaPasswordActivity.this, R.drawable.ic_ok))
                                                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                                                    @Override
                                                    public void onClick(MaterialDialog dialog, DialogAction which) {
                                                        HyperLog.i(TAG, "Richiesta di recupero credenziali andata a buon fine!");
                                                        // The success dialog ignores back presses and
                                                        // outside touches, so this button is the only way
                                                        // out of it, and it also closes the recovery screen.
                                                        finish();
                                                    }
                                                })
                                                .cancelable(false)
                                                .canceledOnTouchOutside(false)
                                                .show();
                                    } else { // Errore
                                        // Mostro un dialog con il messaggio di errore
                                        new MaterialDialog.Builder(RecuperaPasswordActivity.this)
                                                .title(R.string.titolo_login)
                                                .content(jsonObject.getJSONObject("dati").getString("errore"))
                                                .neutralText(R.string.ok)
                                                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                                                    // This handler is empty, so the recovery screen
                                                    // stays open and the fields can be corrected and
                                                    // sent again.
                                                    @Override
                                                    public void onClick(MaterialDialog dialog, DialogAction which) {
                                                    }
                                                })
                                                .cancelable(false)
                                                .canceledOnTouchOutside(false)
                                                .icon(ContextCompat.getDrawable(RecuperaPasswordActivity.this, R.drawable.ic_warning))
                                                .show();
                                    }
                                } catch (JSONException je) {
                                    // Reached when stato or a dati field is missing or has the
                                    // wrong type. The user sees the generic data message instead
                                    // of server text.
                                    HyperLog.e(TAG, "Eccezione su eseguiRecuperaPassword!");
                                    HyperLog.exception(TAG, je);
                                    new MaterialDialog.Builder(RecuperaPasswordActivity.this)
                                            .title(R.string.titolo_login)
                                            .content(R.string.contenuto_dati_generico)
                                            .neutralText(R.string.ok)
                                            .icon(ContextCompat.getDrawable(RecuperaPasswordActivity.this, R.drawable.ic_warning))
                                            .show();
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError volleyError) {
                                // Volley reports network, HTTP and response parsing failures here.
                                // The success listener never runs in these cases, so the loading
                                // dialog has to be dismissed here as well.
                                HyperLog.e(TAG, "onErrorResponse su eseguiRecuperaPassword!");
                                dialogCaricamento.dismiss();
                                if (!Objects.isNull(volleyError)) {
                                    HyperLog.e(TAG, volleyError.getMessage());
                                }
                                new MaterialDialog.Builder(RecuperaPasswordActivity.this)
                                        .title(R.string.titolo_login)
                                        .content(R.string.contenuto_login_generico)
                                        .neutralText(R.string.ok)
                                        .icon(ContextCompat.getDrawable(RecuperaPasswordActivity.this, R.drawable.ic_warning))
                                        .show();
                            }
                        })
                {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        // Valorizza l'header di tipo User-Agent
                        Map<String, String> headers = new HashMap<>();
                        headers.put("User-Agent", "My Iliad Area " + BuildConfig.VERSION_NAME);
                        HyperLog.d(TAG, "Imposto lo User-Agent prima della richiesta!");
                        HyperLog.d(TAG, "My Iliad Area " + BuildConfig.VERSION_NAME);
                        return headers;
                    }
                };
                // Metto la richiesta in coda di richieste
                queue.add(richiestaRecuperaPassword);
                // Mostro il dialog di caricamento
                dialogCaricamento.show();
            }
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Termina l'activity e torna indietro
        finish();
        // Returning true marks up navigation as handled, so finishing this activity is the only
        // effect.
        return true;
    }

    //Annulla le richieste in corso e ferma la coda quando la activity viene distrutta
    @Override
    protected void onDestroy() {
        // The filter accepts every request, so both the status check and any recovery still in
        // flight are cancelled. Volley then skips their listeners, which would otherwise update
        // views and show dialogs for a destroyed activity.
        queue.cancelAll(request -> true);
        // Stops this queue's dispatcher threads. Nothing restarts the queue afterwards, so it
        // cannot be reused.
        queue.stop();
        super.onDestroy();
    }
}
