/*
 * Helper and manual demo for the referrer flow. installPlayStore makes Robolectric's package
 * manager show a Play Store with a bindable install-referrer service. Binding then returns the
 * stub service with the given referrer. The start test runs the whole flow once with the referrer
 * from the "referrer" system property, then prints what the game and the collector received.
 */
package slots.free.ruby.cash.real;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.google.android.finsky.externalreferrer.GetInstallReferrerService;
import com.sun.net.httpserver.HttpsServer;
import com.unity3d.player.GoogleInstallReferrer;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

import splunk.HecServer;

@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {
	static void installPlayStore(Application app, String referrer) throws Exception {
		PackageInfo store = new PackageInfo();
		store.packageName = "com.android.vending";
		store.setLongVersionCode(80837300);
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		pm.installPackage(store);
		// The service is registered under the store's package with the bind action as its filter,
		// so a bind by that action resolves to it.
		ComponentName service = new ComponentName(store.packageName, GetInstallReferrerService.class.getName());
		pm.addServiceIfNotPresent(service);
		pm.addIntentFilterForService(service,
				new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
		// The stub is handed a click time 60 s ago and an install start 30 s ago, both in epoch
		// seconds.
		long now = System.currentTimeMillis() / 1000;
		// With this false, Robolectric does not call onServiceDisconnected when the connection is
		// unbound.
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
		shadowOf(app).setComponentNameAndServiceForBindService(service,
				new GetInstallReferrerService(referrer, now - 60, now - 30));
	}

	@Test
	public void start() throws Exception {
		// Sends Android Log output to stdout so it shows up next to the printed results.
		ShadowLog.stream = System.out;
		Application app = RuntimeEnvironment.getApplication();
		String referrer = System.getProperty("referrer");
		HttpsServer collector = HecServer.start();
		installPlayStore(app, referrer);
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
		GoogleInstallReferrer.GetInstallReferrer(app);
		shadowOf(Looper.getMainLooper()).idle();
		// A fixed wait, since the game message arrives late; anything arriving after 11 s is not
		// printed.
		Thread.sleep(11000);
		System.out.println("Game received: " + UnityPlayer.messages);
		for (String[] event : HecServer.events)
			System.out.println("Collector kept, token " + event[0] + ": " + event[1]);
		// Stopping with no delay frees the port for the next run.
		collector.stop(0);
	}
}
