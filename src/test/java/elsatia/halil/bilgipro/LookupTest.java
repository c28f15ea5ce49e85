/*
 * The tests check the lookup request's path and parameters, then three kinds of answer: a
 * registered customer fills the card and offers an order, an unknown one offers only add-customer,
 * and a refused or incomplete answer leaves just the number and the retry button. Each test
 * enqueues its answer on the CardFixture server before ringing.
 */
package elsatia.halil.bilgipro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.bilgipro.evax.R;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** PopUp's lookup request and how its answer fills the card. */
@RunWith(RobolectricTestRunner.class)
public class LookupTest extends CardFixture {

    /**
     * True only for VISIBLE; INVISIBLE and GONE both count as hidden.
     */
    static boolean shown(PopUp popUp, int id) {
        return popUp.view.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void registeredAnswerFillsTheCard() throws Exception {
        app.getSharedPreferences("MySharedPref", 0).edit()
                .putString("aKey", "K9").apply();
        server.enqueue(new MockResponse().setBody(REGISTERED));
        PopUp popUp = card(ring("+905551234567"));
        // Blocks until the server has received the card's request, which is sent while the card
        // starts.
        HttpUrl url = server.takeRequest().getRequestUrl();
        assertEquals("/hy/mobiapi.php", url.encodedPath());
        assertEquals("K9", url.queryParameter("auth"));
        // The number goes out in its local form, without the +90 prefix.
        assertEquals("05551234567", url.queryParameter("nmb"));

        // The order button appears only once a registered answer has been applied, so it marks the
        // end of the update.
        assertTrue(waitFor(() -> shown(popUp, R.id.sipo)));
        assertEquals("Ayse Yilmaz", text(popUp, R.id.isimTxt));
        assertEquals("Cami Sok. 3", text(popUp, R.id.adresTxt));
        assertEquals("42", text(popUp, R.id.musterino));
        assertEquals("1001", text(popUp, R.id.sonsipno));
        assertEquals("2026-12-01", text(popUp, R.id.sontarih));
        assertEquals("150", text(popUp, R.id.sonfiyat));
        assertEquals("teslim", text(popUp, R.id.sondurum));
        assertTrue(shown(popUp, R.id.adresTxt) && shown(popUp, R.id.sipbilgitable) && shown(popUp, R.id.sipbas));
        // After a registered answer, neither add-customer nor retry may show.
        assertFalse(shown(popUp, R.id.mekle) || shown(popUp, R.id.tekrarbak));
    }

    @Test
    public void unknownAnswerOffersAddCustomer() throws Exception {
        // The same answer with kayitli set to "no" counts as an unknown caller.
        server.enqueue(new MockResponse().setBody(REGISTERED.replace("\"yes\"", "\"no\"")));
        PopUp popUp = card(ring("+905551234567"));
        assertTrue(waitFor(() -> shown(popUp, R.id.mekle)));
        assertFalse(shown(popUp, R.id.sipo) || shown(popUp, R.id.tekrarbak));
        assertFalse(shown(popUp, R.id.adresTxt) || shown(popUp, R.id.sipbilgitable) || shown(popUp, R.id.sipbas));
    }

    @Test
    public void refusedOrPartialAnswerLeavesTheNumberAlone() throws Exception {
        // The first ring gets a 403, and the second gets an answer whose sondurum key is renamed,
        // so one expected field is absent.
        server.enqueue(new MockResponse().setResponseCode(403).setBody(REGISTERED));
        server.enqueue(new MockResponse().setBody(REGISTERED.replace("\"sondurum\"", "\"durum\"")));
        for (int i = 0; i < 2; i++) {
            PopUp popUp = card(ring("+905551234567"));
            server.takeRequest();
            // waitFor is expected to run its full two seconds without the name ever being filled.
            assertFalse(waitFor(() -> !text(popUp, R.id.isimTxt).isEmpty()));
            assertEquals("05551234567", text(popUp, R.id.txtView));
            // Retry is the only action offered in both cases.
            assertTrue(shown(popUp, R.id.tekrarbak));
            assertFalse(shown(popUp, R.id.sipo) || shown(popUp, R.id.mekle));
        }
    }
}
