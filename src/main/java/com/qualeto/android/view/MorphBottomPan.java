/*
 * Manages a chat's bottom panel that lets the user pick between two avatars and trigger a morph
 * action, with a remaining count shown. getMorphPan creates the panel view lazily from one of two
 * layouts chosen by the owner flag, and caches it until setOwner clears it. Each setter stores its
 * state and calls display, which applies avatars, count text, button enablement and the selection
 * marker only once a panel exists. Values set earlier are therefore applied when the panel is
 * built. Clicks on the morph button and avatars go to onClick, which updates the local selection
 * and notifies the OnGroupMorphPanListener.
 */
package com.qualeto.android.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.qualeto.android.mimi.R;
import com.qualeto.android.util.Utils;

public class MorphBottomPan implements View.OnClickListener {
    private GroupMorphPanViewHolder viewHolder;
    private Context context;
    private View morphPan;
    /**
     * Chooses which of the two layouts getMorphPan inflates.
     */
    private boolean isOwner;
    /**
     * True marks the source avatar as selected, false the destination avatar; changed both by the
     * setter and by avatar taps.
     */
    private boolean asGroupOwner;
    private int morphCount;
    private String ownerAvatarUrl;
    private String anonymousAvatarUrl;
    /**
     * Built once from the chat_bottom_avatar_size dimension and reused for every avatar load.
     */
    private DisplayImageOptions displayImageOptions;

    public MorphBottomPan(Context context) {
        this.context = context;
        displayImageOptions = Utils.getAvatarDisplayImageOptions(context.getResources()
                .getDimensionPixelOffset(R.dimen.chat_bottom_avatar_size));
    }

    public View getMorphPan(ViewGroup root) {
        // The cached view is reused until setOwner resets it, so repeated calls return the same
        // view without re-inflating.
        if (morphPan == null) {
            if (isOwner) {
                morphPan = LayoutInflater.from(context).inflate(R.layout.chat_bottom_pan_morph_group_owner, root, false);
            } else {
                morphPan = LayoutInflater.from(context).inflate(R.layout.chat_bottom_pan_morph_group_member, root, false);
            }
            // The holder is replaced together with the view, so it always matches the current
            // layout.
            viewHolder = new GroupMorphPanViewHolder(morphPan);

            // The helper skips views missing from the inflated layout, so either layout may lack
            // any of these three.
            setOnClickListener(viewHolder.morphButton, this);
            setOnClickListener(viewHolder.sourceAvatar, this);
            setOnClickListener(viewHolder.destAvatar, this);

            // Applies any count, avatar and selection state set before the panel existed.
            display();
        }
        return morphPan;
    }

    public void setOnGroupMorphPanListener(OnGroupMorphPanListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setOwner(boolean isOwner) {
        this.isOwner = isOwner;
        // Dropping the cached view forces the next getMorphPan to inflate the matching layout; the
        // old view is not detached here, and display does nothing until the new one exists.
        morphPan = null;
    }

    public void setMorphCount(int morphCount) {
        this.morphCount = morphCount;
        display();
    }

    public void setAsGroupOwner(boolean asGroupOwner) {
        this.asGroupOwner = asGroupOwner;
        display();
    }

    /**
     * The second URL gates loading in display; passing null for it leaves the current images in
     * place.
     */
    public void setAvatar(String ownerAvatarUrl, String anonymousAvatarUrl) {
        this.ownerAvatarUrl = ownerAvatarUrl;
        this.anonymousAvatarUrl = anonymousAvatarUrl;
        display();
    }

    private void display() {
        if (morphPan != null) {
            // Avatars load once the user's own URL is known; the owner's loads only in the owner's pan.
            if (anonymousAvatarUrl != null) {
                // sourceAvatar is null when the inflated layout has no source_avatar view, so the
                // loader is only given an existing target.
                if (viewHolder.sourceAvatar != null) {
                    ImageLoader.getInstance().displayImage(
                            ownerAvatarUrl, viewHolder.sourceAvatar, displayImageOptions);
                }
                ImageLoader.getInstance().displayImage(
                        anonymousAvatarUrl, viewHolder.destAvatar, displayImageOptions);
            }

            // The count is passed as the format argument of the morph_count string resource.
            viewHolder.countDownText.setText(
                    context.getString(R.string.morph_count, morphCount));
            // Only a count of exactly zero disables the button; 3 leaves it enabled, and so does
            // any negative value.
            viewHolder.morphButton.setEnabled(morphCount != 0);

            if (asGroupOwner) {
                Utils.setVisibility(viewHolder.sourceAvatarSelected, View.VISIBLE);
                Utils.setVisibility(viewHolder.destAvatarSelected, View.INVISIBLE);
            } else {
                Utils.setVisibility(viewHolder.sourceAvatarSelected, View.INVISIBLE);
                Utils.setVisibility(viewHolder.destAvatarSelected, View.VISIBLE);
            }
        }
    }

    private void setOnClickListener(View view, View.OnClickListener onClickListener) {
        if (view != null) {
            view.setOnClickListener(onClickListener);
        }
    }


    private OnGroupMorphPanListener clickListener;

    @Override
    public void onClick(View v) {
        // Dispatch is by view ID; only the views registered in getMorphPan reach here, and any
        // other ID matches no case and does nothing.
        switch (v.getId()) {
            case R.id.morph:
                if (clickListener != null) {
                    clickListener.onClickMorph(v);
                }
                break;
            case R.id.source_avatar:
                // Updating the flag keeps this selection when a later setter calls display again.
                asGroupOwner = true;
                Utils.setVisibility(viewHolder.sourceAvatarSelected, View.VISIBLE);
                Utils.setVisibility(viewHolder.destAvatarSelected, View.INVISIBLE);

                if (clickListener != null) {
                    clickListener.onClickSourceAvatar(v);
                }
                break;
            case R.id.dest_avatar:
                asGroupOwner = false;
                Utils.setVisibility(viewHolder.sourceAvatarSelected, View.INVISIBLE);
                Utils.setVisibility(viewHolder.destAvatarSelected, View.VISIBLE);

                if (clickListener != null) {
                    clickListener.onClickDestAvatar(v);
                }
                break;
        }
    }

    public interface OnGroupMorphPanListener {
        void onClickMorph(View v);
        void onClickSourceAvatar(View v);
        void onClickDestAvatar(View v);
    }

    /**
     * Caches the panel's child views by ID; a field is null when the inflated layout lacks that
     * ID.
     */
    private static class GroupMorphPanViewHolder {
        private TextView countDownText;
        private ImageView sourceAvatar;
        private ImageView sourceAvatarSelected;
        private ImageView destAvatar;
        private ImageView destAvatarSelected;
        private ImageButton morphButton;

        GroupMorphPanViewHolder(View convertView) {
            countDownText = (TextView) convertView.findViewById(R.id.morph_countdown_text);

            sourceAvatar = (ImageView) convertView.findViewById(R.id.source_avatar);
            sourceAvatarSelected = (ImageView) convertView.findViewById(R.id.source_avatar_selected);
            destAvatar = (ImageView) convertView.findViewById(R.id.dest_avatar);
            destAvatarSelected = (ImageView) convertView.findViewById(R.id.dest_avatar_selected);

            morphButton = (ImageButton) convertView.findViewById(R.id.morph);
        }
    }
}
