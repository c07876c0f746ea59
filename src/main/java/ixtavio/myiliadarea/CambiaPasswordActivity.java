/*
 * Lets the user change the account password. On creation it pings a status endpoint and shows the
 * result as an online or offline label. It also attaches live checks to the two new-password
 * fields. eseguiCambiaPassword posts the old and new passwords as a form body. Both requests share
 * the Volley queue built in onCreate, and onDestroy drains and stops it. The two field watchers
 * write to the same hint TextView, so whichever field changed last decides what the hint shows.
 */
package ixtavio.myiliadarea;

import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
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
import com.solmenex.library.simpleprefs.SimplePrefs;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class CambiaPasswordActivity extends AppCompatActivity {
    //Variabili globali
    private static final String TAG = "CambiaPasswordActivity";
    /**
     * Created once in onCreate and used by the status check and every password-change request; it
     * must exist before eseguiCambiaPassword runs and is stopped in onDestroy.
     */
    private RequestQueue queue;
    private static final String URL_CHECK_STATO = "https://www.sviluppatore.example/api/iliadAPI.php?azione=test";
    private static final String URL_CAMBIA_PASSWORD = "https://www.sviluppatore.example/api/iliadAPI.php?azione=cambiopwd";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cambia_password);
        setTitle("Cambia password");
        //Aggiungo questa riga di codice per abilitare il pulsante BACK
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Coda delle richieste Volley
        queue = Volley.newRequestQueue(this);

        //Controllo lo stato del server
        JsonObjectRequest richiestaStatoServer = new JsonObjectRequest(Request.Method.GET, URL_CHECK_STATO, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                HyperLog.i(TAG, "Richiesta richiestaStatoServer completata con successo!");
                //Controllo il codice nel JSON
                String stato = "";
                try {
                    stato = response.getString("stato");
                    // The match is exact and case-sensitive, so "ok" or any other value shows
                    // offline. A response without the "stato" key throws and is handled by the
                    // catch below.
                    if (stato.equals("OK")) {
                        setStatoServer(true);
                    } else {
                        setStatoServer(false);
                    }

                } catch (JSONException e) {
                    // The label first becomes "offline" in the primary color, and then only its
                    // text is replaced with "non disponibile", so that color stays.
                    HyperLog.e(TAG, "Eccezione su richiestaStatoServer!");
                    HyperLog.exception(TAG, e);
                    setStatoServer(false);
                    setTestoServer("non disponibile");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                HyperLog.e(TAG, "onErrorResponse su richiestaStatoServer!");
                if (!Objects.isNull(error)) {
                    HyperLog.e(TAG, error.getMessage());
                }
                // Network failures and HTTP error codes both land here and produce the same "non
                // disponibile" label as a malformed response.
                setStatoServer(false);
                setTestoServer("non disponibile");
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> parametri = new HashMap<>();
                parametri.put("User-Agent", "My Iliad Area " + BuildConfig.VERSION_NAME);
                HyperLog.d(TAG, "Imposto lo User-Agent prima della richiesta!");
                HyperLog.d(TAG, "My Iliad Area " + BuildConfig.VERSION_NAME);
                return parametri;
            }
        };
        // Only enqueues the request; the listeners above run later on the main thread, so the
        // label starts with its layout text until the answer arrives.
        queue.add(richiestaStatoServer);

        //LISTENER sulle EditText
        EditText p1 = findViewById(R.id.edittext_password_nuova);
        EditText p2 = findViewById(R.id.edittext_password_nuova_conferma);
        //Controllo che la lunghezza sia di almeno 7 e al massimo 30 caratteri
        //Controllo che contenga numeri, lettere maiuscole, minuscole, simboli indicati
        p1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                TextView suggerimenti = findViewById(R.id.textview_suggerimenti_password);
                suggerimenti.setText("");
                // Clearing the text above runs on every keystroke, so an emptied field also hides
                // the hint.
                if (s.length() == 0) { //Nascondo la textview di suggerimenti quando è vuota
                    suggerimenti.setVisibility(View.GONE);
                }
                // Lengths 1 to 6 ask for more characters; for example, 5 characters show the
                // minimum-length message.
                if (s.length() >= 1 && s.length() < 7) {
                    suggerimenti.setText("La password deve essere lunga almeno 7 caratteri!");
                    suggerimenti.setVisibility(View.VISIBLE);
                }
                // Lengths of 31 and above show the maximum message. The 7 to 30 band below is the
                // only case that checks character classes.
                if (s.length() > 30) {
                    suggerimenti.setText("La password deve essere lunga al massimo 30 caratteri!");
                    suggerimenti.setVisibility(View.VISIBLE);
                }
                if (s.length() >= 7 && s.length() <= 30) { //Controllo che contenga almeno una lettera maiuscola una minuscola un carattere speciale!

                    suggerimenti.setText("");
                    suggerimenti.setVisibility(View.GONE);

                    String password = s.toString();
                    // Each lookahead needs one match somewhere in the string, and (?=\S+$) rejects
                    // any whitespace. For example, "Abcdef1!" passes: it has a digit, a lowercase
                    // letter, an uppercase letter and '!'. "Abcdefg1" fails because it has no
                    // character from the special set.
                    String patternPassword = "^" +
                            "(?=.*[0-9])" +         //at least 1 digit
                            "(?=.*[a-z])" +         //at least 1 lower case letter
                            "(?=.*[A-Z])" +         //at least 1 upper case letter
                            "(?=.*[!#$%&'()*+,./:;\"])" +    //at least 1 special character
                            "(?=\\S+$)" +           //no whitespace
                            ".{7,30}" +  //from 7 to 30 characters
                            "$";
                    if (password.matches(patternPassword)) {
                        suggerimenti.setText("");
                        suggerimenti.setVisibility(View.GONE);
                    } else {
                        // Shown whenever the length is within 7 to 30 but any of the lookaheads
                        // fails.
                        suggerimenti.setText("La password deve contenere: ][!\"#$%&'()*+,./:;");
                        suggerimenti.setVisibility(View.VISIBLE);
                    }

                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Typing in the confirmation field overwrites whatever hint the first field's watcher
        // left, including a strength message.
        p2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                TextView suggerimenti = findViewById(R.id.textview_suggerimenti_password);
                suggerimenti.setText("");
                if (s.length() == 0) { //Nascondo la textview di suggerimenti quando è vuota
                    suggerimenti.setVisibility(View.GONE);
                }
                // Compares only once both fields hold text. Until then, a non-empty confirmation
                // leaves the hint cleared but not hidden.
                if (p1.getText().length() > 0 && p2.getText().length() > 0) {

                    if (!p1.getText().toString().equals(p2.getText().toString())) {
                        suggerimenti.setText("Le due password non coincidono!");
                        suggerimenti.setVisibility(View.VISIBLE);
                    }

                    if (p1.getText().toString().equals(p2.getText().toString())) {
                        suggerimenti.setText("");
                        suggerimenti.setVisibility(View.GONE);

                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    /**
     * Shared by both outcomes of the status check: true gives "online" in the accent color, and
     * false gives "offline" in the primary color.
     */
    private void setStatoServer(boolean stato) {
        TextView textViewStatoServer = findViewById(R.id.textview_stato_server);
        HyperLog.d(TAG, "setStatoServer: " + stato);
        if (stato) {
            textViewStatoServer.setText("online");
            textViewStatoServer.setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
        } else {
            textViewStatoServer.setText("offline");
            textViewStatoServer.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
        }
    }

    /**
     * Changes only the text, keeping the color last set by setStatoServer, so callers run it after
     * that method.
     */
    private void setTestoServer(String testo) {
        TextView textViewStatoServer = findViewById(R.id.textview_stato_server);
        HyperLog.d(TAG, "setTestoServer: " + testo);
        textViewStatoServer.setText(testo);
    }

    /**
     * Takes a View argument so it can act as a click handler. It reads the three fields, checks
     * them, shows a progress dialog and sends the change request.
     */
    public void eseguiCambiaPassword(View v) {
        //Legge la vecchia e la nuova password e controlla se sono settati
        final EditText vecchia = findViewById(R.id.edittext_password_vecchia);
        final EditText p1 = findViewById(R.id.edittext_password_nuova);
        final EditText p2 = findViewById(R.id.edittext_password_nuova_conferma);

        // All three fields must be non-empty. Otherwise no request is sent and the warning dialog
        // in the else branch is shown.
        if (!p1.getText().toString().isEmpty() && !p2.getText().toString().isEmpty() && !vecchia.getText().toString().isEmpty()) {
            //La nuova password e la conferma devono coincidere
            if (!p1.getText().toString().equals(p2.getText().toString())) {
                new MaterialDialog.Builder(CambiaPasswordActivity.this)
                        .title(R.string.titolo_login)
                        .content("Le due password non coincidono!")
                        .neutralText(R.string.ok)
                        .icon(ContextCompat.getDrawable(CambiaPasswordActivity.this, R.drawable.ic_warning))
                        .show();
                // Stops here so that no progress dialog or request is created when the
                // confirmation differs.
                return;
            }
            //Attende il cambio della password
            // Create the progress dialog.
            final MaterialDialog dialogoCaricamento = new MaterialDialog.Builder(this)
                    .title(R.string.titolo_caricamento)
                    .content(R.string.contenuto_caricamento)
                    .progress(true, 0)
                    .widgetColor(ContextCompat.getColor(this, R.color.colorPrimary))
                    .show();

            //Le password viaggiano nel corpo della POST, non nell'URL
            final String corpo = "l=" + Uri.encode(SimplePrefs.getString("id")) + "&p=" + Uri.encode(vecchia.getText().toString()) + "&po=" + Uri.encode(vecchia.getText().toString()) + "&pn=" + Uri.encode(p1.getText().toString());
            // The null JSON body is replaced by the getBody and getBodyContentType overrides
            // below, so the server receives the form fields l, p, po and pn while the response is
            // still parsed as JSON. Uri.encode keeps characters such as '&' or '=' inside a value,
            // for example "a&b" is sent as "a%26b".
            JsonObjectRequest richiestaCambiaPassword = new JsonObjectRequest(Request.Method.POST, URL_CAMBIA_PASSWORD, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    HyperLog.d(TAG, response.toString());
                    HyperLog.i(TAG, "Richiesta eseguiCambiaPassword completata con successo!");

                    // Closed before parsing, so the spinner goes away for every server answer,
                    // including malformed ones caught below.
                    dialogoCaricamento.dismiss();

                    try {
                        String stato = response.getString("stato");
                        // Any value other than "OK" shows the server's dati.errore text. A missing
                        // "dati" object or a missing inner key on either branch falls into the
                        // JSONException handler.
                        if (stato.equals("OK")) {
                            //Salvo la nuova passord
                            if (SimplePrefs.getBoolean("checked")) {
                                // The stored password is replaced only when the "checked" flag is
                                // true. This happens before dati.messaggio is read, so a missing
                                // message still leaves the new password saved.
                                SimplePrefs.putString("password", p1.getText().toString());
                            }
                            //Apre un dialog con OK e e mostra il messaggio che arriva dal server
                            new MaterialDialog.Builder(CambiaPasswordActivity.this)
                                    .title(R.string.titolo_recupero)
                                    .content(response.getJSONObject("dati").getString("messaggio"))
                                    .neutralText(R.string.ok)
                                    .icon(ContextCompat.getDrawable(CambiaPasswordActivity.this, R.drawable.ic_ok))
                                    .onNeutral(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(MaterialDialog dialog, DialogAction which) {
                                            HyperLog.i(TAG, "Richiesta di reset password andata a buon fine!");
                                            // The dialog cannot be cancelled, so this OK button is
                                            // the only way out, and it closes the activity.
                                            CambiaPasswordActivity.this.finish();
                                        }
                                    })
                                    .cancelable(false)
                                    .canceledOnTouchOutside(false)
                                    .show();

                        } else {
                            //Apre un dialog con OK e mostra l'errore che arriva dal server
                            new MaterialDialog.Builder(CambiaPasswordActivity.this)
                                    .title(R.string.titolo_login)
                                    .content(response.getJSONObject("dati").getString("errore"))
                                    .neutralText(R.string.ok)
                                    .onNeutral(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(MaterialDialog dialog, DialogAction which) {
                                        }
                                    })
                                    .cancelable(false)
                                    .canceledOnTouchOutside(false)
                                    .icon(ContextCompat.getDrawable(CambiaPasswordActivity.this, R.drawable.ic_warning))
                                    .show();
                        }

                    } catch (JSONException e) {
                        // Shows the generic data-error dialog, which does not close the activity,
                        // so the user can try again.
                        HyperLog.e(TAG, "Eccezione su eseguiCambiaPassword!");
                        HyperLog.exception(TAG, e);
                        new MaterialDialog.Builder(CambiaPasswordActivity.this)
                                .title(R.string.titolo_login)
                                .content(R.string.contenuto_dati_generico)
                                .neutralText(R.string.ok)
                                .icon(ContextCompat.getDrawable(CambiaPasswordActivity.this, R.drawable.ic_warning))
                                .show();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // The progress dialog is dismissed before the error dialog opens, so the two
                    // never stack.
                    HyperLog.e(TAG, "onErrorResponse su eseguiCambiaPassword!");
                    dialogoCaricamento.dismiss();
                    if (!Objects.isNull(error)) {
                        HyperLog.e(TAG, error.getMessage());
                    }
                    //Scrivo errore connessione
                    new MaterialDialog.Builder(CambiaPasswordActivity.this)
                            .title(R.string.titolo_login)
                            .content(R.string.contenuto_login_generico)
                            .neutralText(R.string.ok)
                            .icon(ContextCompat.getDrawable(CambiaPasswordActivity.this, R.drawable.ic_warning))
                            .show();
                }
            }) {
                // Sends the same User-Agent as the status check.
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> parametri = new HashMap<>();
                    parametri.put("User-Agent", "My Iliad Area " + BuildConfig.VERSION_NAME);
                    HyperLog.d(TAG, "Imposto lo User-Agent prima della richiesta!");
                    HyperLog.d(TAG, "My Iliad Area " + BuildConfig.VERSION_NAME);
                    return parametri;
                }

                @Override
                public String getBodyContentType() {
                    // Declares the body as a form encoded in UTF-8, which matches the bytes that
                    // getBody produces.
                    return "application/x-www-form-urlencoded; charset=UTF-8";
                }

                @Override
                public byte[] getBody() {
                    // The body is built once when the button is pressed, so edits made to the
                    // fields while the request is pending do not change what is sent.
                    return corpo.getBytes(StandardCharsets.UTF_8);
                }
            };
            queue.add(richiestaCambiaPassword);
            dialogoCaricamento.show();
        } else {


            //Apre un dialog di avviso
            new MaterialDialog.Builder(CambiaPasswordActivity.this)
                    .title(R.string.titolo_login)
                    .content(R.string.contenuto_recupera_id)
                    .neutralText(R.string.ok)
                    .icon(ContextCompat.getDrawable(CambiaPasswordActivity.this, R.drawable.ic_warning))
                    .show();

            // Only the field lengths are logged, never their contents.
            HyperLog.i(TAG, "Alcuni campi sono vuoti!");

            HyperLog.d(TAG, "vecchia: " + vecchia.getText().length());
            HyperLog.d(TAG, "p1: " + p1.getText().length());
            HyperLog.d(TAG, "p2: " + p2.getText().length());

        }
    }

    //Azione del pulsante BACK della SUPPORT ACTION BAR
    @Override
    public boolean onSupportNavigateUp() {
        // Returning true tells the framework that the Up press was handled by closing the screen.
        finish();
        return true;
    }

    //Annulla le richieste in corso e ferma la coda quando la activity viene distrutta
    @Override
    protected void onDestroy() {
        // The predicate matches every request, so pending responses are dropped and their
        // callbacks never touch this destroyed activity's views. stop then halts the queue's
        // worker threads.
        queue.cancelAll(request -> true);
        queue.stop();
        super.onDestroy();
    }
}
