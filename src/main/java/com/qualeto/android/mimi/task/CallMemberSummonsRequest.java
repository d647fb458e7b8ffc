/*
 * Fetches the data for a group "summons" message in silent mode and, unless that group chat is
 * already on screen, opens the prompt activity for it. onPayload decodes the response, converts
 * its group chat to a GroupChat and saves it in the chat cache before the launch check. execute()
 * always cancels a running instance first, so calling it again restarts the request instead of
 * running two. Failures retry on their own for a limited number of attempts.
 */
package com.qualeto.android.mimi.task;

import android.content.Context;

import com.fasterxml.jackson.databind.JsonNode;
import com.qualeto.android.mimi.api.HandlerRegistry;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.entities.chat.GroupChat;
import com.qualeto.android.mimi.network.domain.GroupSummonsResp;
import com.qualeto.android.mimi.ui.activities.chat.CallMemberPromptActivity;
import com.qualeto.android.mimi.util.AppUtils;
import com.qualeto.common.api.ApiErrors;

import java.util.HashMap;
import java.util.Map;

/**
 * 召唤群成员数据
 *
 */
public class CallMemberSummonsRequest extends ApiRequestTask {

    /**
     * Holds the app-wide JSON mapper and is used to decode the summons response.
     */
    private ApiErrors jsonMapper;
    private String messageId;
    private int failCount;
    private boolean showDetail;

    @Override
    public Object call() {
        return buildBody();
    }

    public CallMemberSummonsRequest(Context context, String messageId, boolean showDetail) {
        super(context, true);
        this.messageId = messageId;
        this.showDetail = showDetail;
        this.jsonMapper = AppModels.getInstance().getJsonMapper();
    }

    public JsonNode buildBody() {
        Map<String, Object> params = new HashMap<>();
        params.put("mid", messageId);
        return api.getJson("chat/group/summons", params);
    }

    @Override
    protected void onPayload(JsonNode content, JsonNode extras){
        GroupSummonsResp summonsResp = jsonMapper.readValue(content.toString(), GroupSummonsResp.class);

        // The cast assumes the server always returns a group chat for a summons; any other chat
        // type throws ClassCastException here.
        GroupChat chat = (GroupChat) AppUtils.toChatBase(summonsResp.getGroupChat());
        AppModels.getInstance().getChatBaseCache().saveBase(chat);

        // The prompt is skipped when the user is already looking at this chat, but the cache is
        // still updated either way.
        if (!HandlerRegistry.getInstance().getChatMessageManager().isChatInForeground(chat.getChatId())) {

            CallMemberPromptActivity.launch(context, chat.getChatId(), messageId, summonsResp.getSysContent(),summonsResp.getSummonsContent(), showDetail);
        }
    }

    @Override
    public void execute() {
        cancel();
        super.execute();
    }

    @Override
    protected void onFailure(Exception e){
        // The count goes up before the comparison, so the first two failures retry and the third
        // stops: three attempts in total. The counter is never reset.
        if(++failCount < 3)
            execute();
    }
}
