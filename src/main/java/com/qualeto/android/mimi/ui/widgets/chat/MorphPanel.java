/*
 * Drives a bottom panel where the user picks which identity to speak as: group owner, anonymous
 * member or named user. The view is inflated once by createView and refreshed from fields set by
 * updateInfo, so info may arrive before or after the view exists. Taps on an avatar ask
 * MorphListener whether the choice is allowed, and the selection marker is then redrawn from role.
 * A preference listener re-applies the stored info with a fresh named user whenever the user
 * settings entry changes.
 */
package com.qualeto.android.mimi.ui.widgets.chat;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.entities.profile.NamedUser;
import com.qualeto.android.mimi.models.request.MemberRole;
import com.qualeto.android.mimi.models.support.PreferenceStore;
import com.qualeto.android.mimi.util.AppUtils;
import com.qualeto.android.mimi.util.UserProfileLoader;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

public class MorphPanel implements View.OnClickListener {

    /**
     * Decides whether a tapped identity may be chosen; returning true makes the panel redraw its
     * selection marker from role.
     */
    public interface MorphListener {
        boolean canSelectOwner(String ownerAvatar);

        boolean canSelectAnonymous(String anonymousAvatar);

        boolean canSelectNamedUser(NamedUser namedUser);
    }

    private Context context;
    private PreferenceStore settings;
    private View morphView;
    private MorphListener listener;

    private DisplayImageOptions avatarOptions;
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;

    /**
     * Last values passed to updateInfo; refreshViews and the preference listener both read them.
     */
    private String ownerAvatarUrl, anonymousAvatarUrl;
    /**
     * A value of 0 means no label resource, and refreshViews then leaves the current label text.
     */
    private int ownerNameRes, anonymousNameRes;
    private NamedUser namedUser;
    private MemberRole role;

    // config
    private int width = ViewGroup.LayoutParams.MATCH_PARENT;
    /**
     * Applied only when createView first inflates the panel; later changes do not resize an
     * existing view.
     */
    private int height = ViewGroup.LayoutParams.WRAP_CONTENT;

    private ViewHolder viewHolder;

    /**
     * Leaves context, settings and options unset; createView needs the context, so only the other
     * constructor yields a usable panel.
     */
    public MorphPanel() {
    }

