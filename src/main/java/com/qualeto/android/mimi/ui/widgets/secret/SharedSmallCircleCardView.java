/*
 * Shows a square card inviting the user to share the app, with a message based on the size of the
 * user's small circle and a close control. Tapping close stores false through setShareSmallCard
 * for the bound feed type. Tapping anywhere else shares an invitation: through the share dialog if
 * a stored preference says the user already shared to the Weixin timeline, otherwise straight to
 * Weixin friends.
 */
package com.qualeto.android.mimi.ui.widgets.secret;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.entities.secret.FeedType;
import com.qualeto.android.mimi.ui.EventBus;
import com.qualeto.android.mimi.ui.widgets.share.InvitationShare;
import com.qualeto.android.mimi.ui.widgets.share.ShareDialog;

public class SharedSmallCircleCardView extends FeedCard implements View.OnClickListener {
    private TextView contentView;
    private ImageView closeView;

    private View rootView;
    private FeedType feedType;

    public SharedSmallCircleCardView(Context context) {
        this(context, null);
    }

    public SharedSmallCircleCardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The click listener is set on the card itself, so taps anywhere except the close control
     * reach the share branch of onClick.
     */
    public SharedSmallCircleCardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        contentView = (TextView)findViewById(R.id.content);
        closeView = (ImageView)findViewById(R.id.close);
        rootView.getLayoutParams().height = screenWidth;
        closeView.setOnClickListener(this);
        setOnClickListener(this);
    }

    @Override
    protected View createContentView(Context context) {
        rootView = LayoutInflater.from(context).inflate(R.layout.card_share_small_circle, this, false);
        return rootView;
    }

    @Override
    public void onClick(View v) {
        if (v == closeView) {
            // feedType comes from bind; before bind is called it is null.
            AppModels.getInstance().getUserSettingsCache().setShareSmallCard(false,feedType);
        } else  {
            // Reads a per-user boolean that defaults to false when unset.
            boolean shared = AppModels.getInstance().getPreferenceStore().getUserValue(boolean.class,"shared_to_weixin_timeline",false);
            if (shared) {
                ShareDialog shareDialog = new ShareDialog((Activity)v.getContext(), v.getContext().getResources().getDisplayMetrics(), new EventBus());
                shareDialog.showInvitationShare((Activity)v.getContext(),"推荐无秘到");
            } else {
                new InvitationShare((Activity)v.getContext()).shareToWeixinFriends(R.id.weixin_transaction_id_share_invitation_timeline,null);
            }
        }
    }

    /**
     * Below 3, the text states the threshold instead of the count. bind(2, t) shows
     * friend_less_than formatted with 3, and bind(5, t) shows the content string formatted with 5.
     */
    public void bind(int smallCircleSize,FeedType feedType) {
        this.feedType = feedType;
        if(smallCircleSize<3){
            contentView.setText(getResources().getString(R.string.friend_less_than, 3));
        }else{
            contentView.setText(getResources().getString(R.string.card_share_small_circle_content, smallCircleSize));
        }
    }

}
