package elsatia.halil.bilgipro;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;

import com.bilgipro.evax.R;

/**
 * Holds the key that PopUp's lookup sends and shows the shop's web panel, at the page named by
 * the "ekURL" extra when the card's add-customer or order button started it.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Without these a device gives the receiver no number and the card cannot be shown.
        requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_CALL_LOG, Manifest.permission.POST_NOTIFICATIONS}, 1);
        if (!Settings.canDrawOverlays(this)) {
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName())));
        }

        final SharedPreferences sh = getSharedPreferences("MySharedPref", MODE_PRIVATE);
        final EditText keyEdit = findViewById(R.id.keyEdit);
        String key = sh.getString("aKey", "");
        keyEdit.setText(key);
        Button kaydet = findViewById(R.id.kaydet);
        kaydet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sh.edit().putString("aKey", keyEdit.getText().toString()).apply();
            }
        });

        String ekurl = getIntent().getStringExtra("ekURL");
        String url = sh.getString("sunucu", "https://service.example") + "/hy/?auth="
                + key + (ekurl == null ? "" : ekurl);
        WebView webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);
    }
}
