/*
 * Asks the server for chat previews newer than those the caller already holds, then hands the
 * parsed previews to a Callback and refreshes each chat's on-disk message cache on a separate
 * thread. The caller sets the current previews with setChatPreviews before the task runs, and call
 * turns them into the request through getNew. getNew also reads the per-chat read markers that
 * ChatDataCenter writes to the same max_as_read_msg_ids file. Error toasts appear only while
 * backgroundWork is false, and onFinally sets it to true once a run ends.
 */
package com.qualeto.android.controller.task;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.inject.Inject;
import com.qualeto.android.mimi.R;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.mimi.model.domain.mobile.MobileChatMessage;
import com.qualeto.mimi.model.domain.mobile.MobileChatPreview;
import com.qualeto.mimi.model.domain.mobile.MobilePreview;
import com.qualeto.mimi.model.domain.mobile.MobileSysNotificationPreview;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class LoadChatTask extends HttpAsyncTask {
    private static final String PATH = "chat/previews";
    
    @Inject
    private FileHelper fileHelper;
    private Callback callback;
    /**
     * Previews the caller already holds; null is allowed and yields empty id lists in the request.
     */
    private List<MobilePreview> chatPreviews;
    private final TypeReference<List<MobilePreview>> chatPreviewTypeRef = new TypeReference<List<MobilePreview>>() {};
    private final TypeReference<Map<String, String>> maxAsReadMsgIdsTypeRef = new TypeReference<Map<String, String>>() {};

    public interface Callback {
        void onDataReceived(List<MobilePreview> chatPreviews);
    }

    public LoadChatTask(Context context, Callback callback){
    	super(context, new Handler());
        this.callback = callback;
    }

    public void setChatPreviews(List<MobilePreview> chatPreviews) {
        this.chatPreviews = chatPreviews;
    }

    @Override
    public JsonNode call() throws Exception {
        return getNew(chatPreviews);
    }

    @Override
    protected void onDataReceived(JsonNode data, JsonNode extras) throws Exception {
        if (data != null) {
            // The response's previews field becomes the list passed to the callback; a null data
            // node skips both the cache writes and the callback.
            final List<MobilePreview> chatPreviews = httpHelper.parse(data, chatPreviewTypeRef, "previews");
            // The cache writes run on their own thread, so the callback below is called at once
            // and can return before any file is updated.
            new Thread() {
            	@Override
            	public void run() {
                    try {
                        for (MobilePreview mobilePreview: chatPreviews) {
                        	if (mobilePreview instanceof MobileSysNotificationPreview) {
                        		continue;
                        	}

                        	MobileChatPreview preview  = (MobileChatPreview) mobilePreview;
                            //save to file for next usage
                            String cacheFilePath = FileHelper.filePath("chat_messages", preview.getChat().getChatId());
                            // For a preview flagged isAllData its latest messages are appended to
                            // what the chat's cache file already holds; otherwise they replace the
                            // file's contents. Any exception stops the loop for the remaining
                            // previews and is only logged.
                            List<MobileChatMessage> messages = fileHelper.readPrivate(cacheFilePath, new TypeReference<List<MobileChatMessage>>() {});
                            if (preview.isAllData()) {
                            	messages.addAll(preview.getLatestMessages());
                            } else {
                            	messages = preview.getLatestMessages();
                            }
                            fileHelper.writePrivate(cacheFilePath, messages);
                        }
                    } catch (Exception e) {
                        logger.warn(e.toString(), e);
                    }
            	}
            }.start();

            if (callback != null) {
            	callback.onDataReceived(chatPreviews);
            }
        }
    }

    @Override
    protected void onOwnException(Exception e) throws RuntimeException{
        if(!backgroundWork){
            contextToast.show(R.string.toast_load_chats_failed, Toast.LENGTH_SHORT);
        }
    }

    @Override
    protected void onClientError(int statusCode, int errorCode, String message) {
        if(!backgroundWork){
            contextToast.show(R.string.toast_load_chats_failed, Toast.LENGTH_SHORT);
        }
    }

    @Override
    protected void onFinally() throws RuntimeException {
        super.onFinally();
        // Set after the base cleanup, so from then on onOwnException and onClientError show no
        // toast.
        backgroundWork = true;
    }

    private JsonNode getNew(List<MobilePreview> chatPreviews) throws Exception {
        Map<String, Object> params = new HashMap<String, Object>();

        // A failed read leaves map null, which only leaves out the read markers; the request is
        // still sent.
        Map<String, String> map = null;
        try {
            map = fileHelper.readPrivate("max_as_read_msg_ids", maxAsReadMsgIdsTypeRef);
        } catch (Exception e) {
            logger.warn(e.toString(), e);
        }
        List<String> chatIds = new ArrayList<String>();
        List<String> minMsgIds = new ArrayList<String>();
        List<String> maxAsReadMsgIds = new ArrayList<String>();
        if (chatPreviews != null) {
            for (MobilePreview mobilePreview: chatPreviews) {
            	if (mobilePreview instanceof MobileSysNotificationPreview) {
            		continue;
            	}
            	MobileChatPreview preview = (MobileChatPreview) mobilePreview;
                MobileChatMessage lastMessage = preview.getLastMessage();
                if (lastMessage != null) {
                    String chatId = preview.getChat().getChatId();
                    chatIds.add(chatId);
                    minMsgIds.add(lastMessage.getId());
                    if (map != null && map.containsKey(chatId)) {
                        maxAsReadMsgIds.add(map.get(chatId));
                    }
                }
            }
        }
        // Each list is sent as one comma-joined string. Example: chat A with last message m5 and
        // stored marker r3, and chat B with last message m9 and no marker, give chatIds A,B,
        // minMsgIds m5,m9 and maxAsReadMsgIds r3, because a marker is added only when the file has
        // one for that chat. Chats without a last message are left out of all three lists.
        params.put("chatIds[]", StringUtils.join(chatIds, ","));
        params.put("minMsgIds[]", StringUtils.join(minMsgIds, ","));
        params.put("maxAsReadMsgIds[]", StringUtils.join(maxAsReadMsgIds, ","));

        return httpHelper.get(PATH, params);
    }
}
