package com.qualeto.android.mimi.ui.activities.secret;

import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Toast;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.entities.secret.Comment;
import com.qualeto.android.mimi.models.entities.secret.CommentListType;
import com.qualeto.android.mimi.models.entities.secret.LoadPageCommentDirection;
import com.qualeto.android.mimi.models.entities.secret.Secret;
import com.qualeto.android.mimi.models.entities.secret.SecretCommentResultData;
import com.qualeto.android.mimi.models.entities.secret.SecretResultData;
import com.qualeto.android.mimi.models.entities.secret.Sort;
import com.qualeto.android.mimi.models.observers.feed.FeedStatusObserver;
import com.qualeto.android.mimi.network.ApiResponse;
import com.qualeto.android.mimi.ui.apdaters.secret.CommentListAdapter;
import com.qualeto.android.mimi.ui.apdaters.secret.CommentListAdapter.LoadState;
import com.qualeto.android.mimi.util.AppUtils;
import com.qualeto.android.mimi.util.ToastHelper;
import com.qualeto.mimi.model.domain.mobile.status.MobileErrorCode;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Observer for one SecretActivity's loads. It writes straight into the activity's fields, so every
 * callback assumes the activity and its secret are still set.
 */
class SecretActivity$1 extends FeedStatusObserver {

	final SecretActivity activity;
	
	SecretActivity$1(SecretActivity secretActivity) {
		super();
		activity = secretActivity;
	}

	@Override
	protected void onEventCancelled() {
		// On cancel, the current secret and its stored hasPrev/hasNext are reapplied unchanged.
		SecretActivity.applySecretUpdate(activity, activity.secret);
		SecretActivity.onCommentsLoaded(activity, activity.secret.hasPrev(), activity.secret.hasNext(), true);
		activity.scrollToLastComment();
	}

	@Override
	protected void onEventSuccess(ApiResponse response) {
		SecretResultData data = (SecretResultData) response.getData();
		// A response for another secret id is dropped before any UI state changes, so a late reply
		// cannot overwrite the secret now on screen.
		if (!activity.secret.getId().equals(data.getSecret().getId())) {
			SecretActivity.LOG.debug("Not the same secret, ignore");
			return;
		}
		SecretActivity.setLoadingVisible(activity, false);
		activity.canLoadMore = true;
		
		// The copy applied is the one held in the secret store, not the one in the response.
		Secret secret = activity.appContainer.getSecretStore().getSecret(activity.secret.getId());
		SecretActivity.applySecretUpdate(activity, secret);
		
		SecretActivity.onCommentsLoaded(activity, data.hasPrev(), data.hasNext(), false);
		
		// These must be set before setupCommentInput and updateAvatarView run, so those calls see
		// this response's values.
		activity.canTransfigure = data.isCanTransfigure();
		activity.scopedUser = data.getLoginUser();
		activity.commentSourceId = data.getAvatarId();
		activity.commentAdapter.setUser(activity.scopedUser);
		activity.scrollToLastComment();
		activity.setupCommentInput();
		activity.updateAvatarView();
		activity.showAvatarGuidance();
		
		SecretActivity.addResultFlag(activity, 1);
	}

