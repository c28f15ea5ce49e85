/*
 * Runs as a foreground service that, for each phone number it is started with, lays a draggable
 * card over other apps, looks the number up on a server and fills the card with the returned
 * customer and last-order details. onStartCommand does everything: it posts the foreground
 * notification, normalises the number, inflates and adds the overlay, sends an asynchronous HTTP
 * request whose JSON reply is applied to the views on the main thread, and wires the buttons. The
 * view field carries the current card between starts so that a new start can remove the previous
 * one. The card's buttons open the main activity with a query fragment, the dialer, SMS, WhatsApp
 * or the contacts editor, or restart this service for the same number; the close, add-customer,
 * order and re-check buttons also remove the card.
 */
package elsatia.halil.bilgipro;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import com.bilgipro.evax.R;

import java.io.IOException;
import java.net.URLEncoder;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class PopUp extends Service {

    /**
     * Holds the card currently shown by this service instance; it survives between onStartCommand
     * calls so the next start can take the old card off screen before inflating a new one.
     */
    View view;
    int layoutFlag;
    WindowManager wm;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes this a started-only service, driven by startForegroundService from
        // the call receiver and from the re-check button.
        return null;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Fetched first because the removal just below needs it; it is assigned again later from
        // the service context.
        wm = (WindowManager) getApplication().getSystemService(WINDOW_SERVICE);

        // A non-null window token means the old card is still attached; once a button has removed
        // it the token is null and no second removal is attempted.
        if (view != null && view.getWindowToken() != null) {
            // already view added, removing..
            wm.removeView(view);
        }

        String CHANNEL_ID = "BilgiPro";
        // Registering a channel with an existing ID keeps the existing channel, so repeating this
        // on every start adds no new channels.
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                "BilgiPro",
                NotificationManager.IMPORTANCE_DEFAULT);

        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);

        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID).setContentTitle("Uygulama Çalışıyor").setContentText("Bilgi Pro Uygulaması Çalışıyor").build();

        // A service launched with startForegroundService must call startForeground soon after
        // starting, so this comes before the number handling and network work; id 1 makes every
        // start reuse the same notification.
        startForeground(1, notification);

        // A sticky restart brings a null intent and no number, so no card is built for it.
        if (intent == null) {
            return START_STICKY;
        }
        // Callers put the number under the extra key number; both callReceiver and the re-check
        // button use that key.
        String number = intent.getExtras().getString("number");

        // Example: +905551234567 becomes 905551234567 here, and the check below drops the 9 to
        // give 05551234567, the form shown on the card and sent to the server.
        number = number.replace('+', ' ').trim();
        String ilkk = number.substring(0,1);
        ilkk = ilkk.trim();
        // drop the leading 9 of the country code
        if ( ilkk.equals("9") ) {
            number = number.substring(1);
        }

        try {
            // Drawing above other apps with this window type needs the app's overlay permission;
            // without it addView throws and the catch at the end of this block logs it.
            layoutFlag = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;

            LayoutInflater inflater = LayoutInflater.from(this);
            view = inflater.inflate(R.layout.popup, null);

            TextView txtView = view.findViewById(R.id.txtView);
            txtView.setText(number);
            final TextView adrest = view.findViewById(R.id.adresTxt);
            final TextView isimt = view.findViewById(R.id.isimTxt);
            final TextView muidt = view.findViewById(R.id.musterino);
            Button kpt = view.findViewById(R.id.kapatbutton);
            Button sipbut = view.findViewById(R.id.sipo);
            Button mekbut = view.findViewById(R.id.mekle);
            Button tekrarbakbut = view.findViewById(R.id.tekrarbak);
            TextView sonsipb = view.findViewById(R.id.sipbas);
            TableLayout sonsipt = view.findViewById(R.id.sipbilgitable);
            final TextView sonfiyata = view.findViewById(R.id.sonfiyat);
            final TextView sontariha = view.findViewById(R.id.sontarih);
            final TextView sonduruma = view.findViewById(R.id.sondurum);
            final TextView sonsipnoa = view.findViewById(R.id.sonsipno);
            // Full width and content height; FLAG_NOT_FOCUSABLE leaves key input with whatever is
            // underneath, such as the call screen.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, layoutFlag,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);

            params.gravity = Gravity.CENTER | Gravity.TOP;
            params.x = 0;
            // Places the card 250 pixels below the top edge until it is dragged.
            params.y = 250;

            wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            wm.addView(view, params);

            // lets the popup be dragged around the screen
            view.findViewById(R.id.mroot).setOnTouchListener(new View.OnTouchListener() {
                // Finger position inside the card at touch-down, kept between the events of one
                // gesture.
                int orgX, orgY;
                int offsetX, offsetY;

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // getX and getY are relative to the touched view while getRawX and
                            // getRawY below are screen coordinates, so subtracting one from the
                            // other keeps the grabbed point under the finger. Example: a touch at
                            // (40, 20) inside the card with the finger now at (300, 400) on screen
                            // puts the card at (260, 380).
                            orgX = (int) event.getX();
                            orgY = (int) event.getY();
                            break;
                        case MotionEvent.ACTION_MOVE:
                            offsetX = (int) event.getRawX() - orgX;
                            offsetY = (int) event.getRawY() - orgY;
                            params.x = offsetX;
                            params.y = offsetY;
                            wm.updateViewLayout(view, params);
                            break;
                        case MotionEvent.ACTION_UP:
                            break;
                    }
                    // Returning true claims the gesture, so the move events keep arriving here.
                    return true;
                }
            });


            OkHttpClient client = new OkHttpClient();
            SharedPreferences sh;
            // The auth key and server base URL come from preferences written elsewhere in the app;
            // with no stored server the fallback host is used, and with no key an empty auth value
            // is sent.
            sh = getSharedPreferences("MySharedPref", MODE_PRIVATE);
            String gosterkey = sh.getString("aKey", "");

            // Example: with number 05551234567 this is the stored server followed by
            // /hy/mobiapi.php?auth=<key>&nmb=05551234567.
            String url = sh.getString("sunucu", "https://service.example") + "/hy/mobiapi.php?auth=" + gosterkey + "&nmb=" + number;

            Request request = new Request.Builder().url(url).build();

            Call call1 = client.newCall(request);

            // enqueue returns at once and runs the callbacks on an OkHttp worker thread, so the
            // card is already on screen with its layout defaults while the lookup is in flight; a
            // failure only prints the stack trace and leaves those defaults.
            call1.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                }

                @Override
                public void onResponse(Call call, Response response)
                        throws IOException {
                    // Non-success responses are closed and otherwise ignored in the same way.
                    if (response.isSuccessful()) {
                        // string() reads the whole body and closes it, which is why only the
                        // unsuccessful branch closes the response explicitly.
                        final String myResponse = response.body().string();

                        try {
                            // getString throws JSONException when any of the eight keys is
                            // missing, so a partial reply updates no view at all.
                            JSONObject jObject = new JSONObject(myResponse);
                            final String adres = jObject.getString("adres");
                            final String isim = jObject.getString("isim");
                            final String kayitlimi = jObject.getString("kayitli");
                            final String muid = jObject.getString("muid");
                            final String sonsipno = jObject.getString("sonsipno");
                            final String sonalinma = jObject.getString("sonalinma");
                            final String sonfiyat = jObject.getString("sonfiyat");
                            final String sondurum = jObject.getString("sondurum");

                            // Views may only be changed on the main thread, so the updates are
                            // posted to its looper instead of running on the network thread.
                            Handler mainHandler = new Handler(Looper.getMainLooper());

                            Runnable myRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    // length 3 marks a registered customer, length 2 an unknown one
                                    int yesuz = kayitlimi.length();

                                    // Registered customer: show address, last-order table and the
                                    // order button, hide the add-customer and re-check buttons.
                                    if (yesuz == 3) {
                                        mekbut.setVisibility(View.INVISIBLE);
                                        sipbut.setVisibility(View.VISIBLE);
                                        adrest.setVisibility(View.VISIBLE);
                                        sonsipt.setVisibility( View.VISIBLE);
                                        sonsipb.setVisibility(View.VISIBLE);
                                        tekrarbakbut.setVisibility(View.INVISIBLE);
                                    }
                                    if (yesuz == 2) {
                                        mekbut.setVisibility(View.VISIBLE);
                                        sipbut.setVisibility(View.INVISIBLE);
                                        tekrarbakbut.setVisibility(View.INVISIBLE);
                                        adrest.setVisibility(View.INVISIBLE);
                                        sonsipt.setVisibility(View.INVISIBLE);
                                        sonsipb.setVisibility(View.INVISIBLE);

                                    }
                                    // The texts are set whatever the kayitli length, and the order
                                    // and receipt buttons later read muid and sonsipno back from
                                    // these views.
                                    adrest.setText(adres);
                                    isimt.setText(isim);
                                    muidt.setText(muid);
                                    sonsipnoa.setText(sonsipno);
                                    sontariha.setText(sonalinma);
                                    sonduruma.setText(sondurum);
                                    sonfiyata.setText(sonfiyat);


                                }
                            };
                            mainHandler.post(myRunnable);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        response.close();
                    }
                } //response son
            });

            // Closing only detaches the card; the foreground service and its notification keep
            // running.
            kpt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    wm.removeView(view);
                }
            });

            // Builds a query fragment that MainActivity receives as ekURL, for the add-customer
            // page with the number shown on the card; FLAG_ACTIVITY_NEW_TASK is needed because the
            // activity is started from a service.
            mekbut.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(PopUp.this, MainActivity.class);
                    TextView gtext1 = view.findViewById(R.id.txtView);
                    String ynumber = gtext1.getText().toString();
                    String ekurl = "&g=musteriler&g2=ekle&mtelefon="+ynumber;
                    intent.putExtra("ekURL", ekurl);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    wm.removeView(view);
                }
            });
            // The customer id comes from the card's view, filled in by the lookup reply.
            sipbut.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String urlmuid = muidt.getText().toString();
                    Intent intent = new Intent(PopUp.this, MainActivity.class);
                    String ekurl = "&g=mkart&muid="+urlmuid+"&g2=sipol";
                    intent.putExtra("ekURL", ekurl);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    wm.removeView(view);
                }
            });
            // Starts this service again with the same number to repeat the lookup. The new
            // onStartCommand runs only after this handler returns, so the removal below still
            // detaches the current card, and the next start then finds a null window token and
            // skips its own removal.
            tekrarbakbut.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getApplication().getApplicationContext(), PopUp.class);
                    String number = txtView.getText().toString();
                    intent.putExtra("number", number);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    try {
                        getApplication().getApplicationContext().startForegroundService(intent);
                    } catch(Exception ex) {
                        Log.e("hata",ex.toString());
                    }
                    wm.removeView(view);
                }
            });

        } catch (Exception e) {
            Log.e("hata", e.toString());
        }
        // These handlers are attached after the try, and each one reads the number back from
        // txtView, the normalised form set above.
        ImageView rekle = view.findViewById(R.id.rehbereEkle);
        rekle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView gtext1 = view.findViewById(R.id.txtView);
                String phone = gtext1.getText().toString();
                Intent intent = new Intent(Intent.ACTION_INSERT);
                intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
                intent.putExtra(ContactsContract.Intents.Insert.PHONE, phone);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
        ImageView aramayap = view.findViewById(R.id.aramayap);
        aramayap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView gtext1 = view.findViewById(R.id.txtView);
                String phone = gtext1.getText().toString();
                // ACTION_DIAL only fills in the dialer; the user still places the call.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
        ImageView smsyolla = view.findViewById(R.id.smsYolla);
        smsyolla.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView gtext1 = view.findViewById(R.id.txtView);
                String phone = gtext1.getText().toString();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", phone, null));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
        ImageView whatsapp = view.findViewById(R.id.whatsapp);
        whatsapp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView gtext1 = view.findViewById(R.id.txtView);
                String phone = gtext1.getText().toString();
                // The +9 prefix puts back the plus sign and 9 removed during normalisation:
                // 05551234567 becomes +905551234567.
                String url = "https://api.whatsapp.com/send?phone=+9" + phone;
                Intent wintent = new Intent(Intent.ACTION_VIEW);
                wintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                wintent.setData(Uri.parse(url));
                startActivity(wintent);
            }
        });

        ImageView makbuzYolla = view.findViewById(R.id.makbuzYolla);
        makbuzYolla.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // URLEncoder.encode with a charset name declares a checked exception, hence the
                // try; any failure here, including no app to handle the link, ends the click
                // silently.
                try {
                    TextView gtext1 = view.findViewById(R.id.txtView);
                    String phone = gtext1.getText().toString();
                    TextView sia = view.findViewById(R.id.sonsipno);
                    String sonsipnoat = sia.getText().toString();
                    TextView tmuid = view.findViewById(R.id.musterino);
                    String muidt = tmuid.getText().toString();
                    // The receipt link carries the last order number and customer id that the
                    // lookup reply placed on the card.
                    String mmesaj = "Makbuzu goruntulemek icin tiklayin. https://www.service.example/hy/makbuz.php?sipid="+sonsipnoat+"&muid="+muidt;
                    String url = "https://api.whatsapp.com/send?phone=+9" + phone + "&text=" + URLEncoder.encode(mmesaj, "UTF-8");
                    Intent wintent = new Intent(Intent.ACTION_VIEW);
                    wintent.setData(Uri.parse(url));
                    wintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(wintent);
                } catch (Exception e) {
                }
            }
        });


        // Returned after a normal start too, so the system recreates the service if it is killed.
        return START_STICKY;
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
    }


}
