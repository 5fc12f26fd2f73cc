/*
 * Pauses the media on the cast device when the phone rings, if the user wants that (registered by
 * the casting notification while it shows).
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.garvelin.cast.util.connectsdkhelper.control.CastSessionManager;

public class PhoneStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        CastSessionManager session = CastSessionManager.getInstance(null);
        if (TelephonyManager.EXTRA_STATE_RINGING.equals(intent.getStringExtra(TelephonyManager.EXTRA_STATE))
                && session.isPlaying() && session.isRingerPaused()) {
            session.getMediaControls().pause();
        }
    }
}
