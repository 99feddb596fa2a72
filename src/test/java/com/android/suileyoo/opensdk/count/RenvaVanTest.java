/*
 * Runs the statistics SDK against a local HTTP server that queues each request body and answers
 * with a code and body the test can change. Before each test, setup points renvavan.server at that
 * server and calls init. Reports, the cache of failed uploads, stay-time polling and the version
 * check are then checked by reading what was posted. The helpers wait with timeouts because posts
 * and callbacks arrive on other threads.
 */
package com.android.suileyoo.opensdk.count;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.android.suileyoo.opensdk.exception.StatisticException;
import com.android.suileyoo.opensdk.model.StatisticInfo;
import com.android.suileyoo.opensdk.version.VersionCheck;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class RenvaVanTest {
	private Application app;
	private HttpServer server;
	/**
	 * The server's handler thread fills this queue and posted() drains it; because the queue
	 * blocks, the test thread can wait for the next body.
	 */
	private final BlockingQueue<String> posts = new LinkedBlockingQueue<String>();
	private volatile int answerCode = 200;
	private volatile String answer = "{\"status\":1}";
	private int resultCode;
	private String resultText;

	@Before
	public void openServer() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Port 0 picks a free port, and the chosen port is then written into the property that
		// StatHttpClient reads.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			posts.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			byte[] body = answer.getBytes(StandardCharsets.UTF_8);
			// A length of -1 tells HttpServer there is no body; the empty-answer case of the
			// version check needs this.
			exchange.sendResponseHeaders(answerCode, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		System.setProperty("renvavan.server", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
		RenvaVan.init(app, false);
	}

	@After
	public void closeServer() {
		server.stop(0);
	}

	/** Waits for the next post and checks that it holds each part. */
	private String posted(String... parts) throws InterruptedException {
		String body = posts.poll(10, TimeUnit.SECONDS);
		assertNotNull(body);
		for (String part : parts) {
			assertTrue(body + " lacks " + part, body.contains(part));
		}
		return body;
	}

	private void check() {
		resultText = null;
		VersionCheck.check((code, text) -> {
			resultCode = code;
			resultText = text;
		});
		// The main looper is idled on each round so that callbacks posted to it can run. After
		// 2000 rounds of 10 ms, about 20 seconds, the loop stops and resultText stays null.
		for (int i = 0; i < 2000 && resultText == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	private static void waitFor(File file, boolean exists) throws InterruptedException {
		// Checks up to 500 times, 10 ms apart, which is about five seconds, before the assertion
		// decides.
		for (int i = 0; i < 500 && file.exists() != exists; i++) {
			Thread.sleep(10);
		}
		assertEquals(exists, file.exists());
	}

	@Test
	public void initReadsTheManifestOrTurnsStatisticsOff() throws Exception {
		StatisticInfo info = RenvaVan.getStatisticInfo();
		assertEquals("usbhelper", info.getAppKey());
		assertEquals("usb", info.getChannel_id());
		assertEquals("com.valvavia.renvavan.usbhelper", info.getPackagename());
		assertEquals(1, info.getAppVersionCode());
		assertTrue(info.formatForStat().contains("&app_name=UsbHelper&version_code=1&version_name=1.0"));
		// Removing this meta-data entry and calling init again makes getStatisticInfo fail with
		// 2021. After that, start posts nothing and the version check reports 2021 without
		// posting.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData
				.remove(RenvaVan.METE_DATA_RES_ID_KEY);
		RenvaVan.init(app);
		try {
			RenvaVan.getStatisticInfo();
			fail();
		} catch (StatisticException e) {
			assertEquals(2021, e.getCode());
		}
		RenvaVan.start();
		check();
		assertEquals(2021, resultCode);
		assertTrue(posts.isEmpty());
	}

	@Test
	public void eachReportPostsItsEventAndAChannelSticks() throws Exception {
		RenvaVan.start();
		posted("{\"para\":[\"mq=res_active_stay&data=&appkey=usbhelper&channel_id=usb&", "&type=0&");
		// A channel passed to one report is kept for later reports that pass none: activity()
		// after start("s") still sends channel_id=s.
		RenvaVan.start("s");
		posted("channel_id=s&", "&type=0&");
		RenvaVan.activity();
		posted("mq=res_active_stay", "channel_id=s&", "&type=1&");
		RenvaVan.activity("a");
		posted("channel_id=a&", "&type=1&");
		RenvaVan.retention();
		posted("mq=res_active_stay", "channel_id=a&", "&type=2&");
		RenvaVan.retention("r");
		posted("channel_id=r&", "&type=2&");
		RenvaVan.retention(50, "late");
		posted("channel_id=late&", "&type=2&");
		RenvaVan.download("Game", "market", "d");
		// Download and install reports go to res_down_setup with types 1 and 2, not to
		// res_active_stay.
		posted("mq=res_down_setup", "channel_id=d&", "&type=1&app_name=Game&download_source=market&");
		RenvaVan.install("Game", "market", "i");
		posted("mq=res_down_setup", "channel_id=i&", "&type=2&app_name=Game&download_source=market&");
	}

	@Test
	public void failedUploadIsKeptAndResentWithTheNext() throws Exception {
		// A failed upload is written to this file in the cache folder. The test waits for the file
		// to appear, then waits for it to go after the next successful post.
		File cache = new File(app.getCacheDir(), "com.android.loadstar.activity.start");
		answerCode = 500;
		RenvaVan.start("first");
		posted("channel_id=first");
		waitFor(cache, true);
		answerCode = 200;
		RenvaVan.start("second");
		String body = posted("channel_id=first", "channel_id=second");
		// Two entries in para: the kept body of the first start is sent again together with the
		// second.
		assertEquals(2, new JSONObject(body).getJSONArray("para").length());
		waitFor(cache, false);
	}

	@Test
	public void stayTimeIsReportedOnceAfterThirtySecondsAway() throws Exception {
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
		// Each run() call is one poll. Time is moved forward by shifting the recorded start times
		// back rather than by waiting.
		ProcessPollTask poll = new ProcessPollTask();
		// a hundred seconds in front, then twice in the background and once locked in front
		for (int away = 0; away < 3; away++) {
			process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
			poll.run();
			// Moving foregroundStartTime back by 100000 ms makes the foreground span 100 seconds,
			// which is posted as time_length=100.
			RenvaVan.foregroundStartTime -= 100000;
			if (away < 2) {
				process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
			} else {
				// In the third round the app stays in the foreground, but the keyguard reports
				// restricted input, and the poll counts that as away just like the background.
				shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
			}
			poll.run();
			// thirty-one seconds pass
			RenvaVan.foregroundStartTime -= 31000;
			RenvaVan.backgroundStartTime -= 31000;
			// After 31 seconds away, this poll posts the stay time. The following poll and the
			// empty queue 200 ms later show that it is not sent again.
			poll.run();
			posted("mq=time_in_game", "&time_length=100&", "&package_name=com.valvavia.renvavan.usbhelper&");
			poll.run();
			Thread.sleep(200);
			assertTrue(posts.isEmpty());
		}
		// finish() posts the stay time at once; a poll 40 seconds later posts nothing.
		RenvaVan.finish();
		posted("mq=time_in_game");
		RenvaVan.foregroundStartTime -= 40000;
		poll.run();
		Thread.sleep(300);
		assertTrue(posts.isEmpty());
	}

	@Test
	public void networkStateComesFromThePhone() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// a phone with no mobile network
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		// With Wi-Fi connected and no mobile network info at all, isConnected is true through
		// Wi-Fi alone. With both networks disconnected it turns false.
		assertTrue(RenvaVan.isWifiConnected());
		assertFalse(RenvaVan.is2Or3GConnected());
		assertTrue(RenvaVan.isConnected());
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		assertFalse(RenvaVan.isConnected());
		// getLocalIpAddress must name an address that belongs to an existing interface;
		// PhoneInfo.getLocalMacAddressFromIp looks the interface up the same way.
		assertNotNull(NetworkInterface.getByInetAddress(InetAddress.getByName(RenvaVan.getLocalIpAddress())));
	}

	@Test
	public void versionCheckReportsEachAnswer() throws Exception {
		answer = "{\"status\":1,\"resId\":\"p2\",\"resPath\":\"http://h/p2.zip\",\"resName\":\"p2.zip\",\"resSize\":2048,"
				+ "\"resVersion\":2,\"upinfo\":\"fixes\",\"isEnforcement\":true}";
		check();
		// Status 1 gives 2101 with JSON text that carries the patch fields, and status 3 gives
		// 2103 with the message. An empty body gives 2107, text that is not JSON gives 2105, and a
		// stopped server gives 2106.
		assertEquals(2101, resultCode);
		JSONObject patch = new JSONObject(resultText);
		assertEquals(2, patch.getInt("resVersion"));
		assertEquals(2048, patch.getLong("resSize"));
		assertTrue(patch.getBoolean("isEnforcement"));
		posted("mq=res_version_check&data=&appkey=usbhelper&package_name=com.valvavia.renvavan.usbhelper&version_code=1");
		answer = "{\"status\":3,\"message\":\"latest\"}";
		check();
		assertEquals(2103, resultCode);
		assertEquals("latest", resultText);
		answer = "";
		check();
		assertEquals(2107, resultCode);
		answer = "not json";
		check();
		assertEquals(2105, resultCode);
		server.stop(0);
		check();
		assertEquals(2106, resultCode);
	}
}
