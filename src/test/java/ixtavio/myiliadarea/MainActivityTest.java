package ixtavio.myiliadarea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppTest {

    @Test
    public void startShowsServerStatus() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("online", awaitStatus(main));
        assertEquals(ContextCompat.getColor(main, R.color.colorAccent),
                ((TextView) main.findViewById(R.id.textview_stato_server)).getCurrentTextColor());

        serverAnswers(null);
        assertEquals("non disponibile", awaitStatus(Robolectric.buildActivity(MainActivity.class).setup().get()));
    }
}
