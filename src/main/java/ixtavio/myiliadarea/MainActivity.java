/*
 * Drives the login screen. On creation it sets up logging and one request queue, asks the status
 * endpoint whether the server is up and paints a label online or offline, and fills the ID and
 * password fields from preferences when "checked" is stored as true. It also watches the ID field
 * for a three-digit prefix. eseguiLogin posts the encoded credentials; an "OK" reply stores or
 * clears them according to the checkbox and opens UtenteActivity with the raw JSON. The preference
 * keys "checked", "id" and "password" are read in onCreate and onPostResume and written by the
 * checkbox listener and by a successful login.
 */
package ixtavio.myiliadarea;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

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

public class MainActivity extends AppCompatActivity {

    /**
     * Tag attached to every HyperLog entry written by this activity.
     */
    private static final String TAG = "MainActivity";
    /**
     * Status probe endpoint; its JSON reply is expected to carry a "stato" field.
     */
    private static final String URL_CHECK_STATO = "https://www.server.example/api/iliadAPI.php?azione=test";
    /**
     * Login endpoint. The credentials travel only in the form-encoded body built in eseguiLogin,
     * so this URL carries no query.
     */
    private static final String URL_GET_DATI = "https://www.server.example/api/iliadAPI.php";
    /**
     * Shared by the status probe and every login request. It is created in onCreate and cancelled
     * and stopped in onDestroy, so eseguiLogin relies on onCreate having run first.
     */
    private RequestQueue queue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // HyperLog must be initialized before any HyperLog call, including those inside the
        // request callbacks below. The verbose level keeps the debug entries, such as the
        // User-Agent lines.
        HyperLog.initialize(this);
        HyperLog.setLogLevel(Log.VERBOSE);

        // Instantiate the RequestQueue.
        queue = Volley.newRequestQueue(this);

        // aggiorno lo stato del server
        JsonObjectRequest richiestaStatoServer = new JsonObjectRequest(Request.Method.GET, URL_CHECK_STATO, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        // Reached only for a reply that parsed as JSON. Volley routes HTTP and
                        // network failures to the error listener instead.
                        HyperLog.i(TAG, "Richiesta richiestaStatoServer completata con successo!");
                        try {
                            // getString throws JSONException when "stato" is absent. For example
                            // {"stato":"OK"} gives online, {"stato":"KO"} gives offline, and {}
                            // goes to the catch.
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
                            // Runs after setStatoServer, so the label text becomes "non
                            // disponibile" but keeps the colour set for offline. Swapping the two
                            // calls would show "offline" instead.
                            setTestoServer("non disponibile");
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Covers timeouts, missing connectivity and HTTP error codes. All of them end in
                // the same offline state as an unreadable reply.
                HyperLog.e(TAG, "onErrorResponse su richiestaStatoServer!");
                // Guards the getMessage call against a null error object.
                if (!Objects.isNull(error)){
                    HyperLog.e(TAG, error.getMessage());
                }

                setStatoServer(false);
                setTestoServer("non disponibile");
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Volley calls this when it performs the request. A fresh map holding only the
                // User-Agent, which is built from the app's version name, is returned each time.
                Map<String, String> params = new HashMap<>();
                // Setto lo user-agent...
                params.put("User-Agent", "My Iliad Area " + BuildConfig.VERSION_NAME);
                HyperLog.d(TAG, "Imposto lo User-Agent prima della richiesta!");
                HyperLog.d(TAG, "My Iliad Area " + BuildConfig.VERSION_NAME);
                return params;
            }
        };

        // Sending is asynchronous. onCreate carries on, and the label changes whenever a callback
        // arrives.
        queue.add(richiestaStatoServer);

