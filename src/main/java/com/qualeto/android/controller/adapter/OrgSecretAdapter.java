/*
 * Displays organization secret cards on top of AbsSecretAdapter, using its inflater, screen width,
 * module and countdown callback. Each row gets an OrgSecretViewHolder that hides the divider,
 * makes the secret area as tall as the screen is wide, and adds the organization name to the base
 * card. Items are taken from the module's secret list by position and cast to OrgSecret, so that
 * list must hold only OrgSecret entries here.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qualeto.android.mimi.R;
import com.qualeto.android.model.entity.OrgSecret;
import com.qualeto.android.view.SecretCountDownView;

public class OrgSecretAdapter extends AbsSecretAdapter {

    public OrgSecretAdapter(Context context, int screenWidth, SecretCountDownView.SecretCountdownCallback secretCountdownCallback) {
        super(context, screenWidth, secretCountdownCallback);
    }

    class OrgSecretViewHolder extends SecretCardViewHolder {

        private TextView org;
        private View divider;

        public OrgSecretViewHolder(final View convertView, int screenWidth) {
            super(convertView, screenWidth);
            this.org = (TextView) convertView.findViewById(R.id.org);
            this.divider = convertView.findViewById(R.id.divider);
            // The divider is hidden once when the holder is built and is never shown again by this
            // class.
            this.divider.setVisibility(View.GONE);
            // secret area height equals screen width
            convertView.findViewById(R.id.secret).getLayoutParams().height = screenWidth;
        }

        public void display(OrgSecret orgSecret) {
            // Whether conversation is allowed comes from the secret itself and is passed to the
            // base display along with the adapter's countdown callback.
            super.display(orgSecret, orgSecret.isAllowConversation(), secretCountdownCallback);
            this.org.setText(orgSecret.getOrganization().getName());
            // The organization is kept as the name view's tag so it can be read back from that
            // view.
            this.org.setTag(orgSecret.getOrganization());
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        OrgSecretViewHolder viewHolder;
        if (convertView == null) {
            // Passing the parent with attach set to false gives the row layout params from the
            // parent without adding it yet.
            convertView = inflater.inflate(R.layout.org_card_secret, parent, false);
            viewHolder = new OrgSecretViewHolder(convertView, screenWidth);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (OrgSecretViewHolder) convertView.getTag();
        }
        OrgSecret orgSecret = (OrgSecret) this.module.getSecrets().get(position);
        viewHolder.display(orgSecret);
        return convertView;
    }
}
