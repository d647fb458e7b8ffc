/*
 * Shows one root comment with its replies beneath the header of the secret it belongs to, and lets
 * the user reply, like, dislike, delete, block, report or start a chat from a reply. onCreate
 * looks the secret up in the app's secret cache, wires the input bar and emoticon/identity panel,
 * and asks CommentApi for the comment detail. Results arrive on the event bus through the onEvent
 * overloads, which update the shared fields comment, scopedUser and secret and rebind
 * SecretCommentView. The EditText tag holds the comment being replied to: showReplyHint sets it
 * and the send button reads it. On destroy the replies are trimmed to five and written back to
 * both comment caches.
 */
package com.qualeto.android.mimi.ui.activities.secret;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.util.SimpleArrayMap;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.api.CommentApi;
import com.qualeto.android.mimi.api.HandlerRegistry;
import com.qualeto.android.mimi.api.SecretFeedHandler2;
import com.qualeto.android.mimi.models.entities.ScopedUser;
import com.qualeto.android.mimi.models.entities.chat.SecretSingleChat;
import com.qualeto.android.mimi.models.entities.profile.NamedUser;
import com.qualeto.android.mimi.models.entities.profile.UserPrivilege;
import com.qualeto.android.mimi.models.entities.profile.UserProfile;
import com.qualeto.android.mimi.models.entities.secret.CanCommentReason;
import com.qualeto.android.mimi.models.entities.secret.Comment;
import com.qualeto.android.mimi.models.entities.secret.FeedType;
import com.qualeto.android.mimi.models.entities.secret.Secret;
import com.qualeto.android.mimi.models.cache.ObservableCache;
import com.qualeto.android.mimi.models.request.MemberRole;
import com.qualeto.android.mimi.models.result.CommentPairResult;
import com.qualeto.android.mimi.models.result.CommentResult;
import com.qualeto.android.mimi.models.result.CommentStateResult;
import com.qualeto.android.mimi.models.result.SecretCommentResult;
import com.qualeto.android.mimi.task.OrgValidationRequest;
import com.qualeto.android.mimi.ui.EmoticonHelper;
import com.qualeto.android.mimi.ui.EventBus;
import com.qualeto.android.mimi.ui.OnStatusChangeListener;
import com.qualeto.android.mimi.ui.activities.BaseMimiActivity;
import com.qualeto.android.mimi.ui.activities.chat.SingleChatActivity;
import com.qualeto.android.mimi.ui.activities.setting.SetUserInfoActivity;
import com.qualeto.android.mimi.ui.activities.webview.WebViewActivity;
import com.qualeto.android.mimi.ui.widgets.CommentOperationDialog;
import com.qualeto.android.mimi.ui.widgets.ItemsDialogBuilder;
import com.qualeto.android.mimi.ui.widgets.SecretCommentView;
import com.qualeto.android.mimi.ui.widgets.ThemedAlertDialogBuilder;
import com.qualeto.android.mimi.ui.widgets.chat.MorphPanel;
import com.qualeto.android.mimi.ui.widgets.secret.CommentDetailHeaderView;
import com.qualeto.android.mimi.util.AppConstants;
import com.qualeto.android.mimi.util.AppUtils;
import com.qualeto.android.mimi.util.ChatBottomPan;
import com.qualeto.android.mimi.util.EventBusUtils;
import com.qualeto.android.mimi.util.ToastHelper;
import com.qualeto.android.mimi.util.UserProfileLoader;
import com.qualeto.mimi.model.domain.mobile.status.MobileErrorCode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts as its own click listener for the send button and as the MorphListener, so identity picks
 * on the morph panel come back through the canSelect methods below.
 */
public class CommentDetailActivity extends BaseMimiActivity implements View.OnClickListener, MorphPanel.MorphListener {
    private static final Logger LOG = LoggerFactory.getLogger(CommentDetailActivity.class);
    private ImageView avatarImage;
    private ImageButton addEmoticonButton;
    private EditText editText;
    private ImageButton sendButton;
    private ImageView avatarTriangle;
    private View avatarLayout;
    /**
     * Id of the root comment. It is kept so that the reload paths can request the same detail
     * again.
     */
    private String commentId;
    private FeedType feedType;
    private Secret secret;
    /**
     * Root comment from the last successful detail load. It stays null until then. Its reply list
     * is changed in place by sending, replacing, removing and trimming replies.
     */
    private Comment comment;
    /**
     * Identity the current user holds under this secret, taken from the detail result. A null id
     * means no identity is fixed yet, which refreshIdentity shows as a visible avatar triangle.
     */
    private ScopedUser scopedUser;
    /**
     * Taken from the detail result and passed along with every reply that is sent.
     */
    private String avatarId;
    /**
     * Comes from the detail result and is cleared after any reply succeeds. clickOnMorphPan reads
     * it when the avatar triangle is hidden.
     */
    private boolean canTransfigure;
    /**
     * Role used to send replies. It starts as the user's stored default sender role, is replaced
     * by refreshIdentity once an identity is fixed, and is replaced again by setIdentity on each
     * morph panel pick.
     */
    private MemberRole identityType;
    private ScrollView scrollView;
    private SecretCommentView commentView;
    private LinearLayout bottomBar;
    private ImageView reloadView;
    private RelativeLayout loadingView;
    private CommentDetailHeaderView headerView;
    /**
     * Created on the first addResultFlag call and shared by later calls.
     */
    private Intent resultIntent;
    /**
     * Last measured soft keyboard height in pixels, stored in user settings under
     * "keyboard_height". It is 0 until a measurement arrives, and reply() uses it to compute its
     * scroll offset.
     */
    private int keyboardHeight;
    private boolean keyboardVisible;
    /**
     * Built once and reused, so its message reflects the organization and circle at the time of
     * the first build.
     */
    private AlertDialog orgValidationDialog;
    private AlertDialog privilegeDialog;
    private SecretFeedHandler2 secretFeedHandler2;
    private CommentApi commentApi;
    private ChatBottomPan emoticonPanel;
    /**
     * Created with the activity, registered with the secret cache in onCreate and unregistered in
     * onDestroy.
     */
    private SecretChangeListener secretChangeListener = new SecretChangeListener();

