package com.qualeto.android.mimi.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.app.MainApplication;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.entities.profile.UserPrivilege;
import com.qualeto.android.mimi.models.entities.profile.UserProfile;
import com.qualeto.android.mimi.ui.activities.chat.ChatTestSupport;
import com.qualeto.android.mimi.util.UserProfileLoader;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The debug screens of a dev build: the traffic page lists the requests made, the memory page refreshes after gc. */
@RunWith(RobolectricTestRunner.class)
public class DebugScreensTest {

	/** A dev build: QUALETO_DEV true in the manifest's meta-data, read afresh. */
	@Before
	public void devBuild() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData
				.putBoolean("QUALETO_DEV", true);
		forgetDevMode();
	}

	@After
	public void forgetDevMode() throws Exception {
		Field devMode = MainApplication.class.getDeclaredField("devMode");
		devMode.setAccessible(true);
		devMode.set(null, null);
	}

	@Test
	public void trafficPageListsTheRequestsAndMemoryPageRefreshesAfterGc() throws Exception {
		String phone = "1360000" + (1000 + (int) (Math.random() * 8999));
		ChatTestSupport.login(phone, ChatTestSupport.startAs(phone, "me"));
		final UserProfile[] loaded = new UserProfile[1];
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		UserProfileLoader.getInstance().requireProfileAndPrivilege(host, new UserProfileLoader.UserProfileCallback() {
			@Override
			public void onProfileReady(UserProfile profile, UserPrivilege privilege) {
				loaded[0] = profile;
			}
		}, true);
		ChatTestSupport.waitFor(() -> loaded[0] != null);

		DebugActivity debug = Robolectric.buildActivity(DebugActivity.class, new Intent(host, DebugActivity.class)).setup().get();
		ViewGroup pages = debug.findViewById(R.id.container);
		assertEquals("[流量, 内存]", texts(pages).toString());
		pages.getChildAt(0).performClick();
		DebugTrafficActivity traffic = Robolectric.buildActivity(DebugTrafficActivity.class,
				shadowOf(debug).getNextStartedActivity()).setup().get();
		String rows = texts(traffic.findViewById(R.id.container)).toString();
		assertTrue(rows, rows.matches(".*\\[\\d+\\] /app/user/profile：-?\\d+(\\.\\d+)?[bkm].*"));

		pages.getChildAt(1).performClick();
		DebugMemoryActivity memory = Robolectric.buildActivity(DebugMemoryActivity.class,
				shadowOf(debug).getNextStartedActivity()).setup().get();
		LinearLayout memoryRows = memory.findViewById(R.id.container);
		int count = memoryRows.getChildCount();
		View gc = memoryRows.getChildAt(9);
		assertEquals("[执行gc查看内存泄露, 多执行几次]", texts(gc).toString());
		gc.performClick();
		assertEquals("the page is rebuilt, not stacked", count, memoryRows.getChildCount());
		AppModels.getInstance().getUserService().logout();
	}

	/** The non-empty texts under the view, in order. */
	private static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts;
	}
}
