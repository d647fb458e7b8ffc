/*
 * Runs the detail screen for one secret: its header card, a comment list that can switch between
 * all comments and the author's comments, and an input bar with an emoticon and identity panel.
 * onCreate takes the secret id from a URI query or from extras, shows any cached copy, registers
 * the feed observer and three cache observers, then asks for the detail; the observer callbacks
 * merge the results into the field secret and into commentAdapter. Comment sends, deletions and
 * blocks go out through commentApi and come back through the onEvent handlers, while secret-level
 * actions go through executeOperation. Changes the caller should know about are ORed into the
 * result intent by addResultFlag, and onDestroy saves the draft and scroll floors and removes the
 * observers it added.
 */
package com.qualeto.android.mimi.ui.activities.secret;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.util.SimpleArrayMap;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.View.OnClickListener;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.api.CommentApi;
import com.qualeto.android.mimi.api.HandlerRegistry;
import com.qualeto.android.mimi.api.SecretFeedHandler2;
import com.qualeto.android.mimi.models.cache.ObservableCache;
import com.qualeto.android.mimi.models.entities.ScopedUser;
import com.qualeto.android.mimi.models.entities.Violation;
import com.qualeto.android.mimi.models.entities.chat.SecretSingleChat;
import com.qualeto.android.mimi.models.entities.profile.NamedUser;
import com.qualeto.android.mimi.models.entities.profile.UserPrivilege;
import com.qualeto.android.mimi.models.entities.profile.UserProfile;
import com.qualeto.android.mimi.models.entities.secret.CanCommentReason;
import com.qualeto.android.mimi.models.entities.secret.Comment;
import com.qualeto.android.mimi.models.entities.secret.CommentListType;
import com.qualeto.android.mimi.models.entities.secret.FeedDisplayReason;
import com.qualeto.android.mimi.models.entities.secret.FeedType;
import com.qualeto.android.mimi.models.entities.secret.LoadPageCommentDirection;
import com.qualeto.android.mimi.models.entities.secret.Secret;
import com.qualeto.android.mimi.models.entities.secret.SecretCommentResultData;
import com.qualeto.android.mimi.models.entities.secret.SecretResultData;
import com.qualeto.android.mimi.models.entities.secret.Sort;
import com.qualeto.android.mimi.models.entities.share.ShareAction;
import com.qualeto.android.mimi.models.result.CommentPairResult;
import com.qualeto.android.mimi.models.result.CommentReplyResult;
import com.qualeto.android.mimi.models.result.CommentResult;
import com.qualeto.android.mimi.models.result.CommentStateResult;
import com.qualeto.android.mimi.models.observers.feed.FeedStatusObserver;
import com.qualeto.android.mimi.models.request.MemberRole;
import com.qualeto.android.mimi.models.share.SecretShare;
import com.qualeto.android.mimi.network.ApiResponse;
import com.qualeto.android.mimi.task.AllowConversationRequest;
import com.qualeto.android.mimi.task.OperationResult;
import com.qualeto.android.mimi.task.OperationTask;
import com.qualeto.android.mimi.task.OrgValidationRequest;
import com.qualeto.android.mimi.ui.EmoticonHelper;
import com.qualeto.android.mimi.ui.EventBus;
import com.qualeto.android.mimi.ui.OnStatusChangeListener;
import com.qualeto.android.mimi.ui.ReportDialog;
import com.qualeto.android.mimi.ui.activities.BaseMimiActivity;
import com.qualeto.android.mimi.ui.activities.NavigationActivity;
import com.qualeto.android.mimi.ui.activities.chat.SingleChatActivity;
import com.qualeto.android.mimi.ui.activities.circle.SetOrgActivity;
import com.qualeto.android.mimi.ui.activities.setting.SetUserInfoActivity;
import com.qualeto.android.mimi.ui.activities.share.ShareSecretContactListActivity;
import com.qualeto.android.mimi.ui.activities.webview.WebViewActivity;
import com.qualeto.android.mimi.ui.apdaters.secret.CommentListAdapter;
import com.qualeto.android.mimi.ui.apdaters.secret.CommentListAdapter.LoadState;
import com.qualeto.android.mimi.ui.widgets.CommentOperationDialog;
import com.qualeto.android.mimi.ui.widgets.CommentOperationDialog.CommentOperation;
import com.qualeto.android.mimi.ui.widgets.ItemsDialogBuilder;
import com.qualeto.android.mimi.ui.widgets.LoadingDialog;
import com.qualeto.android.mimi.ui.widgets.SecretCommentView;
import com.qualeto.android.mimi.ui.widgets.ThemedAlertDialogBuilder;
import com.qualeto.android.mimi.ui.widgets.actionmenu.ActionMenuItem;
import com.qualeto.android.mimi.ui.widgets.chat.MorphPanel;
import com.qualeto.android.mimi.ui.widgets.secret.CommentsPinnedHeaderListView;
import com.qualeto.android.mimi.ui.widgets.secret.SecretCardView;
import com.qualeto.android.mimi.ui.widgets.secret.SecretDetailHeaderView;
import com.qualeto.android.mimi.ui.widgets.secret.SecretHeaderCardView;
import com.qualeto.android.mimi.ui.widgets.share.ShareDialog;
import com.qualeto.android.mimi.util.AppConstants;
import com.qualeto.android.mimi.util.AppUtils;
import com.qualeto.android.mimi.util.ChatBottomPan;
import com.qualeto.android.mimi.util.CircleHelper;
import com.qualeto.android.mimi.util.EventBusUtils;
import com.qualeto.android.mimi.util.EventReporter;
import com.qualeto.android.mimi.util.ToastHelper;
import com.qualeto.android.mimi.util.UserProfileLoader;
import com.qualeto.android.util.Constants;
import com.qualeto.mimi.model.domain.mobile.status.MobileErrorCode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements View.OnClickListener for the timeline share button, and MorphPanel.MorphListener so
 * the identity panel can report the identity picked through canSelectOwner, canSelectAnonymous and
 * canSelectNamedUser.
 */
public class SecretActivity extends BaseMimiActivity implements View.OnClickListener, MorphPanel.MorphListener {
    static final Logger LOG = LoggerFactory.getLogger(SecretActivity.class);

    private LinearLayout container;
    CommentsPinnedHeaderListView listView;
    private View bottomBar;
    private EditText editBox;
    private ImageButton emoticonButton;
    private ImageButton sendButton;
    private TextView shareTimelineButton;
    private View avatarLayout;
    private ImageView avatarView;
    private ImageView triangleView;
    private RelativeLayout loadingView;
    ImageView reloadView;

    /**
     * Working copy of the secret on screen. It starts as a bare Secret(id) when the cache has
     * nothing, applySecretUpdate and the action callbacks change it in place, and
     * secretChangeListener swaps in the cached object, so code should read this field rather than
     * keep its own reference.
     */
    Secret secret;
    /**
     * Identity of the current user inside this secret, taken from the detail response or from a
     * successful comment; its id stays null until the user has one here. updateAvatarView reads it
     * directly and is only called after one of those two places has assigned it.
     */
    ScopedUser scopedUser;
    /**
     * Identity used for the next comment, seeded from the user's default sender role. It is sent
     * as an anonymous flag (anything other than NAMED_USER) and is overwritten by updateAvatarView
     * once the user already has an identity in this secret.
     */
    private MemberRole avatarType;
    /**
     * Created at most once, so repeated setupCommentInput calls do not add several watchers to
     * editBox.
     */
    private TextWatcher commentTextWatcher;

    SecretDetailHeaderView headerView;
    private ShareDialog shareDialog;
    private ChatBottomPan emoticonPanel;

    CommentListAdapter commentAdapter;

    /**
     * Value from the detail response, sent with every comment and reply.
     */
    String avatarId;
    boolean canTransfigure;
    private FeedType feedType;
    /**
     * Built lazily by executeOperation and reused for the subscribe, block and remove requests.
     */
    private OperationResult secretActionRequester;
    /**
     * Cleared when a comment succeeds; clickOnMorphPan reads it to decide whether to show the
     * identity-locked dialog.
     */
    boolean identityPending;
    /**
     * Updated by the keyboard listener registered in onCreate; dispatchTouchEvent uses it to close
     * the keyboard on an outside tap.
     */
    private boolean keyboardVisible;
    /**
     * From the scrollToBottom extra; onCommentsLoaded uses it to jump to the end instead of to the
     * saved floor.
     */
    private boolean scrollToBottom;
    /**
     * Last measured soft keyboard height in pixels, restored from and saved to the user setting
     * keyboard_height; reply() uses it to scroll the tapped comment above the keyboard.
     */
    private int keyboardHeight;

    /**
     * Lazily created by addResultFlag; once it exists the activity result is RESULT_OK with this
     * intent.
     */
    private Intent resultIntent;
    private boolean weChatInstalled;
    private Animation fadeInAnimation;
    private Animation fadeOutAnimation;
    private View guidanceView;
    /**
     * canLoadMore stays false until the first detail success, so scroll-triggered paging cannot
     * start before then. hasMoreBottom holds whether more comments lie below in the current order;
     * paging results set it, while sending a comment or the emoticon panel callback clears it so
     * the idle-scroll check does not fetch.
     */
    boolean canLoadMore, hasMoreBottom;
    /**
     * Floor numbers, not list positions, saved by switchCommentList for the mode being left; they
     * are restored when that mode returns and written to the caches in onDestroy.
     */
    private int allCommentsPosition;
    private int authorListPosition;
    private CommentApi commentApi;
    /**
     * These three dialogs are built on first use and reused; their text comes from the arguments
     * of that first call, and a show is skipped while one is already showing.
     */
    private AlertDialog orgValidationDialog;
    private AlertDialog privilegeDialog;
    private AlertDialog setOrgDialog;
    private LoadingDialog loadingDialog;
    SecretFeedHandler2 secretFeedHandler2;
    /**
     * Optional openId query parameter from the launching URI; passed with every loadSecretDetail
     * call and null for extras-based launches.
     */
    String openId;
    private AllowConversationRequest allowConversationAction;

