/*
 * Gives chat session items JSON round-tripping through the app-wide JSON mapper. serialize writes
 * the object as its runtime class. deserialize parses the string into a fresh instance of that
 * same class, then passes it to the subclass hook, which copies its state into this object. Both
 * methods log exceptions instead of throwing them.
 */
package com.qualeto.android.mimi.models.entities.chat;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.util.AppUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ChatSessionItemBase {

    /**
     * Kept out of JSON output and parsing; getClass() names the logger after the concrete
     * subclass.
     */
    @JsonIgnore
    private Logger logger = LoggerFactory.getLogger(getClass());

    public String serialize() {
        // Stays empty when mapping fails.
        String result = "";
        try {
            result = AppModels.getInstance().getJsonMapper().toJson(this);
        } catch (Exception ex) {
            logger.error(AppUtils.stackTraceToString(ex));
        }
        return result;
    }

    public void deserialize(final String json) {
        try {
            // Parsing into getClass() gives the hook an instance of the caller's own concrete
            // type.
            ChatSessionItemBase item = AppModels.getInstance().getJsonMapper().fromJson(json, getClass());
            // A null parse result leaves this object unchanged.
            if (item != null) {
                deserialize(item);
            }
        } catch (Exception ex) {
            logger.error(AppUtils.stackTraceToString(ex));
        }
    }

    /**
     * Overrides copy fields from the freshly parsed item into this instance.
     */
    protected abstract void deserialize(final ChatSessionItemBase chatSession);
}
