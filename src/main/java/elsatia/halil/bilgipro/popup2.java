package elsatia.halil.bilgipro;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.bilgipro.evax.R;

    /**
     * Shows the card straight from a static call, without a running service. The static fields
     * keep the last card and window manager between calls.
     */
    public class popup2 extends JobIntentService {

        static WindowManager wm;
        static View view;
        static int layoutFlag;

        public static final int JOB_ID = 1;


        public static void enqueueWork(Context context, Intent work, String number) {
            try {
                // Window type value used for the overlay parameters below.
                layoutFlag = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;

                // The previous card is removed before `view` is overwritten by the new inflate;
                // otherwise it would stay on screen with no reference left to remove it.
                wm = (WindowManager) context.getSystemService(WINDOW_SERVICE);

                if (view != null && view.getWindowToken() != null) {
                    wm.removeView(view);
                    Log.e("overlay","eski pencere kapatıldı");
                }

                LayoutInflater inflater = LayoutInflater.from(context);
                view = inflater.inflate(R.layout.popup, null);
                TextView txtview2 = view.findViewById(R.id.txtView);
                txtview2.setText(number);

                WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, layoutFlag,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
                params.gravity = Gravity.CENTER | Gravity.TOP;
                params.x = 5;
                // Placed 350 px from the top and 5 px off centre, lower than the card PopUp shows.
                params.y = 350;

                // A number of exactly five characters adds no card, and neither does a shorter one;
                // the previous card is already gone above. Removing the new card, which was never
                // added, throws, and the catch below absorbs it.
                if ( number.length() < 5 ) {
                    wm.removeView(view);
                    Log.e("overlay","boş gelen pencere kapatıldı");
                }
                if ( number.length() > 5 ) {
                    wm.addView(view, params);
                    Log.e("overlay","yeni pencere açıldı");
                }
            }
            catch (Exception e) {
                Log.e("overlay", e.toString());
            }

            enqueueWork(context, PopUp.class, JOB_ID , work);
        }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
    }


}
