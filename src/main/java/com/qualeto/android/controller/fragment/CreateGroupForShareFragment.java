/*
 * Shows a summary of the group being created (name, a lock when it has a password, description,
 * avatar) above an invite list of five share targets. A tap maps the chosen menu item to a
 * ShareAction and asks a lazily created ShareControllerFactory for a controller for it. The
 * controller's type picks the route: an in-app share receives a group chat item, and an outside
 * share receives a link made from the configured share prefix and the chat id. The check step
 * always passes.
 */
package com.qualeto.android.controller.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.qualeto.android.controller.BaseShareController;
import com.qualeto.android.controller.BaseShareOutsideController;
import com.qualeto.android.controller.ShareControllerFactory;
import com.qualeto.android.controller.ShareInsideController;
import com.qualeto.android.mimi.R;
import com.qualeto.android.model.domain.GroupChatInfo;
import com.qualeto.android.model.domain.InviteMenuItem;
import com.qualeto.android.model.domain.ShareAction;
import com.qualeto.android.model.domain.ShareType;
import com.qualeto.android.util.AppConfigManager;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.InviteList;
import com.qualeto.mimi.model.domain.mobile.MobileGroupChat;

import java.util.Arrays;

import org.apache.commons.lang.StringUtils;

public class CreateGroupForShareFragment extends CreateGroupBaseFragment {

    private ImageView groupIcon;
    private TextView groupName;
    private ImageView lock;
    private TextView groupDesc;
    private ShareControllerFactory shareFactory;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view returned by the base class is discarded; root, inflated below, is the view this
        // fragment returns.
        super.onCreateView(inflater, container, savedInstanceState);
        View root = inflater.inflate(R.layout.older_create_group_chat_share, null);

       groupIcon = (ImageView) root.findViewById(R.id.group_icon);
       groupName = (TextView) root.findViewById(R.id.group_name);
       lock = (ImageView) root.findViewById(R.id.group_lock);
       groupDesc = (TextView) root.findViewById(R.id.group_desc);
       GroupChatInfo gci = getGroupChatInfo();
       // Without group info the header views keep whatever the layout gives them.
       if(gci != null){
           groupName.setText(gci.getName());
           // StringUtils.isEmpty is true for both null and "", so the lock is shown only when a
           // non-empty password is set.
           lock.setVisibility(StringUtils.isEmpty(gci.getPassword()) ? View.GONE: View.VISIBLE);
           groupDesc.setText(gci.getDescription());
           // The avatar comes from a local file path turned into a URI and is sized to the chat
           // group avatar dimension.
           ImageLoader.getInstance().displayImage(
                   Utils.getFileUriFromPath(gci.getFilePath()),
                   groupIcon,
                   Utils.getAvatarDisplayImageOptions(
                           getResources().getDimensionPixelSize(R.dimen.chat_group_avatar_size)));

       }

        InviteList inviteList = (InviteList) root.findViewById(R.id.invitelist);
        // These five items are exactly the ones the click handler below maps to a ShareAction.
        inviteList.add(
                getResources().getString(R.string.create_group_chat_invition_desc),
                Arrays.asList(
                        InviteMenuItem.CHAT,
                        InviteMenuItem.WEIXIN_TIMELINE,
                        InviteMenuItem.WEIXIN_MESSAGE,
                        InviteMenuItem.QZONE,
                        InviteMenuItem.QQ));

        inviteList.setItemClickListener(new InviteList.OnInviteItemClickListener() {
            @Override
            public void onClick(InviteMenuItem item) {
                // The link is the configured prefix followed directly by the chat id, so a prefix
                // P and chat id 42 give P42. Only the outside-share branch uses it.
                String url = AppConfigManager.getInstance(getActivity()).getConfigModule().getGroupChatSharePrefix() + getMobileGroupChat().getChatId();
                ShareAction shareAction = null;
                // WEIXIN_MESSAGE maps to WEIXIN_FRIEND, and the other four keep their own names.
                // Any other item returns before a controller is requested.
                if(item == InviteMenuItem.WEIXIN_TIMELINE)
                    shareAction = ShareAction.WEIXIN_TIMELINE;
                else if(item ==  InviteMenuItem.WEIXIN_MESSAGE)
                    shareAction = ShareAction.WEIXIN_FRIEND;
                else if(item == InviteMenuItem.QZONE)
                    shareAction = ShareAction.QZONE;
                else if(item == InviteMenuItem.QQ)
                    shareAction = ShareAction.QQ;
                else if(item == InviteMenuItem.CHAT)
                    shareAction = ShareAction.CHAT;
                else
                    return;
                // The factory chooses the controller from the action. If it is neither an inside
                // nor an outside controller, the tap does nothing.
                BaseShareController controller = getShareFactory().getControllerByType(shareAction);
                MobileGroupChat groupChat = getMobileGroupChat();
                if (controller instanceof ShareInsideController) {
                    // The title is set before share() is called so the in-app message is sent with
                    // it.
                    controller.setMessageTitle(getString(R.string.message_title_share_chat_group));
                    // The item carries the chat's id, name, description and icon; the last
                    // argument is passed as null.
                    ShareInsideController.ShareInsideGroupChatItem shareItem = new ShareInsideController.ShareInsideGroupChatItem(
                            groupChat.getChatId(),
                            groupChat.getName(),
                            groupChat.getDescription(),
                            groupChat.getIcon(), null);
                    ((ShareInsideController) controller).share(shareItem);
                } else if( controller instanceof BaseShareOutsideController){
                    ((BaseShareOutsideController) controller).share(
                            ShareType.GROUP_CHAT,
                            shareAction,
                            url,
                            getString(R.string.message_share_chat_group, groupChat.getName()),
                            groupChat.getIcon());
                }
            }
        });

        return root;
    }

    /**
     * The factory is built on the first tap, bound to the activity current at that moment, and
     * then reused for every later tap.
     */
    private ShareControllerFactory getShareFactory(){
        if(shareFactory == null)
            shareFactory = new ShareControllerFactory(getActivity());
        return shareFactory;
    }
    @Override
    public String getRightTopText() {
        return getResources().getString(R.string.create_group_chat_enter);
    }

    @Override
    public String getLeftTopText() {
            return getResources().getString(R.string.create_group_chat);
    }
    /**
     * Always returns true, so this step never blocks moving on.
     */
    @Override
    public boolean check() {
        return true;
    }
}
