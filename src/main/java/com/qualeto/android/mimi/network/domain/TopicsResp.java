/*
 * Wraps the topic list; getTopics returns the stored list itself, or null if it was never set.
 */
package com.qualeto.android.mimi.network.domain;

import com.qualeto.mimi.model.domain.mobile.MobileTopic;

import java.util.List;

/**
 * 获取Topic列表响应
 *
 */
public class TopicsResp {
    private List<MobileTopic> topics;

    public List<MobileTopic> getTopics() {
        return topics;
    }
}
