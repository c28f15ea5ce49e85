/*
 * Listens for phone-state broadcasts and, when a call starts ringing with a number longer than
 * five characters, starts the PopUp foreground service with that number; if that path throws, it
 * hands the number to popup2 instead.
 */
package elsatia.halil.bilgipro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

public class callReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {
        String stateStr = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        String incomingnumber = null;
        if (stateStr != null && stateStr.equals(TelephonyManager.EXTRA_STATE_RINGING)) {

            // The number is read only while ringing; in every other state it stays null.
            incomingnumber = intent.getExtras().getString(TelephonyManager.EXTRA_INCOMING_NUMBER);

        }

       try {
        // A null number makes length() throw, which sends control to the fallback below.
        if (stateStr.equals(TelephonyManager.EXTRA_STATE_RINGING) && incomingnumber.length() > 5) {
            Intent intents = new Intent(context, PopUp.class);
            intents.putExtra("number", incomingnumber);
            intents.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            try {
                context.startForegroundService(intents);
            } catch (Exception ex) {
                Log.e("hata", ex.toString());
            }
        }

    } catch (Exception e) {

           // fall back to the job based popup
           if (stateStr.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
               try {
                  popup2.enqueueWork(context, new Intent(), incomingnumber);
               } catch (Exception ex) {
                   Log.e("hata", ex.toString());
               }

           }
    }
    }

    }