	@Override
	protected void onEventFailed(ApiResponse response) {
		handleLoadError(response);
		
		SecretActivity.setLoadingVisible(activity, false);
		// The full-screen reload view is shown only when the store has no copy of the secret.
		// Otherwise the stored content stays visible and only the header is updated.
		if (activity.appContainer.getSecretStore().getSecret(activity.secret.getId()) == null) {
			AppUtils.setVisibilityIfChanged(activity.reloadView, View.VISIBLE);
			activity.reloadView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					SecretActivity.setLoadingVisible(activity, true);
					activity.commentLoader.load(activity.secret, activity.openId);
				}
			});
		} else {
			activity.headerView.updateState(false, false, activity.commentAdapter.isNoComments());
		}
	}

	@Override
	protected void onOpenSuccess(ApiResponse response) {
		SecretCommentResultData data = (SecretCommentResultData) response.getData();
		LoadPageCommentDirection direction = data.getDirection();
		Sort sort = activity.secret.getSort();
		
		// Maps the server's prev/next onto "more below" for the current order. ASC uses hasNext
		// and DESC uses hasPrev.
		boolean hasMore = sort == Sort.ASC ? data.hasNext() : data.hasPrev();
		if (direction == LoadPageCommentDirection.DOWN) {
			activity.commentAdapter.setHasNext(hasMore);
			activity.secret.setHasNext(hasMore);
		} else {
			boolean theOtherHasMore = sort == Sort.ASC ? data.hasPrev() : data.hasNext();
			activity.commentAdapter.setHasPrevious(theOtherHasMore);
			activity.secret.setHasPrev(theOtherHasMore);
		}
		
		List<Comment> comments = activity.appContainer.getCommentStore().getCommentsBySort(activity.secret.getId(), sort).get(CommentListType.COMMENT);
		activity.commentAdapter.refreshComments(comments, false);
		activity.commentAdapter.resetLoadState();
		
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

	@Override
	protected void onOpenFailed(ApiResponse response) {
		handleLoadError(response);
		
		SecretCommentResultData data = (SecretCommentResultData) response.getData();
		LoadPageCommentDirection direction = data.getDirection();
		// The failed direction's loader is switched to RELOAD, and bottom loading stops until a
		// later success.
		activity.commentAdapter.setLoadState(direction, CommentListAdapter.LoadState.RELOAD);
		activity.hasMoreBottom = false;
	}

	@Override
	protected void onCloseSuccess(ApiResponse response) {
		SecretCommentResultData data = (SecretCommentResultData) response.getData();
		
		// Closing flips the order. The new order decides whether prev and next are swapped when
		// stored on the secret.
		Sort sort = activity.secret.getSort() == Sort.ASC ? Sort.DESC : Sort.ASC;
		if (sort == Sort.ASC) {
			activity.secret.setHasPrev(data.hasPrev());
			activity.secret.setHasNext(data.hasNext());
		} else {
			activity.secret.setHasPrev(data.hasNext());
			activity.secret.setHasNext(data.hasPrev());
		}
		// The new sort is set before saveSecret so the store keeps the flipped order.
		activity.secret.setSort(sort);
		activity.appContainer.getSecretStore().saveSecret(activity.secret);
		
		// After a flip the list is refilled in the new order, with no earlier-page loader.
		activity.commentAdapter.setHasPrevious(false);
		
		boolean hasMore = sort == Sort.DESC ? data.hasPrev() : data.hasNext();
		activity.commentAdapter.setHasNext(hasMore);
		activity.commentAdapter.setSort(sort);
		
		List<Comment> comments = activity.appContainer.getCommentStore().getCommentsBySort(activity.secret.getId(), sort).get(CommentListType.COMMENT);
		activity.commentAdapter.refreshComments(comments, true);
		activity.commentAdapter.resetLoadState();
		
		activity.hasMoreBottom = hasMore;
		
		activity.dismissLoading();
		
		activity.scrollToCurrentComment();
	}

	@Override
	protected void onCloseFailed(ApiResponse response) {
		activity.dismissLoading();
		
		String msg = response.getErrMsg();
		if (StringUtils.isNotBlank(msg)) {
			activity.activityHelper.showText(msg, Toast.LENGTH_SHORT);
		}
	}

	@Override
	protected void onRefreshCancelled() {
		List<Comment> comments = activity.appContainer.getCommentCache().getComments(activity.secret.getId());
		// A loading state is shown only when the cache holds no comments. Otherwise the cached
		// list is left as it is.
		if (comments.isEmpty()) {
			activity.commentAdapter.setSort(activity.appContainer.getCommentCache().getSort(activity.secret.getId()));
			activity.commentAdapter.updateAuthorComments(comments, LoadState.LOADING, false);
		}
	}

	@Override
	protected void onRefreshSuccess(ApiResponse response) {
		SecretCommentResultData data = (SecretCommentResultData) response.getData();
		LoadPageCommentDirection direction = data.getDirection();
		// Author mode takes its sort from the comment cache, not from the secret.
		Sort sort = activity.appContainer.getCommentCache().getSort(activity.secret.getId());
		
		boolean hasMore = sort == Sort.ASC ? data.hasNext() : data.hasPrev();
		if (direction == LoadPageCommentDirection.DOWN) {
			activity.commentAdapter.setAuthorHasNext(hasMore);
		} else {
			boolean theOtherHasMore = sort == Sort.ASC ? data.hasPrev() : data.hasNext();
			activity.commentAdapter.setAuthorHasPrevious(theOtherHasMore);
		}
		
		List<Comment> comments = activity.appContainer.getCommentCache().getComments(activity.secret.getId());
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

	@Override
	protected void onRefreshFailed(ApiResponse response) {
		
		List<Comment> comments = activity.commentAdapter.getAuthorModeComments();
		// An error state replaces the list only when no author comments are shown. A failed page
		// keeps the existing ones.
		if (comments.isEmpty()) {
			activity.commentAdapter.updateAuthorComments(comments, LoadState.ERROR, false);
		}
	}

	@Override
	protected void onSyncSuccess(ApiResponse response) {
		
		SecretCommentResultData data = (SecretCommentResultData) response.getData();
		Sort sort = activity.appContainer.getCommentCache().getSort(activity.secret.getId());
		
		activity.commentAdapter.setAuthorHasPrevious(false);
		
		// DESC uses hasPrev and ASC uses hasNext, as in onCloseSuccess.
		boolean hasMore = sort == Sort.DESC ? data.hasPrev() : data.hasNext();
		
		// The cache's loading flag is cleared on success only. onSyncFailed leaves it as it is.
		activity.appContainer.getCommentCache().setLoading(activity.secret.getId(), false);
		activity.appContainer.getCommentCache().setHasPrevious(activity.secret.getId(), hasMore);
		
		activity.commentAdapter.setAuthorHasNext(hasMore);
		activity.commentAdapter.setAuthorSort(sort);
		
		List<Comment> comments = activity.appContainer.getCommentCache().getComments(activity.secret.getId());
		activity.commentAdapter.updateAuthorComments(comments, LoadState.SUCCESS, true);
		activity.commentAdapter.resetLoadState();
		
		activity.hasMoreBottom = hasMore;
		
		activity.dismissLoading();
		
		activity.scrollToCurrentComment();
	}

	@Override
	protected void onSyncFailed(ApiResponse response) {
		
		activity.dismissLoading();
		
		String msg = response.getErrMsg();
		if (StringUtils.isNotBlank(msg)) {
			activity.activityHelper.showText(msg, Toast.LENGTH_SHORT);
		}
	}
	
	private void handleLoadError(ApiResponse response) {
		String msg = response.getErrMsg();
		// A deleted secret ends the screen through onSecretDeleted, so its toast goes through
		// ToastHelper with the activity. Other errors use activityHelper and fall back to a
		// generic text.
		if (response.getStatusCode() == MobileErrorCode.SECRET_DELETED.getCode()) {
			if (StringUtils.isNotBlank(msg)) {
				ToastHelper.showText(activity, msg, Toast.LENGTH_SHORT);
			}
			activity.onSecretDeleted();
		} else {
			if (StringUtils.isNotBlank(msg)) {
				activity.activityHelper.showText(msg, Toast.LENGTH_SHORT);
			} else {
				activity.activityHelper.showText(activity.getString(R.string.toast_load_failed), Toast.LENGTH_SHORT);
			}
		}
	}
}
