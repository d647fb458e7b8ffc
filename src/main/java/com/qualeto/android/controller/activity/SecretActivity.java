/*
 * Shows one secret (a post) with its comment list and lets the user comment, like, sort, share,
 * subscribe, block, report or remove it. FeedManager does the loading and sending, and reports
 * back through the SecretObserver callbacks registered in onCreate; those callbacks update the
 * shared Secret, the list header and CommentListAdapter. Paging and sort state are kept in two
 * places: on the Secret (hasPrev, hasNext, sort, floor) and in the adapter. On destroy, the last
 * visible floor and the draft text are saved for the next visit. Changes are returned to the
 * caller as bit flags on a result Intent.
 */
package com.qualeto.android.controller.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.util.SimpleArrayMap;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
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

import com.google.inject.Inject;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.qualeto.android.controller.AlertDialogBuilder;
import com.qualeto.android.controller.ArrayAlertDialogBuilder;
import com.qualeto.android.controller.BaseShareOutsideController;
import com.qualeto.android.controller.HttpAsyncTaskCallback;
import com.qualeto.android.controller.OnKeyboardVisibilityListener;
import com.qualeto.android.controller.ReportDialogBuilder;
import com.qualeto.android.controller.SecretCommentListHeader;
import com.qualeto.android.controller.ShareControllerFactory;
import com.qualeto.android.controller.ShareDialogBuilder;
import com.qualeto.android.controller.adapter.CommentListAdapter;
import com.qualeto.android.controller.manager.DraftManager;
import com.qualeto.android.controller.manager.FeedManager;
import com.qualeto.android.controller.manager.ManagerCenter;
import com.qualeto.android.controller.observer.SecretObserver;
import com.qualeto.android.controller.task.IdOperationTask;
import com.qualeto.android.controller.task.SecretOperationTask;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.ui.activities.authenticator.AccountGuidanceActivity;
import com.qualeto.android.model.domain.AppConfigModule;
import com.qualeto.android.model.domain.LocalComment;
import com.qualeto.android.model.domain.Result;
import com.qualeto.android.model.domain.SecretCommentResultData;
import com.qualeto.android.model.domain.SecretDetailResultData;
import com.qualeto.android.model.domain.SendCommnetResult;
import com.qualeto.android.model.domain.ShareAction;
import com.qualeto.android.model.domain.ShareType;
import com.qualeto.android.model.domain.Sort;
import com.qualeto.android.model.entity.Secret;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.util.AppConfigManager;
import com.qualeto.android.util.BottomPanFacade;
import com.qualeto.android.util.Constants;
import com.qualeto.android.util.ContextToast;
import com.qualeto.android.mimi.ui.EmoticonHelper;
import com.qualeto.android.util.Utils;
import com.qualeto.android.mimi.ui.widgets.secret.CommentsPinnedHeaderListView;
import com.qualeto.android.mimi.ui.widgets.chat.CountDownProgressBar;
import com.qualeto.android.mimi.ui.widgets.LoadingDialog;
import com.qualeto.mimi.model.domain.mobile.MobileCanNotCommentReason;
import com.qualeto.mimi.model.domain.mobile.MobileComment;
import com.qualeto.mimi.model.domain.mobile.MobileSecretChat;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import roboguice.inject.InjectView;

/**
 * Screen for one secret. onCreate must register the observer before it calls
 * feedManager.loadSecretDetail, because every later update arrives through that observer.
 */
public class SecretActivity extends TrackedRoboActivity implements View.OnClickListener {

    private static final Logger logger = LoggerFactory.getLogger(SecretActivity.class);

    /**
     * Intent extra keys. createIntent writes the id, source and scroll flags; the two
     * startActivityForResult overloads differ only in whether they also write the last comment
     * floor.
     */
    private static final String EXTRA_SECRET_ID = "secretId";
    private static final String EXTRA_SCROLL_TO_BOTTOM = "scrollToBottom";
    private static final String EXTRA_LAST_COMMENT_FLOOR = "lastCommentFloor";
    private static final String EXTRA_SECRET_SOURCE = "secretSource";

    /**
     * Result bits that addResultFlag ORs into the result Intent: READ=1, UPDATED=2, REMOVED=4,
     * BLOCKED=8, UNBLOCKED=16. A secret that was loaded and then liked returns 1|2 = 3.
     */
    public static final int FLAG_SECRET_READ = 1;
    public static final int FLAG_SECRET_UPDATED = FLAG_SECRET_READ << 1;
    public static final int FLAG_SECRET_REMOVED = FLAG_SECRET_READ << 2;
    public static final int FLAG_SECRET_BLOCKED = FLAG_SECRET_READ << 3;
    public static final int FLAG_SECRET_UNBLOCKED = FLAG_SECRET_READ << 4;

    @InjectView(R.id.container)
    private LinearLayout containerView;
    @InjectView(R.id.list_view)
    private CommentsPinnedHeaderListView listView;
    @InjectView(R.id.edit_box)
    private EditText editBox;
    @InjectView(R.id.add_emoticon)
    private ImageButton addEmoticonButton;
    @InjectView(R.id.send)
    private ImageButton send;
    @InjectView(R.id.share_timeline)
    private TextView timeLineBtn;
    @InjectView(R.id.loading)
    private RelativeLayout loadingLayout;
    @InjectView(R.id.reload)
    private ImageView reloadView;

    @Inject
    private InputMethodManager inputMethodManager;

    @Inject
    private DisplayMetrics displayMetrics;

    @Inject
    private UserService userService;

    @Inject
    private ContextToast contextToast;

    private FeedManager feedManager;
    /**
     * Only set when the screen is opened from a URI; otherwise it stays null and is passed as null
     * to every loadSecretDetail call.
     */
    private String openId;
    /**
     * Source name from the launching Intent. When it is non-empty, displaySecret uses it instead
     * of the source the server returns.
     */
    private String secretSource;
    /**
     * The single Secret instance shared by the observer callbacks, the menu handlers and
     * onDestroy. It is built as a placeholder from the id alone when FeedManager has no cached
     * copy.
     */
    private Secret secret;
    private SecretCommentListHeader listHeader;
    private CommentListAdapter commentListAdapter;

    private BottomPanFacade bottomPanFacade;

    private LoadingDialog sortDialog;

    private SubMenu submenu;
    private MenuItem subscribeMenuItem;
    private ShareDialogBuilder shareDialogBuilder;
    private Intent resultIntent;
    /**
     * Inflated lazily from a ViewStub the first time an auto-removing secret is displayed, then
     * reused.
     */
    private CountDownProgressBar countDownProgressBar;
    private CountDownProgressBar.CountdownCallback countdownCallback;
    private IdOperationTask blockCommentOperationTask;
    private Animation fadeInAnimation;
    private Animation fadeOutAnimation;
    /**
     * Per-guidance-type "already shown" flags read from private preferences, indexed by
     * Constants.GuidanceType.
     */
    private boolean[] maskGuidanceTypeShown;
    private View guidanceView;
    private IdOperationTask removeCommentTask;
    private SecretOperationTask secretOperationTask;
    /**
     * Read only from Intent extras, so a URI launch never scrolls to the bottom.
     */
    private boolean scrollToBottom;
    /**
     * Total item count at the most recent automatic next-page load. onScroll only fires another
     * load after the list has grown past it, so each growth triggers at most one load.
     */
    private int lastTotalItemCount;
    /**
     * Stays false until the first successful detail load, so scroll-driven paging cannot start
     * from the placeholder or start-event data.
     */
    private boolean onLoadFinished;
    /**
     * Set whenever a page result says more data follows; cleared on load errors, when a comment is
     * sent and when the bottom panel opens, so those scrolls do not trigger paging.
     */
    private boolean autoScrollToLoadMore;
    /**
     * True when the package checked in onCreate is installed. When it is false the
     * share-to-timeline button is never offered and the send button takes its place.
     */
    private boolean installedWX;
    private ShareControllerFactory shareFactory;
    private TextWatcher commentTextWatcher;

