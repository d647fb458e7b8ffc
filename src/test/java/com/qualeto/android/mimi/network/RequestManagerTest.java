package com.qualeto.android.mimi.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.service.UserService;
import com.qualeto.stub.server.ChatStandIn;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Newer API requests against the stand-in: a server error code reaches the request's callback. */
@RunWith(RobolectricTestRunner.class)
public class RequestManagerTest {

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
		long end = System.currentTimeMillis() + 15000;
		while (answer[0] == null) {
			assertTrue("no answer", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
		}
		assertEquals(122, answer[0].getStatusCode());
		assertEquals("this phone number is not registered", answer[0].getErrMsg());
	}
}
