/*
 * Drives the screen for recovering the user ID. onCreate sets the title and up arrow, creates the
 * request queue and runs the same status probe as the login screen, painting a label online or
 * offline. eseguiRecuperaDati checks that the surname, name and email fields are filled and clears
 * the form when all three hold the same text. Otherwise it sends the three values as query
 * parameters and shows the server's message. A success dialog can only be closed by its button,
 * which ends the activity. onDestroy cancels whatever is still pending.
 */
package ixtavio.myiliadarea;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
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

public class RecuperaDatiActivity extends AppCompatActivity {

    /**
     * Tag attached to every HyperLog entry written by this activity.
     */
    private static final String TAG = "RecuperaDatiActivity";
    /**
     * Status probe endpoint; its reply is expected to carry a "stato" field.
     */
    private static final String URL_CHECK_STATO = "https://www.server.example/api/iliadAPI.php?azione=test";
    /**
     * Already contains a query, so eseguiRecuperaDati appends its parameters with "&" rather than
     * "?".
     */
    private static final String URL_RECUPERA_DATI = "https://www.server.example/api/iliadAPI.php?azione=recuperaid";
    /**
     * Created in onCreate and cancelled and stopped in onDestroy. It is used by the status probe
     * and each recovery request.
     */
    private RequestQueue queue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recupera_dati);

        setTitle("Recupera ID Utente");
        // Shows the up arrow; a tap on it reaches onSupportNavigateUp.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Instantiate the RequestQueue.
        queue = Volley.newRequestQueue(this);

        // aggiorno lo stato del server
        JsonObjectRequest richiestaStatoServer = new JsonObjectRequest(Request.Method.GET, URL_CHECK_STATO, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        HyperLog.i(TAG, "Richiesta richiestaStatoServer completata con successo!");
                        try {
                            // {"stato":"OK"} gives online and any other value gives offline. A
                            // missing "stato" throws and is handled in the catch.
                            if (response.getString("stato").equals("OK")) {
                                // il server risponde => imposto lo stato "online"
                                setStatoServer(true);
                            } else {
                                // il server risponde, ma non come ci aspettiamo
                                setStatoServer(false);
                            }
                        } catch (JSONException e) {
                            HyperLog.e(TAG, "Eccezione su richiestaStatoServer!");
                            HyperLog.exception(TAG, e);
                            // il server risponde, ma "stato" non si riesce a leggere
                            setStatoServer(false);
                            // Called after setStatoServer, so the text becomes "non disponibile"
                            // and the offline colour stays.
                            setTestoServer("non disponibile");
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Any network or HTTP failure of the probe leads to the same offline state.
                HyperLog.e(TAG, "onErrorResponse su richiestaStatoServer!");
                if (!Objects.isNull(error)){
                    HyperLog.e(TAG, error.getMessage());
                }

                setStatoServer(false);
                setTestoServer("non disponibile");
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Only the User-Agent with the version name is sent; no device identifier is added
                // here.
                Map<String, String> params = new HashMap<>();
                // Setto lo user-agent...
                params.put("User-Agent", "My Iliad Area " + BuildConfig.VERSION_NAME);
                HyperLog.d(TAG, "Imposto lo User-Agent prima della richiesta!");
                HyperLog.d(TAG, "My Iliad Area " + BuildConfig.VERSION_NAME);
                return params;
            }
        };

        // Asynchronous; the label updates whenever a callback arrives.
        queue.add(richiestaStatoServer);
    }

    /**
     * true shows "online" in the accent colour; false shows "offline" in the primary colour.
     */
    private void setStatoServer (boolean stato){
        TextView testo = findViewById(R.id.textview_stato_server);
        HyperLog.d(TAG, "setStatoServer: "+stato);
        if (stato){
            testo.setText("online");
            testo.setTextColor(ContextCompat.getColor(this,R.color.colorAccent));
        } else {
            testo.setText("offline");
            testo.setTextColor(ContextCompat.getColor(this,R.color.colorPrimary));
        }
    }

    /**
     * Replaces only the label text and keeps its current colour.
     */
    private void setTestoServer (String testo){
        TextView campoTesto = findViewById(R.id.textview_stato_server);
        HyperLog.d(TAG, "setTestoServer: "+testo);
        campoTesto.setText(testo);
    }

    /**
     * Click handler; the View argument is not used.
     */
    public void eseguiRecuperaDati(View view) {
        final EditText cognomeUtente = findViewById(R.id.edittext_cognome);
        final EditText nomeUtente = findViewById(R.id.edittext_nome);
        final EditText emailUtente = findViewById(R.id.edittext_email);
        // All three fields must be non-empty before anything is sent.
        if (!cognomeUtente.getText().toString().isEmpty() && !nomeUtente.getText().toString().isEmpty() && !emailUtente.getText().toString().isEmpty()){
            // correzione problema dell'autocomplete che imposta i 3 campi allo stesso valore
            if (cognomeUtente.getText().toString().equals(nomeUtente.getText().toString()) && nomeUtente.getText().toString().equals(emailUtente.getText().toString())){
                HyperLog.i(TAG,"L'autocomplete ha impostato i 3 campi allo stesso valore!");
                nomeUtente.setText("");
                cognomeUtente.setText("");
                cognomeUtente.requestFocus();
            } else {
                // The builder's show() displays the progress dialog at once; both listeners
                // dismiss it.
                MaterialDialog dialogCaricamento = new MaterialDialog.Builder(this)
                    .title(R.string.titolo_caricamento)
                    .content(R.string.contenuto_caricamento)
                    .progress(true,0)
                    .widgetColor(ContextCompat.getColor(this,R.color.colorPrimary))
                    .show();

                // The three values are percent-encoded into the URL and the body stays null. For
                // example surname "De Rossi" is sent as p=De%20Rossi; n carries the name and e the
                // email.
                JsonObjectRequest richiestaRecuperaDati = new JsonObjectRequest(Request.Method.POST,
                    URL_RECUPERA_DATI
                        + "&n="+Uri.encode(nomeUtente.getText().toString())
                        + "&p="+Uri.encode(cognomeUtente.getText().toString())
                        + "&e="+Uri.encode(emailUtente.getText().toString()),
                    null,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            HyperLog.d(TAG, response.toString());
                            HyperLog.i(TAG, "Richiesta eseguiRecuperaDati completata con successo!");
                            // Dismissed first so the progress dialog closes on every outcome.
                            dialogCaricamento.dismiss();
                            try {
                                // Success shows the server's "messaggio". The dialog cannot be
                                // cancelled by back or an outside touch, so its button is the only
                                // way out.
                                if (response.getString("stato").equals("OK")) {
                                    // dati server -> tutto ok

                                    new MaterialDialog.Builder(RecuperaDatiActivity.this)
                                        .title(R.string.titolo_recupero)
                                        .content(response.getJSONObject("dati").getString("messaggio"))
                                        .neutralText(R.string.ok)
                                        .icon(ContextCompat.getDrawable(RecuperaDatiActivity.this,R.drawable.ic_ok))
                                        .onNeutral(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                HyperLog.i(TAG, "Richiesta di recupero credenziali andata a buon fine!");
                                                // Ends the activity once the user acknowledges the
                                                // success message.
                                                finish();
                                            }
                                        })
                                        .cancelable(false)
                                        .canceledOnTouchOutside(false)
                                        .show();

                                } else {
                                    // errore nel recupero -> mostro il messaggio del server
                                    new MaterialDialog.Builder(RecuperaDatiActivity.this)
                                        .title(R.string.titolo_login)
                                        .content(response.getJSONObject("dati").getString("errore"))
                                        .neutralText(R.string.ok)
                                        .onNeutral(new MaterialDialog.SingleButtonCallback() {
                                            // No extra action: the activity stays open so the
                                            // fields can be corrected.
                                            @Override
                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) { }
                                        })
                                        .cancelable(false)
                                        .canceledOnTouchOutside(false)
                                        .icon(ContextCompat.getDrawable(RecuperaDatiActivity.this,R.drawable.ic_warning))
                                        .show();
                                }
                            } catch (JSONException e) {
                                // Reached when "stato", "dati", "messaggio" or "errore" is
                                // missing; a generic data error is shown.
                                HyperLog.e(TAG, "Eccezione su eseguiRecuperaDati!");
                                HyperLog.exception(TAG, e);
                                new MaterialDialog.Builder(RecuperaDatiActivity.this)
                                    .title(R.string.titolo_login)
                                    .content(R.string.contenuto_dati_generico)
                                    .neutralText(R.string.ok)
                                    .icon(ContextCompat.getDrawable(RecuperaDatiActivity.this,R.drawable.ic_warning))
                                    .show();
                            }
                        }
                    }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network or HTTP failure of the recovery request. The progress dialog
                        // closes and a generic error dialog appears.
                        HyperLog.e(TAG, "onErrorResponse su eseguiRecuperaDati!");
                        dialogCaricamento.dismiss();
                        if (!Objects.isNull(error)){
                            HyperLog.e(TAG, error.getMessage());
                        }

                        new MaterialDialog.Builder(RecuperaDatiActivity.this)
                            .title(R.string.titolo_login)
                            .content(R.string.contenuto_login_generico)
                            .neutralText(R.string.ok)
                            .icon(ContextCompat.getDrawable(RecuperaDatiActivity.this,R.drawable.ic_warning))
                            .show();
                    }
                }){
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        // Same User-Agent as the status probe, with no device identifier.
                        Map<String, String> params = new HashMap<>();
                        // Setto lo user-agent...
                        params.put("User-Agent", "My Iliad Area " + BuildConfig.VERSION_NAME);
                        HyperLog.d(TAG, "Imposto lo User-Agent prima della richiesta!");
                        HyperLog.d(TAG, "My Iliad Area " + BuildConfig.VERSION_NAME);
                        return params;
                    }
                };

                // Queued for asynchronous delivery on the main thread.
                queue.add(richiestaRecuperaDati);
                dialogCaricamento.show();
            }
        } else {
            // Validation failed: no request is sent.
            new MaterialDialog.Builder(this)
                .title(R.string.titolo_login)
                .content(R.string.contenuto_recupera_id)
                .neutralText(R.string.ok)
                .icon(ContextCompat.getDrawable(this,R.drawable.ic_warning))
                .show();

            // Logs the three typed values at debug level to help diagnose the empty field.
            HyperLog.i(TAG, "Cognome, nome o email sono vuoti!");
            HyperLog.d(TAG, "Cognome: "+cognomeUtente.getText().toString());
            HyperLog.d(TAG, "Nome: "+nomeUtente.getText().toString());
            HyperLog.d(TAG, "Email: "+emailUtente.getText().toString());
        }
    }

    @Override
    public boolean onSupportNavigateUp(){
        // The up arrow simply finishes this activity and returns to the previous screen.
        finish();
        return true;
    }

    //Annulla le richieste in corso e ferma la coda quando la activity viene distrutta
    @Override
    protected void onDestroy() {
        // Cancels pending requests so that no dialog is built for a destroyed activity, then stops
        // the queue's threads.
        queue.cancelAll(request -> true);
        queue.stop();
        super.onDestroy();
    }
}
