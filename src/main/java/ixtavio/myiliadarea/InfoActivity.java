/*
 * Shows the app's name and version, opens the developer's site, and uploads the device log file
 * with an optional email. inviaLog opens an input dialog whose callback stores the typed text in
 * emailDigitata on each change and enables the positive button only for an empty or well-formed
 * address. Pressing a button passes the log file and the stored email to fileUpload. fileUpload
 * sends a multipart POST with OkHttp and reports the outcome as toasts. Because OkHttp calls back
 * on a background thread, the toasts go through backgroundThreadToast, which posts them to the
 * main looper.
 */
package ixtavio.myiliadarea;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.hypertrack.hyperlog.HyperLog;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class InfoActivity extends AppCompatActivity {

    /**
     * Holds the latest text from the email dialog and is read when a dialog button is pressed. It
     * starts empty, so the upload can carry an empty email.
     */
    private String emailDigitata = "";

    private static String getApplicationName(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        // A labelRes of 0 means the label is a literal string rather than a resource, so
        // nonLocalizedLabel is used in that case.
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
    }
    private String getVersioneApp(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package leaves the version label blank instead of throwing.
            return "";
        }
    }

    public static void backgroundThreadToast(final Context context,
                                           final String msg, final int length, final int tipo) {
        // A null context or message makes the call do nothing.
        if (context != null && msg != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // A tipo of 0 gives a success toast, and any other value, such as the 1 used
                    // for failures, gives an error toast.
                    if(tipo==0)
                        Toasty.success(context, msg, length, true).show();
                    else
                        Toasty.error(context, msg, length, true).show();
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        setTitle("Informazioni");
        //Aggiungo questa riga di codice per abilitare il pulsante BACK
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //Scrive il nome dell'app
        TextView nomeApp = findViewById(R.id.nome_app);
        nomeApp.setText(getApplicationName(this));

        //Scrive la versione dell'app
        TextView versioneApp = findViewById(R.id.versione_app);
        versioneApp.setText(getVersioneApp(this));
    }

    public void apriSito(View v) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("http://www.sviluppatore.example"));
        startActivity(intent);
    }

    //Semplice controllo delle email
    public static boolean isValidEmail(CharSequence target) {
        // An empty input counts as valid, so the positive button stays enabled while the field is
        // empty. Non-empty text must fully match the platform email pattern.
        return (TextUtils.isEmpty(target) || (!TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches()));
    }

    public void inviaLog(View v) {
        // The later inputType call sets the field to the email variation.
        new MaterialDialog.Builder(this)
                .title("Email per feedback")
                .content("Per ricevere una risposta inserisci la tua mail.")
                .inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
                .canceledOnTouchOutside(true)
                .cancelable(true)
                .inputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
                .alwaysCallInputCallback() // this forces the callback to be invoked with every input change
                .onAny(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // onAny fires for whichever action button is pressed. The email read here
                        // is the last value written by the input callback.
                        fileUpload(HyperLog.getDeviceLogsInFile(InfoActivity.this, false), emailDigitata);
                    }
                })
                .input("Inserisci la tua email", "", new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        emailDigitata = input.toString();
                        //Controllo che l'email inserita sia valida
                        if (!isValidEmail(input.toString())) {
                            // Disable the positive button
                            dialog.getActionButton(DialogAction.POSITIVE).setEnabled(false);
                        } else {
                            //Altrimenti attivo il tasto positivo
                            dialog.getActionButton(DialogAction.POSITIVE).setEnabled(true);
                        }
                    }
                }).show();
    }

    //Azione del pulsante BACK della SUPPORT ACTION BAR
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

//Invia i log dell'app al server
    private void fileUpload(final File file, final String email) {
        // Shown before the request is built, so the user sees feedback even if the upload later
        // fails.
        Toasty.info(InfoActivity.this, "Operazione in corso...", Toast.LENGTH_LONG, true).show();
        OkHttpClient client = new OkHttpClient();
        // The Android ID prefixes the uploaded file name and is also sent as its own field; for
        // example, an ID "abc" and a file "log.txt" give "abc_log.txt".
        String android_id = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);
        HyperLog.i("fileUpload","androidId letto: "+android_id);
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("fileLog", android_id+"_"+file.getName(), RequestBody.create(MediaType.parse("application/octet-stream"), file))
                .addFormDataPart("androidId", android_id)
                .addFormDataPart("email", email)
                .build();
        Request request = new Request.Builder()
                .url("https://www.sviluppatore.example/api/scaricaLog.php")
                .post(body)
                .build();
        // enqueue returns at once and runs the callbacks on an OkHttp thread, which is why results
        // go through backgroundThreadToast.
        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                HyperLog.e("fileUpload","Errore su upload dei log al server: "+e.getMessage() +" "+e.getClass().getCanonicalName());

                backgroundThreadToast(InfoActivity.this,
                        "Impossibile inviare i log al server!",Toast.LENGTH_LONG,1);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Any HTTP status reaches onResponse, so success is decided only by the JSON
                // "status" field. The body can be read only once, so it is kept in this string.
                String responseResult = response.body().string();
                HyperLog.i("fileUpload","Risposta del server: "+responseResult);
                try {
                                    JSONObject responseJSON = new JSONObject(responseResult);
                                    String status = responseJSON.getString("status");
                                    String message = responseJSON.getString("message");
                                    // Both "status" and "message" must be present even on success;
                                    // a missing key throws and is reported as a failed upload.
                                    if (status.equals("success")) {
                                        backgroundThreadToast(InfoActivity.this,
                                                "Log inviati con successo al server!",Toast.LENGTH_SHORT, 0);

                                    } else {
                                        backgroundThreadToast(InfoActivity.this,
                                                "Errore: "+message,Toast.LENGTH_LONG,1);
                                    }
                                } catch (Exception e) {
                                    // Also catches a body that is not JSON, for example an HTML
                                    // error page, and shows the same failure toast as a network
                                    // error.
                                    HyperLog.e("fileUpload","Errore "+e.getMessage() +" "+e.getClass().getCanonicalName() +
                                            " su lettura risposta dal server.");
                                    backgroundThreadToast(InfoActivity.this,
                                            "Impossibile inviare i log al server!",Toast.LENGTH_LONG,1);
                                }
            }
        });

    }


}