    // Receives the results of the requests made through secretFeedHandler2
    private FeedStatusObserver observer = new FeedStatusObserver() {
        // The observer is registered on the handler taken from the HandlerRegistry singleton; the
        // detail success callback compares ids and drops a response for another secret. activity
        // is an alias for the outer instance.
        final SecretActivity activity = SecretActivity.this;

        // Called when the detail request is cancelled, so the screen is rebuilt from what is
        // already held. Passing the field's own secret to applySecretUpdate finds no count
        // changes, so no result flag is added; it mainly rebinds the header. loadMore=true makes
        // an empty list show the header's head loading state, and scrollToLastComment then appends
        // local comments.
        @Override
        protected void onSecretDetailCancelled() {
            applySecretUpdate(activity.secret);
            onCommentsLoaded(activity.secret.hasPrev(), activity.secret.hasNext(), true);
            activity.scrollToLastComment();
        }

        // Handles a fresh detail. It takes the secret from the secret cache by id rather than from
        // data.getSecret(), and the order of steps matters: scopedUser must be set before
        // updateAvatarView, and canLoadMore is raised here so idle-scroll paging can begin. Flag 1
        // is added to the result on each success.
        @Override
        protected void onSecretDetailSuccess(ApiResponse response) {
            SecretResultData data = (SecretResultData) response.getData();
            if (!activity.secret.getId().equals(data.getSecret().getId())) {
                SecretActivity.LOG.debug("Not the same secret, ignore");
                return;
            }
            setLoadingVisible(false);
            activity.canLoadMore = true;

            Secret secret = activity.appContainer.getSecretCache().getSecret(activity.secret.getId());
            applySecretUpdate(secret);

            // Renders the cached comment lists with this response's paging flags; loadMore=false
            // makes an empty list show the header's tail loading state.
            onCommentsLoaded(data.hasPrev(), data.hasNext(), false);

            activity.canTransfigure = data.isCanTransfigure();
            activity.scopedUser = data.getLoginUser();
            activity.avatarId = data.getAvatarId();
            activity.commentAdapter.setUser(activity.scopedUser);
            activity.scrollToLastComment();
            // Re-enables the input that onCreate disabled when commenting is allowed, resets the
            // reply target and puts back any saved draft.
            activity.setupCommentInput();
            activity.updateAvatarView();
            activity.showAvatarGuidance();
            refreshOptionsMenu();

            addResultFlag(1);
        }

        // A deleted secret finishes the screen through handleLoadError. Otherwise, when no copy is
        // cached there is nothing to show, so the spinner gives way to a reload button that
        // retries with the same openId; with a cached copy the header's loading indicators are
        // turned off and the cached view stays.
        @Override
        protected void onSecretDetailFailed(ApiResponse response) {
            handleLoadError(response);

            setLoadingVisible(false);
            if (activity.appContainer.getSecretCache().getSecret(activity.secret.getId()) == null) {
                AppUtils.setVisibilityIfChanged(activity.reloadView, View.VISIBLE);
                activity.reloadView.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        setLoadingVisible(true);
                        activity.secretFeedHandler2.loadSecretDetail(activity.secret, activity.openId);
                    }
                });
            } else {
                activity.headerView.setLoadingState(false, false, activity.commentAdapter.isNoComments());
            }
        }

        // Merges a page of normal comments. The adapter's next side is the bottom of the list: in
        // ASC order that is the server's next, in DESC order the server's prev. Example: sort
        // DESC, direction DOWN, data.hasPrev() true and data.hasNext() false give hasMore=true, so
        // adapter and secret both get hasNext=true. For an UP page the opposite server flag sets
        // the top side.
        @Override
        protected void onPageCommentsSuccess(ApiResponse response) {
            SecretCommentResultData data = (SecretCommentResultData) response.getData();
            LoadPageCommentDirection direction = data.getDirection();
            Sort sort = activity.secret.getSort();

            boolean hasMore = sort == Sort.ASC ? data.hasNext() : data.hasPrev();
            if (direction == LoadPageCommentDirection.DOWN) {
                activity.commentAdapter.setHasNext(hasMore);
                activity.secret.setHasNext(hasMore);
            } else {
                boolean theOtherHasMore = sort == Sort.ASC ? data.hasPrev() : data.hasNext();
                activity.commentAdapter.setHasPrevious(theOtherHasMore);
                activity.secret.setHasPrev(theOtherHasMore);
            }

            // The page is not appended from the response: the whole COMMENT list for this secret
            // and sort is re-read from the persisted comment cache and handed to the adapter, then
            // resetLoadState resets the load-more rows' state.
            List<Comment> comments = activity.appContainer.getPersistedCommentCache().getCommentLists(activity.secret.getId(), sort).get(CommentListType.COMMENT);
            activity.commentAdapter.refreshComments(comments, false);
            activity.commentAdapter.resetLoadState();

            if (direction != LoadPageCommentDirection.DOWN) {
                // keep the visible item in place after comments were added above it
                int newPosition = activity.listView.getFirstVisiblePosition() + data.getIncreCount();
                // Example: first visible position 3 and 10 new comments give 13, or 12 when
                // data.hasPrev() is false. The first child's pixel offset is reused so the visible
                // row does not jump.
                if (!data.hasPrev()) {
                     newPosition--;
                }
                activity.listView.setSelectionFromTop(newPosition, activity.listView.getChildAt(0).getTop());
            }

            // hasMore is the bottom-side flag even after an UP page.
            activity.hasMoreBottom = hasMore;
        }

        // A failed page turns that direction's load-more row into RELOAD so the user can retry by
        // tapping, and clears hasMoreBottom so the idle-scroll check stops sending requests.
        // handleLoadError may already have closed the screen if the secret was deleted.
        @Override
        protected void onPageCommentsFailed(ApiResponse response) {
            handleLoadError(response);

            SecretCommentResultData data = (SecretCommentResultData) response.getData();
            LoadPageCommentDirection direction = data.getDirection();
            activity.commentAdapter.setLoadState(direction, CommentListAdapter.LoadState.RELOAD);
            activity.hasMoreBottom = false;
        }

        @Override
        protected void onCommentsSortSuccess(ApiResponse response) {
            SecretCommentResultData data = (SecretCommentResultData) response.getData();

            // A sort change flips the order. The new order decides whether prev and next are swapped when
            // stored on the secret.
            Sort sort = activity.secret.getSort() == Sort.ASC ? Sort.DESC : Sort.ASC;
            // Example: old ASC, new DESC: data.hasNext() is stored as the secret's hasPrev and
            // data.hasPrev() as its hasNext. The secret is then saved so the new sort is kept in
            // the cache.
            if (sort == Sort.ASC) {
                activity.secret.setHasPrev(data.hasPrev());
                activity.secret.setHasNext(data.hasNext());
            } else {
                activity.secret.setHasPrev(data.hasNext());
                activity.secret.setHasNext(data.hasPrev());
            }
            activity.secret.setSort(sort);
            activity.appContainer.getSecretCache().save(activity.secret);

            // A re-sorted list starts from its first page, so no load-more row is offered above
            // it.
            activity.commentAdapter.setHasPrevious(false);

            boolean hasMore = sort == Sort.DESC ? data.hasPrev() : data.hasNext();
            activity.commentAdapter.setHasNext(hasMore);
            activity.commentAdapter.setSort(sort);

            List<Comment> comments = activity.appContainer.getPersistedCommentCache().getCommentLists(activity.secret.getId(), sort).get(CommentListType.COMMENT);
            activity.commentAdapter.refreshComments(comments, true);
            activity.commentAdapter.resetLoadState();

            activity.hasMoreBottom = hasMore;

            // Closes the modal loading dialog opened in onSortClick; scrollToCurrentComment then
            // brings the start of the normal section into view if the list sits below it.
            activity.dismissLoadingDialog();

            activity.scrollToCurrentComment();
        }

        // The sort stays as it was, since the secret's sort changes only on success; a toast
        // appears only when the server sent a non-blank message.
        @Override
        protected void onCommentsSortFailed(ApiResponse response) {
            activity.dismissLoadingDialog();

            String msg = response.getErrMsg();
            if (StringUtils.isNotBlank(msg)) {
                activity.toastHelper.showText(msg, Toast.LENGTH_SHORT);
            }
        }

        // Acts only when the author-list cache for this secret is empty: it shows the author list
        // in LOADING state with the cache's sort. A non-empty cache leaves the author list
        // untouched.
        @Override
        protected void onAuthorCommentsCancelled() {
            List<Comment> comments = activity.appContainer.getCommentListCache().getComments(activity.secret.getId());
            if (comments.isEmpty()) {
                activity.commentAdapter.setSort(activity.appContainer.getCommentListCache().getSort(activity.secret.getId()));
                activity.commentAdapter.updateAuthorComments(comments, LoadState.LOADING, false);
            }
        }

        // Same paging mapping as onPageCommentsSuccess, but the sort comes from the comment-list
        // cache, which keeps the author mode's sort apart from secret.getSort(), and the secret's
        // own paging flags are not touched. The list is re-read from that cache.
        @Override
        protected void onAuthorCommentsSuccess(ApiResponse response) {
            SecretCommentResultData data = (SecretCommentResultData) response.getData();
            LoadPageCommentDirection direction = data.getDirection();
            Sort sort = activity.appContainer.getCommentListCache().getSort(activity.secret.getId());

            boolean hasMore = sort == Sort.ASC ? data.hasNext() : data.hasPrev();
            if (direction == LoadPageCommentDirection.DOWN) {
                activity.commentAdapter.setAuthorHasNext(hasMore);
            } else {
                boolean theOtherHasMore = sort == Sort.ASC ? data.hasPrev() : data.hasNext();
                activity.commentAdapter.setAuthorHasPrevious(theOtherHasMore);
            }

            List<Comment> comments = activity.appContainer.getCommentListCache().getComments(activity.secret.getId());
            activity.commentAdapter.updateAuthorComments(comments, LoadState.SUCCESS, false);

            if (direction != LoadPageCommentDirection.DOWN) {
                // keep the visible item in place after comments were added above it
                int newPosition = activity.listView.getFirstVisiblePosition() + data.getIncreCount();
                if (!data.hasPrev()) {
                     newPosition--;
                }
                activity.listView.setSelectionFromTop(newPosition, activity.listView.getChildAt(0).getTop());
            }

            activity.hasMoreBottom = hasMore;
        }

        // The ERROR state is shown only when the author mode has nothing to display; comments
        // already listed stay as they are, and no toast is shown.
        @Override
        protected void onAuthorCommentsFailed(ApiResponse response) {

            List<Comment> comments = activity.commentAdapter.getAuthorModeComments();
            if (comments.isEmpty()) {
                activity.commentAdapter.updateAuthorComments(comments, LoadState.ERROR, false);
            }
        }

        // Unlike onCommentsSortSuccess, the new sort is read from the comment-list cache instead
        // of being flipped here.
        @Override
        protected void onAuthorCommentsSortSuccess(ApiResponse response) {

            SecretCommentResultData data = (SecretCommentResultData) response.getData();
            Sort sort = activity.appContainer.getCommentListCache().getSort(activity.secret.getId());

            activity.commentAdapter.setAuthorHasPrevious(false);

            // DESC uses hasPrev and ASC uses hasNext, as in onCommentsSortSuccess.
            boolean hasMore = sort == Sort.DESC ? data.hasPrev() : data.hasNext();

            // The cache's loading flag is cleared on success only. onAuthorCommentsSortFailed leaves it as it is.
            activity.appContainer.getCommentListCache().setLoading(activity.secret.getId(), false);
            // The re-sorted author list starts at its first page, so there is nothing above; the
            // cache keeps hasNext for when switchCommentList reopens the mode from cache.
            activity.appContainer.getCommentListCache().setHasPrev(activity.secret.getId(), false);
            activity.appContainer.getCommentListCache().setHasNext(activity.secret.getId(), hasMore);

            activity.commentAdapter.setAuthorHasNext(hasMore);
            activity.commentAdapter.setAuthorSort(sort);

            List<Comment> comments = activity.appContainer.getCommentListCache().getComments(activity.secret.getId());
            activity.commentAdapter.updateAuthorComments(comments, LoadState.SUCCESS, true);
            activity.commentAdapter.resetLoadState();

            activity.hasMoreBottom = hasMore;

            activity.dismissLoadingDialog();

            activity.scrollToCurrentComment();
        }

        // Mirrors onCommentsSortFailed: the loading dialog closes and the author list keeps its
        // old sort.
        @Override
        protected void onAuthorCommentsSortFailed(ApiResponse response) {

            activity.dismissLoadingDialog();

            String msg = response.getErrMsg();
            if (StringUtils.isNotBlank(msg)) {
                activity.toastHelper.showText(msg, Toast.LENGTH_SHORT);
            }
        }

        // Failure path shared by detail and page loads. A SECRET_DELETED status finishes the
        // screen through onSecretDeleted, which adds result flag 4 and drops the secret from the
        // cache; the toast for that case uses the static ToastHelper with the activity as context.
        // Any other status shows the server message, or the generic load-failed text when that
        // message is blank.
        private void handleLoadError(ApiResponse response) {
            String msg = response.getErrMsg();
            if (response.getStatusCode() == MobileErrorCode.SECRET_DELETED.getCode()) {
                if (StringUtils.isNotBlank(msg)) {
                    ToastHelper.showText(activity, msg, Toast.LENGTH_SHORT);
                }
                activity.onSecretDeleted();
            } else {
                if (StringUtils.isNotBlank(msg)) {
                    activity.toastHelper.showText(msg, Toast.LENGTH_SHORT);
                } else {
                    activity.toastHelper.showText(activity.getString(R.string.toast_load_failed), Toast.LENGTH_SHORT);
                }
            }
        }
    };
    /**
     * Listens to the persisted comment cache. Events for other secrets are skipped
     * (StringUtils.equals is also false for a null key); for this secret the hot and normal lists
     * are rebuilt with the secret's current sort and paging flags.
     */
    private ObservableCache.Observer2 commentsListener = new ObservableCache.Observer2() {
        @Override
        public void onChanged(ObservableCache.ChangeEvent event) {
            if (org.apache.commons.lang.StringUtils.equals(event.getKey(), secret.getId())) {
                Map<CommentListType, List<Comment>> map = appContainer.getPersistedCommentCache().getCommentLists(secret.getId(), secret.getSort());
                List<Comment> top = map.get(CommentListType.HOT_COMMENT);
                List<Comment> bottom = map.get(CommentListType.COMMENT);
                commentAdapter.updateComments(top, bottom, secret.hasPrev(), secret.hasNext(), secret.getSort());
            }
        }
    };
    /**
     * Listens to the comment-list cache that backs author mode; a change for this secret redraws
     * the author list from the cache with the cache's sort, shown as SUCCESS.
     */
    private ObservableCache.Observer2 commentSortListener = new ObservableCache.Observer2() {
        @Override
        public void onChanged(ObservableCache.ChangeEvent event) {
            if (org.apache.commons.lang.StringUtils.equals(event.getKey(), secret.getId())) {
                List<Comment> comments = appContainer.getCommentListCache().getComments(secret.getId());
                Sort sort = appContainer.getCommentListCache().getSort(secret.getId());
                commentAdapter.setAuthorSort(sort);
                commentAdapter.updateAuthorComments(comments, CommentListAdapter.LoadState.SUCCESS, false);
            }
        }
    };
    /**
     * A DELETE for this secret finishes the screen without adding result flags; any other change
     * re-reads the secret from the cache, replacing the field's object, and rebinds the header.
     */
    private ObservableCache.Observer2 secretChangeListener = new ObservableCache.Observer2() {
        @Override
        public void onChanged(ObservableCache.ChangeEvent event) {
            if (org.apache.commons.lang.StringUtils.equals(event.getKey(), secret.getId())) {
                if (event.getType() == ObservableCache.ChangeType.DELETE) {
                    finish();
                } else {
                    secret = appContainer.getSecretCache().getSecret(secret.getId());
                    headerView.bind(secret, feedType);
                }
            }
        }
    };

    /**
     * The launchers use startActivityForResult with the same request code so the caller receives
     * the flags set by addResultFlag.
     */
    public static void start(Activity activity, String id, FeedType feedType, boolean scrollToBottom) {
        activity.startActivityForResult(buildIntent(activity, id, feedType, scrollToBottom), Constants.RequestCode.SECRET_ACTIVITY);
    }

    /**
     * Adds lastCommentFloor, which onCreate stores on the secret. Because scrollToBottom is true
     * as well, onCommentsLoaded takes its jump-to-end branch whenever comments exist, ahead of the
     * floor.
     */
    public static void startAtFloor(Activity activity, String secretId, int floor) {
        Intent intent = buildIntent(activity, secretId, FeedType.ALL, true);
        intent.putExtra("lastCommentFloor", floor);
        activity.startActivityForResult(intent, Constants.RequestCode.SECRET_ACTIVITY);
    }

    public static void startFromFeed(Activity activity, String secretId, FeedType feedType) {
        activity.startActivityForResult(buildIntent(activity, secretId, feedType, false), Constants.RequestCode.SECRET_ACTIVITY);
    }

    /**
     * The extra keys here must match those read in onCreate. FLAG_ACTIVITY_CLEAR_TOP closes the
     * activities above an existing instance of this activity in the task.
     */
    public static Intent buildIntent(Context context, String secretId, FeedType feedType, boolean scrollToBottom) {
        Intent intent = new Intent(context, SecretActivity.class);
        intent.putExtra("secretId", secretId);
        intent.putExtra("feedType", feedType);
        intent.putExtra("scrollToBottom", scrollToBottom);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /**
     * Requests one page in the given direction. It does nothing when the adapter has no load-more
     * row there or that row is already LOADING, which keeps repeated idle-scroll events from
     * sending duplicate requests. Author mode pages through loadAuthorComments without a sort;
     * all-comments mode passes the secret's sort.
     */
    private void loadPage(LoadPageCommentDirection direction) {
        CommentListAdapter.LoadMoreItem item = commentAdapter.findLoadMoreItem(direction);
        if (item != null && item.getState() != CommentListAdapter.LoadState.LOADING) {
            commentAdapter.showLoading(direction);
            if (direction == LoadPageCommentDirection.DOWN) {
                hasMoreBottom = true;
            }
            if (commentAdapter.getMode() == CommentListAdapter.CommentMode.AUTHOR_COMMENTS) {
                secretFeedHandler2.loadAuthorComments(secret.getId(), direction);
            } else {
                secretFeedHandler2.loadPageComments(secret.getId(), direction, secret.getSort());
            }
        }
    }

    /**
     * Moves the list only when the persisted cache holds local comments for this secret: they are
     * appended to the adapter one by one and the list jumps to the last adapter row. With none,
     * nothing moves.
     */
    final void scrollToLastComment() {
        List<Comment> cache = appContainer.getPersistedCommentCache().getLocalComments(secret.getId());
        if (!AppUtils.isCollectionEmpty(cache)) {
            for (Comment c : cache) commentAdapter.addComment(c);
            listView.setSelectionFromTop(commentAdapter.getCount() - 1, 0);
        }
    }

    /**
     * Setup order matters: views are bound before listeners touch them, the feed observer is added
     * before the detail request at the end so its reply is not missed, and the cache observers
     * added here are removed again in onDestroy.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBusUtils.ensureRegistered(this);
        displayMetrics = getResources().getDisplayMetrics();
        secretFeedHandler2 = HandlerRegistry.getInstance().getSecretFeedHandler2();
        commentApi = HandlerRegistry.getInstance().getCommentApi();
        avatarType = userService.getDefaultSenderRole();
        setContentView(R.layout.activity_secret);

        bindViews();

        secretFeedHandler2 = HandlerRegistry.getInstance().getSecretFeedHandler2();
        secretFeedHandler2.addObserver(observer);

        // A URI launch must carry an id query parameter or the screen closes at once; openId is
        // optional.
        Uri data = getIntent().getData();
        String secretId;
        if (data != null) {
            secretId = data.getQueryParameter("id");
            if (secretId == null) {
                LOG.error("Get null secret id from intent data " + getIntent().getData());
                finish();
                return;
            }
            openId = data.getQueryParameter("openId");
        } else {
            // Extras launch. A missing bundle ends in a NullPointerException, and a bundle that
            // cannot be unmarshalled throws a RuntimeException whose message names Parcelable and
            // Serializable or an unknown type code; both show an expired-operation toast and
            // finish. Any other RuntimeException is rethrown.
            try {
                Bundle extras = getIntent().getExtras();
                secretId = extras.getString("secretId");
                scrollToBottom = extras.getBoolean("scrollToBottom");
            } catch (RuntimeException e) {
                String message = e.getMessage();
                if (e instanceof NullPointerException || (message != null && ((message.contains("Parcelable") && message.contains("Serializable")) || message.contains("Unmarshalling unknown type code")))) {
                    ToastHelper.showResText(this, R.string.toast_operation_expired, Toast.LENGTH_SHORT);
                    finish();
                    return;
                }
                throw e;
            }
        }
        // getSerializableExtra returns null when the extra is absent, so a URI launch leaves
        // feedType null.
        feedType = (FeedType) getIntent().getSerializableExtra("feedType");
        secret = appContainer.getSecretCache().getSecret(secretId);
        // With no cached copy, a placeholder holding only the id is shown behind the spinner until
        // the detail arrives.
        if (secret == null) {
            secret = new Secret(secretId);
            setLoadingVisible(true);
        } else {
            setLoadingVisible(false);
        }
        appContainer.getPersistedCommentCache().addObserver(commentsListener);
        appContainer.getCommentListCache().addObserver(commentSortListener);
        appContainer.getSecretCache().addObserver(secretChangeListener);
        // Tapping the action bar navigation area scrolls the list back to the top.
        getActionBarHelper().setNavClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listView.setSelection(0);
            }
        });

        // Installs the watcher and restores the draft now, but the next two lines disable sending
        // and input again; they come back through the detail success or the emoticon panel's
        // status listener.
        setupCommentInput();
        sendButton.setEnabled(false);
        setCommentInputEnabled(false);

        headerView = new SecretDetailHeaderView(this);
        // The header card does not navigate, since openSecret does nothing here. A like uses the
        // base behaviour, then the header is rebound and result flag 2 is added.
        headerView.setOnSecretCardClickListener(new SecretCardView.SecretCardClickListener(this) {
            @Override
            protected void openSecret(Secret secret, FeedType feedType) {
            }

            @Override
            protected boolean likeSecret(Secret secret) {
                boolean liked = super.likeSecret(secret);
                headerView.bind(secret, SecretActivity.this.feedType);
                addResultFlag(2);
                return liked;
            }
        });
        headerView.bind(secret, feedType);
        listView.addHeaderView(headerView);

        // One listener instance serves both the adapter's section headers and the list's pinned
        // header, so a tap on either switches mode or sort the same way.
        SectionHeaderClickListener headerListener = new SectionHeaderClickListener();
        commentAdapter = new CommentListAdapter(this, secret.getCircle(), new CommentListAdapter.CommentListListener() {
            // The adapter's reload callback retries the author list from direction DOWN.
            @Override
            public void onReload() {
                secretFeedHandler2.loadAuthorComments(secret.getId(), LoadPageCommentDirection.DOWN);
            }

            @Override
            public void onLoadMore(LoadPageCommentDirection direction) {
                // Tapping a load-more row also closes the soft keyboard.
                loadPage(direction);
                AppUtils.hideSoftInput(inputMethodManager, editBox.getWindowToken());
            }
        }, headerListener, new CommentItemListener());
        commentAdapter.setHasPrevious(secret.hasPrev());
        commentAdapter.setHasNext(secret.hasNext());
        listView.setAdapter(commentAdapter);
        listView.setPinHeaders(true);
        listView.setOnCommentSectionHeaderClickListener(headerListener);
        // When scrolling stops, the next page is requested only after the detail has loaded, while
        // more comments are known to lie below, the adapter allows it and the last visible
        // position has reached the end of the adapter.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    if (canLoadMore && hasMoreBottom && commentAdapter.canLoadNext()
                            && listView.getLastVisiblePosition() >= commentAdapter.getCount() - 1) {
                        SecretActivity.this.loadPage(LoadPageCommentDirection.DOWN);
                    } else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                        AppUtils.hideSoftInput(inputMethodManager, editBox.getWindowToken());
                        hideEmoticonPanel();
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        // lastCommentFloor is present only for startAtFloor launches; the stored floor is where
        // onCommentsLoaded can scroll.
        if (getIntent().getExtras() != null) {
            Object floor = getIntent().getExtras().get("lastCommentFloor");
            if (floor != null) {
                secret.setFloor((Integer) floor);
            }
        }

        shareTimelineButton.setOnClickListener(this);
        // Checks whether one particular package is installed. If not, the send button takes the
        // place of the timeline share button, since setSendButtonVisible shows exactly one of the
        // two.
        weChatInstalled = AppUtils.isPackageInstalled(this, "com.tencent.mm");
        if (!weChatInstalled) {
            setSendButtonVisible(true);
        }
        // The panel's status listener runs when the panel opens or closes. On open, a pending
        // organisation validation with a known scoped user shows its dialog and disables input,
        // and a missing comment privilege shows the privilege dialog; otherwise, including every
        // close, input is enabled. The send button shows while the panel is open, text is present
        // or a child panel is open. Closing with an empty box and no child panel drops the reply
        // target.
        emoticonPanel = new ChatBottomPan(this, settingsStore, listView, editBox, new OnStatusChangeListener() {
            @Override
            public void onStatusChanged(boolean show, int popupHeight) {
                if (show && isOrgValidationNeeded() && scopedUser != null && scopedUser.getId() != null) {
                    showOrgValidationDialog();
                    setCommentInputEnabled(false);
                } else if (show && userService.getUserSettings().getPrivilege() != null && !userService.getUserSettings().getPrivilege().isCanComment()) {
                    showPrivilegeDialog(userService.getUserSettings().getPrivilege(), "发表评论");
                } else {
                    setCommentInputEnabled(true);
                }
                setSendButtonVisible(show || SecretActivity.this.editBox.getEditableText().toString().length() != 0 || emoticonPanel.hasChildPan());
                if (!emoticonPanel.hasChildPan()) {
                    if (!show && editBox.getText().toString().isEmpty()) {
                        setReplyTarget(null, null);
                    }
                }
            }
        }, new Runnable() {
            // This second callback shows the send button and calls scrollToBottomOrSelected.
            @Override
            public void run() {
                setSendButtonVisible(true);
                scrollToBottomOrSelected();
            }
        }, null);
        // A height of 0 is never saved; a changed height is written back to settings so later
        // screens start with it.
        keyboardHeight = settingsStore.getUserValue(int.class, "keyboard_height", 0);
        AppUtils.addKeyboardListener(this, displayMetrics, new OnStatusChangeListener() {
            @Override
            public void onStatusChanged(boolean show, int height) {
                keyboardVisible = show;
                if (height > 0 && keyboardHeight != height) {
                    keyboardHeight = height;
                    settingsStore.saveUserValue(keyboardHeight, "keyboard_height");
                }
            }
        });
        // The panel's view is appended to the root container after the views from the layout.
        container.addView(emoticonPanel.getContainer());
        // Focus swaps the avatar area's background between the focused and normal text field
        // drawables, keeping its padding.
        editBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                AppUtils.setBackgroundResourceKeepPadding(avatarLayout, hasFocus ? R.drawable.textfield_subfield_focused_holo_light : R.drawable.textfield_subfield_holo_light);
            }
        });
        // First detail request; its result arrives in observer.
        secretFeedHandler2.loadSecretDetail(secret, openId);
    }

    /**
     * True only when the circle exists, asks for organisation validation, and the user setting
     * organizationValidationNeeded (default false) is on too.
     */
    private boolean isOrgValidationNeeded() {
        return secret.getCircle() != null
                && secret.getCircle().isOrganizationValidationNeeded()
                && settingsStore.getUserValue(boolean.class, "organizationValidationNeeded", false);
    }

    private void bindViews() {
        container = (LinearLayout) findViewById(R.id.container);
        listView = (CommentsPinnedHeaderListView) findViewById(R.id.list_view);
        bottomBar = findViewById(R.id.bottom_bar);
        editBox = (EditText) findViewById(R.id.edit_box);
        emoticonButton = (ImageButton) findViewById(R.id.add_emoticon);
        sendButton = (ImageButton) findViewById(R.id.send);
        shareTimelineButton = (TextView) findViewById(R.id.share_timeline);
        avatarView = (ImageView) findViewById(R.id.avatar);
        avatarLayout = findViewById(R.id.avatar_layout);
        triangleView = (ImageView) findViewById(R.id.triangle);
        loadingView = (RelativeLayout) findViewById(R.id.loading);
        reloadView = (ImageView) findViewById(R.id.reload);
    }

    /**
     * commentApi is given this secret's id while the activity is resumed and null once it pauses.
     */
    @Override
    protected void onResume() {
        super.onResume();
        commentApi.setViewedSecretId(secret.getId());
    }

    @Override
    protected void onPause() {
        super.onPause();
        commentApi.setViewedSecretId(null);
    }

    /**
     * The send button and the timeline share button share one slot: one is VISIBLE and the other
     * GONE.
     */
    private void setSendButtonVisible(boolean visible) {
        AppUtils.setVisibilityIfChanged(sendButton, visible ? View.VISIBLE : View.GONE);
        AppUtils.setVisibilityIfChanged(shareTimelineButton, visible ? View.GONE : View.VISIBLE);
    }

    /**
     * The send button is not changed here; its enabled state follows the text watcher from
     * setupCommentInput.
     */
    private void setCommentInputEnabled(boolean enabled) {
        editBox.setEnabled(enabled);
        emoticonButton.setEnabled(enabled);
    }

    /**
     * Removes a top-level comment from both caches and the adapter. The secret's count is
     * recomputed from what the adapter still holds, normal plus hot, instead of being decremented:
     * 9 normal and 2 hot left give 11. Result flag 2 is added.
     */
    private void removeComment(Comment comment) {
        appContainer.getPersistedCommentCache().removeComment(secret.getId(), comment);
        appContainer.getCommentListCache().removeComment(secret.getId(), comment);
        commentAdapter.deleteComment(comment);
        headerView.setLoadingState(false, this.commentAdapter.isNoComments(), false);
        secret.setCommentCount(commentAdapter.getCommentCount() + commentAdapter.getHotCount());
        headerView.bind(secret, feedType);
        addResultFlag(2);
    }

    /**
     * Replies are removed from the adapter only; the caches are left unchanged here.
     */
    private void removeReply(Comment comment) {
        commentAdapter.removeReply(comment);
    }

    /**
     * With CAN_COMMENT, input is enabled, the reply target is reset and a saved draft is put back
     * with the send button shown. Any other reason disables input; BLOCKED_BY_SECRET_AUTHOR has
     * its own hint and every other reason gets the not-in-circle hint.
     */
    final void setupCommentInput() {
        if (secret.getCanCommentReason() == CanCommentReason.CAN_COMMENT) {
            setCommentInputEnabled(true);
            if (commentTextWatcher == null) {
            commentTextWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Send is enabled only for text with a non-whitespace character, so a text of
                    // spaces keeps it disabled.
                    sendButton.setEnabled(org.apache.commons.lang.StringUtils.isNotBlank(s.toString()));
                }
            };
            editBox.addTextChangedListener(commentTextWatcher);
            }
            setReplyTarget(null, null);
            String draft = appContainer.getDraftCache().getCommentDraft(secret.getId());
            if (draft != null) {
                editBox.setText(draft);
                setSendButtonVisible(true);
            }
        } else {
            setCommentInputEnabled(false);
            if (secret.getCanCommentReason() == CanCommentReason.BLOCKED_BY_SECRET_AUTHOR) {
                editBox.setHint(R.string.comment_forbidden_by_author);
            } else {
                editBox.setHint(R.string.comment_forbidden_not_in_circle);
            }
        }
    }

    final void refreshOptionsMenu() {
        invalidateOptionsMenu();
    }

    /**
     * Rebuilt through refreshOptionsMenu and invalidateOptionsMenu whenever subscription, block or
     * conversation state changes. Every viewer gets the menuAt icon, share and subscribe; the
     * author also gets remove (only when the secret has a source) and the conversation toggle;
     * other users get chat when the author allows it, block or unblock when the secret is shown
     * because of a circle, and report. Keys here must match onItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Without a secret no menu is shown.
        if (secret == null) {
            return false;
        }
        addActionIcon("menuAt", R.drawable.ic_action_at, R.string.menu_share);
        addActionItem(new ActionMenuItem("menuShare", 0, getString(R.string.menu_share)));
        if (secret.isAuthor()) {
            if (secret.getSource() != null) {
                addActionItem(new ActionMenuItem("menuRemove", 0, getString(R.string.menu_remove)));
            }
        }
        if (!secret.isAuthor() && secret.isAllowConversation()) {
            addActionItem(new ActionMenuItem("menuChat", 0, getString(R.string.action_chat)));
        }
        if (secret.isAuthor()) {
            int title = secret.isAllowConversation() ? R.string.action_block_conversation : R.string.action_allow_conversation;
            addActionItem(new ActionMenuItem("menuAllowConversation", 0, getString(title)));
        }
        int title = secret.isSubscribed() ? R.string.menu_unsubscribe : R.string.menu_subscribe;
        addActionItem(new ActionMenuItem("menuSubscribe", 0, getString(title)));
        if (secret.getFeedDisplayReason() == FeedDisplayReason.CIRCLE && !secret.isAuthor()) {
            title = secret.isBlocked() ? R.string.unblock : R.string.block;
            addActionItem(new ActionMenuItem("menuBlock", 0, getString(title)));
        }
        if (!secret.isAuthor()) {
            addActionItem(new ActionMenuItem("report", getString(R.string.menu_report)));
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Dispatches on the item key. Chat checks organisation validation first and then asks
     * UserProfileLoader for the privilege asynchronously; subscribe and block pick the request
     * from the current state, and the conversation toggle sends the current value while its
     * success callback flips the local flag.
     */
    @Override
    public void onItemSelected(ActionMenuItem item) {
        String actionId = item.getKey();
        if ("menuAt".equals(actionId)) {
            ShareSecretContactListActivity.start(this, secret);
            EventReporter.reportEvent(EventReporter.TrackEvent.SECRET_AT);
        } else if ("menuShare".equals(actionId)) {
            getShareDialog().showSecretShare(getString(R.string.dialog_title_share_secret), this, createShareBitmap(), secret);
        } else if ("menuChat".equals(actionId)) {
            if (isOrgValidationNeeded()) {
                showOrgValidationDialog();
            } else {
                UserProfileLoader.getInstance().requireProfileAndPrivilege(this, new UserProfileLoader.UserProfileCallback() {
                    @Override
                    public void onProfileReady(UserProfile userProfile, UserPrivilege userPrivilege) {
                        if (userPrivilege.isCanSendChatMessage()) {
                            SecretSingleChat chat = new SecretSingleChat();
                            chat.setSecretId(secret.getId());
                            chat.setSecretContent(secret.getContent());
                            chat.setSecretImageUrl(secret.getImageUrl());
                            SingleChatActivity.start(SecretActivity.this, chat, secret.getAuthorScopedUser().getId(), scopedUser);
                        } else {
                            showPrivilegeDialog(userPrivilege, "发起私聊");
                        }
                    }
                }, false);
            }
        } else if ("menuSubscribe".equals(actionId)) {
            executeOperation(secret.isSubscribed() ? OperationResult.ErrorInfo.UNSUBSCRIBE : OperationResult.ErrorInfo.SUBSCRIBE);
        } else if ("menuRemove".equals(actionId)) {
            confirmRemove();
        } else if ("menuBlock".equals(actionId)) {
            toggleBlock();
        } else if ("menuAllowConversation".equals(actionId)) {
            getAllowConversationAction().execute(secret.getId(), secret.isAllowConversation());
        } else if ("report".equals(actionId)) {
            // The list of report types depends on whether the secret's author is anonymous.
            new ReportDialog(this, displayMetrics, getEventBus()).showReportDialog("secret/report", "sid", secret.getId(), Violation.getReportTypeAboutSecret(secret.getAuthorScopedUser().isAnonymous()));
        }
    }

    /**
     * Created once. On success the local allowConversation flag is flipped, the menu is rebuilt
     * and the secret is saved to the cache; no result flag is added.
     */
    protected AllowConversationRequest getAllowConversationAction() {
        if (allowConversationAction == null) {
            allowConversationAction = new AllowConversationRequest(this) {
                @Override
                protected void onSuccess(JsonNode jsonBody, JsonNode eventData) {
                    secret.setAllowConversation(!secret.isAllowConversation());
                    invalidateOptionsMenu();
                    appContainer.getSecretCache().save(secret);
                }
            };
        }
        return allowConversationAction;
    }

    /**
     * Only RESULT_OK results are handled. For request code 52 the shared_contact_num extra is read
     * with -1 as the missing value, which is only logged; any other count is shown in a long
     * toast. Returning from a single chat reloads the detail.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 52) {
                int num = intent.getIntExtra("shared_contact_num", -1);
                if (num == -1) {
                    LOG.warn("Shared contact num == -1!!!");
                } else {
                    String friends = getString(R.string.toast_notification_friends_num, num);
                    toastHelper.showText(friends, Toast.LENGTH_LONG);
                }
            } else if (requestCode == Constants.RequestCode.SINGLE_CHAT_ACTIVITY) {
                secretFeedHandler2.loadSecretDetail(secret, openId);
            }
        }
    }

    /**
     * Both fade animations are loaded once and reused by the guidance overlay.
     */
    private Animation getFadeInAnimation() {
        if (fadeInAnimation == null) {
            fadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
        }
        return fadeInAnimation;
    }

    private Animation getFadeOutAnimation() {
        if (fadeOutAnimation == null) {
            fadeOutAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
        }
        return fadeOutAnimation;
    }

    /**
     * Unblocking runs at once; blocking first asks for confirmation.
     */
    private void toggleBlock() {
        if (secret.isBlocked()) {
            executeOperation(OperationResult.ErrorInfo.UNBLOCK);
        } else {
            ThemedAlertDialogBuilder builder = new ThemedAlertDialogBuilder(this, displayMetrics, eventBus);
            builder.setTitle(R.string.block_dialog_title);
            builder.setMessage(R.string.block_dialog_message);
            builder.setNegativeButton(R.string.cancel, null);
            builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    executeOperation(OperationResult.ErrorInfo.BLOCK);
                }
            });
            builder.show();
        }
    }

    /**
     * Confirmation dialog shared by removing the secret and deleting a sent comment.
     */
    private void showRemoveDialog(DialogInterface.OnClickListener listener) {
        ThemedAlertDialogBuilder builder = new ThemedAlertDialogBuilder(this, displayMetrics, eventBus);
        builder.setMessage(R.string.remove_dialog_message);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.confirm, listener);
        builder.show();
    }

    private void confirmRemove() {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                executeOperation(OperationResult.ErrorInfo.REMOVE);
            }
        };
        showRemoveDialog(listener);
    }

    /**
     * Used when the server reports the secret gone: result flag 4 tells the caller, the secret
     * leaves the cache and the screen closes.
     */
    final void onSecretDeleted() {
        addResultFlag(4);
        appContainer.getSecretCache().delete(secret.getId());
        finish();
    }

    /**
     * Runs a secret-level request and applies the outcome locally once it succeeds; each callback
     * extends SecretErrorHandler, whose failure path handles a deleted secret. REMOVE adds flag 4
     * and BLOCK adds flags 2 and 8; both update the cache and close the screen. SUBSCRIBE and
     * UNSUBSCRIBE flip the subscribed flag, and UNBLOCK clears blocked with flags 2 and 16; these
     * stay on screen, save the cache state and rebuild the menu.
     */
    private void executeOperation(OperationResult.ErrorInfo operation) {
        if (secretActionRequester == null) {
            secretActionRequester = new OperationResult(this);
        }
        switch (operation) {
            case REMOVE:
                secretActionRequester.start(operation.getPath(), secret.getId(), new SecretErrorHandler() {
                    @Override
                    public void onDone() {
                        ToastHelper.showResText(SecretActivity.this, operation.getMessageRes(), Toast.LENGTH_SHORT);
                        addResultFlag(4);
                        appContainer.getSecretCache().delete(secret.getId());
                        finish();
                    }
                });
                break;
            case SUBSCRIBE:
            case UNSUBSCRIBE:
                secretActionRequester.start(operation.getPath(), secret.getId(), new SecretErrorHandler() {
                    @Override
                    public void onDone() {
                        toastHelper.showResText(operation.getMessageRes(), Toast.LENGTH_SHORT);
                        secret.setSubscribed(!secret.isSubscribed());
                        addResultFlag(2);
                        invalidateOptionsMenu();
                        appContainer.getSecretCache().save(secret);
                    }
                });
                break;
            case BLOCK:
                secretActionRequester.start(operation.getPath(), secret.getId(), new SecretErrorHandler() {
                    @Override
                    public void onDone() {
                        ToastHelper.showResText(SecretActivity.this, operation.getMessageRes(), Toast.LENGTH_SHORT);
                        secret.setBlocked(true);
                        addResultFlag(2);
                        addResultFlag(8);
                        appContainer.getSecretCache().setBlocked(true, secret);
                        finish();
                    }
                });
                break;
            case UNBLOCK:
                secretActionRequester.start(operation.getPath(), secret.getId(), new SecretErrorHandler() {
                    @Override
                    public void onDone() {
                        toastHelper.showResText(operation.getMessageRes(), Toast.LENGTH_SHORT);
                        secret.setBlocked(false);
                        invalidateOptionsMenu();
                        addResultFlag(2);
                        addResultFlag(16);
                        appContainer.getSecretCache().setBlocked(false, secret);
                        headerView.bind(secret, feedType);
                    }
                });
                break;
            default:
                break;
        }
    }

    private ShareDialog getShareDialog() {
        if (shareDialog == null) {
            shareDialog = new ShareDialog(this, displayMetrics, eventBus);
        }
        return shareDialog;
    }

    // Flags tell the caller whether the secret changed (2) or was deleted (4)
    private void addResultFlag(int flag) {
        // The intent is created on the first flag, carries the secret under the key secret and
        // becomes the RESULT_OK result; later calls only OR in more bits. Example: flags 2 then 4
        // leave 6 on the intent.
        if (resultIntent == null) {
            resultIntent = new Intent();
            resultIntent.putExtra("secret", secret);
            setResult(RESULT_OK, resultIntent);
        }
        resultIntent.addFlags(flag);
    }

    /**
     * Returns a floor number, not a position: the header rows are subtracted from the first
     * visible list position and the adapter maps that index to a floor, allowing for a pinned
     * header. Example: first visible position 3 with one header view asks the adapter for index 2.
     */
    private int getFirstVisibleCommentPosition() {
        int rawPosition = listView.getFirstVisiblePosition() - listView.getHeaderViewsCount();
        return commentAdapter.getFloorAt(rawPosition, listView.hasPinnedHeader());
    }

    /**
     * Saves state before teardown: the draft is stored even when the box is empty, and the
     * observers and EventBus registration from onCreate are removed. For the mode on screen the
     * floor is read from the list; for the other mode the value saved at the last switch is used.
     * A floor of -1 (empty list) skips saving; floor 37 in all-comments mode loads the persisted
     * window around 37 and stores 37 on the secret.
     */
    @Override
    protected void onDestroy() {
        EventBusUtils.unregisterIfRegistered(this);
        if (secret != null) {
            appContainer.getDraftCache().setCommentDraft(secret.getId(), editBox.getText().toString());
        }
        appContainer.getPersistedCommentCache().removeObserver(commentsListener);
        appContainer.getCommentListCache().removeObserver(commentSortListener);
        appContainer.getSecretCache().removeObserver(secretChangeListener);
        HandlerRegistry.getInstance().getSecretFeedHandler2().deleteObserver(observer);
        if (commentAdapter != null) {
            commentAdapter.destroy();
            int allPosition;
            int authorPosition;
            if (commentAdapter.getMode() == CommentListAdapter.CommentMode.ALL_COMMENTS) {
                allPosition = !AppUtils.isCollectionEmpty(commentAdapter.getAllComments()) ? getFirstVisibleCommentPosition() : -1;
                authorPosition = authorListPosition;
            } else {
                allPosition = allCommentsPosition;
                if (!AppUtils.isCollectionEmpty(commentAdapter.getAuthorModeComments())) {
                    authorPosition = getFirstVisibleCommentPosition();
                } else {
                    authorPosition = -1;
                }
            }

            if (allPosition != -1) {
                appContainer.getPersistedCommentCache().loadWindowAroundFloor(secret, allPosition, secret.getSort());
                secret.setFloor(allPosition);
                appContainer.getSecretCache().save(secret);
            }
            if (authorPosition != -1) {
                appContainer.getCommentListCache().loadAroundFloor(secret.getId(), authorPosition);
                appContainer.getCommentListCache().setLastPosition(secret.getId(), authorPosition);
            }
        }
        super.onDestroy();
    }

    /**
     * Closes the keyboard and emoticon panel, then checks the comment privilege asynchronously.
     * With it the comment is marked SENDING and sent; GROUP_OWNER and ANONYMOUS_USER both send
     * with the anonymous flag, since only NAMED_USER clears it. Without it the privilege dialog
     * appears and the comment's status is not changed here.
     */
    private void sendComment(final Comment comment) {
        AppUtils.hideSoftInput(inputMethodManager, editBox.getWindowToken());
        hideEmoticonPanel();
        UserProfileLoader.getInstance().requireProfileAndPrivilege(this, new UserProfileLoader.UserProfileCallback() {
            @Override
            public void onProfileReady(UserProfile userProfile, UserPrivilege userPrivilege) {
                if (userPrivilege.isCanComment()) {
                    commentAdapter.setCommentStatus(comment, Comment.CommentStatus.SENDING);
                    commentApi.sendComment(secret.getId(), comment, feedType, avatarId, avatarType != MemberRole.NAMED_USER);
                } else {
                    showPrivilegeDialog(userPrivilege, "发表评论");
                }
            }
        }, false);
    }

    /**
     * Same flow as sendComment for a reply; the adapter finds the reply through its root comment
     * id.
     */
    private void sendReplyComment(final Comment comment) {
        AppUtils.hideSoftInput(inputMethodManager, editBox.getWindowToken());
        hideEmoticonPanel();
        UserProfileLoader.getInstance().requireProfileAndPrivilege(this, new UserProfileLoader.UserProfileCallback() {
            @Override
            public void onProfileReady(UserProfile userProfile, UserPrivilege userPrivilege) {
                if (userPrivilege.isCanComment()) {
                    commentAdapter.setReplyStatus(comment.getRootCommentId(), comment, Comment.CommentStatus.SENDING);
                    commentApi.sendReplyComment(comment, avatarId, avatarType != MemberRole.NAMED_USER);
                } else {
                    showPrivilegeDialog(userPrivilege, "发表评论");
                }
            }
        }, false);
    }

    /**
     * The positive button opens the app/credit path in WebViewActivity. Level and action are
     * formatted into the message on the first call only, as the dialog is cached.
     */
    private void showPrivilegeDialog(UserPrivilege userPrivilege, String action) {
        if (privilegeDialog == null) {
            ThemedAlertDialogBuilder builder = new ThemedAlertDialogBuilder(this, getResources().getDisplayMetrics(), new EventBus());
            builder.setMessage(getString(R.string.dialog_msg_privilege_validation__level_action, userPrivilege.getLevel(), action));
            builder.setPositiveButton(R.string.dialog_btn_privilege_validation_yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    WebViewActivity.startWithPath(SecretActivity.this, "app/credit");
                }
            });
            builder.setNegativeButton(R.string.cancel, null);
            privilegeDialog = builder.create();
        }
        if (!privilegeDialog.isShowing()) {
            privilegeDialog.show();
        }
    }

    /**
     * Builds a comment from the box and adds it to the adapter before the request, so it appears
     * at once. A reply target in the editBox tags makes it a reply under the root comment. For a
     * top-level comment, the text m (trimmed, any case) first shows a one-time prompt and returns
     * without sending, leaving the text in the box; later m comments are sent normally.
     */
    public void clickOnSend(final View v) {
        String content = editBox.getText().toString();
        Comment replyTo = (Comment) editBox.getTag(R.id.will_be_replied_comment);
        if (replyTo != null) {
            Comment rootComment = (Comment) editBox.getTag(R.id.root_comment);
            Comment comment = new Comment(content);
            comment.setRootCommentId(rootComment.getId());
            comment.setRepliedCommentId(replyTo.getId());
            comment.setRepliedScopedUser(replyTo.getScopedUser());
            comment.setScopedUser(scopedUser);
            comment.setCanDelete(true);
            commentAdapter.addReply(comment.getRootCommentId(), comment);
            editBox.setText(null);
            sendReplyComment(comment);
        } else {
            if (org.apache.commons.lang.StringUtils.equalsIgnoreCase(content.trim(), "m") && appContainer.getUserSettingsCache().isFirstMCommentPrompt()) {
                appContainer.getUserSettingsCache().dismissFirstMCommentPrompt();
                ThemedAlertDialogBuilder builder = new ThemedAlertDialogBuilder(this, displayMetrics, eventBus);
                builder.setMessage(R.string.dialog_content_m_comment_prompt);
                builder.setNegativeButton(R.string.default_negative_button_text_only, null);
                builder.show();
                return;
            }
            Comment comment = new Comment(content);
            comment.setSecretAuthor(secret.isAuthor());
            comment.setAllowConversation(false);
            comment.setCanDelete(true);
            commentAdapter.addComment(comment);
            // If the all-comments list is still empty after the add, the header's loading state is
            // cleared and the sections are rebuilt; otherwise hasMoreBottom is cleared so the
            // idle-scroll check does not fetch.
            if (AppUtils.isCollectionEmpty(commentAdapter.getAllComments())) {
                headerView.setLoadingState(false, false, false);
                commentAdapter.rebuildSections();
            } else {
                hasMoreBottom = false;
            }
            editBox.setText(null);
            sendComment(comment);
        }
    }

    public void clickOnEmoticonBottomPan(final View v) {
        emoticonPanel.clickOnEmoticonBottomPan(v);
    }

    public void clickOnEmoticonItem(View view) {
        EmoticonHelper.clickOnEmoticonItem(editBox, view);
    }

    public void clickOnDeleteEmoticonItem(View view) {
        EmoticonHelper.clickOnDeleteEmoticonItem(editBox, view);
    }

    public void clickOnReload(final View v) {
        secretFeedHandler2.loadSecretDetail(secret, openId);
    }

    /**
     * The view's tag names the CommentMode to show; valueOf throws for any other string. Before
     * switching, the top floor is saved for the mode being left; afterwards the list scrolls to
     * the floor saved for the new mode, offset by the section header height so the row sits below
     * the pinned header. A first visit to author mode loads from the network when its cache is
     * empty, otherwise it shows the cache at its last saved floor.
     */
    private void switchCommentList(final View v) {
        String newModeValue = (String) v.getTag();
        if (newModeValue != null) {
            CommentListAdapter.CommentMode oldMode = commentAdapter.getMode();
            CommentListAdapter.CommentMode newMode = CommentListAdapter.CommentMode.valueOf(newModeValue);
            if (oldMode != newMode) {
                if (newMode == CommentListAdapter.CommentMode.ALL_COMMENTS) {
                    authorListPosition = getFirstVisibleCommentPosition();
                } else {
                    allCommentsPosition = getFirstVisibleCommentPosition();
                }
                commentAdapter.setMode(newMode);
                if (newMode == CommentListAdapter.CommentMode.ALL_COMMENTS) {
                    listView.setSelectionFromTop(findCommentPosition(allCommentsPosition), getResources().getDimensionPixelSize(R.dimen.comment_section_header_height));
                    commentAdapter.setSort(secret.getSort());
                    commentAdapter.rebuildSections();
                } else {
                    if (commentAdapter.getAuthorModeComments().isEmpty()) {
                        List<Comment> cacheList = appContainer.getCommentListCache().getComments(secret.getId());
                        if (cacheList.isEmpty()) {
                            secretFeedHandler2.loadAuthorComments(secret.getId(), LoadPageCommentDirection.DOWN);
                        } else {
                            commentAdapter.setAuthorSort(appContainer.getCommentListCache().getSort(secret.getId()));
                            commentAdapter.setAuthorHasPrevious(appContainer.getCommentListCache().hasPrev(secret.getId()));
                            commentAdapter.setAuthorHasNext(appContainer.getCommentListCache().hasNext(secret.getId()));
                            // 直接显示本地缓存的评论
                            commentAdapter.updateAuthorComments(cacheList, CommentListAdapter.LoadState.SUCCESS, false);
                            listView.setSelectionFromTop(findCommentPosition(appContainer.getCommentListCache().getLastPosition(secret.getId())), getResources().getDimensionPixelSize(R.dimen.comment_section_header_height));
                        }
                    } else {
                        listView.setSelectionFromTop(findCommentPosition(authorListPosition), getResources().getDimensionPixelSize(R.dimen.comment_section_header_height));
                        commentAdapter.rebuildSections();
                    }
                }
            }
        }
    }

    /**
     * The loading dialog exists only after a sort tap, hence the null check.
     */
    final void dismissLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Returns true when a child panel was open and has been cleared. The reply target is dropped
     * only when the box is empty, so a half-written reply keeps its target.
     */
    private boolean hideEmoticonPanel() {
        if (editBox.getText().toString().isEmpty()) {
            setReplyTarget(null, null);
        }
        boolean ret = false;
        if (emoticonPanel.hasChildPan()) {
            emoticonPanel.clearPan();
            ret = true;
        }
        return ret;
    }

    /**
     * On a finger down outside both the emoticon panel and the bottom bar, while the keyboard or a
     * child panel is open, both are closed and the touch is consumed, so that tap does not reach
     * the list. Example: with the keyboard up, tapping a comment only closes the keyboard; a
     * second tap opens the comment menu. Other touches pass through.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            Point point = new Point((int) ev.getRawX(), (int) ev.getRawY());
            if (emoticonPanel.containsPoint(point)) {
                return super.dispatchTouchEvent(ev);
            }
            // The bottom bar's rectangle is built in screen coordinates to match the raw touch
            // point.
            Point bottomBarLocation = AppUtils.getScreenLocation(bottomBar);
            Rect bottomBarRect = new Rect(bottomBarLocation.x, bottomBarLocation.y, bottomBarLocation.x + bottomBar.getWidth(), bottomBarLocation.y + bottomBar.getHeight());
            if (bottomBarRect.contains(point.x, point.y)) {
                return super.dispatchTouchEvent(ev);
            }
            if (keyboardVisible || emoticonPanel.hasChildPan()) {
                AppUtils.hideSoftInput(inputMethodManager, editBox.getWindowToken());
                hideEmoticonPanel();
                return true;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Back closes the guidance overlay first, then an open child panel, and only then leaves the
     * screen.
     */
    @Override
    public void onBackPressed() {
        if (guidanceView != null && guidanceView.getVisibility() == View.VISIBLE) {
            AppUtils.startAnimationThenSetVisibility(guidanceView, getFadeOutAnimation(), View.GONE);
        } else if (emoticonPanel.hasChildPan()) {
            emoticonPanel.clearPan();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Copies selected fields from a fresh secret into the field's object. Content, image, author
     * flag and comment permission are copied each time; comment count, like count, like state and
     * subscription are copied together, with result flag 2, only when any of them differs.
     * Example: a like count going from 5 to 6 copies all four and adds flag 2.
     */
    private void applySecretUpdate(Secret updated) {
        int oldCanCommentReason = secret.getCanCommentReason();
        secret.setContent(updated.getContent());
        secret.setAllowConversation(updated.isAllowConversation());
        secret.setCanCommentReason(updated.getCanCommentReason());
        secret.setAuthor(updated.isAuthor());
        secret.setImage(updated.getImage());
        secret.setThumbnail(updated.getThumbnail());
        if (updated.getCommentCount() != secret.getCommentCount()
                || updated.getLikedCount() != secret.getLikedCount()
                || updated.isLikedByCurUser() != secret.isLikedByCurUser()
                || updated.isSubscribed() != secret.isSubscribed()) {
            secret.setCommentCount(updated.getCommentCount());
            secret.setLikedCount(updated.getLikedCount());
            secret.setLikedByCurUser(updated.isLikedByCurUser());
            secret.setSubscribed(updated.isSubscribed());
            addResultFlag(2);
        }
        // setupCommentInput resets the reply target and restores the draft, so it is re-run
        // only when the reason actually changed; otherwise only the enabled state is refreshed.
        if (secret.getCanCommentReason() != oldCanCommentReason) {
            setupCommentInput();
        } else {
            setCommentInputEnabled(secret.getCanCommentReason() == CanCommentReason.CAN_COMMENT);
        }
        headerView.bind(secret, feedType);
    }

    /**
     * Fills the adapter from the persisted cache with the given paging flags and stores them on
     * the secret. An empty list shows the header's head loading state when loadMore is true and
     * its tail state otherwise; a non-empty list clears both. Then it either jumps to the end (and
     * for fresh data with more below fetches the next page) or, when a floor is stored, scrolls to
     * it below the section header.
     */
    private void onCommentsLoaded(boolean hasPrev, boolean hasNext, boolean loadMore) {
        Map<CommentListType, List<Comment>> map = appContainer.getPersistedCommentCache().getCommentLists(secret.getId(), secret.getSort());
        List<Comment> top = map.get(CommentListType.HOT_COMMENT);
        List<Comment> bottom = map.get(CommentListType.COMMENT);
        secret.setHasPrev(hasPrev);
        secret.setHasNext(hasNext);
        commentAdapter.updateComments(top, bottom, hasPrev, hasNext, secret.getSort());

        boolean empty = commentAdapter.isNoComments();
        boolean loadingHead = loadMore && empty;
        boolean loadingTail = !loadMore && empty;
        headerView.setLoadingState(loadingHead, loadingTail, false);
        this.hasMoreBottom = hasNext;
        if (scrollToBottom && !empty) {
            listView.setSelection(listView.getCount());
            if (!loadMore && hasNext) {
                loadPage(LoadPageCommentDirection.DOWN);
            }
        } else {
            if (secret.getFloor() != 0) {
                listView.setSelectionFromTop(findCommentPosition(secret.getFloor()), getResources().getDimensionPixelSize(R.dimen.comment_section_header_height));
            }
        }
    }

    /**
     * Maps a floor number to a list position. It walks the shown list from the end and takes the
     * first comment at or below the floor in ASC order, or at or above it in DESC order, using the
     * author cache's sort in author mode. Example in ASC with floors 3, 5, 8 and target 6: index 2
     * (floor 8) fails and index 1 (floor 5) matches. Returns -1 when nothing matches.
     */
    private int findCommentPosition(int floor) {
        List<Comment> comments;
        if (commentAdapter.getMode() == CommentListAdapter.CommentMode.AUTHOR_COMMENTS) {
            comments = commentAdapter.getAuthorModeComments();
        } else {
            comments = commentAdapter.getAllComments();
        }
        int count = comments.size();
        for (int i = count - 1; i >= 0; --i) {
            boolean ret = false;
            if (commentAdapter.getMode() == CommentListAdapter.CommentMode.AUTHOR_COMMENTS) {
                if (appContainer.getCommentListCache().getSort(secret.getId()) == Sort.ASC) {
                    ret = comments.get(i).getFloor() <= floor;
                } else {
                    ret = comments.get(i).getFloor() >= floor;
                }
            } else {
                if (secret.getSort() == Sort.ASC) {
                    ret = comments.get(i).getFloor() <= floor;
                } else {
                    ret = comments.get(i).getFloor() >= floor;
                }
            }
            if (ret) {
                int adapterCount = commentAdapter.getCount();
                int headerViewsCount = listView.getHeaderViewsCount();
                // Example: 12 adapter rows, 10 comments, one header view and i=4 give 12-10+1+4 =
                // 7, or 6 when the adapter has an upper load-more row.
                int index = adapterCount - count + headerViewsCount + i;
                if (commentAdapter.findLoadMoreItem(LoadPageCommentDirection.UP) != null) {
                    index -= 1;
                }
                return index;
            }
        }
        return -1;
    }

    /**
     * Runs unless user settings mark guidance 5 as shown. After a 500 ms delay it looks through
     * the list's children, from index 1 plus the header count, for a comment by an anonymous user;
     * without one it returns unmarked, so a later detail success tries again.
     */
    final void showAvatarGuidance() {
        if (!appContainer.getUserSettingsCache().isGuidanceShown(5)) {
            listView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isFinishing()) {
                        return;
                    }
                    Comment comment = null;
                    ImageView avatarView = null;
                    for (int i = 1 + listView.getHeaderViewsCount(); i < listView.getChildCount(); ++i) {
                        View view = listView.getChildAt(i);
                        if (view instanceof SecretCommentView) {
                            SecretCommentView instance = (SecretCommentView) view;
                            comment = instance.getComment();
                            if (comment != null && comment.getScopedUser() != null && comment.getScopedUser().isAnonymous()) {
                                avatarView = (ImageView) instance.findViewById(R.id.user_avatar);
                                break;
                            }
                        }
                    }
                    if (avatarView == null || comment == null) {
                        return;
                    }
                    Point location = AppUtils.getScreenLocation(avatarView);
                    int leftMargin = location.x;
                    // The indicator is placed by margins: left at the avatar's screen x, bottom at
                    // the distance from the avatar's lower edge to the screen bottom. Example:
                    // screen height 1920, avatar top 1000 and height 80 give 840; smart-bar
                    // devices subtract the action bar height.
                    int bottomMargin = displayMetrics.heightPixels - location.y - avatarView.getHeight();
                    if (AppUtils.isSmartBarDevice()) {
                        bottomMargin -= getActionBar().getHeight();
                    }
                    // Guidance is marked shown only when the stub was found and inflated; a tap on
                    // the overlay fades it out.
                    final ViewStub guidanceViewStub = (ViewStub) findViewById(R.id.guidance_stub);
                    if (guidanceViewStub != null) {
                        guidanceView = guidanceViewStub.inflate();
                        RelativeLayout indicator = (RelativeLayout) guidanceView.findViewById(R.id.indicator);
                        FrameLayout indicatorContent = (FrameLayout) indicator.findViewById(R.id.indicator_content);
                        ViewGroup.LayoutParams avatarLayoutParams = avatarView.getLayoutParams();
                        ImageView avatarImage = new ImageView(SecretActivity.this);
                        avatarImage.setLayoutParams(new FrameLayout.LayoutParams(avatarLayoutParams.width, avatarLayoutParams.height));
                        com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(comment.getScopedUser().getAvatar(), avatarImage, AppUtils.buildAvatarOptions(getResources().getDimensionPixelOffset(R.dimen.comment_item_avatar_size)));
                        indicatorContent.addView(avatarImage);
                        RelativeLayout.LayoutParams indicatorLayoutParams = (RelativeLayout.LayoutParams) indicator.getLayoutParams();
                        indicatorLayoutParams.leftMargin = leftMargin;
                        indicatorLayoutParams.bottomMargin = bottomMargin;
                        TextView content = (TextView) guidanceView.findViewById(R.id.content);
                        content.setText(R.string.guidance_avatar);
                        AppUtils.startAnimationThenSetVisibility(guidanceView, getFadeInAnimation(), View.VISIBLE);
                        appContainer.getUserSettingsCache().setGuidanceShown(5);
                        guidanceView.findViewById(R.id.container).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AppUtils.startAnimationThenSetVisibility(guidanceView, getFadeOutAnimation(), View.GONE);
                            }
                        });
                    }
                }
            }, 500);
        }
    }

    /**
     * Only the timeline share button reaches this handler; the tap is reported and the secret is
     * shared to the timeline target.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.share_timeline) {
            EventReporter.reportEvent(EventReporter.TrackEvent.SHARE_TO_WEIXIN_TIME_LINE);
            new SecretShare(secret, this, null).share(ShareAction.WEIXIN_TIMELINE);
        }
    }

    /**
     * The reload button is hidden in both states; only onSecretDetailFailed shows it.
     */
    private void setLoadingVisible(boolean loading) {
        if (loading) {
            AppUtils.setVisibilityIfChanged(loadingView, View.VISIBLE);
            AppUtils.setVisibilityIfChanged(reloadView, View.GONE);
        } else {
            AppUtils.setVisibilityIfChanged(loadingView, View.GONE);
            AppUtils.setVisibilityIfChanged(reloadView, View.GONE);
        }
    }

    /**
     * Receives clicks from individual comment views.
     */
    private class CommentItemListener implements SecretCommentView.SecretCommentListener {

        /**
         * comment is the root and replyTo the clicked entry, the same object for a top-level
         * comment. Failed entries and taps already consumed by a link in the text open nothing;
         * the link tag is cleared so the next tap works. Copy is offered to each entry that gets
         * this far; reply needs CAN_COMMENT and the comment privilege, chat needs the target to
         * allow it, remove needs canDelete, block or unblock is offered to the secret's author on
         * others' sent comments, and report on sent comments by someone else.
         */
        @Override
        public void onReplyItemClick(View view, Comment comment, Comment replyTo) {
            if (comment == replyTo ? comment.getStatus() == Comment.CommentStatus.FAILED : replyTo.getStatus() == Comment.CommentStatus.FAILED) {
                return;
            }
            if (view.getTag(R.id.linkify_text_click) != null) {
                view.setTag(R.id.linkify_text_click, null);
                return;
            }
            Point point = AppUtils.getScreenLocation(view);
            Rect anchor = new Rect(point.x, point.y, point.x + view.getWidth(), point.y + view.getHeight());
            List<CommentOperation> operations = new ArrayList<CommentOperation>();
            boolean canComment = secret.getCanCommentReason() == CanCommentReason.CAN_COMMENT && userService.getUserSettings().getPrivilege() != null && userService.getUserSettings().getPrivilege().isCanComment();
            if (canComment) {
                operations.add(CommentOperation.REPLY);
            }
            operations.add(CommentOperation.COPY);
            if (replyTo.isAllowConversation()) {
                operations.add(CommentOperation.CHAT);
            }
            if (replyTo.isCanDelete()) {
                operations.add(CommentOperation.REMOVE);
            }
            if (secret.isAuthor() && !replyTo.isSecretAuthor() && replyTo.getStatus() == Comment.CommentStatus.SUCCESS) {
                if (replyTo.isBlocked()) {
                    operations.add(CommentOperation.UNBLOCK);
                } else {
                    operations.add(CommentOperation.BLOCK);
                }
            }
            if (replyTo.getStatus() == Comment.CommentStatus.SUCCESS && replyTo.getScopedUser() != null) {
                if (scopedUser != null && !TextUtils.equals(scopedUser.getId(), replyTo.getScopedUser().getId())) {
                    operations.add(CommentOperation.REPORT);
                }
            }
            CommentActionHandler listener = new CommentActionHandler(SecretActivity.this, getEventBus());
            CommentOperationDialog.instance.show(SecretActivity.this, anchor, comment, replyTo, operations, listener);
        }

        /**
         * Offers resend (value 2) and remove (value 1). A comment without a replied comment id is
         * top-level; the others are replies and go through the reply paths. The dialog is not
         * shown once the activity is finishing.
         */
        @Override
        public void onResendClick(final Comment comment) {
            final SimpleArrayMap<Integer, Integer> menuConfig = new SimpleArrayMap<Integer, Integer>();
            menuConfig.put(2, R.string.comment_action_resend);
            menuConfig.put(1, R.string.comment_action_remove);
            final ItemsDialogBuilder itemsBuilder = new ItemsDialogBuilder(SecretActivity.this, displayMetrics, eventBus);
            itemsBuilder.setTitle(R.string.dialog_title_comment);
            itemsBuilder.showItems(menuConfig, new ItemsDialogBuilder.OnItemSelectListener() {
                @Override
                public void onItemSelected(int selectedValue) {
                    boolean isTopLevelComment = comment.getRepliedCommentId() == null;
                    switch (selectedValue) {
                        case 1:
                            // remove
                            if (isTopLevelComment) {
                                removeComment(comment);
                            } else {
                                removeReply(comment);
                            }
                            break;
                        case 2:
                            // resend
                            if (isTopLevelComment) {
                                sendComment(comment);
                            } else {
                                sendReplyComment(comment);
                            }
                            break;
                        default:
                            break;
                    }
                }
            });
            if (!isFinishing()) {
                itemsBuilder.show();
            }
        }

        @Override
        public void onUnfoldClick(String commentId) {
            commentAdapter.addRevealedId(commentId);
        }

        @Override
        public void onLikeClick(Comment comment) {
            boolean canLike = secretFeedHandler2.likeComment(secret.getId(), comment);
            commentAdapter.updateVoteState(!canLike, comment);
        }

        @Override
        public void onDislikeClick(Comment comment) {
            boolean canDislike = secretFeedHandler2.dislikeComment(secret.getId(), comment);
            commentAdapter.updateVoteState(canDislike, comment);
        }

        @Override
        public void onMoreRepliesClick(Comment comment) {
            CommentDetailActivity.start(SecretActivity.this, secret.getId(), comment.getId(), feedType);
        }
    }

    @Override
    protected void navigateToFeed() {
        NavigationActivity.startWithLoadType(this, 0);
    }

    /**
     * Scrolls up to the start of the normal comment section when the list is below it. With no hot
     * comments that start is the first row after the header views; otherwise it is header views
     * plus hot count plus one. Example: 1 header and 3 hot give 5; first visible 8 moves the list
     * to 5, first visible 2 leaves it.
     */
    final void scrollToCurrentComment() {
        int newSecPos = commentAdapter.getHotCount();
        if (newSecPos == 0) {
            newSecPos = listView.getHeaderViewsCount();
        } else {
            newSecPos = listView.getHeaderViewsCount() + newSecPos + 1;
        }
        if (newSecPos < listView.getFirstVisiblePosition()) {
            listView.setSelection(newSecPos);
        }
    }

    /**
     * Run by the emoticon panel callback set up in onCreate. Unless a reply is being written, it
     * moves to the last row in ASC order, or in DESC order to the start of the normal section
     * using the rule of scrollToCurrentComment. hasMoreBottom is cleared first.
     */
    private void scrollToBottomOrSelected() {
        hasMoreBottom = false;
        if (editBox.getTag(R.id.will_be_replied_comment) == null) {
            if (secret.getSort() == Sort.ASC) {
                listView.setSelection(listView.getCount());
            } else {
                int newSecPos = commentAdapter.getHotCount();
                if (newSecPos == 0) {
                    listView.setSelection(listView.getHeaderViewsCount());
                } else {
                    listView.setSelection(listView.getHeaderViewsCount() + newSecPos + 1);
                }
            }
        }
    }

    /**
     * Callback base for executeOperation: after the base failure handling, a SECRET_DELETED error
     * runs onSecretDeleted.
     */
    abstract class SecretErrorHandler extends OperationTask.OperationCallback {
        @Override
        public void onFailure(int error) {
            super.onFailure(error);
            if (error == MobileErrorCode.SECRET_DELETED.getCode()) {
                onSecretDeleted();
            }
        }
    }

    /**
     * Header and author taps both go to switchCommentList; the tapped view's tag decides the mode.
     */
    private class SectionHeaderClickListener implements CommentsPinnedHeaderListView.CommentSectionHeaderClickListener {
        @Override
        public void onHeaderClick(final View v) {
            switchCommentList(v);
        }

        @Override
        public void onAuthorClick(final View v) {
            switchCommentList(v);
        }

        /**
         * Sorting needs a non-empty all-comments list and, in author mode, a non-empty author
         * list. A loading dialog that cannot be cancelled stays up until a sort callback dismisses
         * it. The requested order is the opposite of the current one: the comment-list cache's
         * sort in author mode, the secret's sort otherwise.
         */
        @Override
        public void onSortClick(final View v) {
            if ((commentAdapter.getMode() != CommentListAdapter.CommentMode.AUTHOR_COMMENTS || !AppUtils.isCollectionEmpty(commentAdapter.getAuthorModeComments()))
                    && !AppUtils.isCollectionEmpty(commentAdapter.getAllComments())) {
                if (loadingDialog == null) {
                    loadingDialog = new LoadingDialog(SecretActivity.this);
                    loadingDialog.setCancelable(false);
                    loadingDialog.setCanceledOnTouchOutside(false);
                }
                loadingDialog.show();
                if (commentAdapter.getMode() == CommentListAdapter.CommentMode.AUTHOR_COMMENTS) {
                    Sort sort = appContainer.getCommentListCache().getSort(secret.getId());
                    sort = sort == Sort.ASC ? Sort.DESC : Sort.ASC;
                    secretFeedHandler2.loadAuthorCommentsSort(secret.getId(), sort);
                } else {
                    Sort sort = secret.getSort();
                    sort = sort == Sort.ASC ? Sort.DESC : Sort.ASC;
                    secretFeedHandler2.loadCommentsSort(secret.getId(), sort);
                }
            }
        }
    }

    /**
     * Carries out the choice made in the comment menu.
     */
    private class CommentActionHandler extends CommentOperationDialog.CommentOperationListener {

        public CommentActionHandler(Context context, EventBus eventBus) {
            super(context, eventBus);
        }

        /**
         * Focuses the box and sets the reply target, then after 100 ms switches to resize mode and
         * opens the keyboard, and after 400 ms scrolls the list. keyboardStartY is the bottom
         * bar's screen y minus the comment's top minus keyboardHeight. Example: bar at 1700,
         * comment top 900, keyboard 600 give 200; with a 150 px comment the list scrolls by
         * -200+150 = -50 px over 100 ms.
         */
        @Override
        protected void reply(final Rect anchor, final Comment comment, final Comment target) {
            editBox.requestFocus();
            setReplyTarget(comment, target);
            int keyboardStartY = AppUtils.getScreenLocation(bottomBar).y - anchor.top - keyboardHeight;
            editBox.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    AppUtils.toggleSoftInput(editBox);
                }
            }, 100);
            final int finalKeyboardStartY = keyboardStartY;
            editBox.postDelayed(new Runnable() {
                @Override
                public void run() {
                    listView.smoothScrollBy(-finalKeyboardStartY + anchor.height(), 100);
                }
            }, 400);
        }

        /**
         * Same checks as the chat menu item, but the chat partner is the comment's author.
         */
        @Override
        protected void chat(final Comment comment) {
            if (isOrgValidationNeeded()) {
                showOrgValidationDialog();
            } else {
                UserProfileLoader.getInstance().requireProfileAndPrivilege(SecretActivity.this, new UserProfileLoader.UserProfileCallback() {
                    @Override
                    public void onProfileReady(UserProfile userProfile, UserPrivilege userPrivilege) {
                        if (userPrivilege.isCanSendChatMessage()) {
                            SecretSingleChat chat = new SecretSingleChat();
                            chat.setSecretId(secret.getId());
                            chat.setSecretContent(secret.getContent());
                            chat.setSecretImageUrl(secret.getImageUrl());
                            SingleChatActivity.start(SecretActivity.this, chat, comment.getScopedUser().getId(), scopedUser);
                        } else {
                            showPrivilegeDialog(userPrivilege, "发起私聊");
                        }
                    }
                }, false);
            }
        }

        /**
         * A comment not in SUCCESS state is removed locally at once, with no confirmation or
         * request. A sent one needs confirmation; it counts as a reply when its id differs from
         * the parent's. onEvent(CommentStateResult) removes it locally when a successful result
         * arrives.
         */
        @Override
        protected void deleteComment(final Comment parent, final Comment comment) {
            if (comment.getStatus() != Comment.CommentStatus.SUCCESS) {
                removeComment(comment);
            } else {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        boolean topComment = TextUtils.equals(comment.getId(), parent.getId());
                        commentApi.removeComment(SecretActivity.this, secret.getId(), comment, !topComment);
                    }
                };
                showRemoveDialog(listener);
            }
        }

        /**
         * onEvent(CommentResult) flips the blocked flag when a successful result arrives.
         */
        @Override
        protected void toggleBlock(Comment comment) {
            commentApi.toggleBlock(SecretActivity.this, comment);
        }
    }

    /**
     * EventBus handler, registered in onCreate. Success removes the comment, or for a reply only
     * the adapter's reply; failure shows the server message or a generic text.
     */
    public void onEvent(CommentStateResult result) {
        if (result.isSuccess()) {
            if (!result.isReply()) {
                removeComment(result.getComment());
            } else {
                removeReply(result.getComment());
            }
        } else {
            if (TextUtils.isEmpty(result.getMessage())) {
                toastHelper.showResText(R.string.toast_operation_failed, Toast.LENGTH_LONG);
            } else {
                toastHelper.showText(result.getMessage(), Toast.LENGTH_LONG);
            }
        }
    }

    /**
     * Success flips the comment's blocked flag and redraws it; failure shows the message or a
     * generic text.
     */
    public void onEvent(CommentResult result) {
        if (result.isSuccess()) {
            Comment comment = result.getComment();
            comment.setBlocked(!comment.isBlocked());
            commentAdapter.updateBlockedState(comment);
        } else {
            if (TextUtils.isEmpty(result.getMessage())) {
                toastHelper.showResText(R.string.toast_operation_failed, Toast.LENGTH_LONG);
            } else {
                toastHelper.showText(result.getMessage(), Toast.LENGTH_LONG);
            }
        }
    }

    /**
     * Reply outcome. Failure shows a message and marks the first comment's reply FAILED under its
     * root. Success copies the last comment's fields into the first comment, clears the box and
     * hides the identity triangle.
     */
    public void onEvent(CommentPairResult result) {
        if (!result.isSuccess()) {
            if (TextUtils.isEmpty(result.getMessage())) {
                toastHelper.showResText(R.string.toast_operation_failed, Toast.LENGTH_LONG);
            } else {
                toastHelper.showText(result.getMessage(), Toast.LENGTH_LONG);
            }
            commentAdapter.setReplyStatus(result.getFirstComment().getRootCommentId(), result.getFirstComment(), Comment.CommentStatus.FAILED);
        } else {
            commentAdapter.copyCommentFields(result.getLastComment(), result.getFirstComment());
            editBox.setText(null);
            AppUtils.setVisibilityIfChanged(triangleView, View.GONE);
        }
    }

    /**
     * Comment outcome; results for other secrets are ignored. Success stores the returned user as
     * scopedUser, updates the adapter's local comment with the returned one, raises the comment
     * count by one and adds result flag 2; a non-author in author mode is switched back to all
     * comments. updateAvatarView then hides the triangle when that user has an id.
     */
    public void onEvent(CommentReplyResult result) {
        if (!org.apache.commons.lang.StringUtils.equals(secret.getId(), result.getSecretId())) {
            return;
        }
        if (result.isSuccess()) {
            identityPending = false;
            scopedUser = result.getComment().getScopedUser();
            commentAdapter.setUser(scopedUser);
            if (!secret.isAuthor() && commentAdapter.getMode() == CommentListAdapter.CommentMode.AUTHOR_COMMENTS) {
                commentAdapter.setMode(CommentListAdapter.CommentMode.ALL_COMMENTS);
            }
            Comment comment = result.getComment();
            secret.setCommentCount(secret.getCommentCount() + 1L);
            Comment localComment = result.getLocalComment();
            commentAdapter.updateComment(comment, localComment);
            headerView.setLoadingState(false, false, false);
            headerView.bind(secret, feedType);
            addResultFlag(2);
            EmoticonHelper.addRecentEmoticons(comment.getContent());
            updateAvatarView();
        } else {
            // Each failure code has its own handling. A too-long comment puts the text back with
            // the cursor at the end, removes the local comment and returns before it is marked
            // FAILED; the other cases, SECRET_DELETED included, fall through and mark it FAILED.
            if (result.getCode() == MobileErrorCode.COMMENT_NEED_SET_ORGANIZATION.getCode()) {
                showSetOrgDialog(result.getMessage());
            } else if (result.getCode() == MobileErrorCode.ORGANIZATION_VALIDATION_NEEDED.getCode()) {
                CircleHelper.showOrgValidationDialog(this, result.getMessage());
            } else if (result.getCode() == MobileErrorCode.SECRET_COMMENT_TOO_LONG.getCode()) {
                editBox.setText(result.getLocalComment().getContent());
                editBox.setSelection(result.getLocalComment().getContent().length());
                editBox.requestFocus();
                inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                removeComment(result.getLocalComment());
                return;
            } else if (result.getCode() == MobileErrorCode.SECRET_DELETED.getCode()) {
                appContainer.getSecretCache().delete(secret.getId());
                finish();
            } else if (org.apache.commons.lang.StringUtils.isNotEmpty(result.getMessage())) {
                ToastHelper.showText(this, result.getMessage(), Toast.LENGTH_SHORT);
            }
            Comment comment = result.getLocalComment();
            commentAdapter.setCommentStatus(comment, Comment.CommentStatus.FAILED);
        }
    }

    /**
     * Both tags are written together, so clearing the target also clears the root. A null comment
     * restores the default hint; otherwise the hint names the replied user.
     */
    private void setReplyTarget(Comment rootComment, Comment comment) {
        editBox.setTag(R.id.root_comment, rootComment);
        editBox.setTag(R.id.will_be_replied_comment, comment);
        if (comment == null) {
            updateCommentHint();
        } else {
            editBox.setHint("回复 " + comment.getScopedUser().getName() + ":");
        }
    }

    /**
     * Changes the hint only when no reply target is set. NAMED_USER shows the user's own name,
     * from scopedUser once it has an id and from the loaded profile before that; the two anonymous
     * roles share one fixed hint.
     */
    private void updateCommentHint() {
        Comment root = (Comment) editBox.getTag(R.id.root_comment);
        Comment replyTo = (Comment) editBox.getTag(R.id.will_be_replied_comment);
        if (replyTo == null) {
            if (avatarType == MemberRole.NAMED_USER) {
                if (scopedUser == null || scopedUser.getId() == null) {
                    NamedUser user = UserProfileLoader.getInstance().getProfile().getNamedUser();
                    editBox.setHint(user.getName() + "评论");
                } else {
                    editBox.setHint(scopedUser.getName() + "评论");
                }
            } else {
                editBox.setHint(R.string.anonymous_comment);
            }
        }
    }

    /**
     * Also saved as the default sender role, which onCreate reads when a secret screen opens.
     */
    private void setAvatarType(MemberRole avatarType) {
        this.avatarType = avatarType;
        emoticonPanel.getMorphPan().setRole(this.avatarType);
        userService.setDefaultSenderRole(this.avatarType);
    }

    /**
     * Hidden when the user cannot comment. The owner avatar, with a default URL fallback, applies
     * to the secret's author and the anonymous avatar to others. The triangle that opens the
     * identity panel shows only while scopedUser has no id; once it has one the role is fixed: an
     * anonymous author gives GROUP_OWNER, an anonymous non-author ANONYMOUS_USER, otherwise
     * NAMED_USER.
     */
    final void updateAvatarView() {
        if (secret.getCanCommentReason() != CanCommentReason.CAN_COMMENT) {
            AppUtils.setVisibilityIfChanged(avatarLayout, View.GONE);
        } else {
            AppUtils.setVisibilityIfChanged(avatarLayout, View.VISIBLE);

            final String authorAvatar = secret.isAuthor() ? (scopedUser.getAvatar() == null ? AppConstants.getDefaultAvatarUrl() : scopedUser.getAvatar()) : null;
            final String anonymousAvatar = secret.isAuthor() ? null : scopedUser.getAvatar();

            AppUtils.setVisibilityIfChanged(triangleView, scopedUser.getId() == null ? View.VISIBLE : View.GONE);

            if (scopedUser.getId() != null) {
                if (scopedUser.isAnonymous()) {
                    avatarType = secret.isAuthor() ? MemberRole.GROUP_OWNER : MemberRole.ANONYMOUS_USER;
                } else {
                    avatarType = MemberRole.NAMED_USER;
                }
            }

            // The profile supplies the named identity; the panel is refreshed, this activity
            // becomes its listener and the avatar for the current role is shown.
            UserProfileLoader.getInstance().requireProfileAndPrivilege(this, new UserProfileLoader.UserProfileCallback() {
                @Override
                public void onProfileReady(UserProfile userProfile, UserPrivilege userPrivilege) {
                    MorphPanel morphPanel = emoticonPanel.getMorphPan();
                    morphPanel.updateInfo(authorAvatar, R.string.morph_anonymous_user, anonymousAvatar, R.string.morph_anonymous_user, userProfile.getNamedUser(), avatarType);
                    morphPanel.setListener(SecretActivity.this);
                    if (avatarType == MemberRole.GROUP_OWNER) {
                        showAvatar(authorAvatar);
                    } else if (avatarType == MemberRole.ANONYMOUS_USER) {
                        showAvatar(anonymousAvatar);
                    } else if (avatarType == MemberRole.NAMED_USER) {
                        showAvatar(scopedUser.getId() == null ? userProfile.getNamedUser().getAvatar() : scopedUser.getAvatar());
                    }
                    updateCommentHint();
                }
            }, false);
        }
    }

    /**
     * With the triangle visible the identity panel opens. Otherwise a dialog says the identity
     * cannot change, naming the user or a fixed anonymous label; it is skipped only while
     * identityPending is set and scopedUser still has no id.
     */
    public void clickOnMorphPan(View view) {
        if (triangleView.getVisibility() == View.VISIBLE) {
            emoticonPanel.clickOnMorphPan(view);
        } else {
            if (!identityPending || scopedUser.getId() != null) {
                ThemedAlertDialogBuilder builder = new ThemedAlertDialogBuilder(this, displayMetrics, new EventBus());
                builder.setMessage(getString(R.string.dialog_message_warning_can_not_change_avatar_in_secret, scopedUser.isAnonymous() ? "匿名" : scopedUser.getName())).setNeutralButton(R.string.default_negative_button_text_only, null);
                builder.show();
            }
        }
    }

    private void showAvatar(String avatar) {
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(avatar, avatarView, AppUtils.buildAvatarOptions(getResources().getDimensionPixelSize(R.dimen.chat_bottom_avatar_size)));
    }

    /**
     * Identity callbacks from the panel return true to accept the choice; each updates the role,
     * avatar and hint.
     */
    @Override
    public boolean canSelectOwner(String avatar) {
        setAvatarType(MemberRole.GROUP_OWNER);
        showAvatar(avatar);
        updateCommentHint();
        return true;
    }

    @Override
    public boolean canSelectAnonymous(String avatar) {
        setAvatarType(MemberRole.ANONYMOUS_USER);
        showAvatar(avatar);
        updateCommentHint();
        return true;
    }

    /**
     * Without a named profile the user is sent to SetUserInfoActivity and the choice is refused.
     */
    @Override
    public boolean canSelectNamedUser(NamedUser mimiUser) {
        if (mimiUser == null) {
            startActivity(new Intent(this, SetUserInfoActivity.class));
            return false;
        }
        setAvatarType(MemberRole.NAMED_USER);
        showAvatar(scopedUser.getId() == null ? mimiUser.getAvatar() : scopedUser.getAvatar());
        updateCommentHint();
        return true;
    }

    /**
     * Built once with the first message and reused; the positive button opens SetOrgActivity.
     */
    private void showSetOrgDialog(String msg) {
        if (setOrgDialog == null) {
            ThemedAlertDialogBuilder builder = new ThemedAlertDialogBuilder(this, getResources().getDisplayMetrics(), new EventBus());
            builder.setMessage(msg);
            builder.setPositiveButton(R.string.setting, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SetOrgActivity.start(SecretActivity.this, false);
                }
            });
            builder.setNegativeButton(R.string.cancel, null);
            setOrgDialog = builder.create();
        }
        if (!setOrgDialog.isShowing()) {
            setOrgDialog.show();
        }
    }

    /**
     * The message names the user's organisation and the circle when an organisation is set,
     * otherwise only the circle. Accepting starts an OrgValidationRequest.
     */
    private void showOrgValidationDialog() {
        if (orgValidationDialog == null) {
            ThemedAlertDialogBuilder builder = new ThemedAlertDialogBuilder(this, getResources().getDisplayMetrics(), new EventBus());
            if (userService.getAppOrganization() != null) {
                builder.setMessage(getString(R.string.dialog_msg_org_validation, userService.getAppOrganization().getName(), secret.getCircle().getName()));
            } else {
                builder.setMessage(getString(R.string.dialog_msg_set_org_validation, secret.getCircle().getName()));
            }
            builder.setPositiveButton(R.string.dialog_btn_org_validation_yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    new OrgValidationRequest(SecretActivity.this).start(null);
                }
            });
            builder.setNegativeButton(R.string.cancel, null);
            orgValidationDialog = builder.create();
        }
        if (!orgValidationDialog.isShowing()) {
            orgValidationDialog.show();
        }
    }

    /**
     * Draws the header card into a bitmap for sharing. The card is measured at the full screen
     * width with unrestricted height, and the bitmap uses 4 bytes per pixel, so a 1080 by 1500
     * card takes about 6.5 MB.
     */
    private Bitmap createShareBitmap() {
        SecretHeaderCardView secretHeaderCardView = headerView.getSecretHeaderCardView();
        int widthSpec = View.MeasureSpec.makeMeasureSpec(getResources().getDisplayMetrics().widthPixels, View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        secretHeaderCardView.measure(widthSpec, heightSpec);
        secretHeaderCardView.requestLayout();
        Bitmap screenshot = Bitmap.createBitmap(secretHeaderCardView.getMeasuredWidth(), secretHeaderCardView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(screenshot);
        secretHeaderCardView.layout(0, 0, secretHeaderCardView.getWidth(), secretHeaderCardView.getHeight());
        secretHeaderCardView.draw(c);
        return screenshot;
    }
}
