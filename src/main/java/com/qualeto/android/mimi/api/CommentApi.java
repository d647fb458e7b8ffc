/*
 * Wraps the comment endpoints: loading one comment's detail, posting a comment or a reply,
 * removing a comment and toggling its block state. Each public method builds a parameter map and
 * an ApiRequest, sends it through the inherited sendRequest or sendWithDialog, and handles the
 * reply in its own anonymous callback. That callback wraps the status code and error message in a
 * result object and passes it to postEvent whether the call succeeded or not. Parse errors are
 * logged rather than rethrown, and the result is still posted, carrying only what was set before
 * the error. viewedSecretId is the only mutable state: callers set it, and it is read only when
 * sending a comment fails.
 */
package com.qualeto.android.mimi.api;

import android.content.Intent;

import com.qualeto.common.api.ApiErrors;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.app.MainApplication;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.entities.ScopedUser;
import com.qualeto.android.mimi.models.entities.secret.Comment;
import com.qualeto.android.mimi.models.entities.secret.FeedType;
import com.qualeto.android.mimi.models.entities.secret.Secret;
import com.qualeto.android.mimi.models.result.CommentPairResult;
import com.qualeto.android.mimi.models.result.CommentReplyResult;
import com.qualeto.android.mimi.models.result.CommentResult;
import com.qualeto.android.mimi.models.result.CommentStateResult;
import com.qualeto.android.mimi.models.result.SecretCommentResult;
import com.qualeto.android.mimi.network.ApiRequest;
import com.qualeto.android.mimi.network.JsonApiResponse;
import com.qualeto.android.mimi.network.RequestManager;
import com.qualeto.android.mimi.network.domain.CommentDetailResp;
import com.qualeto.android.mimi.network.domain.SendCommentResp;
import com.qualeto.android.mimi.ui.activities.BaseMimiActivity;
import com.qualeto.android.mimi.ui.activities.secret.SecretActivity;
import com.qualeto.android.util.Constants;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommentApi extends BaseController {

    private static final Logger LOGGER = LoggerFactory.getLogger(CommentApi.class);
    /**
     * Null until setViewedSecretId is first called; sendComment compares it with the sid of a
     * failed comment.
     */
    private String viewedSecretId;

    /**
     * Does nothing; every request in this class passes its own ResponseCallback and does its
     * handling there.
     */
    @Override
    public void onResponse(ApiRequest request, JsonApiResponse response) {

    }

    /**
     * Fetches one comment together with its secret, the logged-in user, an avatar id and the
     * canTransfigure flag. The request tag loadCommentDetail is the one cancelDetailRequest
     * cancels by, so the two strings must stay equal.
     */
    public void loadCommentDetail(String commentId) {
        Map<String, Object> params = new HashMap<>();
        params.put("commentId", commentId);
        ApiRequest request =
                new ApiRequest(
                    ApiRequest.HttpMethod.GET, "comment",
                    "loadCommentDetail", params);
        sendRequest(request, new RequestManager.ResponseCallback() {
            @Override
            public void onResponse(ApiRequest request, JsonApiResponse response) {
                SecretCommentResult result =
                        new SecretCommentResult(response.getStatusCode(), response.getErrMsg());
                if (response.isSuccess()) {
                    try {
                        CommentDetailResp commentDetailResp =
                                jsonMapper.parse(response.getDataString(), CommentDetailResp.class);
                        Secret secret = Secret.parseSecret(commentDetailResp.getSecret());
                        // The secret is saved to the secret cache before the event is posted, so a
                        // subscriber that reads the cache on this event already finds it.
                        models.getSecretCache().save(secret);
                        Comment comment = Comment.parseComment(commentDetailResp.getComment());

                        result.setSecret(secret);
                        result.setComment(comment);
                        result.setCanTransfigure(commentDetailResp.isCanTransfigure());
                        result.setAuthor(ScopedUser.parseScopedUser(commentDetailResp.getLoginUser()));
                        result.setAvatarId(commentDetailResp.getAvatarId());
                    } catch (ApiErrors.ApiServerException e) {
                        LOGGER.error("Handle comment detail error !", e);
                    }
                }
                // Posted for every response; a failed status leaves all payload fields unset, so
                // subscribers must check the status first.
                postEvent(result);
            }
        });
    }

    /**
     * Posts a top-level comment on secret sid. avatarId is sent only when it is non-null.
     * The same comment object is echoed back in the result, and on failure it is marked FAILED in
     * place.
     */
    public void sendComment(final String sid, final Comment comment, final FeedType originFeedType, String avatarId, boolean anonymous) {
        Map<String, Object> params = new HashMap<>();
        params.put("sid", sid);
        params.put("content", comment.getContent());
        if (avatarId != null) {
            params.put("avatarId", avatarId);
        }
        params.put("anonymous", anonymous);

        ApiRequest request =
                new ApiRequest(
                    ApiRequest.HttpMethod.POST,
                    "comment/create", "comment", params);
        sendRequest(request, new RequestManager.ResponseCallback() {
            @Override
            public void onResponse(ApiRequest request, JsonApiResponse response) {
                CommentReplyResult result = new CommentReplyResult(response.getStatusCode(), response.getErrMsg());
                // The sid and the caller's own comment object are set before the status check, so
                // a failure event still identifies which local comment failed.
                result.setSecretId(sid);
                result.setLocalComment(comment);
                if (response.isSuccess()) {
                    // Only on success, the locally built comment (not the server's parsed copy) is
                    // added to the persisted cache under sid. This happens before parsing, so a
                    // parse error does not stop the caching.
                    models.getPersistedCommentCache().addComments(sid, Collections.singletonList(comment));
                    try {
                        // The server's version is parsed from the raw JSON data and stored next to
                        // the local comment, so the result carries both.
                        result.setComment(Comment.parseComment(AppModels.getInstance().getJsonMapper().parse(response.getJsonData().toString(), SendCommentResp.class).getComment()));
                    } catch (ApiErrors.ApiServerException e) {
                        LOGGER.warn("handle send comment response error", e);
                    }
                } else {
                    comment.setStatus(Comment.CommentStatus.FAILED);
                    Intent intent = SecretActivity.buildIntent(context, sid, originFeedType, true);
                    // A time-based action keeps this intent from comparing equal, under
                    // Intent.filterEquals, to intents built for earlier failures on the same
                    // secret.
                    intent.setAction(String.valueOf(System.currentTimeMillis()));
                    // FLAG_ACTIVITY_NEW_TASK lets the intent start an activity from a non-activity
                    // context.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // getViewedSecretId() is the value last passed to setViewedSecretId. Together with
                    // foreground state, it decides whether the failure notification is shown.
                    if (!MainApplication.isInForeground() || !org.apache.commons.lang.StringUtils.equals(getViewedSecretId(), sid)) {
                        // Shown when the app is in the background, or when it is in the foreground
                        // but viewing another secret. For example, while viewing "a", a failure on
                        // "b" notifies and a failure on "a" does not. StringUtils.equals treats
                        // two nulls as equal.
                        chatNotifier.notifyChat(context, intent, context.getString(R.string.comment_send_failed_notification_message), Constants.NotificationId.COMMENT_SEND_FAILED_ID);
                    }
                }
                postEvent(result);
            }
        });
    }

    /**
     * Replies to the comment named by comment.getRepliedCommentId(), using the same create
     * endpoint and tag as sendComment but sending no sid. No cache is updated and the local
     * comment's status is never changed. The result pairs the local comment (first) with the
     * server's parsed copy (last), and the last stays unset on failure.
     */
    public void sendReplyComment(final Comment comment, String avatarId, boolean anonymous) {
        Map<String, Object> params = new HashMap<>();
        params.put("repliedCommentId", comment.getRepliedCommentId());
        params.put("content", comment.getContent());
        if (avatarId != null) {
            params.put("avatarId", avatarId);
        }
        params.put("anonymous", anonymous);

        ApiRequest request =
                new ApiRequest(
                        ApiRequest.HttpMethod.POST,
                        "comment/create", "comment", params);
        sendRequest(request, new RequestManager.ResponseCallback() {
            @Override
            public void onResponse(ApiRequest request, JsonApiResponse response) {
                CommentPairResult result = new CommentPairResult(response.getStatusCode(), response.getErrMsg());
                result.setFirstComment(comment);
                if (response.isSuccess()) {
                    try {
                        result.setLastComment(Comment.parseComment(AppModels.getInstance().getJsonMapper().parse(response.getJsonData().toString(), SendCommentResp.class).getComment()));
                    } catch (ApiErrors.ApiServerException e) {
                        LOGGER.warn("handle send comment response error", e);
                    }
                }
                postEvent(result);
            }
        });
    }

    /**
     * isReply is never sent to the server. It only rides along in the result next to the comment.
     */
    public void removeComment(BaseMimiActivity activity, String sid, final Comment comment, final boolean isReply) {
        Map<String, Object> params = new HashMap<>();
        params.put("cid", comment.getId());

        ApiRequest request =
                new ApiRequest(
                        ApiRequest.HttpMethod.POST,
                        "comment/remove", "removeComment", params);

        sendWithDialog(activity, request, new RequestManager.ResponseCallback() {
            @Override
            public void onResponse(ApiRequest request, JsonApiResponse response) {
                CommentStateResult result = new CommentStateResult(response.getStatusCode(), response.getErrMsg());
                // The result carries the comment and the isReply flag whatever the status. The
                // comment is not changed here, so subscribers decide from the status whether to
                // drop it.
                result.setComment(comment);
                result.setReply(isReply);
                postEvent(result);
            }
        });
    }

    /**
     * The local comment's blocked flag is not updated here; the result only hands the same object
     * back, whatever the status.
     */
    public void toggleBlock(BaseMimiActivity activity, final Comment comment) {
        Map<String, Object> params = new HashMap<>();
        params.put("cid", comment.getId());

        // The endpoint follows the comment's current state: a blocked comment is sent to
        // comment/unblock, any other to comment/block.
        String url = comment.isBlocked() ? "comment/unblock" : "comment/block";

        ApiRequest request =
                new ApiRequest(
                        ApiRequest.HttpMethod.POST,
                        url, "removeComment", params);

        sendWithDialog(activity, request, new RequestManager.ResponseCallback() {
            @Override
            public void onResponse(ApiRequest request, JsonApiResponse response) {
                CommentResult result = new CommentResult(response.getStatusCode(), response.getErrMsg());
                result.setComment(comment);
                postEvent(result);
            }
        });
    }

    /**
     * Only sendComment's failure path reads this value, to decide whether to show a notification.
     */
    public void setViewedSecretId(String viewedSecretId) {
        this.viewedSecretId = viewedSecretId;
    }

    public String getViewedSecretId() {
        return viewedSecretId;
    }

    /**
     * Cancels only requests tagged loadCommentDetail. The other methods tag their requests comment
     * or removeComment, so those are not cancelled.
     */
    public void cancelDetailRequest() {
        cancelRequests("loadCommentDetail");
    }
}
