/*
 * Each test gets a MockWebServer on loopback, with its address stored as the sunucu setting, so
 * PopUp's lookup and MainActivity's panel both reach it. The static helpers follow the app's path:
 * ring delivers the call broadcast, card starts the service it asked for, and text, click and
 * waitFor read and drive the card. Each helper idles the main looper afterwards, because
 * Robolectric queues main-thread work until the looper is idled.
 */
package elsatia.halil.bilgipro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import java.net.InetAddress;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** A local lookup server behind the `sunucu` setting, and the steps the tests take through the app. */
public abstract class CardFixture {

    /**
     * A registered customer's answer; tests edit single fields of it to build unknown and partial
     * answers.
     */
    static final String REGISTERED = "{\"adres\":\"Cami Sok. 3\",\"isim\":\"Ayse Yilmaz\",\"kayitli\":\"yes\","
            + "\"muid\":\"42\",\"sonsipno\":\"1001\",\"sonalinma\":\"2026-12-01\",\"sonfiyat\":\"150\",\"sondurum\":\"teslim\"}";

    MockWebServer server;
    Application app;

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        // Port 0 lets the system pick a free port, which is why the setting below is built from
        // getPort().
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("MySharedPref", 0).edit()
                .putString("sunucu", "http://127.0.0.1:" + server.getPort()).apply();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** Delivers a ringing PHONE_STATE broadcast and returns the service start it led to, if any. */
    static Intent ring(String number) {
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        intent.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING);
        intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // The broadcast reaches the receiver only once the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        // Null when the receiver started no service.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    static PopUp card(Intent started) {
        // startCommand(0, 1) runs onStartCommand with the given intent, with flags 0 and start id
        // 1.
        PopUp popUp = Robolectric.buildService(PopUp.class, started).create().startCommand(0, 1).get();
        shadowOf(Looper.getMainLooper()).idle();
        return popUp;
    }

    static boolean waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 40 rounds of 50 ms, about two seconds, with the looper idled before each check so
        // posted view updates are applied first.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    static String text(PopUp popUp, int id) {
        return ((TextView) popUp.view.findViewById(id)).getText().toString();
    }

    static void click(PopUp popUp, int id) {
        popUp.view.findViewById(id).performClick();
        // Idling after the click lets any work the click posted finish before the test checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    Intent nextActivity() {
        return shadowOf(app).getNextStartedActivity();
    }
}
