/*
 * Gates a click on a circle feed behind a fixed sequence of checks before a subclass handles it.
 * The checks ask whether an organization feed has no organization, whether splits are on, whether
 * an outsider may not publish, and whether validation is pending. The first that holds opens a
 * settings screen, a splits screen or a dialog instead. Only when none holds does the abstract
 * onFeedItemClick run. The two dialogs are built lazily and kept per instance so repeated clicks
 * reuse them.
 */
package com.qualeto.android.mimi.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.entities.circle.Circle;
import com.qualeto.android.mimi.models.entities.circle.Crowd;
import com.qualeto.android.mimi.models.entities.secret.FeedType;
import com.qualeto.android.mimi.models.service.UserService;
import com.qualeto.android.mimi.models.support.PreferenceStore;
import com.qualeto.android.mimi.task.OrgValidationRequest;
import com.qualeto.android.mimi.ui.activities.circle.CircleSplitsActivity;
import com.qualeto.android.mimi.ui.activities.circle.SetOrgActivity;
import com.qualeto.android.mimi.ui.widgets.FeedCircleSelection;
import com.qualeto.android.mimi.ui.widgets.ThemedAlertDialogBuilder;
import com.qualeto.android.mimi.util.AppConfigProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 用于提供加入圈子信息流点击事件处理规则
 */
public abstract class CircleFeedClickHandler {

  private static final Logger LOGGER = LoggerFactory.getLogger(CircleFeedClickHandler.class);

  /**
   * Both are read from the AppModels singleton when the class is first loaded, so AppModels must
   * be initialised before any handler is used, and every instance shares them.
   */
  private static PreferenceStore preferences = AppModels.getInstance().getPreferenceStore();
  private static UserService userService = AppModels.getInstance().getUserService();

  /**
   * Used as the context for dialogs, resources and config lookup, and for every screen this
   * handler starts.
   */
  private Activity activity;
  private AlertDialog orgValidationDialog;
  private AlertDialog outsiderPublishDialog;

  public CircleFeedClickHandler(Activity activity) {
    this.activity = activity;
  }

  /**
   * Empty hooks for subclasses to override; nothing in this class calls them.
   */
  public void onFeedClicked(FeedCircleSelection feed) {
  }

  public void onCompleted() {
  }

  /**
   * 处理加入圈子消息流点击事件，有可能整个过程中出现多个界面交互，以确保最后完成点击请求链
   *
   * @return true - 已交由 onFeedItemClick 处理；false - 被其他界面交互拦截
   */
  public boolean handleFeedClick(View parent, FeedCircleSelection feed) {
    boolean canContinue;
    // The branches are ordered: an organization feed with no organization goes to settings even
    // when splits are enabled, and the later checks are reached only when neither organization
    // case applies.
    if (isOrgFeedWithoutUser(feed)) {
      openOrganizationSettings(toCircleType(feed));
      canContinue = false;
    } else if (isOrgSplitsEnabled(feed)) {
      openCircleSplits(toCircleType(feed));
      canContinue = false;
    } else if (feed.getFeedType() != FeedType.FRIEND && AppModels.getInstance().getUserService().getAppOrganization() == null
      && !AppConfigProvider.getInstance(activity).getConfig().isCanPublishInCircleWithoutOrganization()
      && !userService.isJoinedCircle(feed.getCircle().getId()) && !(feed.getCircle() instanceof Crowd)) {
      showOutsiderPublishDialog();
      canContinue = false;
    } else if (feed.getCircle().isOrganizationValidationNeeded() && preferences.getUserValue(boolean.class, "organizationValidationNeeded", false)) {
      showOrgValidationDialog(feed.getCircle());
      canContinue = false;
    } else {
      onFeedItemClick(parent, feed);
      canContinue = true;
    }

    return canContinue;
  }

  private void showOutsiderPublishDialog() {
    // The message never changes, so the dialog is created once and reused; the positive button
    // opens organization setup and the negative one just closes it.
    if (outsiderPublishDialog == null) {
      final ThemedAlertDialogBuilder dialogBuilder = new ThemedAlertDialogBuilder(activity, activity.getResources().getDisplayMetrics(), new EventBus());
      dialogBuilder.setMessage(R.string.publish_to_outsider_secret);
      dialogBuilder.setPositiveButton(R.string.setting, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          SetOrgActivity.start(activity, false);
        }
      });
      dialogBuilder.setNegativeButton(R.string.cancel, null);
      outsiderPublishDialog = dialogBuilder.create();
    }
    if (!outsiderPublishDialog.isShowing()) {
      outsiderPublishDialog.show();
    }
  }

  public void openOrganizationSettings(Circle.CircleType circleType) {
    // 目前只开放企业设置
    if (circleType == Circle.CircleType.ORGANIZATION) {
      SetOrgActivity.start(activity, false);
    }
  }

  public void showOrgValidationDialog(Circle circle) {
    // Requires an app organization to exist; the message is rebuilt on every call because the
    // circle name can differ between clicks.
    String orgName = userService.getAppOrganization().getName();
    String msg = activity.getString(R.string.dialog_msg_org_validation, orgName, circle.getName());
    if (orgValidationDialog == null) {
      ThemedAlertDialogBuilder dialogBuilder = new ThemedAlertDialogBuilder(activity, activity.getResources().getDisplayMetrics(), new EventBus());
      dialogBuilder.setMessage(msg);
      dialogBuilder.setPositiveButton(R.string.dialog_btn_org_validation_yes, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          new OrgValidationRequest(activity).start(null);
        }
      });
      dialogBuilder.setNegativeButton(R.string.cancel, null);
      orgValidationDialog = dialogBuilder.create();
    }
    // The cached dialog gets the fresh message before showing, and a dialog already on screen is
    // left untouched.
    if (!orgValidationDialog.isShowing()) {
      orgValidationDialog.setMessage(msg);
      orgValidationDialog.show();
    }
  }

  public void openCircleSplits(Circle.CircleType circleType) {
    CircleSplitsActivity.start(activity, circleType);
  }

  /**
   * 在解决所有交互问题后，处理点击事件
   */
  public abstract void onFeedItemClick(View parent, FeedCircleSelection feed);

  private boolean isOrgFeedWithoutUser(
    FeedCircleSelection feed) {
    return feed.getFeedType() == FeedType.ORGANIZATION && userService.getAppOrganization() == null;
  }

  private boolean isOrgSplitsEnabled(FeedCircleSelection feed) {
    // Reads the per-user preference "organization_splits", defaulting to false.
    return feed.getFeedType() == FeedType.ORGANIZATION && preferences.getUserValue(boolean.class, "organization_splits", Boolean.FALSE);
  }

  private Circle.CircleType toCircleType(FeedCircleSelection selection) {
    // handleFeedClick calls this only after an ORGANIZATION check has passed, so there it yields
    // ORGANIZATION; FRIEND or any other type returns null after logging.
    Circle.CircleType circleType = null;
    switch (selection.getFeedType()) {
    case ORGANIZATION:
      circleType = Circle.CircleType.ORGANIZATION;
      break;
    case CIRCLE:
      circleType = Circle.CircleType.CIRCLE;
      break;
    case FRIEND:
    default:
      LOGGER.warn("FRIEND is not belong to circle type");
    }

    return circleType;
  }
}
