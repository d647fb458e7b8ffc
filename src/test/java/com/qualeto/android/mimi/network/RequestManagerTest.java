package com.qualeto.android.mimi.network;

import static org.junit.Assert.assertEquals;

import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.service.UserService;
import com.qualeto.android.mimi.ui.activities.chat.ChatTestSupport;
import com.qualeto.android.mimi.ui.activities.secret.SecretTestSupport;
import com.qualeto.android.mimi.util.AppConfigProvider;
import com.qualeto.android.mimi.util.EventReporter;
import com.qualeto.android.mimi.util.ThreadUtils;
import com.qualeto.stub.server.ChatStandIn;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Newer API requests against the stand-in: a server error code reaches the request's callback; statistics events retried. */
@RunWith(RobolectricTestRunner.class)
public class RequestManagerTest {

	/** Waits for the work the test set off, so none of it outlives the test. */
	@After
	public void settle() throws Exception {
		SecretTestSupport.settle();
	}

	@Test
	public void serverErrorCodeAndMessageReachTheCallback() throws Exception {
		System.setProperty("mimi.server", ChatStandIn.start());
		System.setProperty("http.agent", "Dalvik/2.1.0 (Linux; Android 15)");
		String phone = "13700004321";
		String[] user = ChatStandIn.addUser(phone, "Ann");
		AppModels.getInstance().getUserService().login(new UserService.AppUserInfo(phone, user[1]));

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("pno", "10000000000");
		final JsonApiResponse[] answer = new JsonApiResponse[1];
		RequestManager.getInstance().sendRequestWithCallback(
				new ApiRequest(ApiRequest.HttpMethod.POST, "friend/add", "friend/add", params),
				new RequestManager.ResponseCallback() {
					@Override
					public void onResponse(ApiRequest request, JsonApiResponse response) {
						answer[0] = response;
					}
				});
		ChatTestSupport.waitFor(() -> answer[0] != null);
		assertEquals(122, answer[0].getStatusCode());
		assertEquals("this phone number is not registered", answer[0].getErrMsg());
	}

	@Test
	public void statisticsEventIsKeptWhileTheServerIsDownAndSentWhenItIsBack() throws Exception {
		String server = ChatStandIn.start();
		String phone = "1370000" + (5000 + (int) (Math.random() * 4999));
		ChatTestSupport.login(phone, ChatTestSupport.startAs(phone, "Ann"));
		// the app's start-up task builds the statistics reporter too: on a loaded machine both opened the new database
		final CountDownLatch started = new CountDownLatch(1);
		ThreadUtils.runInBackground(started::countDown);
		started.await();
		int port;
		try (ServerSocket closed = new ServerSocket(0)) {
			port = closed.getLocalPort();
		}
		System.setProperty("mimi.server", "http://127.0.0.1:" + port + "/");
		try {
			EventReporter.onEvent(EventReporter.TrackEvent.SUBJECT_CLICK);
			// the failed try has come back
			com.qualeto.android.mimi.ui.activities.secret.SecretTestSupport.settle();
			assertEquals("kept for the next try", "[subject_click]",
					keys(AppModels.getInstance().getUserSettingsCache().getAppReportEvents()));
		} finally {
			System.setProperty("mimi.server", server);
		}
		// the reporter tries again every 2 s while events are pending
		ChatTestSupport.waitFor(() -> ChatStandIn.events().toString().contains("subject_click"));
		ChatTestSupport.waitFor(() -> AppModels.getInstance().getUserSettingsCache().getAppReportEvents().isEmpty());
		AppModels.getInstance().getUserService().logout();
	}

	/** An asynchronous request, a plain one and another asynchronous one while no config is cached: both callers hear back. */
	@Test
	public void everyCallerWaitingForTheAppConfigHearsBack() throws Exception {
		String phone = "1370000" + (5000 + (int) (Math.random() * 4999));
		ChatTestSupport.login(phone, ChatTestSupport.startAs(phone, "Ann"));
		for (String name : new String[] { "instance", "cachedConfig" }) {
			Field field = AppConfigProvider.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
		final int[] calls = new int[2];
		AppConfigProvider provider = AppConfigProvider.getInstance(RuntimeEnvironment.getApplication());
		provider.getConfigAsync(config -> calls[0]++);
		provider.getConfig();
		provider.getConfigAsync(config -> calls[1]++);
		ChatTestSupport.waitFor(() -> calls[0] == 1 && calls[1] == 1);
	}

	private static String keys(java.util.List<com.qualeto.android.mimi.network.domain.Event> events) {
		StringBuilder keys = new StringBuilder();
		for (com.qualeto.android.mimi.network.domain.Event e : events) {
			keys.append(keys.length() == 0 ? "" : ", ").append(e.getKey());
		}
		return "[" + keys + "]";
	}
}
