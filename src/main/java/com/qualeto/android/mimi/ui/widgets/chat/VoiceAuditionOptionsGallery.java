package com.qualeto.android.mimi.ui.widgets.chat;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * Horizontal strip of the voice change options. VoiceRecordPanel scrolls it by reflection
 * (Gallery's hidden scrollToChild) and forwards flings from the area over it.
 */
public class VoiceAuditionOptionsGallery extends Gallery {

    public VoiceAuditionOptionsGallery(Context context) {
        super(context);
    }

    public VoiceAuditionOptionsGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VoiceAuditionOptionsGallery(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
