/*
 * Robolectric tests that drive GoogleInstallReferrer against an in-process collector and a
 * recording UnityPlayer, then check what was stored, posted and delivered. Each test starts the
 * referrer flow and idles the main looper so queued service callbacks run. It then reads the
 * shared event queue and message list. Those lists are static, so setUp empties them before every
 * test.
 */
package slots.free.ruby.cash.real;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpsServer;
import com.unity3d.player.GoogleInstallReferrer;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import splunk.HecServer;

@RunWith(RobolectricTestRunner.class)
public class GameJobsTest {
	private static final String REFERRER = "utm_source=ads";
	private static HttpsServer collector;
	private Application app;

	@Before
	public void setUp() throws Exception {
		// The server sits in a static field, so it is started once and later tests reuse it
		// instead of binding the port again.
		if (collector == null)
			collector = HecServer.start();
		HecServer.events.clear();
		UnityPlayer.messages.clear();
		app = RuntimeEnvironment.getApplication();
	}

	private void start() {
		GoogleInstallReferrer.GetInstallReferrer(app);
		// Idling the main looper runs the callbacks queued by the bind, so the referrer reply is
		// handled before the asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void firstStartStoresPostsAndSendsTheReferrerOnce() throws Exception {
		UnityGameExample.installPlayStore(app, REFERRER);
		start();
		assertEquals(REFERRER, app.getSharedPreferences("Ruby", 0).getString("referrer", null));
		// Each kept event is a pair of token and body, so index 1 is the posted JSON.
		String[] posted = HecServer.events.poll(10, SECONDS);
		JSONObject json = new JSONObject(posted[1]);
		assertEquals("ruby_client", json.getString("sourcetype"));
		assertEquals(REFERRER, json.getJSONObject("event").getString("install_referrer"));
		assertTrue(json.getJSONObject("event").getLong("install_begin_timestamp_seconds") > 0);
		// The game is not told at once; the loop then waits up to 120 × 100 ms = 12 s for the
		// message, which must carry the exact posted body.
		assertTrue(UnityPlayer.messages.isEmpty());
		for (int i = 0; i < 120 && UnityPlayer.messages.isEmpty(); i++)
			Thread.sleep(100);
		assertEquals(List.of("Start.GetSourceRe: " + posted[1]), UnityPlayer.messages);

		// A second start with the referrer already stored must post nothing within one second.
		start();
		assertNull(HecServer.events.poll(1, SECONDS));
	}

	@Test
	public void nothingIsStoredOrSentWithoutPlayStoreOrReferrer() throws Exception {
		// This first start runs before any Play Store is installed; the second one has the store
		// but a null referrer, and neither may store or send.
		start();
		UnityGameExample.installPlayStore(app, null);
		start();
		assertFalse(app.getSharedPreferences("Ruby", 0).contains("referrer"));
		assertNull(HecServer.events.poll(1, SECONDS));
	}

	@Test
	public void postHttpDeliversTheEventAndLogsARefusal() throws Exception {
		String event = "{\"event\":\"spin\"}";
		GoogleInstallReferrer.PostHttp(event);
		// A JSON body is kept together with the token taken from after "Splunk ".
		assertEquals(List.of("YOUR_SPLUNK_HEC_TOKEN", event), List.of(HecServer.events.poll(10, SECONDS)));
		GoogleInstallReferrer.PostHttp("not json");
		// The refusal is logged from another thread, so the test polls the log tag for up to 10 s.
		for (int i = 0; i < 100 && ShadowLog.getLogsForTag("Splunk Send Failed").isEmpty(); i++)
			Thread.sleep(100);
		assertEquals("not json", ShadowLog.getLogsForTag("Splunk Send Failed").get(0).msg);
		assertTrue(HecServer.events.isEmpty());
	}

	@Test
	public void installBroadcastReachesTheGame() {
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", REFERRER));
		// A broadcast without the referrer extra must add no message, so exactly one message is
		// expected.
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("Start.GetSourceRe: " + REFERRER), UnityPlayer.messages);
	}
}
