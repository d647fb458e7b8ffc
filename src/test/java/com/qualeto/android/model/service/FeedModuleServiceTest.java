package com.qualeto.android.model.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.SparseArray;

import com.qualeto.android.config.MainApplication;
import com.qualeto.android.model.domain.FeedModule;
import com.qualeto.android.model.domain.FeedType;
import com.qualeto.android.model.entity.Secret;
import com.qualeto.mimi.model.domain.mobile.MobileGuidance;
import com.qualeto.mimi.model.domain.mobile.MobileImage;
import com.qualeto.mimi.model.domain.mobile.MobilePromotion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import roboguice.RoboGuice;

/** The older feed pages are kept in the signed-in user's SQLite database and preferences. */
@RunWith(RobolectricTestRunner.class)
public class FeedModuleServiceTest {

	@Before
	public void signIn() throws Exception {
		String phone = "13700001111";
		RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(UserService.class)
				.persistentUserInfo(new UserService.AppUserInfo(phone, "sid=x"));
		MainApplication.dbConn.setUserId(phone);
		FeedModuleService.getInstance().clear();
	}

	@Test
	public void savedFeedPageIsReadBackFromTheDatabaseWithItsGuidance() {
		FeedModule page = new FeedModule();
		page.setFeedType(FeedType.CIRCLE);
		page.setSecrets(new ArrayList<Secret>(Arrays.asList(secret("s1", "first"), secret("s2", "second"))));
		SparseArray<List<MobileGuidance>> guidances = new SparseArray<List<MobileGuidance>>();
		guidances.put(3, Arrays.asList(new MobileGuidance("g1", "Tip", null)));
		page.setGuidances(guidances);
		page.setPageMark("mark-2");
		page.setPromotions(Arrays.asList(new MobilePromotion("p1", "Try it", "Share it", new MobileImage("http://img/p1", 40, 30),
				null, "new", 5, "http://promo/p1", true, null, false)));
		FeedModuleService.getInstance().saveFeedModule(page);

		FeedModuleService.getInstance().clear();
		FeedModule read = FeedModuleService.getInstance().getFeedModule(FeedType.CIRCLE);

		assertEquals("first", read.getSecrets().get(0).getContent());
		assertEquals("second", read.getSecrets().get(1).getContent());
		assertEquals(3, read.getGuidances().get(0).getDisplayPosition());
		assertEquals("Tip", read.getGuidances().get(0).getGuidances().get(0).getContent());
		assertEquals("mark-2", read.getPageMark());
		MobilePromotion promotion = read.getPromotions().get(0);
		assertEquals("http://img/p1", promotion.getImage().getUrl());
		assertEquals(5, promotion.getDisplayPosition());
		assertTrue(promotion.isOpenInterior() && !promotion.isShareable());
		assertEquals(0, FeedModuleService.getInstance().getFeedModule(FeedType.ORGANIZATION).getSecrets().size());
	}

	private Secret secret(String id, String content) {
		Secret secret = new Secret();
		secret.setId(id);
		secret.setContent(content);
		return secret;
	}
}
