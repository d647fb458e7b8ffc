package com.qualeto.android.mimi.ui.widgets.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.entities.chat.ChatMessage;

/**
 * Renders a centred system line (system text, application result, ban notice). Subclasses bind
 * the text into the shared holder.
 */
public abstract class ChatItemRenderer implements ChatMessageRenderer {
    protected Context context;
    protected AppModels appModels = AppModels.getInstance();
    private LayoutInflater inflater;

    public ChatItemRenderer(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public View render(ChatMessage chatMessage, View view, ViewGroup parent) {
        ViewHolder holder;
        if (view == null || !(view.getTag(R.id.holder_tag) instanceof ViewHolder)) {
            view = inflater.inflate(R.layout.chat_item_system, parent, false);
            holder = new ViewHolder(view);
            view.setTag(R.id.holder_tag, holder);
        } else {
            holder = (ViewHolder) view.getTag(R.id.holder_tag);
        }
        bindHolder(chatMessage, holder);
        return view;
    }

    protected abstract void bindHolder(ChatMessage chatMessage, ViewHolder holder);

    public static class ViewHolder {
        public TextView contentView;

        ViewHolder(View root) {
            contentView = (TextView) root.findViewById(R.id.content);
        }
    }

    public interface ContentClickListener {
        void onContentClick(View content, String linkText);
    }
}
