package com.qualeto.android.mimi.network.domain;

import com.qualeto.mimi.model.domain.mobile.MobileChatMessageReport;

import java.util.List;

public class BanDetailResp {
    /**
     * Package-private, unlike the fields of the sibling response classes.
     */
    List<MobileChatMessageReport> reports;

    public List<MobileChatMessageReport> getReports() {
        return reports;
    }
}
