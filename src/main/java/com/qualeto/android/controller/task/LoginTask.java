/*
 * Sends the login request as a POST to login, using the parameters prepared by BaseLoginTask.
 */
package com.qualeto.android.controller.task;

import android.app.Activity;

import com.fasterxml.jackson.databind.JsonNode;

public class LoginTask extends BaseLoginTask {
	public LoginTask(final Activity activity) {
		super(activity);
	}

	@Override
	public JsonNode call() throws Exception {
		return httpHelper.post("login", httpParams);
	}
}
