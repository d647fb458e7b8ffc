/*
 * Creates surveys, loads them, votes on them and unsubscribes from them. Each method builds a
 * parameter map, sends it with sendWithDialog tied to the calling activity, and in its callback
 * turns the reply into a result object. That result is passed to postEvent whether the call
 * succeeded or not. After a successful creation the new survey is also inserted into two feed
 * lists in the feed cache. After a successful vote the updated survey replaces the cached one, and
 * a failed vote is reported with a toast. The shared onResponse is empty because every request has
 * its own callback.
 */
package com.qualeto.android.mimi.api;

import android.text.TextUtils;
import android.widget.Toast;

import com.qualeto.common.api.ApiErrors;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.entities.secret.Feed;
import com.qualeto.android.mimi.models.entities.secret.FeedModule;
import com.qualeto.android.mimi.models.entities.secret.FeedType;
import com.qualeto.android.mimi.models.entities.survey.Survey;
import com.qualeto.android.mimi.models.feed.FeedConverter;
import com.qualeto.android.mimi.models.request.LoadType;
import com.qualeto.android.mimi.models.result.ConflictResult;
import com.qualeto.android.mimi.models.result.NoticeResult;
import com.qualeto.android.mimi.models.result.SurveyDetailResult;
import com.qualeto.android.mimi.models.result.SurveyResult;
import com.qualeto.android.mimi.network.ApiRequest;
import com.qualeto.android.mimi.network.JsonApiResponse;
import com.qualeto.android.mimi.network.RequestManager;
import com.qualeto.android.mimi.network.domain.CreateSurveyResp;
import com.qualeto.android.mimi.network.domain.SurveyDetailResp;
import com.qualeto.android.mimi.network.domain.SurveyVoteResp;
import com.qualeto.android.mimi.ui.activities.BaseMimiActivity;
import com.qualeto.android.mimi.util.ToastHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SurveyApi extends BaseController {

    private static final Logger LOGGER = LoggerFactory.getLogger(SurveyApi.class);

    @Override
    public void onResponse(ApiRequest request, JsonApiResponse response) {

    }

    /**
     * Sends the title and images as a multipart POST. circleId is left out when null, and each
     * path becomes a File, all sent as one list under images[].
     */
    public void uploadSurvey(BaseMimiActivity activity, final FeedType feedType, final String circleId, String title, List<String> paths) {
        Map<String, Object> params = new HashMap<>();
        if (circleId != null) {
            params.put("circleId", circleId);
        }
        params.put("content", title);
        // Kept in a final local so the callback can delete these same File objects after the
        // upload.
        final List<File> files = new ArrayList<>();
        for (String path : paths) {
            files.add(new File(path));
        }
        params.put("images[]", files);

        ApiRequest request =
                new ApiRequest(ApiRequest.HttpMethod.MULTIPART_POST,
                        "survey", "survey", params);

        sendWithDialog(activity, request, new RequestManager.ResponseCallback() {
            @Override
            public void onResponse(ApiRequest request, JsonApiResponse response) {
                // The result holds only the status and message; the created survey reaches the UI
                // through the feed cache, not through this event.
                ConflictResult result = new ConflictResult(response.getStatusCode(), response.getErrMsg());
                if (response.isSuccess()) {
                    try {
                        Survey survey = Survey.parse(jsonMapper.parse(response.getDataString(), CreateSurveyResp.class).getSurvey());
                        // The survey is inserted twice, as separate feeds built for the module it
                        // was created in and for the ALL module, each loaded with
                        // LoadType.REFRESH.
                        FeedModule currentModule = models.getFeedModuleCache().getFeedModule(feedType, circleId);
                        Feed currentFeed = FeedConverter.buildSurveyFeed(currentModule, survey);
                        models.getFeedCache().loadFeeds(currentModule, Arrays.asList(currentFeed), LoadType.REFRESH);

                        // The ALL module is looked up with a null circle id, whatever circleId was
                        // used above.
                        FeedModule allModule = models.getFeedModuleCache().getFeedModule(FeedType.ALL, null);
                        Feed allFeed = FeedConverter.buildSurveyFeed(allModule, survey);
                        models.getFeedCache().loadFeeds(allModule, Arrays.asList(allFeed), LoadType.REFRESH);
                    } catch (ApiErrors.ApiServerException e) {
                        LOGGER.error("Handle survey data error!", e);
                    }
                    // Remove the uploaded image files
                    for (File file : files) {
                        // Deletion runs on any success status, even when parsing threw; after a
                        // failed upload the files stay on disk. deleteQuietly does not throw if a
                        // file cannot be removed.
                        org.apache.commons.io.FileUtils.deleteQuietly(file);
                    }
                }
                postEvent(result);
            }
        });
    }

    /**
     * Fetches one survey; the argument is called sid but is sent under the key id. The parsed
     * survey is only set on the result and is not written to the survey cache, unlike in vote.
     */
    public void loadSurvey(BaseMimiActivity activity, String sid) {
        Map<String, Object> params = new HashMap<>();
        params.put("id", sid);
        ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.GET, "survey", "loadSurveyDetail", params);

        sendWithDialog(activity, request, new RequestManager.ResponseCallback() {
            @Override
            public void onResponse(ApiRequest request, JsonApiResponse response) {
                SurveyResult result =
                        new SurveyResult(response.getStatusCode(), response.getErrMsg());
                if (response.isSuccess()) {
                    try {
                        SurveyDetailResp surveyResp = jsonMapper.parse(response.getDataString(), SurveyDetailResp.class);
                        result.setSurvey(Survey.parse(surveyResp.getSurvey()));
                    } catch (ApiErrors.ApiServerException e) {
                        LOGGER.error("Handle survey detail error!", e);
                    }
                }
                postEvent(result);
            }
        });
    }

    /**
     * Votes for a single option id. On success the server returns the whole survey, which is both
     * set on the result and saved to the survey cache.
     */
    public void vote(BaseMimiActivity activity, String optionId, final FeedModule module) {
        Map<String, Object> params = new HashMap<>();
        params.put("optionId", optionId);

        ApiRequest request =
                new ApiRequest(ApiRequest.HttpMethod.POST,
                        "survey/vote", "survey/vote", params);

        sendWithDialog(activity, request, new RequestManager.ResponseCallback() {
            @Override
            public void onResponse(ApiRequest request, JsonApiResponse response) {
                SurveyDetailResult result =
                        new SurveyDetailResult(response.getStatusCode(), response.getErrMsg());
                // A failure shows a toast before the event is posted: the server message when it
                // is non-empty, otherwise the generic vote-error string. TextUtils.isEmpty counts
                // null as empty.
                if (!response.isSuccess()) {
                    if (TextUtils.isEmpty(response.getErrMsg())) {
                        ToastHelper.showResText(context, R.string.toast_survey_vote_error, Toast.LENGTH_LONG);
                    } else {
                        ToastHelper.showText(context, response.getErrMsg(), Toast.LENGTH_LONG);
                    }
                } else {
                    try {
                        SurveyVoteResp surveyVoteResp = jsonMapper.parse(response.getDataString(), SurveyVoteResp.class);
                        Survey survey = Survey.parse(surveyVoteResp.getSurvey());
                        result.setSurvey(survey);
                        // Reached only if parsing succeeded; a parse error leaves both the
                        // result's survey and the cache unchanged.
                        models.getSurveyCache().saveSurvey(survey);
                    } catch (ApiErrors.ApiServerException e) {
                        LOGGER.error("Handle survey vote error!", e);
                    }
                }
                postEvent(result);
            }
        });
    }

    /**
     * The result reuses NoticeResult, carrying sid as its notice. It is posted whatever the
     * status, so subscribers must check the status before treating the survey as unsubscribed.
     */
    public void unsubscribe(BaseMimiActivity activity, final String sid) {
        Map<String, Object> params = new HashMap<>();
        params.put("id", sid);

        ApiRequest request =
                new ApiRequest(ApiRequest.HttpMethod.POST,
                        "survey/unsubscribe", "survey/unsubscribe", params);

        sendWithDialog(activity, request, new RequestManager.ResponseCallback() {
            @Override
            public void onResponse(ApiRequest request, JsonApiResponse response) {
                NoticeResult result =
                        new NoticeResult(response.getStatusCode(), response.getErrMsg());
                result.setNotice(sid);
                postEvent(result);
            }
        });
    }
}
