/*
 * Lists Secret items using ItemListAdapter's row binding and the blocked-user secret layout.
 * updateSecret copies fresh counts and flags from a given secret onto the listed secret with the
 * same id.
 */
package com.qualeto.android.mimi.ui.apdaters;

import android.content.Context;
import android.view.View;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.entities.secret.Secret;

public class SecretListAdapter extends ItemListAdapter<Secret> {

    public SecretListAdapter(Context context) {
        super(context);
    }

    public boolean updateSecret(Secret secret) {
        // Stops at the first item with a matching id. The incoming secret's id must be non-null,
        // since equals is called on it. When nothing matches, the method returns false and no
        // refresh happens.
        for(Secret s : items) {
            if(secret.getId().equals(s.getId())) {
                s.setCommentCount(secret.getCommentCount());
                s.setLikedCount(secret.getLikedCount());

                s.setLikedByCurUser(secret.isLikedByCurUser());
                s.setSubscribed(secret.isSubscribed());
                s.setBlocked(secret.isBlocked());

                notifyDataSetChanged();
                return true;
            }
        }
        return false;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.blocked_user_secret_item;
    }

    @Override
    protected ItemHolder<Secret> createHolder(int position, View convertView) {
        return new SecretViewHolder(convertView);
    }

    private static class SecretViewHolder extends ItemHolder<Secret> {
        public SecretViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public String getContent(Secret secret) {
            return secret.getContent();
        }

        @Override
        public String getSubtitle(Secret secret) {
            // A null subtitle makes the holder hide the info line.
            return null;
        }

        @Override
        public String getImageUrl(Secret secret) {
            return secret.getImage() == null ? null : secret.getImage().getUrl();
        }

        @Override
        public boolean isContentHighlighted(Secret secret) {
            // Blocked secrets are shown unhighlighted, which also keeps the image cover visible.
            return !secret.isBlocked();
        }
    }
}
