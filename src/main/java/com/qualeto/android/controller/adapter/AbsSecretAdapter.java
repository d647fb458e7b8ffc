/*
 * Shows secret cards from a feed module in a ListView, one square card row per secret. Each row
 * view is inflated once and reused through a view holder kept in its tag. set replaces the module
 * and refreshes the list. remove and update find a secret by id in the module's own list, change
 * that list or that secret in place, then refresh, so the module's list is state shared with
 * whoever owns the module. Each row is drawn from its secret, the module's conversation flag and
 * the countdown callback given at construction.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.qualeto.android.mimi.R;
import com.qualeto.android.model.domain.BaseFeedModule;
import com.qualeto.android.model.entity.Secret;
import com.qualeto.android.view.SecretCountDownView;

import java.util.Iterator;
import java.util.List;

public class AbsSecretAdapter extends BaseAdapter {
    protected BaseFeedModule module;
    protected int screenWidth;
    protected LayoutInflater inflater;
    protected SecretCountDownView.SecretCountdownCallback secretCountdownCallback;

    /**
     * screenWidth is kept because every card row's height is set to it, and the card holder is
     * built with it.
     */
    public AbsSecretAdapter(Context context, int screenWidth, SecretCountDownView.SecretCountdownCallback secretCountdownCallback) {
        this.screenWidth = screenWidth;
        this.secretCountdownCallback = secretCountdownCallback;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getCount() {
        // Gives zero until a module is set, and also while the module reports itself empty, so
        // nothing shows before set is called.
        return module != null && !module.isEmpty() ? module.getSecrets().size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Positions index straight into the module's secret list, so a module must be set before
        // rows are requested.
        return module.getSecrets().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BaseSecretCardViewHolder viewHolder;
        // A new row builds its holder once and stores it as the tag; a recycled row takes the
        // holder back from the tag, so view lookups happen once per row view.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.card_secret, parent, false);
            viewHolder = new SecretCardViewHolder(convertView, screenWidth);
            // Height is forced to the width after inflation to make each card square, e.g. a 1080
            // px wide screen gives 1080 px tall rows.
            convertView.getLayoutParams().height = screenWidth;
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (BaseSecretCardViewHolder) convertView.getTag();
        }
        ((SecretCardViewHolder) viewHolder).display((Secret) getItem(position), module.getAllowConversation(), secretCountdownCallback);
        return convertView;
    }

    public void set(final BaseFeedModule module) {
        this.module = module;
        notifyDataSetChanged();
    }

    /**
     * Removes only the first secret whose id matches, and refreshes only when something was
     * removed; the break ends the loop right after the removal shifts later indices. secretId must
     * not be null, since equals is called on it.
     */
    public void remove(String secretId) {
        if (module != null) {
            List<Secret> secrets = module.getSecrets();
            if (secrets != null) {
                for (int i = 0, length = secrets.size(); i < length; i++) {
                    Secret secret = secrets.get(i);
                    if (secretId.equals(secret.getId())) {
                        secrets.remove(i);
                        notifyDataSetChanged();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Copies only the comment and like counts, the liked and subscribed flags and the two timer
     * values onto the matching cached secret; the existing object stays in the list and its other
     * fields are kept.
     */
    public void update(final Secret newSecret) {
        if (module != null) {
            List<Secret> secrets = module.getSecrets();
            if (secrets != null) {
                for (Secret secret : secrets) {
                    // Ids of listed secrets must be non-null, since equals is called on them.
                    if (secret.getId().equals(newSecret.getId())) {
                        secret.setCommentCounts(newSecret.getCommentCounts());
                        secret.setLikedCounts(newSecret.getLikedCounts());
                        secret.setLikedByCurUser(newSecret.isLikedByCurUser());
                        secret.setSubscribed(newSecret.isSubscribed());
                        secret.setTotalTimeInMs(newSecret.getTotalTimeInMs());
                        secret.setRemainTimeInMs(newSecret.getRemainTimeInMs());
                        notifyDataSetChanged();
                        break;
                    }
                }
            }
        }
    }

    public BaseFeedModule getModule() {
        return module;
    }

}
