/*
 * Shows a group chat to a user who may not be a member, and runs the join flow. The base class
 * supplies the group and calls refreshGroupChat, which waits for the user's profile and privilege
 * before binding the header, three summary rows and the join button label. Pressing join checks
 * circle, gender and password limits locally, then calls joinGroupChat on the group chat handler.
 * joinObserver turns the result into opening the chat, starting an application, or showing a
 * dialog or toast. A single lazily created loading dialog is shown during the request, and
 * dismissing it cancels the join.
 */
package com.qualeto.android.mimi.ui.activities.chat;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.api.GroupChatHandler;
import com.qualeto.android.mimi.api.HandlerRegistry;
import com.qualeto.android.mimi.util.CircleHelper;
import com.qualeto.android.mimi.util.EventReporter;
import com.qualeto.android.mimi.util.EventReporter.TrackEvent;
import com.qualeto.android.mimi.util.GroupChatDescriptions;
import com.qualeto.android.mimi.util.ToastHelper;
import com.qualeto.android.mimi.util.UserProfileLoader;
import com.qualeto.android.mimi.util.UserProfileLoader.UserProfileCallback;
import com.qualeto.android.mimi.models.entities.AppConfigModule;
import com.qualeto.android.mimi.models.entities.Gender;
import com.qualeto.android.mimi.models.entities.GroupMemberStatus;
import com.qualeto.android.mimi.models.entities.Violation;
import com.qualeto.android.mimi.models.entities.chat.ChatSession;
import com.qualeto.android.mimi.models.entities.chat.GroupApplicationChat;
import com.qualeto.android.mimi.models.entities.chat.GroupChat;
import com.qualeto.android.mimi.models.entities.chat.GroupChatResult;
import com.qualeto.android.mimi.models.entities.circle.Circle;
import com.qualeto.android.mimi.models.entities.circle.Crowd;
import com.qualeto.android.mimi.models.entities.circle.OrganizationV2;
import com.qualeto.android.mimi.models.entities.profile.CircleCategory;
import com.qualeto.android.mimi.models.entities.profile.UserPrivilege;
import com.qualeto.android.mimi.models.entities.profile.UserProfile;
import com.qualeto.android.mimi.models.observers.GroupChatObserver;
import com.qualeto.android.mimi.models.support.ServerSwitcher;
import com.qualeto.android.mimi.ui.ReportDialog;
import com.qualeto.android.mimi.ui.activities.setting.UserProfileActivity;
import com.qualeto.android.mimi.ui.activities.webview.WebViewActivity;
import com.qualeto.android.mimi.ui.widgets.LoadingDialog;
import com.qualeto.android.mimi.ui.widgets.PasscodeDialog;
import com.qualeto.android.mimi.ui.widgets.ThemedAlertDialogBuilder;
import com.qualeto.android.mimi.ui.widgets.actionmenu.ActionMenuItem;
import com.qualeto.android.mimi.ui.widgets.chat.ChatInfoItemSummaryView;
import com.qualeto.android.mimi.ui.widgets.chat.GroupChatInfoHeader;
import com.qualeto.android.mimi.ui.widgets.chat.GroupChatInfoHeader.HeaderSection;
import com.qualeto.mimi.model.domain.mobile.status.MobileErrorCode;

import org.apache.commons.lang.StringUtils;

public class GroupChatInfoGuestActivity extends GroupChatInfoBaseActivity {
  private LoadingDialog dialog;
  private GroupChatHandler groupObservable;
  private GroupChatInfoHeader header;
  private ChatInfoItemSummaryView masterSummary;
  private ChatInfoItemSummaryView memberSummary;
  private ChatInfoItemSummaryView permissionSummary;

  /**
   * Opens this screen expecting a result under request code 23. The chat id travels as the chatId
   * extra that getChatId reads back.
   */
  public static void startForResult(Activity activity, String chatId) {
    activity.startActivityForResult(createIntent(activity, chatId), 23);
  }

  public static Intent createIntent(Context context, String chatId) {
    Intent intent = new Intent(context, GroupChatInfoGuestActivity.class);
    intent.putExtra("chatId", chatId);
    return intent;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Window features must be requested before setContentView. The progress indicator enabled here
    // is the one the base class's load observer toggles.
    requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
    setContentView(R.layout.activity_group_chat_info_guest);
    initViews();

    // This is a second observer on the handler, separate from the base class's. It handles only
    // join results and is removed in onDestroy.
    groupObservable = HandlerRegistry.getInstance().getGroupChatHandler();
    groupObservable.addObserver(joinObserver);
  }

  @Override
  protected void refreshGroupChat() {
    bindHeader(group);
  }

