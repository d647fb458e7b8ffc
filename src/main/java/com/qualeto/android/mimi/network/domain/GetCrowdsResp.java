package com.qualeto.android.mimi.network.domain;

import com.qualeto.mimi.model.domain.mobile.MobileCrowd;

import java.util.List;

/**
 * Crowds response: the crowds grouped under keys, in the server's order.
 */
public class GetCrowdsResp {
    private GetCrowds crowds;

    public GetCrowds getCrowds() {
        return crowds;
    }

    public static class GetCrowds {
        private List<GetCrowdsEntry> entries;

        public List<GetCrowdsEntry> getEntries() {
            return entries;
        }
    }

    public static class GetCrowdsEntry {
        private String key;
        private List<MobileCrowd> value;

        public String getKey() {
            return key;
        }

        public List<MobileCrowd> getValue() {
            return value;
        }
    }
}
