package com.qualeto.android.mimi.api;

import com.qualeto.android.mimi.models.entities.ObserverResult;
import com.qualeto.android.mimi.models.entities.secret.FeedModule;
import com.qualeto.android.mimi.models.entities.secret.FeedType;
import com.qualeto.android.mimi.models.feed.FeedConverter;
import com.qualeto.android.mimi.models.request.FeedRequest;
import com.qualeto.android.mimi.models.request.LoadType;
import com.qualeto.android.mimi.network.ApiRequest;
import com.qualeto.android.mimi.network.ApiResponse;
import com.qualeto.android.mimi.network.JsonApiResponse;
import com.qualeto.android.mimi.network.domain.HotTagsResp;
import com.qualeto.android.mimi.network.domain.TagSecretsResp;
import com.qualeto.common.api.ApiErrors;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads a circle's hot labels, and the secrets of a circle that carry one label. Observers get an
 * ObserverResult: event 2 with the label list, event 1 with the request's FeedRequest. The secrets
 * of a label are kept in the feed module (TAG, buildKey(circleId, label)).
 */
public class LabelSecretsHandler extends BaseController {
    private static final Logger LOG = LoggerFactory.getLogger(LabelSecretsHandler.class);

    public LabelSecretsHandler() {
        network.register("labels/hot", this);
        network.register("label/secrets", this);
    }

    public static String buildKey(String circleId, String label) {
        return circleId + "/" + label;
    }

    @Override
    public void onResponse(ApiRequest request, JsonApiResponse response) {
        if ("labels/hot".equals(request.getUrl())) {
            List<String> labels = null;
            int statusCode = response.getStatusCode();
            if (response.isSuccess()) {
                try {
                    labels = jsonMapper.parse(response.getDataString(), HotTagsResp.class).getLabels();
                } catch (ApiErrors.ApiServerException e) {
                    LOG.warn("handle hot labels error", e);
                    statusCode = -1004;
                }
            }
            notifyChanged(new ObserverResult(2, new ApiResponse(statusCode, response.getErrMsg(), labels)));
        } else if ("label/secrets".equals(request.getUrl())) {
            FeedRequest feedRequest = (FeedRequest) request.getBody();
            int statusCode = response.getStatusCode();
            if (response.isSuccess()) {
                try {
                    TagSecretsResp resp = jsonMapper.parse(response.getDataString(), TagSecretsResp.class);
                    FeedModule module = models.getFeedModuleCache().getFeedModule(FeedType.TAG,
                            buildKey(feedRequest.getCircleId(), feedRequest.getLabel()));
                    // A refresh moves only the upper bound and a load-more only the lower one.
                    if (feedRequest.getLoadType() != LoadType.LOAD_MORE) {
                        module.getTagExtra().setMaxId(resp.getMaxId());
                    }
                    if (feedRequest.getLoadType() != LoadType.REFRESH) {
                        module.getTagExtra().setMinId(resp.getMinId());
                    }
                    models.getFeedCache().loadFeeds(module, FeedConverter.parseFeeds(module, resp.getSecrets()), feedRequest.getLoadType());
                    models.getFeedModuleCache().saveFeedModule(module);
                } catch (ApiErrors.ApiServerException e) {
                    LOG.warn("handle label secrets error", e);
                    statusCode = -1004;
                }
            }
            notifyChanged(new ObserverResult(1, new ApiResponse(statusCode, response.getErrMsg(), feedRequest)));
        }
    }

    public void loadHotLabels(String circleId) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("circleId", circleId);
        network.send(new ApiRequest(ApiRequest.HttpMethod.GET, "labels/hot", "labels/hot", params));
    }

    public void reloadSecrets(String circleId, String label) {
        loadSecrets(circleId, label, LoadType.RELOAD, null, null);
    }

    public void refreshSecrets(String circleId, String label, String maxId) {
        loadSecrets(circleId, label, LoadType.REFRESH, "sinceId", maxId);
    }

    public void loadMoreSecrets(String circleId, String label, String minId) {
        loadSecrets(circleId, label, LoadType.LOAD_MORE, "maxId", minId);
    }

    private void loadSecrets(String circleId, String label, LoadType loadType, String boundName, String bound) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("circleId", circleId);
        params.put("label", label);
        if (bound != null) {
            params.put(boundName, bound);
        }
        FeedRequest feedRequest = new FeedRequest();
        feedRequest.setCircleId(circleId);
        feedRequest.setLabel(label);
        feedRequest.setLoadType(loadType);
        network.send(new ApiRequest(ApiRequest.HttpMethod.GET, "label/secrets", "label/secrets", params, feedRequest));
    }
}
