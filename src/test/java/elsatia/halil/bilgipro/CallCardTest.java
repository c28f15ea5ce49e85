/*
 * These tests drive the app end to end under Robolectric: a ringing broadcast starts PopUp, the
 * card's buttons start activities or a new PopUp, and the key saved in MainActivity feeds both the
 * lookup request and the panel URL. Each test gets a fresh MockWebServer from CardFixture, whose
 * address is stored as the sunucu setting, so the responses a test enqueues answer the card's
 * lookup. Activities the card starts are read back one at a time through nextActivity, so each
 * check must follow its own click.
 */
package elsatia.halil.bilgipro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.bilgipro.evax.R;

import okhttp3.mockwebserver.MockResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The receiver, the card's buttons and MainActivity, joined as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class CallCardTest extends CardFixture {

    @Test
    public void ringingStartsPopUpWithCardForTheNumber() {
        // The receiver is expected to pass the number on unchanged in the "number" extra, while
        // the card below shows it in the local form 05551234567.
        Intent started = ring("+905551234567");
        assertEquals(PopUp.class.getName(), started.getComponent().getClassName());
        assertEquals("+905551234567", started.getStringExtra("number"));

        PopUp popUp = card(started);
        // PopUp is expected to run as a foreground service, which the shadow shows as a posted
        // foreground notification.
        assertNotNull(shadowOf(popUp).getLastForegroundNotification());
        assertEquals("05551234567", text(popUp, R.id.txtView));
        assertTrue(popUp.view.isAttachedToWindow());

        // A five-digit number starts no service, so ring returns null here.
        assertNull(ring("12345"));

        // The system restarts the sticky service with a null intent.
        PopUp restarted = Robolectric.buildService(PopUp.class).create().get();
        // Called directly with a null intent, onStartCommand must still return START_STICKY rather
        // than fail.
        assertEquals(Service.START_STICKY, restarted.onStartCommand(null, 0, 1));
    }

    @Test
    public void phoneButtonsStartTheirIntents() throws Exception {
        // The REGISTERED answer carries sonsipno 1001 and muid 42, which the receipt link further
        // down is expected to contain.
        server.enqueue(new MockResponse().setBody(REGISTERED));
        PopUp popUp = card(ring("+905551234567"));
        // The lookup answers off the main thread, so the test polls until the order number appears
        // before it clicks anything.
        assertTrue(waitFor(() -> text(popUp, R.id.sonsipno).equals("1001")));

        click(popUp, R.id.aramayap);
        Intent dial = nextActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:05551234567", dial.getDataString());

        click(popUp, R.id.smsYolla);
        assertEquals("sms:05551234567", nextActivity().getDataString());

        click(popUp, R.id.whatsapp);
        // Unlike dial and SMS, which use the local form, the WhatsApp link keeps the full number
        // with its plus sign.
        assertEquals("https://api.whatsapp.com/send?phone=+905551234567", nextActivity().getDataString());

        click(popUp, R.id.makbuzYolla);
        String receipt = nextActivity().getData().getQueryParameter("text");
        // Only the end of the shared text is checked: the receipt path built from sonsipno 1001
        // and muid 42.
        assertTrue(receipt, receipt.endsWith("/hy/makbuz.php?sipid=1001&muid=42"));

        click(popUp, R.id.rehbereEkle);
        Intent contact = nextActivity();
        assertEquals(Intent.ACTION_INSERT, contact.getAction());
        assertEquals("05551234567", contact.getStringExtra(ContactsContract.Intents.Insert.PHONE));
    }

    @Test
    public void closeRetryAndDragActOnTheCard() {
        PopUp popUp = card(ring("+905551234567"));
        View first = popUp.view;
        View root = first.findViewById(R.id.mroot);
        long now = SystemClock.uptimeMillis();
        // A drag from (10, 20) to (110, 320) is expected to move the card's window to x 100 and y
        // 300, the pointer's travel of 110 − 10 and 320 − 20.
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 20, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 110, 320, 0));
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) first.getLayoutParams();
        assertEquals(100, params.x);
        assertEquals(300, params.y);

        // The retry button is expected to take the card off screen and start PopUp again with the
        // local number, not the +90 form.
        click(popUp, R.id.tekrarbak);
        assertFalse(first.isAttachedToWindow());
        Intent again = shadowOf(app).getNextStartedService();
        assertEquals(PopUp.class.getName(), again.getComponent().getClassName());
        assertEquals("05551234567", again.getStringExtra("number"));

        PopUp second = card(again);
        click(second, R.id.kapatbutton);
        assertFalse(second.view.isAttachedToWindow());
    }

    @Test
    public void panelButtonsAndMainActivityUseTheKeyAndEkUrl() throws Exception {
        // setup() runs onCreate, so the permission request and the overlay settings screen are
        // checked before anything else starts an activity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG,
                Manifest.permission.POST_NOTIFICATIONS}, shadowOf(main).getLastRequestedPermission().requestedPermissions);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(main).getNextStartedActivity().getAction());
        ((TextView) main.findViewById(R.id.keyEdit)).setText("K1");
        // Saving writes K1 as aKey into MySharedPref, the same store the card's lookup reads.
        main.findViewById(R.id.kaydet).performClick();

        server.enqueue(new MockResponse().setBody(REGISTERED));
        PopUp popUp = card(ring("+905551234567"));
        // The first request the server saw is the lookup, and its auth parameter must be the key
        // just saved.
        assertEquals("K1", server.takeRequest().getRequestUrl().queryParameter("auth"));
        assertTrue(waitFor(() -> text(popUp, R.id.musterino).equals("42")));

        click(popUp, R.id.sipo);
        Intent order = nextActivity();
        assertEquals(MainActivity.class.getName(), order.getComponent().getClassName());
        // The order button opens MainActivity and hands it the panel page through the ekURL extra,
        // built from muid 42.
        assertEquals("&g=mkart&muid=42&g2=sipol", order.getStringExtra("ekURL"));

        // No answer is queued for this second lookup; the add-customer button is clicked directly,
        // and its ekURL is still expected to carry the local number.
        PopUp again = card(ring("+905551234567"));
        click(again, R.id.mekle);
        assertEquals("&g=musteriler&g2=ekle&mtelefon=05551234567", nextActivity().getStringExtra("ekURL"));

        // Started with the order intent, the panel loads sunucu + "/hy/?auth=" + key + ekURL,
        // which gives the URL below.
        MainActivity panel = Robolectric.buildActivity(MainActivity.class, order).setup().get();
        WebView webView = panel.findViewById(R.id.webView);
        assertEquals("http://127.0.0.1:" + server.getPort() + "/hy/?auth=K1&g=mkart&muid=42&g2=sipol",
                shadowOf(webView).getLastLoadedUrl());
    }
}