    public MorphPanel(Context context) {
        this.context = context;
        settings = AppModels.getInstance().getPreferenceStore();

        Resources res = context.getResources();
        int size = res.getDimensionPixelOffset(R.dimen.chat_bottom_avatar_size);
        avatarOptions = AppUtils.buildAvatarOptions(size);

        preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                // Ignored until the view exists; only the user settings key triggers a refresh,
                // which keeps every stored field but takes the named user from the current
                // profile.
                if (morphView != null && "user_settings".equals(key)) {
                    // update names
                    updateInfo(ownerAvatarUrl, ownerNameRes, anonymousAvatarUrl,
                            anonymousNameRes, UserProfileLoader.getInstance().getProfile().getNamedUser(), role);
                }
            }
        };
        settings.addListener(preferenceListener);
    }

    /**
     * Must be called before createView, since the size is fixed into the layout params at first
     * inflation.
     */
    public void setHeight(int height) {
        this.height = height;
    }

    public View createView(ViewGroup parent) {
        // The view is created once and cached; later calls return it unchanged, whatever parent is
        // passed.
        if (morphView == null) {
            morphView = LayoutInflater.from(context).inflate(R.layout.bottom_pan_morph, parent, false);
            morphView.setLayoutParams(new ViewGroup.LayoutParams(width, height));
            viewHolder = new ViewHolder(morphView);
            bindClick(viewHolder.nameUserAvatar, this);
            bindClick(viewHolder.ownerAvatar, this);
            bindClick(viewHolder.anonymousAvatar, this);

            // Applies any info given through updateInfo before the view existed.
            refreshViews();
        }
        return morphView;
    }

    public void setListener(MorphListener listener) {
        this.listener = listener;
    }

    public void updateInfo(String ownerAvatarUrl, int ownerNameRes, String anonymousAvatarUrl,
                           int anonymousNameRes, NamedUser namedUser, MemberRole role) {
        this.ownerAvatarUrl = ownerAvatarUrl;
        this.anonymousAvatarUrl = anonymousAvatarUrl;
        this.ownerNameRes = ownerNameRes;
        this.anonymousNameRes = anonymousNameRes;
        this.namedUser = namedUser;
        this.role = role;
        refreshViews();
    }

    /**
     * Only stores the role; the markers update on the next refreshViews or successful avatar tap.
     */
    public void setRole(MemberRole role) {
        this.role = role;
    }

    private void refreshViews() {
        // Does nothing before createView. A null avatar URL hides that option's layout; a null
        // named user leaves the named-user avatar and nickname as they were.
        if (morphView != null) {
            if (ownerNameRes != 0) viewHolder.ownerName.setText(ownerNameRes);
            if (ownerAvatarUrl == null) {
                AppUtils.setVisibilityIfChanged(viewHolder.ownerAvatarLayout, View.GONE);
            } else {
                AppUtils.setVisibilityIfChanged(viewHolder.ownerAvatarLayout, View.VISIBLE);
                ImageLoader.getInstance().displayImage(ownerAvatarUrl, viewHolder.ownerAvatar, avatarOptions);
            }

            if (anonymousNameRes != 0) viewHolder.anonymousName.setText(anonymousNameRes);
            if (anonymousAvatarUrl == null) {
                AppUtils.setVisibilityIfChanged(viewHolder.anonymousAvatarLayout, View.GONE);
            } else {
                AppUtils.setVisibilityIfChanged(viewHolder.anonymousAvatarLayout, View.VISIBLE);
                ImageLoader.getInstance().displayImage(anonymousAvatarUrl, viewHolder.anonymousAvatar, avatarOptions);
            }

            if (namedUser != null) {
                ImageLoader.getInstance().displayImage(namedUser.getAvatar(), viewHolder.nameUserAvatar, avatarOptions);
                viewHolder.nickName.setText(namedUser.getName());
            }

            updateRoleVisibility();
        }
    }

    private void bindClick(View view, View.OnClickListener clickListener) {
        // Views absent from the layout are skipped rather than throwing.
        if (view != null) view.setOnClickListener(clickListener);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.owner_avatar:
                // The marker follows role, so it only moves if role was changed, for example
                // through setRole, before canSelectOwner returns true.
                if (listener != null && listener.canSelectOwner(ownerAvatarUrl))
                    updateRoleVisibility();
                break;
            case R.id.anonymous_member_avatar:
                if (listener != null && listener.canSelectAnonymous(anonymousAvatarUrl))
                    updateRoleVisibility();
                break;
            case R.id.name_user_avatar:
                // The listener receives namedUser even when it is null, but the marker is redrawn
                // only when a named user exists.
                if (listener != null && listener.canSelectNamedUser(namedUser))
                    if (namedUser != null)
                        updateRoleVisibility();
                break;
        }
    }

    /**
     * Shows exactly one selected marker for each of the three known roles; INVISIBLE rather than
     * GONE keeps avatar positions fixed. A null or other role leaves the markers unchanged.
     */
    private void updateRoleVisibility() {
        if (role == MemberRole.GROUP_OWNER) {
            AppUtils.setVisibilityIfChanged(viewHolder.ownerAvatarSelected, View.VISIBLE);
            AppUtils.setVisibilityIfChanged(viewHolder.anonymousAvatarSelected, View.INVISIBLE);
            AppUtils.setVisibilityIfChanged(viewHolder.nameUserAvatarSelected, View.INVISIBLE);
        } else if (role == MemberRole.ANONYMOUS_USER) {
            AppUtils.setVisibilityIfChanged(viewHolder.ownerAvatarSelected, View.INVISIBLE);
            AppUtils.setVisibilityIfChanged(viewHolder.anonymousAvatarSelected, View.VISIBLE);
            AppUtils.setVisibilityIfChanged(viewHolder.nameUserAvatarSelected, View.INVISIBLE);
        } else if (role == MemberRole.NAMED_USER) {
            AppUtils.setVisibilityIfChanged(viewHolder.ownerAvatarSelected, View.INVISIBLE);
            AppUtils.setVisibilityIfChanged(viewHolder.anonymousAvatarSelected, View.INVISIBLE);
            AppUtils.setVisibilityIfChanged(viewHolder.nameUserAvatarSelected, View.VISIBLE);
        }
    }

    private static class ViewHolder {
        private ImageView ownerAvatar;
        private ImageView ownerAvatarSelected;
        private TextView ownerName;
        private ImageView anonymousAvatar;
        private ImageView anonymousAvatarSelected;
        private View ownerAvatarLayout;
        private TextView anonymousName;
        private View anonymousAvatarLayout;

        private ImageView nameUserAvatar;
        private ImageView nameUserAvatarSelected;
        private TextView nickName;

        ViewHolder(View v) {
            ownerAvatar = (ImageView) v.findViewById(R.id.owner_avatar);
            ownerAvatarSelected = (ImageView) v.findViewById(R.id.owner_avatar_selected);
            ownerAvatarLayout = v.findViewById(R.id.owner_avatar_layout);
            ownerName = (TextView) v.findViewById(R.id.owner_name);
            anonymousAvatar = (ImageView) v.findViewById(R.id.anonymous_member_avatar);
            anonymousAvatarSelected = (ImageView) v.findViewById(R.id.anonymous_member_avatar_selected);
            anonymousAvatarLayout = v.findViewById(R.id.anonymous_member_avatar_layout);
            anonymousName = (TextView) v.findViewById(R.id.anonymous_member_name);
            nameUserAvatar = (ImageView) v.findViewById(R.id.name_user_avatar);
            nameUserAvatarSelected = (ImageView) v.findViewById(R.id.name_user_avatar_selected);
            nickName = (TextView) v.findViewById(R.id.nick_name);
        }
    }
}
