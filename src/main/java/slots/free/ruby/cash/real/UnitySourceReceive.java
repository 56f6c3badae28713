/*
 * Passes the "referrer" extra of each received broadcast to the Unity method GetSourceRe on
 * "Start", the same target GoogleInstallReferrer uses.
 */
package slots.free.ruby.cash.real;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class UnitySourceReceive extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			String referrerUrl = intent.getStringExtra("referrer");
			if(referrerUrl != null)
			{
				Log.d( "onReceive", referrerUrl);
				SendSourceRe(referrerUrl);
			}
			else
				Log.d( "onReceive", "none");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void SendSourceRe(String referrerUrl) {
		// Sends the raw referrer text here, whereas GoogleInstallReferrer sends JSON.
		UnityPlayer.UnitySendMessage("Start", "GetSourceRe", referrerUrl);
	}
}