  private void initViews() {
    header = (GroupChatInfoHeader) findViewById(R.id.header);
    joinButton = (TextView) findViewById(R.id.join);
    masterSummary = (ChatInfoItemSummaryView) findViewById(R.id.master);
    memberSummary = (ChatInfoItemSummaryView) findViewById(R.id.member);
    permissionSummary = (ChatInfoItemSummaryView) findViewById(R.id.permission);
  }

  @Override
  protected void onDestroy() {
    groupObservable.deleteObserver(joinObserver);
    super.onDestroy();
  }

  /**
   * Reuses one dialog for every join attempt and only replaces its message; normal joins pass a
   * null text. The dismiss listener cancels the pending join, so backing out of the dialog aborts
   * the request. It also runs when the observer dismisses the dialog after a result arrives.
   */
  private LoadingDialog getProgressDialog(String text) {
    if (dialog == null) {
      dialog = new LoadingDialog(this);
      dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

        @Override
        public void onDismiss(DialogInterface dialog) {
          groupObservable.cancelJoin();
        }
      });
    }
    dialog.setMessage(text);
    return dialog;
  }

  private TextView joinButton;

  private void bindHeader(final GroupChat groupChat) {
    // A null group binds nothing. The profile is needed first because the permission row depends
    // on the user's organization or crowd.
    if (groupChat != null) {
      UserProfileLoader.getInstance().requireProfileAndPrivilege(this, new UserProfileCallback() {
        @Override
        public void onProfileReady(UserProfile profile, UserPrivilege privilege) {
          header.setupViews(groupChat);
          header.setCallback(new GroupChatInfoHeader.ClickCallback() {
            @Override
            public void onItemClick(View item, HeaderSection section) {
              // Only the level section reacts to clicks; it opens a server page for this chat id
              // in a web view.
              if (section == HeaderSection.LEVEL) {
                WebViewActivity.startWithUrl(GroupChatInfoGuestActivity.this, ServerSwitcher.buildUrl(("app/chat/group/level?cid=" + groupChat.getChatId())), false);
              }
            }
          });

          bindMasterSummary();
          bindMemberSummary();
          bindPermissionSummary(profile);
          // The label is chosen by membership first, then validation, then free seats. For
          // example, a non-member of a group that needs no validation sees the full-group title at
          // 50 of 50 members, and the plain join label at 49 of 50.
          if (groupChat.getStatus() == GroupMemberStatus.JOINED) {
            joinButton.setText(R.string.join_group_chat_send_message);
          } else if (groupChat.isValidationNeeded()) {
            joinButton.setText(R.string.join_group_chat_with_application);
          } else if (groupChat.getMemberCount() < groupChat.getCapacity()) {
            joinButton.setText(R.string.join_group_chat);
          } else {
            joinButton.setText(R.string.dialog_title_join_full_group);
          }
        }
      }, false);
    }
  }

  private void bindMasterSummary() {
    masterSummary.setSummaryText(GroupChatDescriptions.getMasterDescription(this, group));
  }

  private void bindMemberSummary() {
    int memberFromCircleCount = group.getMemberFromCircleCount();
    // A zero or negative count from circles uses the one-number string. Otherwise both totals are
    // shown, e.g. 30 members of whom 12 came from circles.
    if (memberFromCircleCount <= 0) {
      memberSummary.setSummaryText(getString(R.string.group_chat_info_member_all, group.getMemberCount()));
    } else {
      memberSummary.setSummaryText(getString(R.string.group_chat_info_member_all_with_circle,
          group.getMemberCount(),
          memberFromCircleCount));
    }
  }

  private void bindPermissionSummary(UserProfile profile) {
    // Either an organization or a crowd on the profile counts as having set one.
    boolean hasSetFullOrganization = profile.getAppOrganizationV2() != null || profile.getAppCrowd() != null;
    permissionSummary.setSummaryText(GroupChatDescriptions.getPermissionDescription(getResources(),
        group,
        hasSetFullOrganization));
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // The whole title is colored green. The report key set here is the one onItemSelected matches.
    SpannableString spanString = new SpannableString(getString(R.string.report_dialog_title));
    spanString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.green)),
        0,
        spanString.length(),
        Spannable.SPAN_INCLUSIVE_INCLUSIVE);
    setActionTitle("report", 0, spanString);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public void onItemSelected(ActionMenuItem menuItem) {
    if (StringUtils.equals("report", menuItem.getKey())) {
      // The chat id is read again from the intent rather than from the loaded group.
      ReportDialog dialog = new ReportDialog(this, displayMetrics, eventBus);
      dialog.showReportDialog("chat/report",
          "cid",
          getChatId(),
          Violation.getReportTypeAboutChat(true));
    }
    super.onItemSelected(menuItem);
  }

  /**
   * A member goes straight to the chat and this screen closes. For anyone else the profile is
   * loaded first and the checks below run in order; the first one that fails shows a dialog and
   * stops the join.
   */
  public void clickOnJoin(View clicked) {
    EventReporter.reportEventWithValue(TrackEvent.JOIN_GROUP_CHAT, "点击[加入群聊]按钮");
    // Nothing happens while no group has been cached or loaded yet.
    if (group != null) {
      if (group.getStatus() == GroupMemberStatus.JOINED) {
        GroupChatActivity.start(this, group.getChatId());
        finish();
      } else {
        UserProfileLoader.getInstance().requireProfileAndPrivilege(this, new UserProfileCallback() {
          @Override
          public void onProfileReady(UserProfile profile, UserPrivilege privilege) {

            if (group.isCircleLimited() && group.getCircle() != null) {
              // Membership is checked per circle type. An organization compares ids with the
              // profile's own organization, while crowds and categories ask the user service. Any
              // other circle type leaves inOrg false and blocks the join.
              boolean inOrg = false;
              Circle circle = group.getCircle();
              if (circle instanceof OrganizationV2) {
                OrganizationV2 org = profile.getAppOrganizationV2();
                inOrg = org != null && StringUtils.equals(org.getId(), circle.getId());
              } else if (circle instanceof Crowd) {
                inOrg = userService.isJoinedCircle(circle.getId());
              } else if (circle instanceof CircleCategory) {
                inOrg = userService.isJoinedCircle(circle.getId());
              }

              if (!inOrg) {
                showMessageDialog(getString(R.string.group_chat_dialog_org_limit_message, circle.getName()));
                return;
              }
            }

            if (group.getLimitedGender() != null) {
              // A user with no gender set is asked to fill in the profile instead of being
              // refused.
              if (profile.getGender() == null) {
                showFillProfileDialog();
                return;
              } else if (profile.getGender() != group.getLimitedGender()) {
                // The required gender is named in the message; any limit other than male is shown
                // as female.
                showMessageDialog(getString(R.string.group_chat_dialog_gender_limit_message,
                    getString(group.getLimitedGender() == Gender.MALE ? R.string.user_gender_male
                        : R.string.user_gender_female)));
                return;
              }
            }

            // A password-protected group joins only once the passcode dialog returns a value.
            // Otherwise the join is sent with a null password.
            if (group.isNeedPassword()) {
              showPasswordDialog();
            } else {
              joinGroup(null);
            }

          }
        }, true);

      }
    }
  }

  /**
   * Shared by the circle and gender refusals; only a dismiss button is offered.
   */
  private void showMessageDialog(String message) {
    ThemedAlertDialogBuilder builder = new ThemedAlertDialogBuilder(this,
        displayMetrics,
        eventBus);
    builder.setMessage(message);
    builder.setNegativeButton(R.string.default_negative_button_text_only, null);
    builder.show();
  }

  private void showFillProfileDialog() {
    EventReporter.reportEventWithValue(TrackEvent.JOIN_GROUP_CHAT, "提示需要补充圈子信息");
    ThemedAlertDialogBuilder dialog = new ThemedAlertDialogBuilder(this, displayMetrics, eventBus);
    dialog.setMessage(getString(R.string.group_chat_dialog_fill_profile_message));
    dialog.setNegativeButton(R.string.cancel, null);
    dialog.setPositiveButton(R.string.user_profile_dialog_add, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        EventReporter.reportEventWithValue(TrackEvent.JOIN_GROUP_CHAT, "点击[去补充]按钮");
        UserProfileActivity.start(GroupChatInfoGuestActivity.this);
      }
    });
    dialog.show();
  }

  /**
   * Cancelling leaves no join in progress. Confirming passes the entered text to joinGroup.
   */
  private void showPasswordDialog() {
    PasscodeDialog dialog = new PasscodeDialog(this, displayMetrics, eventBus);
    dialog.setTitle(R.string.dialog_title_password_join);
    dialog.setNegativeButton(R.string.dialog_button_cancel_password, null);
    dialog.setPasscodeButton(R.string.dialog_button_confirm_password_join,
        new PasscodeDialog.PasscodeListener() {
          @Override
          public void onPasscodeEntered(String password) {
            joinGroup(password);
          }
        });
    dialog.show();
  }

  private void joinGroup(String password) {
    String message = null;
    // A full group still sends the request. The loading dialog only warns through its message, and
    // the server's answer decides, e.g. through GROUP_CHAT_JOIN_EXCEEDED.
    if (group.getMemberCount() >= group.getCapacity()) {
      message = getString(R.string.dialog_message_join_full_group);
    }
    getProgressDialog(message).show();
    groupObservable.joinGroupChat(group.getChatId(), password);
  }

  /**
   * Shown when the server says the group needs no validation. Its only button opens the chat and
   * closes this screen.
   */
  private void showNoValidationDialog() {
    ThemedAlertDialogBuilder dialog = new ThemedAlertDialogBuilder(this, displayMetrics, eventBus);
    dialog.setMessage(R.string.dialog_message_join_group_not_need_validation);
    dialog.setGravity(Gravity.CENTER);
    dialog.setNeutralButton(R.string.dialog_button_join_group_not_need_validation,
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            GroupChatActivity.start(GroupChatInfoGuestActivity.this, group.getChatId());
            finish();
          }
        });
    dialog.show();
  }

  /**
   * Starts an empty application for groups whose validation has no question.
   */
  private void showValidationDialog() {
    ThemedAlertDialogBuilder dialog = new ThemedAlertDialogBuilder(this, displayMetrics, eventBus);
    dialog.setMessage(R.string.dialog_message_join_group_need_validation);
    dialog.setGravity(Gravity.CENTER);
    dialog.setNegativeButton(R.string.cancel, null);
    dialog.setPositiveButton(R.string.dialog_button_join_group_need_validation,
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            GroupApplicationChatActivity.startNewApplication(GroupChatInfoGuestActivity.this, group.getChatId(), false);
            finish();
          }
        });
    dialog.show();
  }

  /**
   * Takes the server's message and offers a jump to the user's own group chat list.
   */
  private void showFullGroupDialog(String message) {
    ThemedAlertDialogBuilder dialog = new ThemedAlertDialogBuilder(this, displayMetrics, eventBus);
    dialog.setMessage(message);
    dialog.setGravity(Gravity.CENTER);

    dialog.setPositiveButton(R.string.my_chat, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        OwnerGroupChatListActivity.start(GroupChatInfoGuestActivity.this);
      }
    });

    dialog.setNegativeButton(R.string.cancel, null);
    dialog.show();
  }

  private GroupChatObserver joinObserver = new GroupChatObserver() {

    // The session is built from the group held here rather than from the result. It is saved
    // before the chat opens.
    @Override
    protected void onJoined(GroupChatResult result) {
      getProgressDialog(null).dismiss();
      appContainer.getSessionCache().saveSession(ChatSession.genChatSessionByChat(group));
      GroupChatActivity.start(GroupChatInfoGuestActivity.this, group.getChatId());
      finish();
    }

    @Override
    protected void onJoinFailed(GroupChatResult result) {
      getProgressDialog(null).dismiss();
      // Status codes are checked in this order, and only the first match acts. An already-joined
      // status counts as success. A need-validation answer with a question opens a prefilled
      // application in processing state, without closing this screen.
      int statusCode = result.getStatusCode();
      String errMsg = result.getErrMsg();
      if (statusCode == MobileErrorCode.GROUP_CHAT_LOGIN_USER_JOINED.getCode()) {
        GroupChatActivity.start(GroupChatInfoGuestActivity.this, group.getChatId());
        finish();
      } else if (statusCode == MobileErrorCode.GROUP_CHAT_JOIN_EXCEEDED.getCode()) {
        showFullGroupDialog(errMsg);
      } else if (statusCode == MobileErrorCode.GROUP_NOT_NEED_VALIDATE.getCode()) {
        showNoValidationDialog();
      } else if (statusCode == MobileErrorCode.GROUP_NEED_VALIDATE.getCode()) {
        if (group.getValidationQuestion() == null) {
          showValidationDialog();
        } else {
          GroupApplicationChat chat = new GroupApplicationChat();
          chat.setGroupValidationQuestion(group.getValidationQuestion());
          chat.setGroupChatId(group.getChatId());
          chat.setGroupName(group.getName());
          chat.setApplicationStatus(AppConfigModule.GroupChatApplicationStatus.PROCESSING);
          GroupApplicationChatActivity.startApplication(GroupChatInfoGuestActivity.this, chat, false);
        }
      } else if (statusCode == MobileErrorCode.ORGANIZATION_VALIDATION_NEEDED.getCode()) {
        CircleHelper.showOrgValidationDialog(GroupChatInfoGuestActivity.this, errMsg);
      } else if (StringUtils.isNotBlank(errMsg)) {
        ToastHelper.showText(GroupChatInfoGuestActivity.this, errMsg, Toast.LENGTH_SHORT);
        if (statusCode == MobileErrorCode.GROUP_CHAT_DELETED.getCode()) {
          finish();
        }
      } else if (statusCode != -1005) {
        toastHelper.showResText(R.string.toast_join_group_chat_failed, Toast.LENGTH_SHORT);
      }

    }
  };
}
