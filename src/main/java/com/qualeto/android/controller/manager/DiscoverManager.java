/*
 * Loads the data behind the discover screens: the topic list, the secret feeds for each topic and
 * each organization, the hot and nearby feeds, and the organization square. Each load method first
 * pushes any cached copy to the UI with status -1, then sends a GET request whose reply comes back
 * through onResponse. Refresh and load-more requests carry their feed event in the request's
 * extend infos. The matching handler reads that event back, merges the parsed secrets into the
 * cached feed module, stores the module and notifies the UI. Paging cursors live in two
 * RequestData fields, and a move-to-front list of recently viewed organizations is kept in private
 * preferences.
 */
package com.qualeto.android.controller.manager;

import android.content.Context;

import com.baidu.location.BDLocation;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.qualeto.android.controller.manager.FeedManager.FeedEvent;
import com.qualeto.android.mimi.R;
import com.qualeto.android.model.domain.BaseFeedModule;
import com.qualeto.android.model.domain.DiscoverRequestType;
import com.qualeto.android.model.domain.DiscoverResultData;
import com.qualeto.android.model.domain.FeedType;
import com.qualeto.android.model.domain.HttpJsonResponse;
import com.qualeto.android.model.domain.HttpRequest;
import com.qualeto.android.model.domain.HttpRequest.Method;
import com.qualeto.android.model.domain.Result;
import com.qualeto.android.model.entity.OrgSecret;
import com.qualeto.android.model.entity.Secret;
import com.qualeto.android.model.service.DiscoverSecretService;
import com.qualeto.android.model.service.DiscoverTopicService;
import com.qualeto.android.util.Utils;
import com.qualeto.mimi.model.domain.mobile.MobileOrganization;
import com.qualeto.mimi.model.domain.mobile.MobileOrganizationSecret;
import com.qualeto.mimi.model.domain.mobile.MobileTopic;
import com.qualeto.model.service.JacksonMapper.JacksonException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiscoverManager extends BaseManager {
	
	private static final Logger logger = LoggerFactory.getLogger(DiscoverManager.class);
	
	/**
	 * Cap on the recent-organization list; LruOrgList.put trims the list back to this many entries
	 * after each insert.
	 */
	private static final int RECENT_VIEW_ORG_COUNT = 5;
	
	/**
	 * Key under which the feed event rides in a request's extend infos, so getFeedEvent can
	 * recover it when the response arrives.
	 */
	private static final String EXTEND_INFO_KEY_FEED_EVENT = "extendInfoFeedEvent";
	
	public enum FeedManagerType {
		TOPIC, SECRET, ORG_SQUARE
	}

	/**
	 * Paging cursor holding the minTime and maxTime of the last non-empty page. Both stay 0 until
	 * a page arrives, and the parameter builders read 0 as unset.
	 */
	public static class RequestData {
		private long minTime;
		private long maxTime;

		public long getMinTime() {
			return minTime;
		}

		public void setMinTime(long minTime) {
			this.minTime = minTime;
		}

		public long getMaxTime() {
			return maxTime;
		}

		public void setMaxTime(long maxTime) {
			this.maxTime = maxTime;
		}
	}
	
	/**
	 * Cursor for the organization square. It is written only by
	 * handleResultDataWithResponseForOrgSecretRoam and is dropped by cancelRequest(ORG_SQUARE).
	 */
	private RequestData orgSquareData;
	
	/**
	 * Cursor shared by the topic, org and hot feeds. Whichever of them last got a non-empty page
	 * sets it, so moving between these feeds without cancelRequest(SECRET) keeps the previous
	 * feed's times.
	 */
	private RequestData secretsData;

	/**
	 * Anonymous subclasses keep the generic list type at runtime, so Jackson can build typed lists
	 * from the response nodes.
	 */
	private final TypeReference<List<MobileTopic>> topicTypeRef = new TypeReference<List<MobileTopic>>() {
	};

	private final TypeReference<List<Secret>> secretTypeRef = new TypeReference<List<Secret>>() {
	};
	
	private final TypeReference<List<MobileOrganizationSecret>> orgSecretTypeRef = new TypeReference<List<MobileOrganizationSecret>>() {
	};

	/**
	 * Registers this manager for all six discover commands so that each reply is routed to
	 * onResponse.
	 */
	public DiscoverManager(final Context context) {
		httpProcessor.registerCallback(DiscoverRequestType.TOPIC_LIST.cmd(),
				this);
		httpProcessor.registerCallback(DiscoverRequestType.TOPIC_FEED.cmd(),
				this);
		httpProcessor.registerCallback(DiscoverRequestType.HOT_FEED.cmd(), this);
		httpProcessor.registerCallback(DiscoverRequestType.ORG_FEED.cmd(), this);
		httpProcessor.registerCallback(DiscoverRequestType.NEARBY_FEED.cmd(),
				this);
		httpProcessor.registerCallback(DiscoverRequestType.ORG_SQUARE_FEED.cmd(), this);
	}

	/**
	 * Cancels in-flight requests for one screen and drops that screen's paging cursor, so the next
	 * refresh or load more is sent without minTime or maxTime. TOPIC only cancels the topic list
	 * and leaves both cursors as they are.
	 */
	public void cancelRequest(final FeedManagerType feedManagerType) {
		switch (feedManagerType) {
		case TOPIC:
			httpProcessor.cancelRequest(DiscoverRequestType.TOPIC_LIST.key());
			break;
		case SECRET:
			httpProcessor.cancelRequest(DiscoverRequestType.TOPIC_FEED.key());
			httpProcessor.cancelRequest(DiscoverRequestType.HOT_FEED.key());
			httpProcessor.cancelRequest(DiscoverRequestType.NEARBY_FEED.key());
			httpProcessor.cancelRequest(DiscoverRequestType.ORG_FEED.key());
			httpProcessor.cancelRequest(DiscoverRequestType.NEARBY_FEED.key());
			secretsData = null;
			break;
		case ORG_SQUARE:
			httpProcessor.cancelRequest(DiscoverRequestType.ORG_SQUARE_FEED.key());
			orgSquareData = null;
		default:
			break;
		}
	}

	/**
	 * Pushes the cached topics to the UI first, sending status -1 and no payload when the cache is
	 * empty, then asks the server; handleTopics later delivers the fresh list.
	 */
	public void loadTopics() {
		final DiscoverResultData data = new DiscoverResultData(
				DiscoverRequestType.TOPIC_LIST);
		List<MobileTopic> topics = DiscoverTopicService.getInstance()
				.getTopics();
		if (!Utils.isEmpty(topics)) {
			data.setData(topics);
		}
		notifyUI(new Result(-1, StringUtils.EMPTY, data));
		sendRequest(DiscoverRequestType.TOPIC_LIST,
				Collections.<String, Object> emptyMap(), null);
	}

	/**
	 * Shows this topic's cached feed, then requests it again without cursor parameters. The
	 * request carries no extend infos, so its reply is handled as RELOAD.
	 */
	public void loadTopicSecrets(final String topicId) {
		BaseFeedModule topicFeedModuleModel = DiscoverSecretService
				.getInstance().getCacheTopicFeedModule(topicId);
		loadCacheSecrets(topicFeedModuleModel, DiscoverRequestType.TOPIC_FEED);
		reloadSecrets(DiscoverRequestType.TOPIC_FEED,
				Collections.<String, Object> singletonMap("topicId", topicId));
	}
	
	public void loadOrgSecrets(final String orgId) {
		BaseFeedModule orgFeedModuleModel = DiscoverSecretService
				.getInstance().getCacheOrgFeedModule(orgId);
		loadCacheSecrets(orgFeedModuleModel, DiscoverRequestType.ORG_FEED);
		reloadSecrets(DiscoverRequestType.ORG_FEED,
				Collections.<String, Object> singletonMap("organizationId", orgId));
	}
	
	/**
	 * Refresh and load more reuse the shared secretsData cursor and add the topic id;
	 * getHttpParamsWithRequestData decides which bound is sent.
	 */
	public void refreshTopicSecrets(final String topicId) {
		refreshSecrets(DiscoverRequestType.TOPIC_FEED,
				getTopicFeedHttpParams(topicId, false));
	}

	public void loadMoreTopicSecrets(final String topicId) {
		loadMoreSecrets(DiscoverRequestType.TOPIC_FEED,
				getTopicFeedHttpParams(topicId, true));
	}
	
	public void refreshOrgSecrets(final String orgId) {
		refreshSecrets(DiscoverRequestType.ORG_FEED,
				getOrgFeedHttpParams(orgId, false));
	}

	public void loadMoreOrgSecrets(final String orgId) {
		loadMoreSecrets(DiscoverRequestType.ORG_FEED,
				getOrgFeedHttpParams(orgId, true));
	}
	
	public void loadHotSecrets() {
		BaseFeedModule hotFeedModuleModel = getCacheFeedModule(FeedType.HOT);
		loadCacheSecrets(hotFeedModuleModel, DiscoverRequestType.HOT_FEED);
		reloadSecrets(DiscoverRequestType.HOT_FEED,
				Collections.<String, Object> emptyMap());
	}
	
	/**
	 * The hot feed has no id parameter, so its request holds only the paging bound from
	 * secretsData.
	 */
	public void refreshHotSecrets() {
		refreshSecrets(DiscoverRequestType.HOT_FEED,
				getHttpParamsWithRequestData(false));
	}

	public void loadMoreHotSecrets() {
		loadMoreSecrets(DiscoverRequestType.HOT_FEED,
				getHttpParamsWithRequestData(true));
	}

	/**
	 * After showing the cached copy this goes down the refresh path, but handleNearbySecrets
	 * merges every nearby reply as a RELOAD whatever event the request carried.
	 */
	public void loadNearbySecrets(final BDLocation bdLocation) {
		BaseFeedModule nearByFeedModuleModel = getCacheFeedModule(FeedType.NEARBY);
		loadCacheSecrets(nearByFeedModuleModel,
				DiscoverRequestType.NEARBY_FEED);
		refreshSecrets(DiscoverRequestType.NEARBY_FEED,
				getNearbyFeedHttpParams(bdLocation));
	}

	public void refreshNearbySecrets(final BDLocation bdLocation) {
		refreshSecrets(DiscoverRequestType.NEARBY_FEED,
				getNearbyFeedHttpParams(bdLocation));
	}
	
	/**
	 * Follows the same cache-then-request pattern as loadTopics. The request carries no extend
	 * infos, so its reply is treated as RELOAD.
	 */
	public void loadOrgSquareSecrets() {
		DiscoverResultData data = new DiscoverResultData(
				DiscoverRequestType.ORG_SQUARE_FEED);
		BaseFeedModule baseFeedModule = getCacheFeedModule(FeedType.ORG_SQUARE);
		if (baseFeedModule != null) {
			data.setData(baseFeedModule);
		}
		notifyUI(new Result(-1, StringUtils.EMPTY, data));
		sendRequest(DiscoverRequestType.ORG_SQUARE_FEED,
				Collections.<String, Object> emptyMap(), null);
	}
	
	/**
	 * Pages older org-square items by sending orgSquareData's minTime as maxTime.
	 */
	public void loadMoreOrgSquareSecrets() {
		Map<String, Object> extendInfos = new HashMap<String, Object>();
		extendInfos.put(EXTEND_INFO_KEY_FEED_EVENT, FeedEvent.LOAD_MORE);
		sendRequest(DiscoverRequestType.ORG_SQUARE_FEED,
				getHttpParamsWithRequestDataForOrgSquare(true), extendInfos);
	}

	public MobileTopic getTopic(final String topicId) {
		return DiscoverTopicService.getInstance().get(topicId);
	}

	/**
	 * Updates and removals go straight to the cached secrets service; no request is sent.
	 */
	public void updateSecret(final FeedType feedType, final Secret secret) {
		DiscoverSecretService.getInstance().updateSecret(feedType, secret);
	}

	public void updateTopicSecret(final String topicId, final Secret secret) {
		DiscoverSecretService.getInstance().updateTopicSecret(topicId, secret);
	}
	
	public void updateOrgSecret(final String orgId, final Secret secret){
		DiscoverSecretService.getInstance().updateOrgSecret(orgId, secret);
	}

	public void removeSecretById(final String secretId) {
		DiscoverSecretService.getInstance().removeSecretById(secretId);
	}

	public void removeSecretByTopicId(final String topicId,
			final String secretId) {
		DiscoverSecretService.getInstance().removeSecretByTopicId(topicId,
				secretId);
	}
	
	public void removeSecretByOrgId(final String orgId,
			final String secretId){
		DiscoverSecretService.getInstance().removeSecretByOrgId(orgId, secretId);
	}

	@Override
	public void onResponse(final HttpRequest originalRequest,
			final HttpJsonResponse response) {
		// The first four request types are matched by command; the org square and the org feed are
		// matched by the request key that sendRequest copied from requestType.key().
		final String cmd = originalRequest.getCmd();
		if (DiscoverRequestType.TOPIC_LIST.cmd().equals(cmd)) {
			handleTopics(response);
		} else if (DiscoverRequestType.TOPIC_FEED.cmd().equals(cmd)) {
			handleTopicSecrets(originalRequest, response);
		} else if (DiscoverRequestType.HOT_FEED.cmd().equals(cmd)) {
			handleHotSecrets(originalRequest, response);
		} else if (DiscoverRequestType.NEARBY_FEED.cmd().equals(cmd)) {
			handleNearbySecrets(originalRequest, response);
		} else if (DiscoverRequestType.ORG_SQUARE_FEED.key().equals(originalRequest.getKey())) {
			handleOrgSquareSecrets(originalRequest, response);
		} else if (DiscoverRequestType.ORG_FEED.key().equals(originalRequest.getKey())) {
			handleOrgSecrets(originalRequest, response);
		}
	}

	@Override
	protected void clear() {
		super.clear();
		DiscoverTopicService.getInstance().clear();
		DiscoverSecretService.getInstance().clear();
	}

	/**
	 * 获取Topic列表回包解析函数
	 * 
	 * @param response
	 *            回包数据
	 */
	private void handleTopics(final HttpJsonResponse response) {
		final DiscoverResultData data = new DiscoverResultData(
				DiscoverRequestType.TOPIC_LIST);
		// A non-zero status short-circuits: the UI gets the server's code and message with an
		// empty result, and the topic cache is left untouched.
		if (response.getStatusCode() != 0) {
			notifyUI(new Result(response.getStatusCode(), response.getErrMsg(),
					data));
			return;
		}
		final JsonNode rootNode = response.getData();
		Result result;
		try {
			List<MobileTopic> topics = jacksonMapper.fromJson(rootNode,
					topicTypeRef, "topics");
			DiscoverTopicService.getInstance().saveTopics(topics);
			data.setData(topics);
			result = new Result(response.getStatusCode(),
					response.getErrMsg(), data);
		} catch (final JacksonException exception) {
			logger.warn(exception.toString(), exception);
			// A parse failure is reported as -1004 with the generic failure string. Topics are
			// saved only after parsing succeeds, so a bad reply leaves the cache unchanged.
			result = new Result(-1004,
					context.getString(R.string.toast_operation_failed), data);
		}
		notifyUI(result);
	}

	/**
	 * 获取话题Secrets列表的回包解析函数
	 * 
	 * @param request
	 *            请求数据
	 * @param response
	 *            回包数据
	 */
	private void handleTopicSecrets(final HttpRequest request,
			final HttpJsonResponse response) {
		final DiscoverResultData data = new DiscoverResultData(
				DiscoverRequestType.TOPIC_FEED);
		// The event is recovered before the status check, so even an error result tells the UI
		// which action failed.
		data.setFeedEvent(getFeedEvent(request));
		if (response.getStatusCode() != 0) {
			notifyUI(new Result(response.getStatusCode(), response.getErrMsg(),
					data));
			return;
		}
		final JsonNode rootNode = response.getData();
		Result result;
		try {
			BaseFeedModule topicFeedModuleModel = DiscoverSecretService
					.getInstance().getCacheTopicFeedModule(
							(String) request.getParams().get("topicId"));
			handleResultDataWithResponse(rootNode, topicFeedModuleModel, data);
			// Load-more pages are stored through putTopicFeedModule and reload or refresh results
			// through saveTopicFeedModule; updateFeedModule has already changed the module object
			// itself.
			if (data.getFeedEvent() == FeedEvent.LOAD_MORE) {
				DiscoverSecretService.getInstance().putTopicFeedModule(
						(String) request.getParams().get("topicId"),
						topicFeedModuleModel);
			} else {
				DiscoverSecretService.getInstance().saveTopicFeedModule(
						(String) request.getParams().get("topicId"),
						topicFeedModuleModel);
			}
			data.setData(topicFeedModuleModel);
			result = new Result(response.getStatusCode(),
					response.getErrMsg(), data);
		} catch (final JacksonException exception) {
			logger.warn(exception.toString(), exception);
			result = new Result(-1004,
					context.getString(R.string.toast_operation_failed), data);
		}
		notifyUI(result);
	}
	
	/**
	 * 获取组织Secrets列表的回包解析函数
	 * 
	 * @param request
	 *            请求数据
	 * @param response
	 *            回包数据
	 */
	private void handleOrgSecrets(final HttpRequest request,
			final HttpJsonResponse response) {
		final DiscoverResultData data = new DiscoverResultData(
				DiscoverRequestType.ORG_FEED);
		data.setFeedEvent(getFeedEvent(request));
		if (response.getStatusCode() != 0) {
			notifyUI(new Result(response.getStatusCode(), response.getErrMsg(),
					data));
			return;
		}
		final JsonNode rootNode = response.getData();
		Result result;
		try {
			BaseFeedModule orgFeedModuleModel = DiscoverSecretService
					.getInstance().getCacheOrgFeedModule(
							(String) request.getParams().get("organizationId"));
			handleResultDataWithResponse(rootNode, orgFeedModuleModel, data);
			if (data.getFeedEvent() == FeedEvent.LOAD_MORE) {
				DiscoverSecretService.getInstance().putOrgFeedModule(
						(String) request.getParams().get("organizationId"),
						orgFeedModuleModel);
			} else {
				DiscoverSecretService.getInstance().saveOrgFeedModule(
						(String) request.getParams().get("organizationId"),
						orgFeedModuleModel);
			}
			data.setData(orgFeedModuleModel);
			result = new Result(response.getStatusCode(),
					response.getErrMsg(), data);
		} catch (final JacksonException exception) {
			logger.warn(exception.toString(), exception);
			result = new Result(-1004,
					context.getString(R.string.toast_operation_failed), data);
		}
		notifyUI(result);
	}

	/**
	 * Parses the common secrets reply. A non-empty page moves the shared secretsData cursor to its
	 * minTime and maxTime, an empty page during load more marks the end of the feed, and then the
	 * page is merged into the module. Example: a page with minTime 100 and maxTime 900 makes the
	 * next load more send maxTime=100 and the next refresh send minTime=900.
	 */
	private void handleResultDataWithResponse(final JsonNode rootNode,
			BaseFeedModule baseFeedModuleModel, final DiscoverResultData data)
			throws JacksonException {
		List<Secret> secrets = jacksonMapper.fromJson(rootNode, secretTypeRef,
				"secrets");
		if (!Utils.isEmpty(secrets)) {
			Long minTimeValue = jacksonMapper.fromJson(rootNode, Long.class,
					"minTime");
			Long maxTimeValue = jacksonMapper.fromJson(rootNode, Long.class,
					"maxTime");
			if (secretsData == null) {
				secretsData = new RequestData();
			}
			secretsData.setMinTime(minTimeValue);
			secretsData.setMaxTime(maxTimeValue);
		} else {
			// 若继续加载过程中，secrets为空认为其已到底部
			if (data.getFeedEvent() == FeedEvent.LOAD_MORE) {
				data.setCouldLoadMore(false);
			}
		}
		updateFeedModule(data, baseFeedModuleModel, secrets);
	}

	/**
	 * 组织广场Secrets回包的解析函数
	 * 
	 * @param rootNode
	 *            回包数据
	 * @param baseFeedModuleModel
	 *            待更新的缓存模块
	 * @param data
	 *            通知界面的结果数据
	 */
	private void handleResultDataWithResponseForOrgSecretRoam(
			final JsonNode rootNode, BaseFeedModule baseFeedModuleModel,
			final DiscoverResultData data) throws JacksonException {
		List<MobileOrganizationSecret> secrets = jacksonMapper.fromJson(rootNode, orgSecretTypeRef,
				"organizationSecrets");
		if (!Utils.isEmpty(secrets)) {
			Long minTimeValue = jacksonMapper.fromJson(rootNode, Long.class,
					"minTime");
			Long maxTimeValue = jacksonMapper.fromJson(rootNode, Long.class,
					"maxTime");
			if (orgSquareData == null) {
				orgSquareData = new RequestData();
			}
			orgSquareData.setMinTime(minTimeValue);
			orgSquareData.setMaxTime(maxTimeValue);
		} else {
			// 若继续加载过程中，secrets为空认为其已到底部
			if (data.getFeedEvent() == FeedEvent.LOAD_MORE) {
				data.setCouldLoadMore(false);
			}
		}
		// Org-square entries are converted to Secret through OrgSecret so that the same merge in
		// updateFeedModule can be reused.
		List<Secret> orgSecrets = new ArrayList<Secret>();
		for(MobileOrganizationSecret secret : secrets) {
			Secret orgSecret = OrgSecret.fromMobileOrganizationSecret(secret);
			orgSecrets.add(orgSecret);
		}
		updateFeedModule(data, baseFeedModuleModel, orgSecrets);
	}

	/**
	 * 获取热门Secrets回包的解析函数
	 * 
	 * @param request
	 *            请求数据
	 * @param response
	 *            回包数据
	 */
	private void handleHotSecrets(final HttpRequest request,
			final HttpJsonResponse response) {
		final DiscoverResultData data = new DiscoverResultData(
				DiscoverRequestType.HOT_FEED);
		data.setFeedEvent(getFeedEvent(request));
		if (response.getStatusCode() != 0) {
			notifyUI(new Result(response.getStatusCode(), response.getErrMsg(),
					data));
			return;
		}
		final JsonNode rootNode = response.getData();
		Result result;
		try {
			BaseFeedModule baseFeedModuleModel = DiscoverSecretService
					.getInstance().getFeedModule(FeedType.HOT);
			handleResultDataWithResponse(rootNode, baseFeedModuleModel, data);
			if (data.getFeedEvent() == FeedEvent.LOAD_MORE) {
				DiscoverSecretService.getInstance().putFeedModule(
						baseFeedModuleModel);
			} else {
				DiscoverSecretService.getInstance().saveFeedModule(
						baseFeedModuleModel);
			}
			data.setData(baseFeedModuleModel);
			result = new Result(response.getStatusCode(),
					response.getErrMsg(), data);
		} catch (final JacksonException exception) {
			logger.warn(exception.toString(), exception);
			result = new Result(-1004,
					context.getString(R.string.toast_operation_failed), data);
		}
		notifyUI(result);
	}

	/**
	 * 获取附近Secrets列表的处理函数
	 * 
	 * @param request
	 *            请求数据
	 * @param response
	 *            回包数据
	 */
	private void handleNearbySecrets(final HttpRequest request,
			final HttpJsonResponse response) {
		final DiscoverResultData data = new DiscoverResultData(
				DiscoverRequestType.NEARBY_FEED);
		data.setFeedEvent(getFeedEvent(request));
		if (response.getStatusCode() != 0) {
			notifyUI(new Result(response.getStatusCode(), response.getErrMsg(),
					data));
			return;
		}
		final JsonNode rootNode = response.getData();
		Result result;
		try {
			final List<Secret> secrets = jacksonMapper.fromJson(rootNode,
					secretTypeRef, "secrets");
			final BaseFeedModule baseFeedModuleModel = DiscoverSecretService
					.getInstance().getFeedModule(FeedType.NEARBY);
			// The merge uses a separate result marked RELOAD, so a nearby reply replaces the
			// cached list, while data still reports the request's own event to the UI.
			final DiscoverResultData reloadData = new DiscoverResultData(
					DiscoverRequestType.NEARBY_FEED);
			reloadData.setFeedEvent(FeedEvent.RELOAD);
			updateFeedModule(reloadData, baseFeedModuleModel, secrets);
			DiscoverSecretService.getInstance()
					.saveFeedModule(baseFeedModuleModel);
			data.setData(baseFeedModuleModel);
			result = new Result(response.getStatusCode(),
					response.getErrMsg(), data);
		} catch (final JacksonException exception) {
			logger.warn(exception.toString(), exception);
			result = new Result(-1004,
					context.getString(R.string.toast_operation_failed), data);
		}
		notifyUI(result);
	}
	
	private void handleOrgSquareSecrets(final HttpRequest request,
			final HttpJsonResponse response) {
		final DiscoverResultData data = new DiscoverResultData(
				DiscoverRequestType.ORG_SQUARE_FEED);
		data.setFeedEvent(getFeedEvent(request));
		if (response.getStatusCode() != 0) {
			notifyUI(new Result(response.getStatusCode(), response.getErrMsg(),
					data));
			return;
		}
		final JsonNode rootNode = response.getData();
		Result result;
		try {
			BaseFeedModule baseFeedModuleModel = DiscoverSecretService
					.getInstance().getFeedModule(FeedType.ORG_SQUARE);
			handleResultDataWithResponseForOrgSecretRoam(rootNode, baseFeedModuleModel, data);
			if (data.getFeedEvent() == FeedEvent.LOAD_MORE) {
				DiscoverSecretService.getInstance().putFeedModule(
						baseFeedModuleModel);
			} else {
				DiscoverSecretService.getInstance().saveFeedModule(
						baseFeedModuleModel);
			}
			data.setData(baseFeedModuleModel);
			result = new Result(response.getStatusCode(),
					response.getErrMsg(), data);
		} catch (final JacksonException exception) {
			logger.warn(exception.toString(), exception);
			result = new Result(-1004,
					context.getString(R.string.toast_operation_failed), data);
		}
		notifyUI(result);
	}

	/**
	 * Merges one page into the cached module according to the feed event; a page that
	 * Utils.isEmpty reports as empty changes nothing.
	 */
	private void updateFeedModule(final DiscoverResultData data,
			final BaseFeedModule baseFeedModuleModel, final List<Secret> secrets) {
		if (!Utils.isEmpty(secrets)) {
			List<Secret> feedSecrets = baseFeedModuleModel.getSecrets();
			if (data.getFeedEvent() == FeedEvent.LOAD_MORE) {
				// Load more appends older items to the cached list in place and leaves the
				// timestamp unchanged.
				feedSecrets.addAll(secrets);
			} else {
				if (data.getFeedEvent() == FeedEvent.REFRESH) {
					// Refresh puts the newer items in front. Example: cached [C, D] plus page [A,
					// B] gives [A, B, C, D].
					feedSecrets.addAll(0, secrets);
				} else {
					// Reload replaces the whole list, but each new secret whose id matches a
					// cached one takes over that entry's floor, sort and prev/next flags. Example:
					// cached [B with floor 3] and page [B, E] yield [B with floor 3, E].
					for (Secret secret : secrets) {
						for (Secret feedSecret : feedSecrets) {
							if (StringUtils.equals(feedSecret.getId(),
									secret.getId())) {
								secret.setFloor(feedSecret.getFloor());
								secret.setSort(feedSecret.getSort());
								secret.setHasPrev(feedSecret.hasPrev());
								secret.setHasNext(feedSecret.hasNext());
							}
						}
					}
					feedSecrets = secrets;
				}
				baseFeedModuleModel.setSecrets(feedSecrets);
				baseFeedModuleModel.setTimestamp(System.currentTimeMillis());
			}
		}
	}

	/**
	 * Sends the cached module to the UI with status -1, or a result with no payload when the
	 * module is empty; the module passed in must not be null.
	 */
	private void loadCacheSecrets(final BaseFeedModule baseFeedModuleModel,
			final DiscoverRequestType requestType) {
		DiscoverResultData data = new DiscoverResultData(requestType);
		if (!baseFeedModuleModel.isEmpty()) {
			data.setData(baseFeedModuleModel);
		}
		notifyUI(new Result(-1, StringUtils.EMPTY, data));
	}

	private void reloadSecrets(final DiscoverRequestType requestType,
			final Map<String, Object> httpParams) {
		Map<String, Object> extendInfos = new HashMap<String, Object>();
		extendInfos.put(EXTEND_INFO_KEY_FEED_EVENT, FeedEvent.RELOAD);
		// The request goes out without extend infos, so getFeedEvent treats its reply as RELOAD.
		sendRequest(requestType, httpParams, null);
	}

	private void refreshSecrets(final DiscoverRequestType requestType,
			final Map<String, Object> httpParams) {
		Map<String, Object> extendInfos = new HashMap<String, Object>();
		extendInfos.put(EXTEND_INFO_KEY_FEED_EVENT, FeedEvent.REFRESH);
		sendRequest(requestType, httpParams, extendInfos);
	}

	private void loadMoreSecrets(final DiscoverRequestType type,
			final Map<String, Object> httpParams) {
		Map<String, Object> extendInfos = new HashMap<String, Object>();
		extendInfos.put(EXTEND_INFO_KEY_FEED_EVENT, FeedEvent.LOAD_MORE);
		sendRequest(type, httpParams, extendInfos);
	}

	private FeedEvent getFeedEvent(final HttpRequest request) {
		@SuppressWarnings("unchecked")
		Map<String, Object> extendInfosMap = (Map<String, Object>) request
				.getExtendInfos();
		// Requests without extend infos default to RELOAD; otherwise the stored event is returned
		// as it is.
		return extendInfosMap == null ? FeedEvent.RELOAD : (FeedEvent) extendInfosMap
				.get(EXTEND_INFO_KEY_FEED_EVENT);
	}

	private BaseFeedModule getCacheFeedModule(final FeedType feedType) {
		return DiscoverSecretService.getInstance().getFeedModule(feedType);
	}

	/**
	 * Every discover call is a GET whose command and key come from the request type, and
	 * cancelRequest uses that key to find the request.
	 */
	private void sendRequest(final DiscoverRequestType requestType,
			final Map<String, Object> httpParams,
			final Map<String, Object> extendInfos) {
		final HttpRequest request = new HttpRequest(Method.GET,
				requestType.cmd(), requestType.key(), httpParams, extendInfos);
		httpProcessor.sendRequest(request);
	}

	/**
	 * Builds paging bounds from secretsData: load more asks for items up to the oldest time seen,
	 * and refresh asks for items from the newest time seen. Example: minTime 100 and maxTime 900
	 * give {maxTime=100} for load more and {minTime=900} for refresh. A zero bound or a null
	 * cursor adds nothing to the map.
	 */
	private Map<String, Object> getHttpParamsWithRequestData(
			final boolean isLoadMore) {
		Map<String, Object> loadHotHttpParams = new HashMap<String, Object>();
		if (secretsData != null) {
			if (isLoadMore && secretsData.getMinTime() != 0) {
				loadHotHttpParams.put("maxTime", secretsData.getMinTime());
			} else if (!isLoadMore && secretsData.getMaxTime() != 0) {
				loadHotHttpParams.put("minTime", secretsData.getMaxTime());
			}
		}
		return loadHotHttpParams;
	}
	
	/**
	 * Applies the same rule as getHttpParamsWithRequestData to the org-square cursor.
	 */
	private Map<String, Object> getHttpParamsWithRequestDataForOrgSquare(
			final boolean isLoadMore) {
		Map<String, Object> loadHotHttpParams = new HashMap<String, Object>();
		if (orgSquareData != null) {
			if (isLoadMore && orgSquareData.getMinTime() != 0) {
				loadHotHttpParams.put("maxTime", orgSquareData.getMinTime());
			} else if (!isLoadMore && orgSquareData.getMaxTime() != 0) {
				loadHotHttpParams.put("minTime", orgSquareData.getMaxTime());
			}
		}
		return loadHotHttpParams;
	}

	/**
	 * The parameter builder returns a new map each call, so adding the topic id changes no shared
	 * state.
	 */
	private Map<String, Object> getTopicFeedHttpParams(final String topicId,
			final boolean isLoadMore) {
		Map<String, Object> httpParams = getHttpParamsWithRequestData(isLoadMore);
		httpParams.put("topicId", topicId);
		return httpParams;
	}
	
	private Map<String, Object> getOrgFeedHttpParams(final String orgId,
			final boolean isLoadMore) {
		Map<String, Object> httpParams = getHttpParamsWithRequestData(isLoadMore);
		httpParams.put("organizationId", orgId);
		return httpParams;
	}

	/**
	 * Sends the location as lon and lat; the location passed in must not be null.
	 */
	private Map<String, Object> getNearbyFeedHttpParams(
			final BDLocation bdLocation) {
		Map<String, Object> httpParams = new HashMap<String, Object>();
		httpParams.put("lon", bdLocation.getLongitude());
		httpParams.put("lat", bdLocation.getLatitude());
		return httpParams;
	}
	
	/**
	 * 最近浏览过的五个组织
	 */
	private LruOrgList lruOrgList;

	/**
	 * Loads the list from preferences on first use and returns the live list rather than a copy,
	 * so a caller that modifies it changes the in-memory order.
	 */
	public List<MobileOrganization> getRecentOrgs() {
		if(lruOrgList == null) {
			initLruOrgList();
		}
		return lruOrgList.getMobileOrganizations();
	}
	
	private void initLruOrgList() {
		// Reads the list saved under recentViewOrgs, passing an empty list as the default.
		List<MobileOrganization> orgs = prefHelper.getPrivate(
				new TypeReference<List<MobileOrganization>>(){}, "recentViewOrgs", new ArrayList<MobileOrganization>());
		lruOrgList = new LruOrgList(orgs);
	}
	
	public void saveNewOrg(MobileOrganization newOrg) {
		if(newOrg != null) {
			if(lruOrgList == null) {
				initLruOrgList();
			}
			lruOrgList.put(newOrg);
			// The whole list is written back after every insert, so the stored copy matches the
			// in-memory order.
			prefHelper.savePrivate(lruOrgList.getMobileOrganizations(), "recentViewOrgs");
		}
	}
	
	/**
	 * Most-recent-first list of organizations; put moves a matching id to the front instead of
	 * adding it twice and keeps at most RECENT_VIEW_ORG_COUNT entries.
	 */
	class LruOrgList {
		List<MobileOrganization> list;
		
		public LruOrgList(){
			list = new ArrayList<MobileOrganization>();
		}
		
		public LruOrgList(List<MobileOrganization> orgs) {
			list = orgs;
		}
		
		/**
		 * Moves an org to the front, or inserts it there, then trims the tail. Example: [A, B, C,
		 * D, E] plus F gives [F, A, B, C, D], while adding C instead gives [C, A, B, D, E].
		 */
		public void put(MobileOrganization newOrg) {
			if(newOrg != null) {
				for(MobileOrganization org : list) {
					if(org.getId().equals(newOrg.getId())) {
						// Breaking right after the remove keeps the for-each iterator from
						// stepping over the modified list.
						list.remove(org);
						break;
					}
				}
				list.add(0, newOrg);
				if(list.size() > RECENT_VIEW_ORG_COUNT) {
					// subList returns a view backed by the longer list, so it is copied.
					list = new ArrayList<MobileOrganization>(list.subList(0, RECENT_VIEW_ORG_COUNT));
				}
			}
		}
		
		public List<MobileOrganization> getMobileOrganizations() {
			return list;
		}
	}

}
