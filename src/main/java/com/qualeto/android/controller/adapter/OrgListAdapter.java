/*
 * Shows organizations in a list, one name per row from the search_org_list_item layout. A new row
 * caches its name TextView under the holder_tag key. Each bind then sets the row's plain tag to
 * the bound organization, so the organization can be read back from the row view.
 */
package com.qualeto.android.controller.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.qualeto.android.mimi.R;
import com.qualeto.mimi.model.domain.mobile.MobileOrganization;

import java.util.List;

public class OrgListAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<MobileOrganization> organizations;

    public OrgListAdapter(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    /**
     * Null is accepted and makes the list empty, since getCount then returns zero.
     */
    public void setOrganizations(List<MobileOrganization> organizations) {
        this.organizations = organizations;
        this.notifyDataSetChanged();
    }

    public int getCount() {
        return this.organizations == null ? 0 : this.organizations.size();
    }

    public MobileOrganization getItem(int position) {
        return this.organizations == null ? null : this.organizations.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.search_org_list_item, null);
            // A keyed tag keeps the cached TextView apart from the plain tag, which every bind
            // overwrites with the organization.
            convertView.setTag(R.id.holder_tag, convertView.findViewById(R.id.org));
        }
        MobileOrganization org = this.getItem(position);
        TextView v = (TextView) convertView.getTag(R.id.holder_tag);
        v.setText(org.getName());
        convertView.setTag(org);
        return convertView;
    }
}
