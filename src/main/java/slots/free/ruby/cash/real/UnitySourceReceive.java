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
			String rerrerUrl = intent.getStringExtra("referrer");
			if(rerrerUrl != null)
			{
				Log.d( "onReceive", rerrerUrl);
				SendSourceRe(rerrerUrl);
			}
			else
				Log.d( "onReceive", "none");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void SendSourceRe(String rerrerUrl) {
		UnityPlayer.UnitySendMessage("Start", "GetSourceRe", rerrerUrl);
	}
}