        // Setup checkBox "ricorda credenziali"
        final CheckBox ricordaCredenziali = findViewById(R.id.checkbox_ricorda_credenziali);
        // When the layout has no such checkbox, nothing is restored and no listener is attached.
        if (!Objects.isNull(ricordaCredenziali)) {
            // recupero il valore di "checked"
            new SimplePrefs.Builder().setPrefsName("myiliadarea").setContext(this).setMode(Context.MODE_PRIVATE).setDefaultUse(false).build();
            // "checked" true marks that an ID and password were saved by the listener below or by
            // a successful login.
            if (SimplePrefs.getBoolean("checked")) {
                // dato letto se ci sono credenziali salvate
                ricordaCredenziali.setChecked(true);

                final EditText campoIdUtente = findViewById(R.id.edittext_idutente);
                final EditText campoPassword = findViewById(R.id.edittext_password);

                // se c'e' valore, lo ripristino da "simpleprefs"
                String prefsId = SimplePrefs.getString("id");
                String prefsPassword = SimplePrefs.getString("password");
                // Saved values are trimmed, so " abc " is restored as "abc".
                campoIdUtente.setText(prefsId.trim());
                campoPassword.setText(prefsPassword.trim());
                HyperLog.i(TAG, "Ho letto le credenziali che avevo salvato nelle Prefs!");
            } else {
                // dato letto se non ci sono credenziali salvate
                ricordaCredenziali.setChecked(false);
            }

            // Registered after the initial setChecked, so restoring the state above does not
            // trigger a write. CompoundButton notifies only on a real state change.
            ricordaCredenziali.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    final EditText campoIdUtente = findViewById(R.id.edittext_idutente);
                    final EditText campoPassword = findViewById(R.id.edittext_password);

                    // Checking saves whatever the fields hold at that moment, which may still be
                    // empty. Unchecking overwrites both values with empty strings.
                    if (ricordaCredenziali.isChecked()) {
                        HyperLog.i(TAG, "Devo ricordarmi le credenziali!");
                        SimplePrefs.putBoolean("checked", true);
                        SimplePrefs.putString("id", campoIdUtente.getText().toString());
                        SimplePrefs.putString("password", campoPassword.getText().toString());
                    } else {
                        HyperLog.i(TAG, "Non devo ricordarmi le credenziali!");
                        SimplePrefs.putBoolean("checked", false);
                        SimplePrefs.putString("id", "");
                        SimplePrefs.putString("password", "");
                    }
                }
            });
        }

        // Watches the ID field so the prefix warning can follow each edit.
        final EditText idUtente = findViewById(R.id.edittext_idutente);
        idUtente.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                // Hides the warning for any length other than 3. Typing a fourth character or
                // deleting one clears a warning shown at three.
                if (idUtente.getText().length() != 3) {
                    findViewById(R.id.textview_cellulare_non_valido).setVisibility(View.GONE);
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The check only runs when the text is exactly three characters long.
                if (s.length() == 3) {
                    try {
                        // Non-digit input such as "3a0" makes parseInt throw
                        // NumberFormatException. The catch below logs it and no warning is shown.
                        int prefisso = Integer.parseInt(idUtente.getText().toString());
                        // Rebuilt on each three-character edit. Only membership matters, so the
                        // order of the values has no effect.
                        int[] prefissiMobile = {
                                313, 351, 352, 330, 331, 333, 334, 335, 336, 337, 338, 339,
                                360, 361, 362, 363, 366, 368, 381, 340, 341, 342, 343, 344,
                                345, 346, 347, 348, 349, 383, 320, 322, 323, 324, 327, 328,
                                329,
                                355, 380, 388, 389, 390, 391, 392, 393, 397, 377, 379, 371,
                                331, 373, 353, 373, 375, 377, 379, 350, 351, 373, 382, 378, 376
                        };
                        // Stays true unless the linear scan below finds an equal entry. For
                        // example 340 is listed and clears it, while 123 is not and leaves it
                        // true.
                        boolean numeroMobileNonValido = true;
                        for (int prefissoValido : prefissiMobile) {
                            if (prefissoValido == prefisso) {
                                numeroMobileNonValido = false;
                                break;
                            }
                        }
                        // se il prefisso non e' tra quelli mobili mostro solo un avviso
                        if (numeroMobileNonValido) {
                            // Only shows the warning. Hiding is left to afterTextChanged once the
                            // length moves away from 3.
                            findViewById(R.id.textview_cellulare_non_valido).setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                        HyperLog.e(TAG, "Eccezione su onTextChanged!");
                        HyperLog.exception(TAG, e);
                    }
                }
            }

            // Required by TextWatcher; nothing is done before a change.
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
        });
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
     * Replaces only the text, so the colour from the last setStatoServer call stays.
     */
    private void setTestoServer (String testo){
        TextView campoTesto = findViewById(R.id.textview_stato_server);
        HyperLog.d(TAG, "setTestoServer: "+testo);
        campoTesto.setText(testo);
    }

    /**
     * Click handler; the View argument is not used. Both fields must be non-empty, and whitespace
     * alone counts as non-empty.
     */
    public void eseguiLogin(View view) {
        final EditText idUtente = findViewById(R.id.edittext_idutente);
        final EditText passwordUtente = findViewById(R.id.edittext_password);
        if (!idUtente.getText().toString().isEmpty() && !passwordUtente.getText().toString().isEmpty()){
            // The builder's show() displays the indeterminate progress dialog at once. Both
            // response listeners dismiss it.
            MaterialDialog dialogCaricamento = new MaterialDialog.Builder(this)
                .title(R.string.titolo_caricamento)
                .content(R.string.contenuto_caricamento)
                .progress(true,0)
                .widgetColor(ContextCompat.getColor(this,R.color.colorPrimary))
                .show();

            // ID utente e password viaggiano nel corpo della POST, non nell'URL
            final String credenziali = "l="+Uri.encode(idUtente.getText().toString())
                + "&p="+Uri.encode(passwordUtente.getText().toString());
            // jsonRequest is null, so the body comes from the getBody override below.
            JsonObjectRequest richiestaDatiAServer = new JsonObjectRequest(Request.Method.POST, URL_GET_DATI, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        HyperLog.d(TAG, response.toString());
                        HyperLog.i(TAG, "Richiesta richiestaDatiAServer completata con successo!");
                        // Dismissed before parsing, so the progress dialog closes whichever branch
                        // follows.
                        dialogCaricamento.dismiss();
                        try {
                            // Missing "stato", or a failure reply without "dati"/"errore", throws
                            // JSONException and falls to the generic dialog in the catch.
                            if (response.getString("stato").equals("OK")) {
                                // dati server -> tutto ok
                                boolean ricordaCredenziali = ((CheckBox) findViewById(R.id.checkbox_ricorda_credenziali)).isChecked();
                                if (ricordaCredenziali) {
                                    HyperLog.i(TAG, "Devo ricordarmi le credenziali!");
                                    SimplePrefs.putBoolean("checked", true);
                                    SimplePrefs.putString("id", idUtente.getText().toString());
                                    SimplePrefs.putString("password", passwordUtente.getText().toString());
                                } else {
                                    HyperLog.i(TAG, "Non devo ricordarmi le credenziali!");
                                    SimplePrefs.putBoolean("checked", false);
                                    SimplePrefs.putString("id", "");
                                    SimplePrefs.putString("password", "");
                                }

                                Intent intentUtenteActivity = new Intent(MainActivity.this, UtenteActivity.class);
                                // The whole reply is handed over as a JSON string in the "dati"
                                // extra, and UtenteActivity parses it there.
                                intentUtenteActivity.putExtra("dati", response.toString());
                                startActivity(intentUtenteActivity);
                            } else {
                                // errore di login -> id o password invalidi
                                new MaterialDialog.Builder(MainActivity.this)
                                    .title(R.string.titolo_login)
                                    .content(response.getJSONObject("dati").getString("errore"))
                                    .neutralText(R.string.ok)
                                    .icon(ContextCompat.getDrawable(MainActivity.this,R.drawable.ic_warning))
                                    .show();
                            }
                        } catch (JSONException e) {
                            // Catches any missing key in either branch above and shows a generic
                            // data error.
                            HyperLog.e(TAG, "Eccezione su richiestaDatiAServer!");
                            HyperLog.exception(TAG, e);
                            new MaterialDialog.Builder(MainActivity.this)
                                .title(R.string.titolo_login)
                                .content(R.string.contenuto_dati_generico)
                                .neutralText(R.string.ok)
                                .icon(ContextCompat.getDrawable(MainActivity.this,R.drawable.ic_warning))
                                .show();
                        }
                    }
                }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    // Network or HTTP failure of the login request. The progress dialog is closed
                    // before the generic login error dialog appears.
                    HyperLog.e(TAG, "onErrorResponse su richiestaDatiAServer!");
                    dialogCaricamento.dismiss();
                    if (!Objects.isNull(error)){
                        HyperLog.e(TAG, error.getMessage());
                    }

                    new MaterialDialog.Builder(MainActivity.this)
                        .title(R.string.titolo_login)
                        .content(R.string.contenuto_login_generico)
                        .neutralText(R.string.ok)
                        .icon(ContextCompat.getDrawable(MainActivity.this,R.drawable.ic_warning))
                        .show();
                }
            }){
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    // Unlike the status probe, this User-Agent appends the device's
                    // Settings.Secure.ANDROID_ID after the version name.
                    Map<String, String> params = new HashMap<>();
                    // Setto lo user-agent...
                    params.put("User-Agent", "My Iliad Area " + BuildConfig.VERSION_NAME + " - " + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
                    HyperLog.d(TAG, "Imposto lo User-Agent prima della richiesta!");
                    // Only the version part is logged, not the device identifier.
                    HyperLog.d(TAG, "My Iliad Area " + BuildConfig.VERSION_NAME);
                    return params;
                }

                // Tells the server the body is form-encoded, matching the l=…&p=… string.
                @Override
                public String getBodyContentType() {
                    return "application/x-www-form-urlencoded; charset=UTF-8";
                }

                @Override
                public byte[] getBody() {
                    // Uri.encode leaves only ASCII characters, so the UTF-8 byte count equals the
                    // string length.
                    return credenziali.getBytes(StandardCharsets.UTF_8);
                }
            };

            // The response arrives later on the main thread, while the progress dialog stays up.
            queue.add(richiestaDatiAServer);
            dialogCaricamento.show();

        } else {
            // Validation failed: no request is sent and only a warning dialog appears.
            new MaterialDialog.Builder(this)
                .title(R.string.titolo_login)
                .content(R.string.contenuto_login)
                .neutralText(R.string.ok)
                .icon(ContextCompat.getDrawable(this,R.drawable.ic_warning))
                .show();

            HyperLog.i(TAG, "ID Utente o Password sono vuoti!");
            HyperLog.d(TAG, "ID Utente: "+idUtente.getText().toString());
            // Logs only whether the password is empty, not its value.
            HyperLog.d(TAG, "Password vuota: "+passwordUtente.getText().toString().isEmpty());
        }
    }

    // Crea il menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates menu_main; returning true makes the menu visible.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    // Gestione selezioni menu
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the info item is handled here; the superclass handles every other item.
        if (item.getItemId() == R.id.action_info) {
            Intent intentInfoActivity = new Intent(MainActivity.this, InfoActivity.class);
            startActivity(intentInfoActivity);
            HyperLog.d(TAG, "Apro l'activity delle info!");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Click handler that opens the screen for recovering the user ID.
     */
    public void recuperaIdUtente(View view) {
        Intent intentRecuperaDatiActivity = new Intent(MainActivity.this, RecuperaDatiActivity.class);
        startActivity(intentRecuperaDatiActivity);
    }

    /**
     * Click handler that opens the password recovery screen.
     */
    public void recuperaPassword(View view) {
        Intent intentRecuperaPasswordActivity = new Intent(MainActivity.this, RecuperaPasswordActivity.class);
        startActivity(intentRecuperaPasswordActivity);
    }

    /**
     * Runs each time the activity returns to the foreground, for example back from UtenteActivity,
     * and refills the fields from the latest saved values. When "checked" is false, the fields are
     * left as typed and only the checkbox is cleared.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();

        // Setup checkBox "ricorda credenziali"
        // recupero il valore di "checked"
        if (SimplePrefs.getBoolean("checked")) {
            // dato letto se ci sono credenziali salvate
            ((CheckBox) findViewById(R.id.checkbox_ricorda_credenziali)).setChecked(true);
            EditText campoIdUtente = findViewById(R.id.edittext_idutente);
            EditText campoPassword = findViewById(R.id.edittext_password);

            // se c'e' valore, lo ripristino da "simpleprefs"
            String prefsId = SimplePrefs.getString("id");
            String prefsPassword = SimplePrefs.getString("password");
            campoIdUtente.setText(prefsId.trim());
            campoPassword.setText(prefsPassword.trim());
            HyperLog.d(TAG, "Ho letto le credenziali che avevo salvato nelle Prefs! Questo al resume...");
        } else {
            // dato letto se non ci sono credenziali salvate
            ((CheckBox) findViewById(R.id.checkbox_ricorda_credenziali)).setChecked(false);
        }
    }

    //Annulla le richieste in corso e ferma la coda quando la activity viene distrutta
    @Override
    protected void onDestroy() {
        // Cancels every pending request so that no callback touches this activity's views after it
        // is gone, then stops the queue's dispatcher threads.
        queue.cancelAll(request -> true);
        queue.stop();
        super.onDestroy();
    }
}
