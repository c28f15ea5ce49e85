/*
 * The tests call popup2.enqueueWork directly and count the views the shadow window manager holds,
 * so they check that a new number replaces the card shown and a too-short number removes it. The
 * last step sends a ring broadcast without a number and expects no service start and no card.
 */
package elsatia.halil.bilgipro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.bilgipro.evax.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** popup2's static call keeps one card at a time, and the receiver's fallback reaches it. */
@RunWith(RobolectricTestRunner.class)
public class Popup2Test extends CardFixture {

    /**
     * Idles first so views added by queued work are counted.
     */
    List<View> cards() {
        shadowOf(Looper.getMainLooper()).idle();
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews();
    }

    @Test
    public void eachCallReplacesThePreviousCard() {
        // The number is passed as the third argument, separately from the empty intent.
        popup2.enqueueWork(app, new Intent(), "05551234567");
        assertEquals(1, cards().size());
        popup2.enqueueWork(app, new Intent(), "05559876543");
        List<View> cards = cards();
        assertEquals(1, cards.size());
        assertEquals("05559876543", ((TextView) cards.get(0).findViewById(R.id.txtView)).getText().toString());

        // A three-digit number leaves no card, not even the previous one.
        popup2.enqueueWork(app, new Intent(), "123");
        assertTrue(cards().isEmpty());

        assertNull(ring(null));
        assertTrue(cards().isEmpty());
    }
}
