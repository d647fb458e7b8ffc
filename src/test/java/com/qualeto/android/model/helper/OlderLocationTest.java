package com.qualeto.android.model.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.google.inject.Injector;
import com.qualeto.android.controller.activity.StandIn;
import com.qualeto.android.mimi.models.support.CoordinateConverter2;
import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import roboguice.RoboGuice;

/** The older location helper over the Baidu location stand-in, and the position that the HTTP helper sends with it. */
@RunWith(RobolectricTestRunner.class)
public class OlderLocationTest {
	private final Map<String, String> headers = new ConcurrentHashMap<String, String>();
	private Injector injector;
	private LocationHelper locationHelper;
	private HttpServer server;
	private BDLocation received;
	private boolean lost;

	@Before
	public void setUp() throws Exception {
		injector = RoboGuice.getInjector(RuntimeEnvironment.getApplication());
		locationHelper = injector.getInstance(LocationHelper.class);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			headers.clear();
			exchange.getRequestHeaders().forEach((name, values) -> headers.put(name.toLowerCase(), values.get(0)));
			exchange.sendResponseHeaders(204, -1);
			exchange.close();
		});
		server.start();
	}

	@After
	public void tearDown() {
		System.clearProperty(LocationClient.SETTING);
		locationHelper.stopLocation();
		server.stop(0);
	}

	@Test
	public void fixReachesTheCallerAndGoesWithRequestsInWgs84() throws Exception {
		System.setProperty(LocationClient.SETTING, "31.2304,121.4737,20");
		locate();
		assertEquals(31.2304, received.getLatitude(), 1e-9);
		assertTrue(validationSaved());

		BDLocation wgs84 = locationHelper.getLocation();
		CoordinateConverter2.Point2 back = CoordinateConverter2.toGcj02(wgs84.getLatitude(), wgs84.getLongitude());
		assertEquals(31.2304, back.getLat(), 1e-5);
		assertEquals(121.4737, back.getLng(), 1e-5);
		assertTrue(Math.abs(wgs84.getLatitude() - 31.2304) > 1e-4);

		request();
		assertEquals(String.valueOf(wgs84.getLatitude()), headers.get("x-app-latitude"));
		assertEquals(String.valueOf(wgs84.getLongitude()), headers.get("x-app-longitude"));
	}

	@Test
	public void noFixIsReportedAsLostAndSentWithoutAPosition() throws Exception {
		System.setProperty(LocationClient.SETTING, "none");
		locate();
		assertNull(received);
		assertFalse(validationSaved());
		assertNull(locationHelper.getLocation());

		request();
		assertFalse(headers.containsKey("x-app-latitude"));
		assertNotNull(headers.get("x-request-id"));
	}

	private void locate() throws Exception {
		locationHelper.requestLocation(new LocationHelper.OnReceiveLocation() {
			@Override
			public void onReceiveLocation(BDLocation location) {
				received = location;
			}

			@Override
			public void onLostLocation() {
				lost = true;
			}
		});
		StandIn.waitUntil(() -> received != null || lost);
	}

	private boolean validationSaved() {
		return injector.getInstance(PreferencesHelper.class).getPublic(Boolean.class, "location_validation", null);
	}

	private void request() throws Exception {
		HttpURLConnection conn = injector.getInstance(HttpHelper.class)
				.createAppConnection(new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/app/config"));
		assertEquals(204, conn.getResponseCode());
		conn.disconnect();
	}
}