    /**
     * Keys of the item dialogs built in attachItemClick and clickOnResendComment; they only need
     * to be distinct.
     */
    private static final int COMMENT_ACTION_CONVERSATION = 1;
    private static final int COMMENT_ACTION_REMOVE = 2;
    private static final int COMMENT_ACTION_BLOCK = 3;
    private static final int COMMENT_ACTION_REPORT = 4;
    private static final int COMMENT_ACTION_RESEND = 5;

    private SecretObserver observer = new SecretObserver() {
        // Status code 1 is handled as "secret no longer exists": a toast, the REMOVED flag,
        // deletion from the local feed, and the screen closes. Any other failure only shows the
        // server message, or a generic load-failed text when the message is blank.
        private void handleError(Result result) {
            String msg = result.getErrMsg();
            if (result.getStatusCode() == 1) {
                if (StringUtils.isBlank(msg)) {
                    ContextToast.show(SecretActivity.this, R.string.toast_non_exist_secret, Toast.LENGTH_SHORT);
                } else {
                    ContextToast.show(SecretActivity.this, msg, Toast.LENGTH_SHORT);
                }
                addResultFlag(FLAG_SECRET_REMOVED);
                feedManager.removeSecretById(secret.getId());
                finish();
            } else {
                if (StringUtils.isNotBlank(msg)) {
                    contextToast.show(msg, Toast.LENGTH_SHORT);
                } else {
                    contextToast.show(getString(R.string.toast_load_failed), Toast.LENGTH_SHORT);
                }
            }
        }

        @Override
        protected void onLoadStart(Result result) {
            // Renders whatever data comes with the start event. isLoadingStart=true makes an empty
            // list show the loading hint rather than the empty hint.
            SecretDetailResultData data = (SecretDetailResultData) result.getData();
            displaySecret(data.getSecret());
            displayComments(data, true);
            appendLocalComments();
        }

        @Override
        protected void onLoadSuccess(Result result) {
            // Final detail result. It marks loading as finished so scroll paging is allowed,
            // rebuilds the bottom bar, may show the first-time guidance, and reports READ to the
            // caller.
            displayGlobalLoadingStatus(false);
            SecretDetailResultData data = (SecretDetailResultData) result.getData();
            onLoadFinished = true;
            displaySecret(data.getSecret());
            displayComments(data, false);
            appendLocalComments();
            updateBottomBar();
            showMaskGuidance();
            addResultFlag(FLAG_SECRET_READ);
        }

        @Override
        protected void onLoadError(Result result) {
            handleError(result);
            SecretDetailResultData data = (SecretDetailResultData) result.getData();
            // An absent result or an empty comment list both count as empty. This decides the
            // third loading-hint argument when a cached secret exists.
            boolean isEmpty = data == null || Utils.isEmpty(data.getComments());
            displayGlobalLoadingStatus(false);
            // With no cached secret there is nothing to show, so a reload button is offered that
            // turns the spinner back on and retries the full detail load.
            if (feedManager.querySecretById(secret.getId()) == null) {
                Utils.setVisibility(reloadView, View.VISIBLE);
                reloadView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        displayGlobalLoadingStatus(true);
                        feedManager.loadSecretDetail(secret, openId);
                    }
                });
            } else {
                listHeader.updateLoadingHint(false, false, !isEmpty);
            }
        }

        @Override
        protected void onLoadCommentSuccess(Result result) {
            SecretCommentResultData data = (SecretCommentResultData) result.getData();
            // 是否加载下一页数据
            boolean isAfter = data.getLoadType() == CommentListAdapter.CommentListLoadMoreItem.TYPE_LOAD_NEXT;
            Sort sort = secret.getSort();
            // For a next-page load, ASC reads hasNext and DESC reads hasPrev. Example: DESC with
            // data.hasPrev()=true means more older-in-display comments follow below.
            boolean hasMore = sort == Sort.ASC ? data.hasNext() : data.hasPrev();
            if (isAfter) {
                commentListAdapter.setHasNext(hasMore);
                secret.setHasNext(hasMore);
            } else {
                boolean hasPrev = sort == Sort.ASC ? data.hasPrev() : data.hasNext();
                commentListAdapter.setHasPrev(hasPrev);
                secret.setHasPrev(hasPrev);
            }
            // false means these comments are merged into the current list rather than replacing
            // it.
            commentListAdapter.setComments(data.getComments(), false);
            commentListAdapter.resetCommentLoadingStatus();

            if (!isAfter) {
                // Keeps the viewport fixed after rows are inserted above it. Example: first
                // visible 3 and 20 new rows gives 23; if no further previous page exists the
                // load-more row disappears, giving 22. The first child's top offset is kept as
                // well.
                int position = listView.getFirstVisiblePosition() + data.getIncreCount();
                if (!data.hasPrev()) {
                    // 如果无上文，则-1
                    position--;
                }
                listView.setSelectionFromTop(position, listView.getChildAt(0).getTop());
            }
            // Paging through scrolling continues only while this page says more comments follow.
            autoScrollToLoadMore = hasMore;
        }

        @Override
        protected void onLoadCommentError(Result result) {
            handleError(result);
            SecretCommentResultData data = (SecretCommentResultData) result.getData();
            // Switches the failed section's load-more row to its reload state so the user can tap
            // to retry; automatic paging stops until the next success.
            commentListAdapter.updateCommentSectionLoadingStatus(data.getLoadType(),
                    CommentListAdapter.CommentLoadStatus.RELOAD);
            autoScrollToLoadMore = false;
        }

        @Override
        protected void onLoadSortSuccess(Result result) {
            SecretCommentResultData data = (SecretCommentResultData) result.getData();
            // The results already belong to the new order, so sort is flipped only here on success
            // and persisted through updateSecret. clickOnSortComments merely requested the
            // opposite order.
            secret.setHasPrev(data.hasPrev());
            secret.setHasNext(data.hasNext());
            Sort sort = secret.getSort() == Sort.ASC ? Sort.DESC : Sort.ASC;
            secret.setSort(sort);
            feedManager.updateSecret(secret);
            // 第一次加载没有上一页
            commentListAdapter.setHasPrev(false);
            boolean hasMore = sort == Sort.DESC ? data.hasPrev() : data.hasNext();
            commentListAdapter.setHasNext(hasMore);
            commentListAdapter.setSort(sort);
            // true replaces the whole list, unlike the merge done for page loads.
            commentListAdapter.setComments(data.getComments(), true);
            commentListAdapter.resetCommentLoadingStatus();
            autoScrollToLoadMore = hasMore;
            dismissSortDialog();
            scrollListAfterSortSuccess();
        }

        @Override
        protected void onLoadSortError(Result result) {
            // The blocking sort dialog is closed on both success and error; without this the
            // screen would stay covered.
            dismissSortDialog();
            String msg = result.getErrMsg();
            if (StringUtils.isNotBlank(msg)) {
                contextToast.show(msg, Toast.LENGTH_SHORT);
            }
        }

        @Override
        protected void onSendCommentError(int errCode, String errMsg, SendCommnetResult result) {
            // Results for other secrets are ignored, since the observer can receive send results
            // for comments sent from another screen.
            if (StringUtils.equals(secret.getId(), result.getSecretId())) {
                // Known server codes 1–5 map to string resources. Unknown codes fall back to the
                // server message, then to a generic send-failed text.
                int errMsgResId = 0;
                switch (errCode) {
                case 1: {
                    errMsgResId = R.string.toast_can_not_comment_on_this_secret;
                    break;
                }
                case 2: {
                    errMsgResId = R.string.toast_comment_content_is_blank;
                    break;
                }
                case 3: {
                    errMsgResId = R.string.toast_comment_content_too_long;
                    break;
                }
                case 4: {
                    errMsgResId = R.string.toast_non_exist_secret;
                    break;
                }
                case 5: {
                    errMsgResId = R.string.toast_account_disabled;
                    break;
                }
                default:
                    break;
                }
                if (errMsgResId > 0) {
                    ContextToast.show(SecretActivity.this, errMsgResId, Toast.LENGTH_SHORT);
                } else if (StringUtils.isNotEmpty(errMsg)) {
                    ContextToast.show(SecretActivity.this, errMsg, Toast.LENGTH_SHORT);
                } else {
                    ContextToast.show(SecretActivity.this, R.string.toast_send_failed, Toast.LENGTH_SHORT);
                }
                // Code 3 (content too long) puts the text back in the edit box with the cursor at
                // the end and the keyboard open, and drops the pending local comment entirely.
                // Every other code keeps the comment in the list marked FAILED so it can be
                // resent.
                if (errCode == 3) {
                    // 将输入框内容重置为原来的内容
                    editBox.setText(result.getLocalComment().getContent());
                    editBox.setSelection(result.getLocalComment().getContent().length());
                    editBox.requestFocus();
                    inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                    commentListAdapter.removeLocalComment(result.getLocalComment());
                    feedManager.deleteLocalComment(secret.getId(), result.getLocalComment());
                } else {
                    if (errCode == 4) {
                        // 帖子不存在，需要将帖子从本地删除
                        feedManager.removeSecretById(secret.getId());
                        finish();
                    }
                    commentListAdapter.updateLocalCommentStatus(result.getLocalComment(),
                            LocalComment.CommentStatus.FAILED);
                }
            }
        }

        @Override
        protected void onSendCommentSuccess(SendCommnetResult result) {
            if (StringUtils.equals(secret.getId(), result.getSecretId())) {
                final MobileComment comment = result.getComment();
                // Increments the comment count locally instead of reloading it, then swaps the
                // pending local row for the server comment.
                secret.setCommentCounts(secret.getCommentCounts() + 1);
                commentListAdapter.updateLocalComment(comment, result.getLocalComment());
                listHeader.updateLoadingHint(false, false, false);
                listHeader.setCommentCount(secret);
                addResultFlag(FLAG_SECRET_UPDATED);
                // Auto-removing secrets are reloaded after a comment, so the refreshed remaining
                // time from the server goes through displaySecret.
                if (secret.isAutoRemove()) {
                    feedManager.loadSecretDetail(secret, openId);
                }
                EmoticonHelper.addRecentEmoticons(comment.getContent());
            }
        }
    };

    /**
     * Opens the screen for a result under Constants.RequestCode.SECRET_ACTIVITY; the caller reads
     * the FLAG_SECRET_* bits from the returned Intent.
     */
    public static void startActivityForResult(Activity activity, String secretId, String source, boolean scrollToBottom) {
        Intent intent = createIntent(activity, secretId, source, scrollToBottom);
        activity.startActivityForResult(intent, Constants.RequestCode.SECRET_ACTIVITY);
    }

    /**
     * Always scrolls to the bottom and also passes a floor. onCreate copies the floor onto the
     * Secret before loading, but displayComments gives scrollToBottom priority over the floor.
     */
    public static void startActivityForResult(Activity activity, String secretId, String source, int lastCommentFloor) {
        Intent intent = createIntent(activity, secretId, source, true);
        intent.putExtra(EXTRA_LAST_COMMENT_FLOOR, lastCommentFloor);
        activity.startActivityForResult(intent, Constants.RequestCode.SECRET_ACTIVITY);
    }

    /**
     * Builds the internal-launch Intent. A URI-launched Intent has none of these extras, and
     * onCreate parses query parameters instead.
     */
    public static Intent createIntent(Context context, String secretId, String source, boolean scrollToBottom) {
        Intent intent = new Intent(context, SecretActivity.class);
        intent.putExtra(EXTRA_SECRET_ID, secretId);
        intent.putExtra(EXTRA_SECRET_SOURCE, source);
        intent.putExtra(EXTRA_SCROLL_TO_BOTTOM, scrollToBottom);
        return intent;
    }

    /**
     * The load-more row carries its load type as the view tag; a view without a tag is ignored.
     */
    public void clickOnLoadComment(View view) {
        Integer loadType = (Integer) view.getTag();
        if (loadType != null) {
            loadComments(loadType);
            Utils.hideSoftKeyboard(inputMethodManager, editBox.getWindowToken());
        }
    }

    /**
     * Requests a page in the current sort order. The guard skips the request when the section has
     * no load-more row or a load is already running, which avoids duplicate requests from repeated
     * taps and scroll events.
     */
    private void loadComments(int loadType) {
        // 避免在LOADING状态时，再加载更多
        CommentListAdapter.CommentListLoadMoreItem loadMoreItem = commentListAdapter.getLoadMoreItemByType(loadType);
        if (loadMoreItem != null && loadMoreItem.getLoadStatus() != CommentListAdapter.CommentLoadStatus.LOADING) {
            commentListAdapter.setLoadingComments(loadType);
            if (loadType == CommentListAdapter.CommentListLoadMoreItem.TYPE_LOAD_NEXT) {
                autoScrollToLoadMore = true;
            }
            feedManager.loadComments(secret.getId(), loadType, secret.getSort());
        }
    }

    /**
     * 加载未发送成功的评论
     */
    private void appendLocalComments() {
        // Pending comments that were not sent are stored per secret in FeedManager. When there are
        // any, they are appended and the list jumps to its last row, where they appear.
        List<LocalComment> localComments = feedManager.getLocalCommentsBySecretId(secret.getId());
        if (!Utils.isEmpty(localComments)) {
            commentListAdapter.addLocalComments(feedManager.getLocalCommentsBySecretId(secret.getId()));
            listView.setSelectionFromTop(commentListAdapter.getCount() - 1, 0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // false is passed to checkAuthentication; an unauthenticated user is sent to the account
        // guidance screen, and nothing else in onCreate runs.
        if (!userService.checkAuthentication(false)) {
            ContextToast.show(this, R.string.toast_authentication_needed, Toast.LENGTH_SHORT);
            // 如果未登录，跳转至AccountGuidanceActivity
            AccountGuidanceActivity.start(this);
            finish();
            return;
        }
        setContentView(R.layout.activity_secret);
        feedManager = ManagerCenter.getInstance().getFeedManager();
        // 注册观察者
        feedManager.addObserver(observer);
        // A data URI means an outside launch. The secret id is mandatory there, while openId is
        // optional.
        Uri uri = getIntent().getData();
        String secretId;
        if (uri != null) {
            // 如果是外部启动，则解析uri
            secretId = uri.getQueryParameter("id");
            if (secretId == null) {
                // 如果id为空，则不允许进入
                logger.error("Get null secret id from intent data " + getIntent().getData());
                finish();
                return;
            }
            openId = uri.getQueryParameter("openId");
        } else {
            // 如果是内部启动，则读取intent中的内容
            try {
                // getExtras can be null, and unparcelling stale extras can throw. Only a
                // NullPointerException or those unmarshalling messages are treated as an expired
                // operation; any other RuntimeException is rethrown.
                Bundle bundle = getIntent().getExtras();
                secretId = bundle.getString(EXTRA_SECRET_ID);
                scrollToBottom = bundle.getBoolean(EXTRA_SCROLL_TO_BOTTOM);
            } catch (RuntimeException e) {
                // 只处理已知的异常类型，其他异常继续抛出
                String msg = e.getMessage();
                if (e instanceof NullPointerException
                        || (msg != null && ((msg.contains("Parcelable") && msg.contains("Serializable")) || msg
                                .contains("Unmarshalling unknown type code")))) {
                    ContextToast.show(this, R.string.toast_operation_expired, Toast.LENGTH_SHORT);
                    finish();
                    return;
                } else {
                    throw e;
                }
            }
        }
        secretSource = getIntent().getStringExtra(EXTRA_SECRET_SOURCE);
        // Cached secrets are shown at once without the full-screen spinner; otherwise a bare
        // Secret carrying only the id stands in until the detail load fills it.
        secret = feedManager.querySecretById(secretId);
        if (secret == null) {
            secret = new Secret(secretId);
            displayGlobalLoadingStatus(true);
        } else {
            displayGlobalLoadingStatus(false);
        }

        getTitleView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the title jumps to the top of the list, where the secret card header is.
                listView.setSelection(0);
            }
        });

        updateBottomBar();
        // Send stays disabled until the text watcher installed by updateBottomBar sees non-blank
        // text; editing stays off until the secret is known to be commentable.
        send.setEnabled(false);
        setEditEnabled(false);

        RelativeLayout header = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.secret_comment_list_header,
                null);
        // The header lays out the secret card using the full screen width.
        listHeader = new SecretCommentListHeader(header, displayMetrics.widthPixels);
        listHeader.display(secret);
        listView.addHeaderView(header);
        header.findViewById(R.id.card_secret).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the card toggles the header's foreground view with a fade animation,
                // ending either INVISIBLE or VISIBLE.
                View foreground = listHeader.getForegroundView();
                if (foreground.getVisibility() == View.VISIBLE) {
                    Utils.startAnimation(foreground, getFadeOutAnimation(), View.INVISIBLE);
                } else {
                    Utils.startAnimation(foreground, getFadeInAnimation(), View.VISIBLE);
                }
            }
        });

        commentListAdapter = new CommentListAdapter(this);
        // Seeds the adapter's load-more rows from paging state stored on the cached secret; a new
        // placeholder has whatever defaults Secret gives.
        commentListAdapter.setHasPrev(secret.hasPrev());
        commentListAdapter.setHasNext(secret.hasNext());
        listView.setAdapter(commentListAdapter);
        listView.setPinHeaders(true);
        listView.setOnCommentSectionHeaderClickListener(new CommentsPinnedHeaderListView.CommentSectionHeaderClickListener() {
            @Override
            public void onHeaderClick(View headerView) {
            }

            @Override
            public void onAuthorClick(View view) {
            }

            @Override
            public void onSortClick(View view) {
                clickOnSortComments(view);
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // When scrolling stops with the last adapter row in view, the next page is loaded.
                // This catches lists too short to make onScroll see growth.
                if (scrollState == SCROLL_STATE_IDLE) {
                    if (onLoadFinished && autoScrollToLoadMore && commentListAdapter.enableAutoLoadMore()
                            && listView.getLastVisiblePosition() >= commentListAdapter.getCount() - 1) {
                        loadComments(CommentListAdapter.CommentListLoadMoreItem.TYPE_LOAD_NEXT);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // On the first callback the baseline is the header count, so the first real
                // content growth can trigger a load. Example: 1 header, then totalItemCount 21
                // with the last visible position 20 loads the next page and records 21.
                if (lastTotalItemCount == 0) {
                    lastTotalItemCount = listView.getHeaderViewsCount();
                }
                if (onLoadFinished && autoScrollToLoadMore && commentListAdapter.enableAutoLoadMore()
                        && totalItemCount > lastTotalItemCount
                        && listView.getLastVisiblePosition() == totalItemCount - 1) {
                    lastTotalItemCount = totalItemCount;
                    loadComments(CommentListAdapter.CommentListLoadMoreItem.TYPE_LOAD_NEXT);
                }
            }
        });

        // 如果intent中带有floor，则更新secret的floor
        if (getIntent().getExtras() != null) {
            // Read with get() rather than getInt() so a missing extra gives null instead of 0;
            // only the int overload of startActivityForResult sets it.
            Integer floor = (Integer) getIntent().getExtras().get(EXTRA_LAST_COMMENT_FLOOR);
            if (floor != null) {
                secret.setFloor(floor);
            }
        }

        // Starts the detail load for the cached or placeholder secret; results arrive through the
        // observer.
        feedManager.loadSecretDetail(secret, openId);
        updateActionBarTitle();
        timeLineBtn.setOnClickListener(this);
        // Checks whether that package is available; if it is not, the send button is shown
        // permanently in place of the timeline share button.
        this.installedWX = Utils.isAvailable(this, "com.tencent.mm");
        if (!installedWX) {
            showSendButton(true);
        }

        bottomPanFacade = new BottomPanFacade(this, prefHelper, listView, editBox,
                new OnKeyboardVisibilityListener() {
                    @Override
                    public void onVisibilityChanged(boolean visible, int height) {
                        // The send button shows while the keyboard is up, while text is present,
                        // or while the bottom panel is open; otherwise the share button returns.
                        showSendButton(visible || editBox.getEditableText().toString().length() != 0
                                || bottomPanFacade.isBottomPanShown());
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        showSendButton(true);
                        scrollListAfterBottomPanShowing();
                    }
                }, null);
        containerView.addView(bottomPanFacade.getBottomPan());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Marks this secret as the one on screen while the activity is in the foreground; onPause
        // clears it.
        feedManager.setActiveSecretId(secret.getId());
    }

    @Override
    protected void onPause() {
        super.onPause();
        feedManager.setActiveSecretId(null);
    }

    /**
     * Send and the timeline share button share one slot; exactly one of them is visible.
     */
    private void showSendButton(boolean showSendButton) {
        Utils.setVisibility(send, showSendButton ? View.VISIBLE : View.GONE);
        Utils.setVisibility(timeLineBtn, showSendButton ? View.GONE : View.VISIBLE);
    }

    private void setEditEnabled(boolean enabled) {
        editBox.setEnabled(enabled);
        addEmoticonButton.setEnabled(enabled);
    }

    private void updateActionBarTitle() {
        // Auto-removing secrets show the remaining time as the title and drive a countdown bar;
        // other secrets show the app name.
        if (secret.isAutoRemove()) {
            setTitle(Utils.getSecretCountDownDesc(secret.getRemainTimeInMs()));
            updateCountDownView(secret.getTotalTimeInMs(), secret.getRemainTimeInMs());
        } else {
            setTitle(getString(R.string.app_name));
        }
    }

    private void updateCountDownView(Long totalTimeInMs, Long remainTimeInMs) {
        if (countDownProgressBar == null) {
            countDownProgressBar = (CountDownProgressBar) ((ViewStub) findViewById(R.id.count_down_progress_stub))
                    .inflate();
        }
        Utils.setVisibility(countDownProgressBar, View.VISIBLE);
        // The callback is created once. Each tick rewrites the title; at the end the bar hides and
        // the detail is reloaded, which brings the server's new state.
        if (countdownCallback == null) {
            countdownCallback = new CountDownProgressBar.CountdownCallback() {
                @Override
                public void onTick(long millisUntilFinished) {
                    setTitle(Utils.getSecretCountDownDesc(millisUntilFinished));
                }

                @Override
                public void onFinish(View countdownView) {
                    Utils.setVisibility(countDownProgressBar, View.GONE);
                    feedManager.loadSecretDetail(secret, openId);
                }
            };
            countDownProgressBar.setCountdownCallback(countdownCallback);
        }
        // Restarted on every call, so each detail refresh resyncs the bar with the server's total
        // and remaining times.
        countDownProgressBar.start(totalTimeInMs, remainTimeInMs);
    }

    private void attachItemClick(View view, int section, int position) {
        Object itemObj = commentListAdapter.getItem(section, position);
        if (itemObj instanceof MobileComment) {
            final MobileComment comment = (MobileComment) itemObj;
            // Pending local comments get no item dialog here; their actions go through
            // clickOnResendComment.
            if (comment == null || comment instanceof LocalComment) {
                // 对于未发送成功的LocalComment，采取的措施有发送此条评论或删除此条评论
                return;
            }
            // Dialog entries keyed by COMMENT_ACTION_* constants. Chat and remove depend on flags
            // on the comment; block/unblock is offered only to the secret's author for comments by
            // someone else; report is always present.
            SimpleArrayMap<Integer, Integer> items = new SimpleArrayMap<Integer, Integer>();
            if (comment.isAllowConversation()) {
                items.put(COMMENT_ACTION_CONVERSATION, R.string.comment_action_chat);
            }
            if (comment.isCanDelete()) {
                items.put(COMMENT_ACTION_REMOVE, R.string.comment_action_remove);
            }
            if (secret.isAuthor() && !comment.isSecretAuthor()) {
                items.put(COMMENT_ACTION_BLOCK,
                        comment.isBlocked() ? R.string.comment_action_unblock : R.string.comment_action_block);
            }
            items.put(COMMENT_ACTION_REPORT, R.string.comment_action_report);
            final ArrayAlertDialogBuilder builder = new ArrayAlertDialogBuilder(SecretActivity.this, displayMetrics,
                    eventManager);
            builder.setTitle(R.string.dialog_title_comment);
            builder.setItems(items, new ArrayAlertDialogBuilder.OnCustomClickListener() {
                @Override
                public void onClick(int key) {
                    switch (key) {
                    case COMMENT_ACTION_CONVERSATION: {
                        String secretId = secret.getId();
                        MobileSecretChat chat = new MobileSecretChat(null, secretId, secret.getContent(),
                                secret.getImageUrl(), secret.getSource(), false);
                        // Starts a chat about this secret with the commenter's scoped user id. The
                        // menu's chat action passes null here instead.
                        SingleChatActivity.startFrom(SecretActivity.this, chat, comment.getScopedUser().getId());
                        break;
                    }
                    case COMMENT_ACTION_REMOVE: {
                        showRemoveAlertDialog(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Deletion needs confirmation first. On success the row is
                                // removed, the count is recomputed from the adapter instead of
                                // decremented, and the caller is told the secret changed.
                                getRemoveCommentTask().execute("comment/remove", comment.getId(),
                                        new HttpAsyncTaskCallback() {
                                            @Override
                                            public void onSuccess() {
                                                commentListAdapter.remove(comment);
                                                listHeader.updateLoadingHint(false, commentListAdapter.isCommentEmpty(),
                                                        false);
                                                secret.setCommentCounts(commentListAdapter.getCommentsCount());
                                                listHeader.setCommentCount(secret);
                                                addResultFlag(FLAG_SECRET_UPDATED);
                                            }
                                        });
                            }
                        });
                        break;
                    }
                    case COMMENT_ACTION_BLOCK: {
                        blockComment(comment);
                        break;
                    }
                    case COMMENT_ACTION_REPORT: {
                        report("comment/report", "cid", comment.getId());
                        break;
                    }
                    }
                }
            });
            // Showing a dialog on a finishing activity would fail, so the dialog is skipped.
            if (!isFinishing()) {
                builder.show();
            }
        }
    }

    private void updateBottomBar() {
        // Commentable secrets get editing, a single text watcher (guarded by null so repeated
        // calls do not stack listeners) and the saved draft. Non-commentable ones get a hint
        // explaining why.
        if (secret.canComment()) {
            setEditEnabled(true);
            if (commentTextWatcher == null) {
            commentTextWatcher = new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    send.setEnabled(StringUtils.isNotBlank(s.toString()));
                }
            };
            editBox.addTextChangedListener(commentTextWatcher);
            }
            editBox.setHint(R.string.anonymous_comment);

            ManagerCenter.getInstance().getDraftManager().loadCommentDraft(secret.getId(),
                    new DraftManager.LoadDraftCallback() {
                @Override
                public void onLoadDraftSuccess(String id, String content) {
                    if (content != null) {
                        // Any non-null saved draft, even empty, is restored and switches the
                        // bottom bar to the send button.
                        editBox.setText(content);
                        showSendButton(true);
                    }
                }
            });
        } else {
            setEditEnabled(false);
            // Only a block by the secret's author gets its own hint; every other reason, including
            // null, uses the not-in-circle text.
            if (secret.getCanNotCommentReason() != null
                    && secret.getCanNotCommentReason() == MobileCanNotCommentReason.BLOCKED_BY_SECRET_AUTHOR) {
                editBox.setHint(R.string.comment_forbidden_by_author);
            } else {
                editBox.setHint(R.string.comment_forbidden_not_in_circle);
            }
        }
    }

    private void updateMenuItems() {
        // The menu may not be created yet; onCreateOptionsMenu calls this again once
        // subscribeMenuItem exists.
        if (subscribeMenuItem != null) {
            subscribeMenuItem.setTitle(secret.isSubscribed() ? R.string.menu_unsubscribe : R.string.menu_subscribe);
            // The chat item is removed rather than hidden. Once removed it cannot come back,
            // because a later call cannot re-add it.
            if (!secret.isAllowConversation()) {
                // 不允许对话时移除聊天菜单
                submenu.removeItem(R.id.action_chat);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.secret_activity_actions, menu);
        // Keeps references to the subscribe item and the overflow submenu so updateMenuItems can
        // change them after later state changes.
        subscribeMenuItem = menu.findItem(R.id.action_subscribe);
        MenuItem moreMenuItem = menu.findItem(R.id.action_more);
        submenu = moreMenuItem.getSubMenu();
        updateMenuItems();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onHomePressed() {
        // Launches the navigation screen first when this is the last live activity, so pressing
        // home does not leave the app empty.
        checkLastAliveActivity();
        super.onHomePressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
        case R.id.action_chat: {
            String secretId = secret.getId();
            MobileSecretChat chat = new MobileSecretChat(null, secretId, secret.getContent(), secret.getImageUrl(),
                    secret.getSource(), false);
            SingleChatActivity.startFrom(this, chat, null);
            break;
        }
        case R.id.action_share:
            getShareDialogBuilder().show(secret);
            break;
        case R.id.action_subscribe: {
            // The operation is chosen from the current subscription state; the flag itself is
            // flipped only on success in operationSecret.
            SecretOperationTask.SecretOperationType opType = secret.isSubscribed()
                    ? SecretOperationTask.SecretOperationType.UNSUBSCRIBE
                    : SecretOperationTask.SecretOperationType.SUBSCRIBE;
            operationSecret(opType);
            break;
        }
        case R.id.action_remove:
            removeSecret();
            break;
        case R.id.action_report_block:
            reportOrBlock();
            break;
        default:
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Both fade animations are loaded once and reused by the header card, the guidance overlay and
     * its close action.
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

    private void reportOrBlock() {
        AlertDialogBuilder builder = new AlertDialogBuilder(this, displayMetrics, eventManager);
        builder.setTitle(R.string.menu_report_block);
        // The item array depends on block state, but index 0 is always report and any other index
        // goes to block(), which handles both directions.
        builder.setItems(secret.isBlocked() ? R.array.report_unblock_items : R.array.report_block_items,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            report("secret/report", "sid", secret.getId());
                        } else {
                            block();
                        }
                    }
                });
        builder.show();
    }

    private void block() {
        // Unblocking runs at once; blocking asks for confirmation, because success removes the
        // secret and closes the screen.
        if (secret.isBlocked()) {
            operationSecret(SecretOperationTask.SecretOperationType.UNBLOCK);
        } else {
            AlertDialogBuilder builder = new AlertDialogBuilder(this, displayMetrics, eventManager);
            builder.setTitle(R.string.block_dialog_title);
            builder.setMessage(R.string.block_dialog_message);
            builder.setNegativeButton(R.string.cancel, null);
            builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    operationSecret(SecretOperationTask.SecretOperationType.BLOCK);
                }
            });
            builder.show();
        }
    }

    private void showRemoveAlertDialog(DialogInterface.OnClickListener onClickListener) {
        AlertDialogBuilder builder = new AlertDialogBuilder(this, displayMetrics, eventManager);
        builder.setMessage(R.string.remove_dialog_message);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.confirm, onClickListener);
        builder.show();
    }

    /**
     * The task is created lazily and reused. The path is chosen from the comment's current state,
     * and the local flag flips only after the server succeeds.
     */
    private void blockComment(final MobileComment comment) {
        if (blockCommentOperationTask == null) {
            blockCommentOperationTask = new IdOperationTask(this, "cid");
        }
        String path = comment.isBlocked() ? "comment/unblock" : "comment/block";
        blockCommentOperationTask.execute(path, comment.getId(), new HttpAsyncTaskCallback() {
            @Override
            public void onSuccess() {
                comment.setBlocked(!comment.isBlocked());
                commentListAdapter.updateCommentBlocked(comment);
            }
        });
    }

    private void report(String path, String idName, String reportId) {
        // Comment and secret reports both use the SECRET violation category; they differ only in
        // path and id parameter name.
        new ReportDialogBuilder(this, displayMetrics, eventManager).show(path, idName, reportId,
                ReportDialogBuilder.Violation.SECRET);
    }

    private void removeSecret() {
        showRemoveAlertDialog(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                operationSecret(SecretOperationTask.SecretOperationType.REMOVE);
            }
        });
    }

    /**
     * All secret operations share one lazily created task. Each success handler applies the
     * matching local change: REMOVE and BLOCK delete the secret locally and close the screen,
     * SUBSCRIBE/UNSUBSCRIBE flip the flag and rebuild the menu, UNBLOCK only clears the block.
     */
    private void operationSecret(final SecretOperationTask.SecretOperationType type) {
        if (secretOperationTask == null) {
            secretOperationTask = new SecretOperationTask(this);
        }
        switch (type) {
        case REMOVE: {
            secretOperationTask.execute(type.path(), secret.getId(), new HttpAsyncTaskCallback() {
                @Override
                public void onSuccess() {
                    ContextToast.show(SecretActivity.this, type.toastResId(), Toast.LENGTH_SHORT);
                    addResultFlag(FLAG_SECRET_REMOVED);
                    feedManager.removeSecretById(secret.getId());
                    finish();
                }
            });
            break;
        }
        case SUBSCRIBE:
        case UNSUBSCRIBE: {
            secretOperationTask.execute(type.path(), secret.getId(), new HttpAsyncTaskCallback() {
                @Override
                public void onSuccess() {
                    contextToast.show(type.toastResId(), Toast.LENGTH_SHORT);
                    secret.setSubscribed(!secret.isSubscribed());
                    // The menu is rebuilt so onCreateOptionsMenu and updateMenuItems relabel the
                    // subscribe item.
                    invalidateOptionsMenu();
                    addResultFlag(FLAG_SECRET_UPDATED);
                }
            });
            break;
        }
        case BLOCK: {
            secretOperationTask.execute(type.path(), secret.getId(), new HttpAsyncTaskCallback() {
                @Override
                public void onSuccess() {
                    ContextToast.show(SecretActivity.this, type.toastResId(), Toast.LENGTH_SHORT);
                    addResultFlag(FLAG_SECRET_BLOCKED);
                    secret.setBlocked(true);
                    feedManager.removeSecretById(secret.getId());
                    finish();
                }
            });
            break;
        }
        case UNBLOCK: {
            secretOperationTask.execute(type.path(), secret.getId(), new HttpAsyncTaskCallback() {
                @Override
                public void onSuccess() {
                    contextToast.show(type.toastResId(), Toast.LENGTH_SHORT);
                    addResultFlag(FLAG_SECRET_UNBLOCKED);
                    secret.setBlocked(false);
                }
            });
            break;
        }
        default:
            break;
        }
    }

    private ShareDialogBuilder getShareDialogBuilder() {
        if (shareDialogBuilder == null) {
            shareDialogBuilder = new ShareDialogBuilder(this, displayMetrics, eventManager);
        }
        return shareDialogBuilder;
    }

    /**
     * The first call creates the result Intent, puts the secret in it and sets RESULT_OK. Later
     * calls only OR in more flags, so bits add up and are never cleared.
     */
    private void addResultFlag(int flags) {
        if (resultIntent == null) {
            resultIntent = new Intent();
            resultIntent.putExtra("secret", secret);
            setResult(RESULT_OK, resultIntent);
        }
        resultIntent.addFlags(flags);
    }

    public void clickOnLikeSecret(View view) {
        // The header and menu are redrawn only when FeedManager reports that the like state
        // changed.
        if (feedManager.reverseLikeSecretState(secret)) {
            listHeader.display(secret);
            updateMenuItems();
            addResultFlag(FLAG_SECRET_UPDATED);
        }
    }

    @Override
    protected void onDestroy() {
        // secret is still null when onCreate returned early, so this null check and the ones below
        // keep onDestroy from failing in that case.
        if (secret != null) {
            // 保存评论草稿于本地
            ManagerCenter.getInstance().getDraftManager().saveCommentDraft(secret.getId(), editBox.getText().toString());
        }
        // 移除观察者
        if (feedManager != null) {
            feedManager.deleteObserver(observer);
        }
        if (commentListAdapter != null) {
            // Resets the loading rows before the comments are saved, so no section is stored in
            // the middle of a load.
            commentListAdapter.resetCommentLoadingStatus();
            if (!Utils.isEmpty(commentListAdapter.getAllComments())) {
                // Converts the last visible list position into an adapter position by removing the
                // header rows. Its floor is stored on the secret and with the cached comments, so
                // the next visit can restore the same spot.
                int position = listView.getLastVisiblePosition() - listView.getHeaderViewsCount();
                int floor = commentListAdapter.getRecordFloor(position);
                secret.setFloor(floor);
                feedManager.updateSecret(secret);
                feedManager.saveComments(secret.getId(), floor, secret.getSort());
            }
        }
        super.onDestroy();
    }

    private void sendComment(LocalComment localComment) {
        // The row shows SENDING before the request; the observer later replaces it with the server
        // comment or marks it FAILED.
        commentListAdapter.updateLocalCommentStatus(localComment, LocalComment.CommentStatus.SENDING);
        feedManager.sendComment(secret.getId(), localComment);
    }

    public void clickOnSend(View view) {
        Utils.hideSoftKeyboard(inputMethodManager, editBox.getWindowToken());
        String content = editBox.getText().toString();
        // The first time the trimmed text is "m" (ignoring case), an explanation dialog is shown
        // instead of sending, and the preference is cleared so later "m" comments send normally.
        // The text stays in the box.
        if (StringUtils.equalsIgnoreCase(content.trim(), "m")
                && prefHelper.getPrivate(boolean.class, "first_m_comment_prompt", true)) {
            prefHelper.savePrivate(false, "first_m_comment_prompt");
            final AlertDialogBuilder builder = new AlertDialogBuilder(this, displayMetrics, eventManager);
            builder.setMessage(R.string.dialog_content_m_comment_prompt);
            builder.setNegativeButton(R.string.default_negative_button_text_only, null);
            builder.show();
        } else {
            final LocalComment localComment = new LocalComment(content);
            commentListAdapter.addLocalComment(localComment);
            // If the list holds no comments, the hint is cleared and the section map rebuilt so
            // the new row gets a section; otherwise auto paging is paused so the added row does
            // not trigger a next-page load.
            if (Utils.isEmpty(commentListAdapter.getAllComments())) {
                listHeader.updateLoadingHint(false, false, false);
                commentListAdapter.updateSectionMap();
            } else {
                autoScrollToLoadMore = false;
            }
            // The box is cleared before sending, so on a too-long error the observer puts the
            // content back from the local comment.
            editBox.setText(null);
            sendComment(localComment);
        }
    }

    public void clickOnEmoticonBottomPan(View view) {
        bottomPanFacade.clickOnEmoticonBottomPan(view);
    }

    public void clickOnEmoticonItem(View view) {
        EmoticonHelper.clickOnEmoticonItem(editBox, view);
    }

    public void clickOnDeleteEmoticonItem(View view) {
        EmoticonHelper.clickOnDeleteEmoticonItem(editBox, view);
    }

    public void clickOnLikeComment(View view) {
        // The comment is taken from the view tag; the row is redrawn only if FeedManager changed
        // the like state.
        final MobileComment comment = (MobileComment) view.getTag();
        if (feedManager.reverseLikeCommentState(secret.getId(), comment)) {
            commentListAdapter.updateCommentLiked(comment);
        }
    }

    public void clickOnResendComment(View view) {
        final LocalComment localComment = (LocalComment) view.getTag();
        SimpleArrayMap<Integer, Integer> items = new SimpleArrayMap<Integer, Integer>();
        items.put(COMMENT_ACTION_RESEND, R.string.comment_action_resend);
        items.put(COMMENT_ACTION_REMOVE, R.string.comment_action_remove);
        final ArrayAlertDialogBuilder builder = new ArrayAlertDialogBuilder(this, displayMetrics, eventManager);
        builder.setTitle(R.string.dialog_title_comment);
        builder.setItems(items, new ArrayAlertDialogBuilder.OnCustomClickListener() {
            @Override
            public void onClick(int key) {
                switch (key) {
                case COMMENT_ACTION_RESEND: {
                    sendComment(localComment);
                    break;
                }
                case COMMENT_ACTION_REMOVE: {
                    // Removing a pending comment drops it from the list and from FeedManager's
                    // stored local comments, so it does not reappear on the next load.
                    commentListAdapter.removeLocalComment(localComment);
                    feedManager.deleteLocalComment(secret.getId(), localComment);
                    break;
                }
                default:
                    break;
                }
            }
        });
        if (!isFinishing()) {
            builder.show();
        }
    }

    public void clickOnCloseGuidance(View v) {
        Utils.startAnimation(guidanceView, getFadeOutAnimation(), View.GONE);
    }

    public void clickOnReload(View view) {
        feedManager.loadSecretDetail(secret, openId);
    }

    public void clickOnSortComments(View view) {
        showSortDialog();
        // Requests the opposite order; secret's sort changes only when onLoadSortSuccess runs, and
        // the dialog cannot be cancelled until then.
        Sort sort = secret.getSort() == Sort.ASC ? Sort.DESC : Sort.ASC;
        feedManager.loadCommentsBySort(secret.getId(), sort);
    }

    private void showSortDialog() {
        if (sortDialog == null) {
            sortDialog = new LoadingDialog(this);
            // The dialog cannot be dismissed by back or by touching outside, so no second sort
            // starts while one is pending.
            sortDialog.setCancelable(false);
            sortDialog.setCanceledOnTouchOutside(false);
        }
        sortDialog.show();
    }

    private void dismissSortDialog() {
        if (sortDialog != null) {
            sortDialog.dismiss();
        }
    }

    private IdOperationTask getRemoveCommentTask() {
        if (removeCommentTask == null) {
            removeCommentTask = new IdOperationTask(this, "cid");
        }
        return removeCommentTask;
    }

    @Override
    public void onBackPressed() {
        // Back first closes a visible guidance overlay; only a second press leaves the screen.
        if (guidanceView != null && guidanceView.getVisibility() == View.VISIBLE) {
            clickOnCloseGuidance(null);
        } else {
            checkLastAliveActivity();
            super.onBackPressed();
        }
    }

    private void displaySecret(Secret comingSecret) {
        // Taken before the fields are overwritten so a change in comment permission can be
        // detected afterwards.
        boolean preCanComment = secret.canComment();
        secret.setContent(comingSecret.getContent());
        secret.setImageUrl(comingSecret.getImageUrl());
        // A non-empty source from the launching Intent takes priority over the server's value.
        secret.setSource(!StringUtils.isEmpty(secretSource) ? secretSource : comingSecret.getSource());
        secret.setCanComment(comingSecret.canComment());
        secret.setAllowConversation(comingSecret.isAllowConversation());
        secret.setCanNotCommentReason(comingSecret.getCanNotCommentReason());
        // Remaining time alone counts as a change only for auto-removing secrets and only if it
        // differs by more than 60,000 ms. Example: 300,000 vs 230,000 ms differ by 70,000, so
        // UPDATED is reported; 300,000 vs 280,000 is not.
        boolean refreshRemainTimeInMs = secret.isAutoRemove()
                && Math.abs(secret.getRemainTimeInMs() - comingSecret.getRemainTimeInMs()) > 60 * 1000;
        if (comingSecret.getCommentCounts() != secret.getCommentCounts()
                || comingSecret.getLikedCounts() != secret.getLikedCounts()
                || comingSecret.isLikedByCurUser() != secret.isLikedByCurUser()
                || comingSecret.isSubscribed() != secret.isSubscribed()
                || comingSecret.getTotalTimeInMs() != secret.getTotalTimeInMs() || refreshRemainTimeInMs) {
            secret.setCommentCounts(comingSecret.getCommentCounts());
            secret.setLikedCounts(comingSecret.getLikedCounts());
            secret.setLikedByCurUser(comingSecret.isLikedByCurUser());
            secret.setSubscribed(comingSecret.isSubscribed());
            secret.setTotalTimeInMs(comingSecret.getTotalTimeInMs());
            addResultFlag(FLAG_SECRET_UPDATED);
        }
        // Remaining time is always stored, even when the difference was too small to report as an
        // update.
        secret.setRemainTimeInMs(comingSecret.getRemainTimeInMs());

        // 判断状态是否发生改变，如果改变，则更新bottom bar status
        if (secret.canComment() != preCanComment) {
            // updateBottomBar is rerun only when permission flipped, since it loads the draft and
            // changes the hint; otherwise just the enabled state is refreshed.
            updateBottomBar();
        } else {
            setEditEnabled(secret.canComment());
        }

        updateActionBarTitle();
        listHeader.display(secret);
        updateMenuItems();
    }

    private void displayComments(SecretDetailResultData data, boolean isLoadingStart) {
        // The server's prev/next refer to its own order; with DESC they are swapped so that "next"
        // always means further down the list on screen.
        if (secret.getSort() == Sort.DESC) {
            // 如果排序为DESC，则需要反转hasPrev和hasNext
            boolean hasPrev = data.hasPrev();
            data.setHasPrev(data.hasNext());
            data.setHasNext(hasPrev);
        }
        boolean hasPrev = data.hasPrev();
        // An empty comment list never offers a next page, whatever the server says.
        boolean hasNext = !Utils.isEmpty(data.getComments()) && data.hasNext();
        secret.setHasPrev(hasPrev);
        secret.setHasNext(hasNext);
        commentListAdapter.set(data.getHotComments(), data.getComments(), hasPrev, hasNext, secret.getSort());
        boolean isEmpty = commentListAdapter.isCommentEmpty();
        // First argument shows the loading hint (start event with no comments), second shows the
        // empty hint (final result with no comments), third is always false here.
        listHeader.updateLoadingHint(isLoadingStart && isEmpty, !isLoadingStart && isEmpty, false);
        autoScrollToLoadMore = data.hasNext();
        // 需要时跳转至评论列表页的底部
        if (scrollToBottom && !isEmpty) {
            listView.setSelection(listView.getCount());
            // 再加载更多一页
            if (!isLoadingStart && data.hasNext()) {
                loadComments(CommentListAdapter.CommentListLoadMoreItem.TYPE_LOAD_NEXT);
            }
        } else if (secret.getFloor() != 0) {
            // Restores the position from the saved floor, offset by the pinned section header
            // height so the row is not hidden under it.
            int position = getRecordFloorPosition(secret.getFloor());
            listView.setSelectionFromTop(position,
                    getResources().getDimensionPixelSize(R.dimen.comment_section_header_height));
        }
    }

    /**
     * Scans from the end for the last comment at or before the floor in ASC order (at or after it
     * in DESC). Example, ASC floors 1–10 and floor 7: i=6. Non-comment rows (count − size) and
     * list headers are then added. Returns -1 if no comment qualifies.
     */
    private int getRecordFloorPosition(int floor) {
        List<MobileComment> comments = commentListAdapter.getAllComments();
        int size = comments.size();
        int position = -1;
        for (int i = size - 1; i >= 0; i--) {
            boolean reached;
            if (secret.getSort() == Sort.ASC) {
                reached = comments.get(i).getFloor() <= floor;
            } else {
                reached = comments.get(i).getFloor() >= floor;
            }
            if (reached) {
                position = i + (commentListAdapter.getCount() - size) + listView.getHeaderViewsCount();
                break;
            }
        }
        return position;
    }

    private void showMaskGuidance() {
        // Defaults to all false when the preference is missing, so the comment guidance is shown
        // once, on the first successful load.
        maskGuidanceTypeShown = prefHelper.getPrivate(boolean[].class, "mask_guidance", new boolean[Constants.GuidanceType.COUNT]);
        if (!maskGuidanceTypeShown[Constants.GuidanceType.COMMENT]) {
            // Delayed by 500 ms so the list has laid out its rows before the avatar position is
            // measured.
            listView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) {
                        // getChildAt counts from the first visible row, so this picks the child
                        // one past the header count.
                        View firstItemView = listView.getChildAt(listView.getHeaderViewsCount() + 1);
                        if (firstItemView != null) {
                            ImageView avatarView = (ImageView) firstItemView.findViewById(R.id.avatar);
                            if (avatarView != null) {
                                Point location = Utils.getLocationOnScreen(avatarView);
                                int leftMargin = location.x;
                                // Distance from the avatar's bottom edge to the screen bottom.
                                // Example: screen 1920, avatar top 600, height 120 gives 1200. On
                                // smart-bar devices the action bar height is subtracted as well.
                                int bottomMargin = displayMetrics.heightPixels - location.y - avatarView.getHeight();
                                if (Utils.hasSmartBar()) {
                                    bottomMargin -= getActionBar().getHeight();
                                }
                                ViewStub viewStub = (ViewStub) findViewById(R.id.guidance_stub);
                                // The stub is gone after its first inflate, so a repeated run
                                // shows nothing rather than a second overlay.
                                if (viewStub != null) {
                                    guidanceView = viewStub.inflate();
                                    RelativeLayout indicatorView = (RelativeLayout) guidanceView
                                            .findViewById(R.id.indicator);
                                    FrameLayout indicatorContentView = (FrameLayout) indicatorView
                                            .findViewById(R.id.indicator_content);
                                    ViewGroup.LayoutParams params = avatarView.getLayoutParams();
                                    ImageView guidanceAvatarView = new ImageView(SecretActivity.this);
                                    guidanceAvatarView.setLayoutParams(new FrameLayout.LayoutParams(params.width,
                                            params.height));
                                    // Maps the chosen child back to an adapter position so the
                                    // overlay shows that commenter's avatar at the measured spot.
                                    int position = listView.getPositionForView(firstItemView)
                                            - listView.getHeaderViewsCount();
                                    MobileComment comment = (MobileComment) commentListAdapter.getItem(position);
                                    ImageLoader.getInstance().displayImage(comment.getScopedUser().getAvatar(),
                                            guidanceAvatarView, Utils.getAvatarDisplayImageOptions(getResources()
                                                    .getDimensionPixelOffset(R.dimen.comment_item_avatar_size)));
                                    indicatorContentView.addView(guidanceAvatarView);
                                    RelativeLayout.LayoutParams indicatorParams = (RelativeLayout.LayoutParams) indicatorView
                                            .getLayoutParams();
                                    indicatorParams.leftMargin = leftMargin;
                                    indicatorParams.bottomMargin = bottomMargin;

                                    ((TextView) guidanceView.findViewById(R.id.content)).setText(R.string.guidance_avatar);
                                    Utils.startAnimation(guidanceView, getFadeInAnimation(), View.VISIBLE);
                                    // The flag is saved only after the overlay is shown; if any
                                    // lookup above fails, the guidance is tried again on a later
                                    // load.
                                    maskGuidanceTypeShown[Constants.GuidanceType.COMMENT] = true;
                                    prefHelper.savePrivate(maskGuidanceTypeShown, "mask_guidance");
                                }
                            }
                        }
                    }
                }
            }, 500);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.share_timeline) {
            // Records an analytics event before sharing.
            MobclickAgent.onEvent(this, "secret_share_timeline", "");
            // The share link is built from the configured prefix plus the secret id once the
            // config module is available; null content is sent as an empty string.
            AppConfigManager.getInstance(this).asyncGetConfigModule(new AppConfigManager.ConfigCallback() {
                @Override
                public void onFinish(AppConfigModule cacheConfigModule) {
                    ShareAction action = ShareAction.WEIXIN_TIMELINE;
                    BaseShareOutsideController controller = (BaseShareOutsideController) getShareFactory()
                            .getControllerByType(action);
                    controller.share(ShareType.SECRET, action, cacheConfigModule.getSecretSharePrefix() + secret.getId(),
                            secret.getContent() == null ? "" : secret.getContent(), secret, null);
                }
            });
        }
    }

    public void clickOnCommentListItem(View view) {
        // A tapped link inside the comment text sets this tag. It is cleared and the click stops
        // there, so the item dialog does not open as well.
        Object linkClick = view.getTag(R.id.linkify_text_click);
        if (linkClick != null) {
            // 将linkcilick强制设回null
            view.setTag(R.id.linkify_text_click, null);
        } else {
            // The row stores its section and position as tags; attachItemClick uses both to find
            // the item.
            int position = (Integer) view.getTag(R.id.secret_comment_list_position);
            int section = (Integer) view.getTag(R.id.secret_comment_list_section);
            attachItemClick(view, section, position);
        }
    }

    private ShareControllerFactory getShareFactory() {
        if (shareFactory == null) {
            shareFactory = new ShareControllerFactory(this);
        }
        return shareFactory;
    }

    /**
     * 显示或隐藏整个页面loading状态
     */
    private void displayGlobalLoadingStatus(boolean show) {
        // The reload button is hidden in both states; onLoadError shows it afterwards when there
        // is nothing cached.
        if (show) {
            Utils.setVisibility(loadingLayout, View.VISIBLE);
            Utils.setVisibility(reloadView, View.GONE);
        } else {
            Utils.setVisibility(loadingLayout, View.GONE);
            Utils.setVisibility(reloadView, View.GONE);
        }
    }

    private void checkLastAliveActivity() {
        // Only when this is the last live activity and it was not started for a result does the
        // navigation screen open, so the app does not close to nothing.
        if (activityService.isLastAlive() && getCallingActivity() == null) {
            NavigationActivity.startFrom(this, NavigationActivity.LOAD_DATA_TYPE_DEFAULT);
        }
    }

    /**
     * Targets the first regular comment row: just after the headers when there are no hot
     * comments, otherwise after the hot comments plus one more row. It only scrolls up, and only
     * when that row is above the viewport.
     */
    private void scrollListAfterSortSuccess() {
        int hotCommentsCount = commentListAdapter.getHotCommentsCount();
        int position;
        if (hotCommentsCount == 0) {
            position = listView.getHeaderViewsCount();
        } else {
            position = listView.getHeaderViewsCount() + hotCommentsCount + 1;
        }
        if (position < listView.getFirstVisiblePosition()) {
            listView.setSelection(position);
        }
    }

    /**
     * 显示表情面板或者软键盘之后，将列表的展现区域移到底部
     */
    private void scrollListAfterBottomPanShowing() {
        // Pauses scroll paging, because the jump below would otherwise look like the user reaching
        // the end.
        autoScrollToLoadMore = false;
        // New comments sit at the end in ASC order and at the top of the regular section in DESC
        // order, so the list moves to where the user's comment will appear.
        if (secret.getSort() == Sort.ASC) {
            listView.setSelection(listView.getCount());
        } else {
            int hotCommentsCount = commentListAdapter.getHotCommentsCount();
            if (hotCommentsCount == 0) {
                listView.setSelection(listView.getHeaderViewsCount());
            } else {
                listView.setSelection(listView.getHeaderViewsCount() + hotCommentsCount + 1);
            }
        }
    }

}
