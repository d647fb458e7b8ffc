package com.qualeto.android.controller.activity;

import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.service.UserService;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;

import roboguice.RoboGuice;

/**
 * Base of the older screens' tests: the stand-in started once per class, the older generation's
 * process-wide managers dropped before each test, and the work a test set off ended after it, so none
 * of it posts into the next test's reset main looper.
 */
public abstract class StandInTest {

	protected HttpHelper http;
	protected UserService users;

	@BeforeClass
	public static void startStandIn() throws Exception {
		StandIn.start();
	}

	@Before
	public void freshManagers() throws Exception {
		StandIn.freshManagers();
		http = RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(HttpHelper.class);
		users = RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(UserService.class);
	}

	@After
	public void settle() throws Exception {
		StandIn.settle();
	}
}
