/*
 * The app runs against a real lookup address given as system properties, not the fixture's mock
 * server, since RunApp does not extend CardFixture. The key is typed into MainActivity and saved
 * the way a user would, and then one ringing broadcast is delivered with the given number. After
 * waiting for the card to fill, it prints each field and which buttons are shown, and renders the
 * card's view to a PNG.
 */
package elsatia.halil.bilgipro;

import static elsatia.halil.bilgipro.CardFixture.card;
import static elsatia.halil.bilgipro.CardFixture.ring;
import static elsatia.halil.bilgipro.CardFixture.text;
import static elsatia.halil.bilgipro.CardFixture.waitFor;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.bilgipro.evax.R;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Runs the app under Robolectric, its host here, for one incoming call:
 * mvn test -Dtest=RunApp -Dsunucu=http://127.0.0.1:8080 -Dkey=demo-key -Dnumber=+905551234567
 * It prints what the card shows and saves it as target/card.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

    @Test
    public void incomingCall() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // This must be set before MainActivity and the card start, because both read sunucu from
        // these preferences.
        app.getSharedPreferences("MySharedPref", 0).edit().putString("sunucu", System.getProperty("sunucu")).apply();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TextView) main.findViewById(R.id.keyEdit)).setText(System.getProperty("key"));
        main.findViewById(R.id.kaydet).performClick();

        PopUp popUp = card(ring(System.getProperty("number")));
        View sipo = popUp.view.findViewById(R.id.sipo);
        View mekle = popUp.view.findViewById(R.id.mekle);
        View tekrarbak = popUp.view.findViewById(R.id.tekrarbak);
        // If neither the order nor the add-customer button appears within about two seconds, the
        // run goes on and prints whatever the card shows.
        if (!waitFor(() -> sipo.isShown() || mekle.isShown())) {
            System.out.println("The lookup gave no answer that fills the card.");
        }
        System.out.println("Numara: " + text(popUp, R.id.txtView) + "\nİsim: " + text(popUp, R.id.isimTxt)
                + "\nAdres: " + text(popUp, R.id.adresTxt) + "\nMüşteri no: " + text(popUp, R.id.musterino)
                + "\nSon sipariş: " + text(popUp, R.id.sonsipno) + " | " + text(popUp, R.id.sontarih) + " | "
                + text(popUp, R.id.sonfiyat) + " | " + text(popUp, R.id.sondurum)
                + "\nsipo: " + sipo.isShown() + ", mekle: " + mekle.isShown() + ", tekrarbak: " + tekrarbak.isShown());

        // Exactly 1080 px wide with unbounded height, so the image is as tall as the card's
        // content.
        popUp.view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        popUp.view.layout(0, 0, popUp.view.getMeasuredWidth(), popUp.view.getMeasuredHeight());
        // getWidth and getHeight give real sizes only after the layout call above.
        Bitmap bitmap = Bitmap.createBitmap(popUp.view.getWidth(), popUp.view.getHeight(), Bitmap.Config.ARGB_8888);
        popUp.view.draw(new Canvas(bitmap));
        // The path is relative to the working directory, which is the project folder when run
        // through mvn as shown.
        try (FileOutputStream out = new FileOutputStream("target/card.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Kart: target/card.png");
    }
}
