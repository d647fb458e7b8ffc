package com.qualeto.android.model.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Environment;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.inject.Injector;
import com.qualeto.android.controller.activity.StandIn;
import com.qualeto.android.model.domain.AppConfigModule;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.util.AppConfigManager;
import com.qualeto.stub.server.ChatStandIn;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import roboguice.RoboGuice;

/** The older generation's HTTP helper and host list, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HttpHelperTest {
	private static int users;
	private String server;
	private Injector injector;

	@Before
	public void setUp() throws Exception {
		server = ChatStandIn.start();
		System.setProperty("mimi.server", server);
		injector = RoboGuice.getInjector(RuntimeEnvironment.getApplication());
	}

	@After
	public void pointBackAtTheStandIn() {
		System.setProperty("mimi.server", server);
	}

	@Test
	public void signedInUsersRequestCarriesItsSessionToTheServer() throws Exception {
		String phone = "1390000" + (1000 + ++users);
		String[] user = ChatStandIn.addUser(phone, "Ann");
		UserService userService = injector.getInstance(UserService.class);
		userService.persistentUserInfo(new UserService.AppUserInfo(phone, user[1]));
		assertTrue(userService.checkAuthentication(true));

		JsonNode response = injector.getInstance(HttpHelper.class).get("friend/invitation", new HashMap<String, Object>());
		assertEquals(phone, response.get("data").get("pno").asText());
	}

	@Test
	public void serverErrorsBecomeTheirExceptions() throws Exception {
		HttpHelper httpHelper = injector.getInstance(HttpHelper.class);
		try {
			httpHelper.get("friend/invitation", new HashMap<String, Object>());
			fail("signed out");
		} catch (HttpHelper.AuthenticationException expected) {
		}
		String[] user = ChatStandIn.addUser("1390000" + (1000 + ++users), "Bob");
		httpHelper.setCookie(user[1]);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("pno", "10000000000");
		try {
			httpHelper.post("friend/add", params);
			fail("unknown phone number");
		} catch (HttpHelper.ClientException e) {
			assertEquals(122, e.getStatus());
		}
	}

	@Test
	public void networkErrorsMoveBetweenThePrimaryHostAndTheBackupsInTurn() throws Exception {
		System.clearProperty("mimi.server");
		HostHelper hostHelper = injector.getInstance(HostHelper.class);
		String primary = hostHelper.getCurrentHost();
		failOnCurrentHost(hostHelper);
		assertEquals("https://www.app.example:8409/", hostHelper.getCurrentHost());
		failOnCurrentHost(hostHelper);
		assertEquals(primary, hostHelper.getCurrentHost());
		failOnCurrentHost(hostHelper);
		assertEquals("https://www.p.app.example/", hostHelper.getCurrentHost());
	}

	@Test
	public void backupHostGivesWayToThePrimaryAfterLongerRunsOfSuccessEachTimeThePrimaryFailsAgain() throws Exception {
		System.clearProperty("mimi.server");
		HostHelper hostHelper = injector.getInstance(HostHelper.class);
		String primary = hostHelper.getCurrentHost();
		failOnCurrentHost(hostHelper);
		succeedOnCurrentHost(hostHelper);
		assertEquals(primary, hostHelper.getCurrentHost());

		failOnCurrentHost(hostHelper);
		for (int i = 0; i < 4; i++) {
			succeedOnCurrentHost(hostHelper);
		}
		assertEquals("https://www.p.app.example/", hostHelper.getCurrentHost());
		succeedOnCurrentHost(hostHelper);
		assertEquals(primary, hostHelper.getCurrentHost());
	}

	@Test
	public void appConfigFetchedFromTheServerIsReadFromItsFileAtTheNextStart() throws Exception {
		String phone = "1390000" + (1000 + ++users);
		injector.getInstance(UserService.class).persistentUserInfo(new UserService.AppUserInfo(phone, ChatStandIn.addUser(phone, "Cy")[1]));
		final AppConfigModule[] config = new AppConfigModule[1];
		AppConfigManager.getInstance(RuntimeEnvironment.getApplication()).asyncGetConfigModule(module -> config[0] = module);
		final FileHelper files = injector.getInstance(FileHelper.class);
		StandIn.waitUntil(() -> {
			try {
				return config[0] != null && files.readPrivate("config", AppConfigModule.class).isValid();
			} catch (Exception writing) {
				return false;
			}
		});
		assertEquals(server + "app/share/secret/", config[0].getSecretSharePrefix());

		// the next start: a new process, and no server to ask
		forgetAppConfig();
		System.setProperty("mimi.server", "http://127.0.0.1:1/");
		config[0] = null;
		AppConfigManager.getInstance(RuntimeEnvironment.getApplication()).asyncGetConfigModule(module -> config[0] = module);
		StandIn.waitUntil(() -> config[0] != null);
		assertEquals(server + "app/share/secret/", config[0].getSecretSharePrefix());
		assertTrue(config[0].isVoiceChatMessageEnabled());
	}

	@Test
	public void pageLinksPointAtTheServerOverride() throws Exception {
		assertEquals(server + "app/red_envelope/my", injector.getInstance(HostHelper.class).createUrl("app/red_envelope/my"));
	}

	@Test
	public void textSavedWhileExternalStorageIsMissingIsReadBackUnderItsName() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		FileHelper files = injector.getInstance(FileHelper.class);
		files.writeToExternalStorage("saved text", "notes.txt");
		assertEquals("saved text", files.readFromExternalStorage("notes.txt"));
	}

	/** An asynchronous request, a plain one and another asynchronous one while the cache is empty: both callers hear back. */
	@Test
	public void everyCallerWaitingForTheAppConfigHearsBack() throws Exception {
		String phone = "1390000" + (1000 + ++users);
		injector.getInstance(UserService.class).persistentUserInfo(new UserService.AppUserInfo(phone, ChatStandIn.addUser(phone, "Di")[1]));
		forgetAppConfig();
		final int[] calls = new int[2];
		AppConfigManager manager = AppConfigManager.getInstance(RuntimeEnvironment.getApplication());
		manager.asyncGetConfigModule(module -> calls[0]++);
		manager.getConfigModule();
		manager.asyncGetConfigModule(module -> calls[1]++);
		StandIn.waitUntil(() -> calls[0] == 1 && calls[1] == 1);
	}

	/** As a new process: no config manager and no config in memory. */
	private static void forgetAppConfig() throws Exception {
		for (String name : new String[] { "instance", "cacheConfigModule" }) {
			Field field = AppConfigManager.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
	}

	private void succeedOnCurrentHost(HostHelper hostHelper) throws Exception {
		hostHelper.onSuccess(new URL(hostHelper.getCurrentHost() + "app/config"));
	}

	private void failOnCurrentHost(HostHelper hostHelper) throws Exception {
		hostHelper.onNetworkError(new URL(hostHelper.getCurrentHost() + "app/config"));
	}
}
