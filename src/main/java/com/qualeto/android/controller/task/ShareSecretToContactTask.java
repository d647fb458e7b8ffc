/*
 * Sends a secret to a phone contact as a chat message, optionally with accompanying text, and
 * passes the returned messages and the contact's number to the callback. execute stores its
 * arguments in fields and starts the task; call builds the POST parameters from those fields, and
 * onDataReceived parses the reply.
 */
package com.qualeto.android.controller.task;

import android.app.Activity;
import android.widget.Toast;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.qualeto.android.mimi.R;
import com.qualeto.mimi.model.domain.mobile.MobileChatUserMessage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class ShareSecretToContactTask extends ProgressAsyncTask {
    /**
     * Jackson needs a TypeReference to keep the list's element type; one static instance is shared
     * by all instances of the task.
     */
    private static TypeReference<List<MobileChatUserMessage>> typeReferenceMsgs = new TypeReference<List<MobileChatUserMessage>>() {
    };

    private String contactName; // 联系人姓名
    private String contactPno; // 联系人手机号
    private String content; // 附属消息文本
    private String secretId; // secretId
    public interface ShareSecretToContactCallBack {
        void onMsgReturn(final List<MobileChatUserMessage> msgs,final String pno);
    }
    private ShareSecretToContactCallBack callBack;

    public ShareSecretToContactTask(Activity activity,ShareSecretToContactCallBack callBack) {
        super(activity);
        this.callBack = callBack;
    }

    public void execute(String contactName, String contactPno, String secretId, String content) {
        this.contactName = contactName;
        this.contactPno = contactPno;
        this.content = content;
        this.secretId = secretId;
        execute();
    }

    @Override
    public JsonNode call() throws Exception {
        Map<String, Object> httpParams = new HashMap<String, Object>();
        // 联系人pno
        httpParams.put("pno", contactPno);
        // 联系人姓名
        httpParams.put("remark", contactName);
        // content is sent only when it is non-empty, so both null and "" leave the key out.
        if (!StringUtils.isEmpty(content)) {
            httpParams.put("content", content);
        }
        // secretId
        httpParams.put("secretId", secretId);
        // The remark parameter carries the contact's name, and pno carries the contact's phone
        // number.
        return httpHelper.post("chat/message", httpParams);
    }

    @Override
    protected void onDataReceived(JsonNode data, JsonNode extras) throws Exception {
        // 获取消息List
        List<MobileChatUserMessage> msgs = httpHelper.parse(data, typeReferenceMsgs, "messages");
        // The callback is skipped when the messages field parses to null.
        if (msgs != null) {
            callBack.onMsgReturn(msgs,contactPno);
        }
    }

    @Override
    protected void onOwnException(Exception e) throws RuntimeException {
        // Any local failure gets the same generic toast, with no detail from the exception.
        contextToast.show(R.string.toast_operation_failed, Toast.LENGTH_SHORT);
    }

    @Override
    protected void onClientError(int statusCode, int statusSubCode, String statusMessage) {
        // A non-blank server message is shown directly; otherwise the base class handles the
        // error.
        if (StringUtils.isNotBlank(statusMessage)) {
            contextToast.show(statusMessage, Toast.LENGTH_SHORT);
        } else {
            super.onClientError(statusCode, statusSubCode, statusMessage);
        }
    }
}
