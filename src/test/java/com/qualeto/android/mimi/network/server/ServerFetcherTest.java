package com.qualeto.android.mimi.network.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.support.HttpHelper;
import com.qualeto.stub.server.ChatStandIn;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The newer server list: fetched from the stand-in, pinged, and switched over when a server fails. */
@RunWith(RobolectricTestRunner.class)
public class ServerFetcherTest {
	private String server;

	@Before
	public void setUp() throws Exception {
		server = ChatStandIn.start();
		System.setProperty("mimi.server", server);
		System.setProperty("http.agent", "Dalvik/2.1.0 (Linux; Android 15)");
	}

	@After
	public void pointBackAtTheStandIn() {
		System.setProperty("mimi.server", server);
	}

	@Test
	public void fetchedServerListIsPingedAndAFailedServerSwitchesToTheBackup() throws Exception {
		ServerManager.getInstance().saveServers(new ArrayList<Server>(Collections.singletonList(new Server("203.0.113.9", "1", "x", 5))));
		ServerFetcher.getInstance().fetchServers();
		long end = System.currentTimeMillis() + 15000;
		while (!"127.0.0.1".equals(ServerManager.getInstance().getCurrentServer().getIp())) {
			assertTrue("server list not fetched", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
		}
		assertEquals(server, "http://127.0.0.1:" + ServerManager.getInstance().getCurrentServer().getPort() + "/");
		HttpHelper http = AppModels.getInstance().getHttpHelper();
		assertTrue(http.pingHost(server, true));
		assertFalse(http.pingHost("http://127.0.0.1:" + closedPort() + "/", true));

		// the fetch the app started with may still be answering: let it land first
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		Server primary = new Server("127.0.0.1", String.valueOf(closedPort()), "localhost", 1);
		Server backup = new Server("127.0.0.1", String.valueOf(closedPort()), "localhost", 2);
		ServerManager.getInstance().saveServers(new ArrayList<Server>(Arrays.asList(backup, primary)));
		shadowOf(Looper.getMainLooper()).idle();
		System.clearProperty("mimi.server");
		assertEquals(primary.getHost(), AppModels.getInstance().getServerSwitcher().getHost());
		try {
			http.getJson("ping", Collections.<String, Object>emptyMap());
			fail("the primary server is down");
		} catch (Exception e) {
			assertTrue(e.toString(), e instanceof HttpHelper.ConnectionException);
		}
		assertEquals(backup.getHost(), AppModels.getInstance().getServerSwitcher().getHost());
	}

	private static int closedPort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}
