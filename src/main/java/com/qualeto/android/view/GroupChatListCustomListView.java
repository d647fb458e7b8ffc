/*
 * Shows a short, capped list of group chats with an optional header and footer, all stacked
 * vertically. The intended order of calls is: set the header and footer, call setContentView to
 * build up to numOfRow rows through GroupChatViewHolder, then call getView. getView wires the
 * click listeners and adds header, rows and footer in that order. data and contentViews share
 * indices: row i shows data[i], and update and remove keep the two in step.
 */
package com.qualeto.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualeto.android.controller.adapter.GroupChatViewHolder;
import com.qualeto.android.mimi.R;
import com.qualeto.mimi.model.domain.mobile.MobileGroupChat;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class GroupChatListCustomListView extends LinearLayout {

    /**
     * Used when the row cap passed in is below 1.
     */
    private static final int DEFAULT_NUM_OF_ROW = 5;
    private int numOfRow;
    private View headerView;
    private View footerView;
    private List<View> contentViews;
    private OnItemClickListener listener;
    private boolean showOwner;
    private List<MobileGroupChat> data;

    /**
     * Only this constructor sets numOfRow; for example, a maxRow of 0 gives a cap of 5 rows.
     */
    public GroupChatListCustomListView(Context context, int maxRow, boolean showOwner) {
        this(context, null);
        numOfRow = maxRow < 1 ? DEFAULT_NUM_OF_ROW : maxRow;
        this.showOwner = showOwner;
    }

    public GroupChatListCustomListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GroupChatListCustomListView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        setBackgroundColor(getResources().getColor(android.R.color.white));
        setOrientation(VERTICAL);
        contentViews = new ArrayList<View>();
        data = new ArrayList<MobileGroupChat>();
    }

    public void setOnItemListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public View getHeaderView() {
        return headerView;
    }

    public void setHeaderView(View headerView) {
        this.headerView = headerView;
    }

    public View getFooterView() {
        return footerView;
    }

    public void setFooterView(View footerView) {
        this.footerView = footerView;
    }

    /**
     * Null or empty data keeps any previous rows and the list they show. The list is kept by
     * reference, and update and remove change it in place.
     */
    public void setContentView(List<MobileGroupChat> data) {
        if (data != null && !data.isEmpty()) {
            this.data = data;
            if(contentViews != null) {
                contentViews.clear();
            }
            // Builds at most numOfRow rows from the front of data; later chats stay in data but
            // get no row.
            for (int i = 0, len = Math.min(numOfRow, data.size()); i < len; i++) {
                GroupChatViewHolder viewHolder = new GroupChatViewHolder(
                        getContext(), showOwner);
                MobileGroupChat mobileGroupChat = data
                        .get(i);
                viewHolder.setData(mobileGroupChat);
                // Only the row for the last chat in data gets a bottom line. With a cap of 5,
                // three chats give the line to the third row, while eight chats give it to no row.
                if (i + 1 >= data.size()) {
                    viewHolder.showBottomLine();
                }
                // Rows are only collected here and are not added to the layout until getView runs.
                View view = viewHolder.getConvertView();
                contentViews.add(view);
            }
        }
    }

    public void setHeaderView(int res, String text) {
        // The inflated header is not attached here; getView adds it. The optional text goes into
        // its R.id.title view.
        headerView = LayoutInflater.from(getContext()).inflate(res, null);
        if (text != null) {
            TextView textView = (TextView) headerView.findViewById(R.id.title);
            textView.setText(text);
        }
    }

    public void setFooterView(int res, String text, Object data) {
        footerView = LayoutInflater.from(getContext()).inflate(res, null);
        // The tag carries data for a footer click handler to read back with getTag().
        footerView.setTag(data);
        if (text != null) {
            TextView textView = (TextView) footerView.findViewById(R.id.more);
            textView.setText(text);
        }
    }

    /**
     * Each call attaches the current header, rows and footer to this layout again and returns this
     * layout itself.
     */
    public View getView() {

        if (headerView != null) {
            headerView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onHeaderClick(v);
                }
            });
            this.addView(headerView);
        }
        if (contentViews != null) {
            for (int i = 0; i < contentViews.size(); i++) {
                View view = contentViews.get(i);
                // The index is fixed now and passed with the row's own view, so it is the row's
                // position at the time getView runs.
                final int index = i;
                view.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (listener != null)
                            listener.onContentViewClick(view, index);
                    }
                });
                this.addView(view);
            }
        }
        if (footerView != null) {
            footerView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onFooterClick(v);
                }
            });
            this.addView(footerView);
        }
        return this;
    }
    
    /**
     * Replaces only the first chat with a matching chat id, and redraws its row when one is shown.
     * This relies on the row's tag holding its GroupChatViewHolder.
     */
    public void update(MobileGroupChat mobileGroupChat) {
        for(int i=0;i<data.size();i++) {
            MobileGroupChat groupChat = data.get(i);
            if(StringUtils.equals(groupChat.getChatId(), mobileGroupChat.getChatId())) {
                data.set(i, mobileGroupChat);
                if(i < contentViews.size()){
                    View view = contentViews.get(i);
                    GroupChatViewHolder viewHolder = (GroupChatViewHolder) view.getTag();
                    viewHolder.setData(mobileGroupChat);
                }
                break;
            }
        }
    }
    
    public void remove(MobileGroupChat mobileGroupChat) {
        // Walks from the end so removals do not shift indices still to be visited. A shown row goes
        // with its chat, so rows keep the indices of data.
        for(int i=data.size()-1;i>=0;i--) {
            MobileGroupChat groupChat = data.get(i);
            if(StringUtils.equals(groupChat.getChatId(), mobileGroupChat.getChatId())) {
                data.remove(groupChat);
                if(i < contentViews.size()){
                    removeView(contentViews.remove(i));
                }
            }
        }
    }

    public interface OnItemClickListener {
        void onHeaderClick(View view);

        void onFooterClick(View view);

        void onContentViewClick(View view, int position);
    }

}
