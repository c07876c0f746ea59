package ixtavio.myiliadarea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** What the tests share: the accounts of stubs/server/accounts.json, waiting, reading and clicking screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    static final String ID = "12345678", PASSWORD = "Password1!", EMAIL = "mario.rossi@posta.example";

    private ServerSocket proxy;

    /** The request line and headers of the last request that the proxy answered. */
    volatile String lastRequest;

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Clicks the button that shows this label. */
    static void click(Activity activity, String label) {
        ArrayList<View> views = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(views, label, View.FIND_VIEWS_WITH_TEXT);
        views.stream().filter(view -> view instanceof Button).findFirst().get().performClick();
    }

    /** Waits for the server status label to leave its first text, and returns the new one. */
    static String awaitStatus(Activity activity) {
        await(() -> !text(activity, R.id.textview_stato_server).equals("verifica in corso"));
        return text(activity, R.id.textview_stato_server);
    }

    /** Waits for a dialog other than the loading one, checks that no loading dialog is left, and returns its content. */
    static String awaitDialog() {
        await(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() && !content(dialog).startsWith("Attendi");
        });
        assertFalse("a loading dialog is left", ShadowDialog.getShownDialogs().stream()
                .anyMatch(dialog -> dialog.isShowing() && content(dialog).startsWith("Attendi")));
        return content(ShadowDialog.getLatestDialog());
    }

    static String content(Dialog dialog) {
        return ((MaterialDialog) dialog).getContentView().getText().toString();
    }

    /** Builds the activity that the last one started, after checking that it is of the given class. */
    static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Starts the app at its login screen and waits for the server status. */
    static MainActivity startApp() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        awaitStatus(main);
        return main;
    }

    /** Presses OK on the last dialog. */
    static void pressOk() {
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEUTRAL).performClick();
    }

    /** Logs in from the start screen and opens the account screen. */
    static UtenteActivity login(String id, String password, boolean remember) {
        MainActivity main = startApp();
        type(main, R.id.edittext_idutente, id);
        type(main, R.id.edittext_password, password);
        ((CheckBox) main.findViewById(R.id.checkbox_ricorda_credenziali)).setChecked(remember);
        click(main, "Accedi");
        await(() -> shadowOf(main).peekNextStartedActivity() != null);
        return next(main, UtenteActivity.class).get();
    }

    /**
     * From here on the JVM reaches the app's servers through a proxy on this machine that answers
     * every request with this JSON, or, with null, refuses to connect, as a server that is down.
     */
    void serverAnswers(String json) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        ServerSocket listening = proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            while (!listening.isClosed()) {
                try (Socket socket = listening.accept()) {
                    readHead(socket.getInputStream());
                    if (json == null) {
                        socket.getOutputStream().write("HTTP/1.1 503 Down\r\nContent-Length: 0\r\n\r\n".getBytes());
                        continue;
                    }
                    socket.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
                    SSLSocket server = (SSLSocket) tls.getSocketFactory().createSocket(socket, null, socket.getPort(), false);
                    server.setUseClientMode(false);
                    lastRequest = readHead(server.getInputStream());
                    Matcher length = Pattern.compile("(?i)content-length: *(\\d+)").matcher(lastRequest);
                    server.getInputStream().readNBytes(length.find() ? Integer.parseInt(length.group(1)) : 0);
                    byte[] body = json.getBytes(StandardCharsets.UTF_8);
                    OutputStream out = server.getOutputStream();
                    out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nConnection: close\r\nContent-Length: "
                            + body.length + "\r\n\r\n").getBytes());
                    out.write(body);
                    server.close();
                } catch (Exception ignored) {
                    // the next connection is served all the same
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
    }

    private static String readHead(InputStream in) throws Exception {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        while (!head.toString().endsWith("\r\n\r\n")) {
            int b = in.read();
            if (b < 0) {
                break;
            }
            head.write(b);
        }
        return head.toString();
    }

    @After
    public void closeProxy() throws Exception {
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        if (proxy != null) {
            proxy.close();
        }
    }
}
