/*
 * Factory for chat response parsers; getParser takes no input and returns null.
 */
package com.qualeto.android.model.chat.respparser;

public class MobileChatRespParserFactory {

    public MobileChatRespParserBase getParser() {
        return null;
    }

}