    /**
     * The extra keys here must match the ones onCreate reads. If either id is missing, the
     * activity finishes at once.
     */
    public static Intent createIntent(Context context, String secretId, String commentId, FeedType feedType) {
        Intent intent = new Intent(context, CommentDetailActivity.class);
        intent.putExtra("secretId", secretId);
        intent.putExtra("commentId", commentId);
        intent.putExtra("feedType", feedType);
        return intent;
    }

    public static void start(Activity activity, String secretId, String commentId, FeedType feedType) {
        // Started for a result, so the intent assembled by addResultFlag goes back to the caller.
        activity.startActivityForResult(createIntent(activity, secretId, commentId, feedType), 57);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration comes before loadCommentDetail further down, so the detail result can reach
        // the onEvent handlers.
        EventBusUtils.ensureRegistered(this);
        identityType = userService.getDefaultSenderRole();
        setContentView(R.layout.activity_comment_detail);
        String secretId = getIntent().getStringExtra("secretId");
        commentId = getIntent().getStringExtra("commentId");
        feedType = (FeedType) getIntent().getSerializableExtra("feedType");
        // Without both ids nothing can be loaded, so the activity closes before any observer,
        // panel or API is set up.
        if (secretId == null || commentId == null) {
            finish();
            return;
        }
        // Lets the header follow edits to the cached secret, and closes the activity if that
        // secret is deleted.
        appContainer.getSecretCache().addObserver(secretChangeListener);
        scrollView = (ScrollView) findViewById(R.id.scroll_view);
        headerView = (CommentDetailHeaderView) findViewById(R.id.comment_detail_header);
        headerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the header opens the full secret in its feed and closes this screen.
                SecretActivity.startFromFeed(CommentDetailActivity.this, secret.getId(), feedType);
                finish();
            }
        });
        loadingView = (RelativeLayout) findViewById(R.id.loading);
        reloadView = (ImageView) findViewById(R.id.reload);
        // On a cache miss, a Secret holding only its id stands in and the loading view stays up
        // until the detail result arrives.
        secret = appContainer.getSecretCache().getSecret(secretId);
        if (secret == null) {
            secret = new Secret(secretId);
            showLoading(true);
        } else {
            showLoading(false);
        }
        headerView.bindSecret(secret);
        commentView = (SecretCommentView) findViewById(R.id.secret_comment);
        commentView.setSecretCommentViewClickListener(new CommentListener());
        bottomBar = (LinearLayout) findViewById(R.id.bottom_bar);
        addEmoticonButton = (ImageButton) findViewById(R.id.add_emoticon);
        editText = (EditText) findViewById(R.id.edit_box);
        avatarImage = (ImageView) findViewById(R.id.avatar_img);
        avatarLayout = findViewById(R.id.avatar_layout);
        avatarTriangle = (ImageView) findViewById(R.id.avatar_triangle);
        sendButton = (ImageButton) findViewById(R.id.send_btn);
        sendButton.setOnClickListener(this);
        headerView.updateVisibility(true, false, false);

        // Stored height from earlier sessions, with 0 when none has been saved.
        keyboardHeight = settingsStore.getUserValue(int.class, "keyboard_height", 0);
        AppUtils.addKeyboardListener(this, displayMetrics, new OnStatusChangeListener() {

            @Override
            public void onStatusChanged(boolean shown, int keyboardHeight) {
                // Only a positive height that differs from the current one is stored. A report of
                // 0 leaves the saved value untouched, and an unchanged height causes no write.
                if (keyboardHeight > 0 && CommentDetailActivity.this.keyboardHeight != keyboardHeight) {
                    CommentDetailActivity.this.keyboardHeight = keyboardHeight;
                    settingsStore.saveUserValue(CommentDetailActivity.this.keyboardHeight, "keyboard_height");
                }
                // Tracked here so that touch handling can tell whether the keyboard needs hiding.
                keyboardVisible = shown;
            }
        });
        // The panel listener gates input whenever the panel opens. Organization validation is
        // checked first and disables the input; a missing comment privilege shows the privilege
        // dialog; otherwise input is enabled.
        emoticonPanel = new ChatBottomPan(this, settingsStore, scrollView,
                editText, new OnStatusChangeListener() {
            @Override
            public void onStatusChanged(boolean shown, int offset) {
                if (shown && needsOrgValidation()) {
                    showOrgValidationDialog();
                    setInputEnabled(false);
                } else if (shown && userService.getUserSettings().getPrivilege() != null && !userService.getUserSettings().getPrivilege().isCanComment()) {
                    showPrivilegeDialog(userService.getUserSettings().getPrivilege(), "发表评论");
                } else {
                    setInputEnabled(true);
                }
                // Once every child panel is closed and nothing has been typed, the reply target
                // goes back to the root comment, so a later send replies to the root.
                if (!emoticonPanel.hasChildPan() && !shown && editText.getText().toString().isEmpty()) {
                    showReplyHint(comment);
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                scrollToBottom();
            }
        }, null);
        LinearLayout container = (LinearLayout) findViewById(R.id.container);
        container.addView(emoticonPanel.getContainer());

        // Touching or dragging the list hides the keyboard and closes the panel. Returning false
        // lets the ScrollView still handle the gesture.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN || motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                    if (keyboardVisible || emoticonPanel.hasChildPan()) {
                        AppUtils.hideSoftInput(inputMethodManager, editText.getWindowToken());
                        hideBottomPanel();
                        keyboardVisible = false;
                    }
                }
                return false;
            }
        });
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // isNotBlank keeps the button disabled for whitespace-only text such as "   ", and
                // clearing the box after a send disables it again.
                sendButton.setEnabled(StringUtils.isNotBlank(editable.toString()));
            }
        });
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The padding is kept so that the avatar row does not shift when the background
                // changes with focus.
                AppUtils.setBackgroundResourceKeepPadding(avatarLayout, hasFocus ? R.drawable.textfield_subfield_focused_holo_light : R.drawable.textfield_subfield_holo_light);
            }
        });
        secretFeedHandler2 = HandlerRegistry.getInstance().getSecretFeedHandler2();
        commentApi = HandlerRegistry.getInstance().getCommentApi();
        // Asynchronous: the outcome arrives as a SecretCommentResult in onEvent.
        commentApi.loadCommentDetail(commentId);
        // Input stays disabled until a successful detail load turns it on, because sending needs
        // the root comment and a reply target.
        sendButton.setEnabled(false);
        setInputEnabled(false);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A press outside both the emoticon panel and the bottom bar, while the keyboard or a
        // panel is open, closes them and consumes the press so that nothing underneath reacts.
        // Presses inside either area are always dispatched normally.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            Point point = new Point((int) ev.getRawX(), (int) ev.getRawY());
            if (emoticonPanel.containsPoint(point)) {
                return super.dispatchTouchEvent(ev);
            }
            Point bottomBarLocation = AppUtils.getScreenLocation(bottomBar);
            // The bar's bounds in screen coordinates. For example, a bar at (0, 1700) sized
            // 1080×120 gives x 0–1080 and y 1700–1820, matching the raw touch coordinates.
            Rect rect = new Rect(bottomBarLocation.x, bottomBarLocation.y, bottomBarLocation.x + bottomBar.getWidth(), bottomBarLocation.y + bottomBar.getHeight());
            if (rect.contains(point.x, point.y)) {
                return super.dispatchTouchEvent(ev);
            }
            if (keyboardVisible || emoticonPanel.hasChildPan()) {
                AppUtils.hideSoftInput(inputMethodManager, editText.getWindowToken());
                hideBottomPanel();
                return true;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open child panel; only a second press leaves the screen.
        if (emoticonPanel.hasChildPan()) {
            emoticonPanel.clearPan();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBusUtils.unregisterIfRegistered(this);
        appContainer.getSecretCache().removeObserver(secretChangeListener);
        // commentApi is null when onCreate finished early for missing ids, because it is
        // assigned only after that check.
        if (commentApi != null) {
            commentApi.cancelDetailRequest();
        }
        // comment is still null if no detail load ever succeeded, and then the caches are left
        // alone.
        if (comment != null) {
            // Only the first five replies are kept in the cached copies
            List<Comment> replies = new ArrayList<>();
            List<Comment> commentList = comment.getReplies();
            // n is the smaller of the reply count and five. For example, 8 replies keep replies
            // 0–4, and 3 replies keep all three.
            for (int i = 0, n = Math.min(commentList.size(), 5); i < n; i++) {
                replies.add(commentList.get(i));
            }
            // The trimmed list replaces the live list on the root comment before the same object
            // is handed to both caches.
            comment.setReplies(replies);
            appContainer.getCommentListCache().updateReplies(secret.getId(), comment);
            appContainer.getPersistedCommentCache().updateReplies(secret.getId(), comment);
        }
    }

    /**
     * Result of loadCommentDetail, both from onCreate and from the reload paths.
     */
    public void onEvent(SecretCommentResult result) {
        showLoading(false);
        if (result.isSuccess()) {
            AppUtils.setVisibilityIfChanged(commentView, View.VISIBLE);
            this.comment = result.getComment();
            // The bind and refreshIdentity both take scopedUser, so it is assigned first.
            this.scopedUser = result.getAuthor();
            this.commentView.bind(comment, this.scopedUser, secret.getCircle());
            headerView.updateVisibility(false, false, false);
            // Makes the root comment the default reply target and puts its author's name in the
            // hint.
            showReplyHint(comment);
            setInputEnabled(true);

            // Both values are set before refreshIdentity, and clickOnMorphPan and sendReply read
            // them later.
            this.canTransfigure = result.isCanTransfigure();
            this.avatarId = result.getAvatarId();
            refreshIdentity();
            // Marks the result so the caller gets the intent carrying the secret.
            addResultFlag(1);
        } else {
            if (TextUtils.isEmpty(result.getMessage())) {
                ToastHelper.showResText(this, R.string.toast_operation_failed, Toast.LENGTH_LONG);
            } else {
                ToastHelper.showText(this, result.getMessage(), Toast.LENGTH_LONG);
            }
            // A deleted comment still marks the result, then closes the screen.
            if (result.getCode() == MobileErrorCode.COMMENT_DELETED.getCode()) {
                addResultFlag(1);
                finish();
            } else if (appContainer.getSecretCache().getSecret(secret.getId()) == null) {
                AppUtils.setVisibilityIfChanged(reloadView, View.VISIBLE);
                reloadView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showLoading(true);
                        commentApi.loadCommentDetail(commentId);
                        headerView.updateVisibility(false, false, true);
                    }
                });
            } else {
                headerView.updateVisibility(false, false, true);
            }
        }
    }

    /**
     * Result of sending a reply. The first comment is looked up in the reply list, and on success
     * the entry at that index is replaced by the last comment.
     */
    public void onEvent(CommentPairResult result) {
        Comment comment = result.getFirstComment();
        int index = this.comment.getReplies().indexOf(comment);
        if (result.isSuccess()) {
            // After a reply succeeds, the identity counts as fixed: hiding the triangle means
            // clickOnMorphPan shows the warning instead of opening the panel.
            canTransfigure = false;
            if (index != -1) {
                this.comment.getReplies().set(index, result.getLastComment());
            }
            this.commentView.bind(this.comment, this.scopedUser, secret.getCircle());
            // The count goes up only on success, so failed sends never change it.
            this.comment.setReplyCount(this.comment.getReplyCount() + 1);
            AppUtils.setVisibilityIfChanged(avatarTriangle, View.GONE);
        } else {
            if (TextUtils.isEmpty(result.getMessage())) {
                toastHelper.showResText(R.string.toast_operation_failed, Toast.LENGTH_LONG);
            } else {
                toastHelper.showText(result.getMessage(), Toast.LENGTH_LONG);
            }
            if (index != -1) {
                // FAILED is set only when the comment is in the list, so the view can offer the
                // resend/remove dialog for it.
                comment.setStatus(Comment.CommentStatus.FAILED);
                this.commentView.bind(this.comment, this.scopedUser, secret.getCircle());
            }
        }
    }

    /**
     * Result of a delete request. The first reply whose id matches is removed and the count drops
     * by one. If the root comment itself was deleted, no reply matches and the view is only
     * rebound.
     */
    public void onEvent(CommentStateResult result) {
        if (result.isSuccess()) {
            Comment deletedComment = result.getComment();
            for (Iterator<Comment> iter = this.comment.getReplies().iterator(); iter.hasNext(); ) {
                Comment comment = iter.next();
                if (TextUtils.equals(comment.getId(), deletedComment.getId())) {
                    iter.remove();
                    this.comment.setReplyCount(this.comment.getReplyCount() - 1);
                    // Ids are expected to be unique, so the loop stops at the first match.
                    // Removing through the iterator avoids a ConcurrentModificationException.
                    break;
                }
            }
            this.commentView.bind(this.comment, this.scopedUser, secret.getCircle());
        } else {
            if (TextUtils.isEmpty(result.getMessage())) {
                toastHelper.showResText(R.string.toast_operation_failed, Toast.LENGTH_LONG);
            } else {
                toastHelper.showText(result.getMessage(), Toast.LENGTH_LONG);
            }
        }
    }

    /**
     * Result of a block toggle. The blocked flag is flipped on the comment object carried by the
     * result, then the root comment is rebound.
     */
    public void onEvent(CommentResult result) {
        if (result.isSuccess()) {
            Comment blockedComment = result.getComment();
            blockedComment.setBlocked(!blockedComment.isBlocked());
            this.commentView.bind(this.comment, this.scopedUser, secret.getCircle());
        } else {
            if (TextUtils.isEmpty(result.getMessage())) {
                toastHelper.showResText(R.string.toast_operation_failed, Toast.LENGTH_LONG);
            } else {
                toastHelper.showText(result.getMessage(), Toast.LENGTH_LONG);
            }
        }
    }

    /**
     * These three public handlers forward emoticon panel clicks to ChatBottomPan and
     * EmoticonHelper, which edit the text box.
     */
    public void clickOnEmoticonBottomPan(View view) {
        emoticonPanel.clickOnEmoticonBottomPan(view);
    }

    public void clickOnEmoticonItem(View view) {
        EmoticonHelper.clickOnEmoticonItem(editText, view);
    }

    public void clickOnDeleteEmoticonItem(View view) {
        EmoticonHelper.clickOnDeleteEmoticonItem(editText, view);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == sendButton.getId()) {
            // The tag is set only by showReplyHint, so it is null until a detail load succeeds or
            // a reply item is chosen.
            Comment replyTo = (Comment) editText.getTag();
            if (replyTo == null) {
                LOG.error("Replied comment can not be null!!!");
                return;
            }
            Comment replyComment = new Comment(editText.getText().toString());
            // The root id is always the loaded comment. The replied-to id and user come from the
            // chosen target, which may be the root or one of its replies.
            replyComment.setRootCommentId(comment.getId());
            replyComment.setRepliedCommentId(replyTo.getId());
            replyComment.setRepliedScopedUser(replyTo.getScopedUser());
            replyComment.setScopedUser(scopedUser);
            // The reply is added as SENDING and shown before the request goes out, then replaced
            // or marked FAILED when its CommentPairResult arrives.
            replyComment.setStatus(Comment.CommentStatus.SENDING);
            comment.getReplies().add(replyComment);
            commentView.bind(comment, scopedUser, secret.getCircle());
            sendReply(replyComment);
            // Clearing the text also disables the send button through the text watcher.
            editText.setText("");
            AppUtils.hideSoftInput(inputMethodManager, editText.getWindowToken());
            hideBottomPanel();
        }
    }

    /**
     * Reload entry point. It repeats the detail request without touching the loading view.
     */
    public void clickOnReload(View view) {
        commentApi.loadCommentDetail(commentId);
        headerView.updateVisibility(true, false, false);
    }

    /**
     * The first call creates the result intent with the current secret and sets it as the
     * RESULT_OK result. Later calls only add flags to that same intent.
     */
    private void addResultFlag(int flag) {
        if (resultIntent == null) {
            resultIntent = new Intent();
            resultIntent.putExtra("secret", secret);
            setResult(RESULT_OK, resultIntent);
        }
        resultIntent.addFlags(flag);
    }

    /**
     * Resets the reply target when nothing is typed, then closes any child panel and returns true
     * only if one was open.
     */
    private boolean hideBottomPanel() {
        if (editText.getText().toString().isEmpty()) {
            showReplyHint(comment);
        }
        boolean panelClosed = false;
        if (emoticonPanel.hasChildPan()) {
            emoticonPanel.clearPan();
            panelClosed = true;
        }
        return panelClosed;
    }

    /**
     * 滚动到底部
     */
    private void scrollToBottom() {
        // Scrolls only when the target is the root comment or none is set. Replies to a specific
        // reply are positioned by the scroll in reply() instead.
        Comment replyTo = (Comment) editText.getTag();
        if (replyTo == null || TextUtils.equals(replyTo.getId(), comment.getId())) {
            scrollView.fullScroll(ScrollView.FOCUS_DOWN);
        }
    }

    /**
     * The send button is not changed here; its state follows the text through the watcher.
     */
    private void setInputEnabled(boolean enabled) {
        editText.setEnabled(enabled);
        addEmoticonButton.setEnabled(enabled);
    }

    /**
     * The reload view is hidden in both branches. Only a failed detail load for an uncached secret
     * shows it.
     */
    private void showLoading(boolean show) {
        if (show) {
            AppUtils.setVisibilityIfChanged(loadingView, View.VISIBLE);
            AppUtils.setVisibilityIfChanged(reloadView, View.GONE);
        } else {
            AppUtils.setVisibilityIfChanged(loadingView, View.GONE);
            AppUtils.setVisibilityIfChanged(reloadView, View.GONE);
        }
    }

    /**
     * A null target keeps the previous hint and tag. Otherwise the tag set here becomes the reply
     * target that onClick reads.
     */
    private void showReplyHint(Comment replyTo) {
        if (replyTo != null) {
            editText.setHint("回复 " + replyTo.getScopedUser().getName() + ":");
            editText.setTag(replyTo);
        }
    }

    private void showOrgValidationDialog() {
        // Both callers check needsOrgValidation first, which ensures the circle used in the
        // message is non-null.
        if (orgValidationDialog == null) {
            ThemedAlertDialogBuilder dialogBuilder =
                    new ThemedAlertDialogBuilder(this, getResources().getDisplayMetrics(),
                            new EventBus());
            if (userService.getAppOrganization() != null) {
                dialogBuilder
                        .setMessage(getString(R.string.dialog_msg_org_validation,
                                userService.getAppOrganization().getName(), secret.getCircle().getName()));
            } else {
                dialogBuilder
                        .setMessage(getString(R.string.dialog_msg_set_org_validation,
                                secret.getCircle().getName()));
            }
            dialogBuilder.setPositiveButton(R.string.dialog_btn_org_validation_yes,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The positive button starts the organization validation flow for this
                            // activity.
                            new OrgValidationRequest(CommentDetailActivity.this).start(null);
                        }
                    });
            dialogBuilder.setNegativeButton(R.string.cancel, null);
            orgValidationDialog = dialogBuilder.create();
        }
        if (!orgValidationDialog.isShowing()) {
            orgValidationDialog.show();
        }
    }

    private void showPrivilegeDialog(UserPrivilege privilege, final String action) {
        // Unless a dialog is already showing, it is built again from this call's level and action.
        if (privilegeDialog == null || !privilegeDialog.isShowing()) {
            ThemedAlertDialogBuilder dialogBuilder =
                    new ThemedAlertDialogBuilder(this, getResources().getDisplayMetrics(),
                            new EventBus());
            dialogBuilder
                    .setMessage(getString(R.string.dialog_msg_privilege_validation__level_action,
                            privilege.getLevel(), action));
            dialogBuilder.setPositiveButton(R.string.dialog_btn_privilege_validation_yes,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The positive button opens the in-app web page at the "app/credit"
                            // path.
                            WebViewActivity.startWithPath(CommentDetailActivity.this, "app/credit");
                        }
                    });
            dialogBuilder.setNegativeButton(R.string.cancel, null);
            privilegeDialog = dialogBuilder.create();
        }
        if (!privilegeDialog.isShowing()) {
            privilegeDialog.show();
        }
    }

    /**
     * True only when the secret has a circle, that circle requires organization validation, and
     * the user's stored "organizationValidationNeeded" setting is true (false when unset).
     */
    private boolean needsOrgValidation() {
        return secret.getCircle() != null
                && secret.getCircle().isOrganizationValidationNeeded()
                && settingsStore
                .getUserValue(boolean.class, "organizationValidationNeeded", false);
    }

    /**
     * Used both for new replies from onClick and for resends. It waits for the profile and
     * privilege, then either sends or shows the privilege dialog.
     */
    private void sendReply(final Comment reply) {
        AppUtils.hideSoftInput(inputMethodManager, editText.getWindowToken());
        hideBottomPanel();
        UserProfileLoader.getInstance().requireProfileAndPrivilege(this, new UserProfileLoader.UserProfileCallback() {
            @Override
            public void onProfileReady(UserProfile userProfile, UserPrivilege privilege) {
                if (privilege.isCanComment()) {
                    // On a resend the reply is already in the list, so it goes back to SENDING and
                    // is redrawn before the request.
                    if (comment.getReplies().indexOf(reply) != -1) {
                        reply.setStatus(Comment.CommentStatus.SENDING);
                        commentView.bind(comment, scopedUser, secret.getCircle());
                    }
                    // The third argument is true for every role except NAMED_USER.
                    commentApi.sendReplyComment(reply, avatarId, identityType != MemberRole.NAMED_USER);
                } else {
                    showPrivilegeDialog(privilege, "发表评论");
                }
            }
        }, false);
    }

    /**
     * Drops a local reply, such as a failed one from the resend dialog. No request is sent and the
     * reply count stays the same.
     */
    private void deleteReply(Comment reply) {
        if (comment.getReplies().indexOf(reply) != -1) {
            comment.getReplies().remove(reply);
            commentView.bind(comment, scopedUser, secret.getCircle());
        }
    }

    private class SecretChangeListener implements ObservableCache.Observer2 {

        @Override
        public void onChanged(ObservableCache.ChangeEvent event) {
            // Only events for this secret's id matter. A delete closes the screen; any other
            // change re-reads the secret from the cache and rebinds the header.
            if (StringUtils.equals(event.getKey(), secret.getId())) {
                if (event.getType() == ObservableCache.ChangeType.DELETE) {
                    finish();
                } else {
                    secret = appContainer.getSecretCache().getSecret(secret.getId());
                    headerView.bindSecret(secret);
                }
            }
        }
    }

    /**
     * Receives the actions picked in CommentOperationDialog for one reply.
     */
    private class CommentActionHandler extends CommentOperationDialog.CommentOperationListener {

        public CommentActionHandler(Context context, EventBus eventBus) {
            super(context, eventBus);
        }

        @Override
        protected void chat(final Comment comment) {
            // Organization validation is checked before the chat privilege. The chat carries this
            // secret's id, content and image, plus the current identity.
            if (needsOrgValidation()) {
                showOrgValidationDialog();
            } else {
                UserProfileLoader.getInstance().requireProfileAndPrivilege(CommentDetailActivity.this, new UserProfileLoader.UserProfileCallback() {
                    @Override
                    public void onProfileReady(UserProfile userProfile, UserPrivilege privilege) {
                        if (privilege.isCanSendChatMessage()) {
                            SecretSingleChat chat = new SecretSingleChat();
                            chat.setSecretId(secret.getId());
                            chat.setSecretContent(secret.getContent());
                            chat.setSecretImageUrl(secret.getImageUrl());
                            SingleChatActivity.start(CommentDetailActivity.this, chat, comment.getScopedUser().getId(), scopedUser);
                        } else {
                            showPrivilegeDialog(privilege, "发起私聊");
                        }
                    }
                }, false);
            }
        }

        @Override
        protected void reply(final Rect rect, Comment rootComment, final Comment comment) {
            // Makes the chosen comment the reply target, opens the keyboard after 100 ms and
            // scrolls after 400 ms.
            editText.requestFocus();
            showReplyHint(comment);
            Point bottomBarPoint = AppUtils.getScreenLocation(bottomBar);
            // Example: bottom bar at y=1700, item top at 900 and a keyboard height of 700 give an
            // offset of 100. With an item 150 px tall, the later scroll moves by -100 + 150 = 50
            // px.
            final int offset = bottomBarPoint.y - rect.top - keyboardHeight;
            editText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    AppUtils.toggleSoftInput(editText);
                }
            }, 100);
            editText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scrollView.smoothScrollBy(0, -offset + rect.height());
                }
            }, 400);
        }

        @Override
        protected void deleteComment(final Comment rootComment, final Comment comment) {
            final ThemedAlertDialogBuilder dialogBuilder =
                    new ThemedAlertDialogBuilder(CommentDetailActivity.this, CommentDetailActivity.this.displayMetrics,
                            CommentDetailActivity.this.eventBus);
            dialogBuilder.setMessage(R.string.remove_dialog_message);
            dialogBuilder
                    .setNegativeButton(R.string.cancel,
                            null);
            dialogBuilder.setPositiveButton(R.string.confirm,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // A comment whose id equals the root's id is the root itself. The last
                            // argument is true only for replies.
                            boolean isRootComment = TextUtils.equals(comment.getId(), rootComment.getId());
                            commentApi.removeComment(CommentDetailActivity.this, secret.getId(), comment, !isRootComment);
                        }
                    });
            dialogBuilder.show();
        }

        @Override
        protected void toggleBlock(final Comment comment) {
            commentApi.toggleBlock(CommentDetailActivity.this, comment);
        }
    }


    private class CommentListener implements SecretCommentView.SecretCommentListener {

        @Override
        public void onUnfoldClick(String commentId) {
        }

        @Override
        public void onReplyItemClick(View v, final Comment rootComment, final Comment comment) {
            Point point = AppUtils.getScreenLocation(v);
            // The item's screen bounds are used to position the dialog and are later passed to
            // reply() for scrolling.
            Rect rect = new Rect(point.x, point.y, point.x + v.getWidth(), point.y + v.getHeight());
            List<CommentOperationDialog.CommentOperation> operations = new ArrayList<>();
            boolean isValidSecret = secret.getCanCommentReason() == CanCommentReason.CAN_COMMENT;
            if (isValidSecret && userService.getUserSettings().getPrivilege() != null && userService.getUserSettings().getPrivilege().isCanComment()) {
                operations.add(CommentOperationDialog.CommentOperation.REPLY);
            }
            operations.add(CommentOperationDialog.CommentOperation.COPY);
            if (comment.isAllowConversation()) {
                operations.add(CommentOperationDialog.CommentOperation.CHAT);
            }
            if (comment.isCanDelete()) {
                operations.add(CommentOperationDialog.CommentOperation.REMOVE);
            }
            if (secret.isAuthor() && !comment.isSecretAuthor()) {
                if (comment.getStatus() == Comment.CommentStatus.SUCCESS) {
                    if (comment.isBlocked()) {
                        operations.add(CommentOperationDialog.CommentOperation.UNBLOCK);
                    } else {
                        operations.add(CommentOperationDialog.CommentOperation.BLOCK);
                    }
                }
            }
            if (comment.getStatus() == Comment.CommentStatus.SUCCESS
                    && comment.getScopedUser() != null
                    && scopedUser != null
                    && !TextUtils.equals(scopedUser.getId(), comment.getScopedUser().getId())) {
                operations.add(CommentOperationDialog.CommentOperation.REPORT);
            }
            CommentActionHandler handler = new CommentActionHandler(CommentDetailActivity.this, getEventBus());
            CommentOperationDialog.instance.show(CommentDetailActivity.this, rect, rootComment, comment, operations, handler);
        }

        @Override
        public void onLikeClick(final Comment comment) {
            // The like request is made first, then the view is rebound with the comment passed in.
            secretFeedHandler2.likeComment(secret.getId(), comment);
            commentView.bind(comment, scopedUser, secret.getCircle());
        }

        @Override
        public void onDislikeClick(final Comment comment) {
            secretFeedHandler2.dislikeComment(secret.getId(), comment);
            commentView.bind(comment, scopedUser, secret.getCircle());
        }

        @Override
        public void onResendClick(final Comment comment) {
            // The keys are the ids the switch below matches: 2 resends and 1 removes the failed
            // reply.
            SimpleArrayMap<Integer, Integer> actions = new SimpleArrayMap<>();
            actions.put(2, R.string.comment_action_resend);
            actions.put(1, R.string.comment_action_remove);
            ItemsDialogBuilder itemsDialog =
                    new ItemsDialogBuilder(CommentDetailActivity.this, displayMetrics, eventBus);
            itemsDialog.setTitle(R.string.dialog_title_comment);
            itemsDialog.showItems(actions, new ItemsDialogBuilder.OnItemSelectListener() {
                @Override
                public void onItemSelected(int index) {
                    switch (index) {
                        case 1:
                            deleteReply(comment);
                            break;
                        case 2:
                            sendReply(comment);
                            break;
                    }
                }
            });
            // The dialog is not shown while the activity is finishing.
            if (!isFinishing()) {
                itemsDialog.show();
            }
        }

        @Override
        public void onMoreRepliesClick(Comment comment) {
        }
    }

    public void clickOnMorphPan(View view) {
        // A visible triangle means no identity is fixed yet (scopedUser has no id), so the panel
        // may switch. Otherwise a warning is shown, except when canTransfigure is true and the id is null,
        // where nothing happens.
        if (avatarTriangle.getVisibility() == View.VISIBLE) {
            emoticonPanel.clickOnMorphPan(view);
        } else if (!canTransfigure || scopedUser.getId() != null) {
            ThemedAlertDialogBuilder dialogBuilder =
                    new ThemedAlertDialogBuilder(this, displayMetrics, new EventBus());
            dialogBuilder
                    .setMessage(getString(R.string.dialog_message_warning_can_not_change_avatar_in_secret,
                            scopedUser.isAnonymous() ? "匿名" : scopedUser.getName()))
                    .setNeutralButton(R.string.default_negative_button_text_only, null);
            dialogBuilder.show();
        }
    }

    private void loadAvatar(String avatarUrl) {
        // The avatar is sized to the chat bottom avatar dimension.
        ImageLoader.getInstance().displayImage(avatarUrl, avatarImage, AppUtils.buildAvatarOptions(getResources().getDimensionPixelSize(R.dimen.chat_bottom_avatar_size)));
    }

    @Override
    public boolean canSelectOwner(String avatarUrl) {
        // The canSelect callbacks come from the morph panel. Returning true accepts the pick and
        // shows the chosen avatar.
        setIdentity(MemberRole.GROUP_OWNER);
        loadAvatar(avatarUrl);
        return true;
    }

    @Override
    public boolean canSelectAnonymous(String avatarUrl) {
        setIdentity(MemberRole.ANONYMOUS_USER);
        loadAvatar(avatarUrl);
        return true;
    }

    @Override
    public boolean canSelectNamedUser(NamedUser namedUser) {
        boolean isSuccess;
        // With no named profile, the user is sent to set one up, and false rejects the pick.
        if (namedUser == null) {
            isSuccess = false;
            startActivity(new Intent(this, SetUserInfoActivity.class));
        } else {
            isSuccess = true;
            setIdentity(MemberRole.NAMED_USER);
            loadAvatar(namedUser.getAvatar());
        }
        return isSuccess;
    }

    /**
     * Updates the field, the panel and the stored default sender role that onCreate reads next
     * time.
     */
    private void setIdentity(MemberRole role) {
        identityType = role;
        emoticonPanel.getMorphPan().setRole(identityType);
        userService.setDefaultSenderRole(identityType);
    }

    private void refreshIdentity() {
        // The avatar row is hidden whenever the secret does not allow commenting, and then no
        // panel setup happens.
        if (secret.getCanCommentReason() != CanCommentReason.CAN_COMMENT) {
            AppUtils.setVisibilityIfChanged(avatarLayout, View.GONE);
        } else {
            AppUtils.setVisibilityIfChanged(avatarLayout, View.VISIBLE);
            // The secret's author gets an owner avatar URL (the default avatar when the identity
            // has none) and no user URL; other users get only their identity's avatar.
            String ownerAvatarUrl = secret.isAuthor() ? (scopedUser.getAvatar() == null ? AppConstants.getDefaultAvatarUrl() : scopedUser.getAvatar()) : null;
            final String userAvatarUrl = secret.isAuthor() ? null : scopedUser.getAvatar();
            AppUtils.setVisibilityIfChanged(avatarTriangle, scopedUser.getId() == null ? View.VISIBLE : View.GONE);
            // With a fixed identity the role follows it: anonymous means GROUP_OWNER for the
            // author and ANONYMOUS_USER for others, and named means NAMED_USER. With no id, the
            // stored default role is kept.
            if (scopedUser.getId() != null) {
                if (secret.isAuthor()) {
                    identityType = scopedUser.isAnonymous() ? MemberRole.GROUP_OWNER : MemberRole.NAMED_USER;
                } else {
                    identityType = scopedUser.isAnonymous() ? MemberRole.ANONYMOUS_USER : MemberRole.NAMED_USER;
                }
            }
            final String finalOwnerAvatarUrl = ownerAvatarUrl;
            final String finalUserAvatarUrl = userAvatarUrl;
            // The panel and avatar are filled once the profile is ready. For example, a non-author
            // with an anonymous identity gets ANONYMOUS_USER and shows the user avatar URL.
            UserProfileLoader.getInstance().requireProfileAndPrivilege(this, new UserProfileLoader.UserProfileCallback() {
                @Override
                public void onProfileReady(UserProfile userProfile, UserPrivilege privilege) {
                    MorphPanel morphPanel = emoticonPanel.getMorphPan();
                    morphPanel.updateInfo(finalOwnerAvatarUrl, R.string.morph_anonymous_user,
                            finalUserAvatarUrl, R.string.morph_anonymous_user,
                            userProfile.getNamedUser(), MemberRole.ANONYMOUS_USER);
                    morphPanel.setListener(CommentDetailActivity.this);
                    if (identityType == MemberRole.GROUP_OWNER) {
                        loadAvatar(finalOwnerAvatarUrl);
                    } else if (identityType == MemberRole.ANONYMOUS_USER) {
                        loadAvatar(finalUserAvatarUrl);
                    } else if (identityType == MemberRole.NAMED_USER) {
                        loadAvatar(userProfile.getNamedUser().getAvatar());
                    }
                }
            }, false);
        }
    }

}
