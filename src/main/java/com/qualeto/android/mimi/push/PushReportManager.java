package com.qualeto.android.mimi.push;

import com.fasterxml.jackson.core.type.TypeReference;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.support.FileCache;

import java.util.ArrayList;
import java.util.List;

/**
 * Records each push that arrives, by its track id, and whether a notification was shown for it.
 * The records are kept in the file cache under "push_reports".
 */
public class PushReportManager {
    private FileCache store = AppModels.getInstance().getFileCache();
    private List<PushReport> reports;

    /**
     * Loads the saved records once; a missing or broken file starts an empty list.
     */
    public synchronized void prepare() {
        if (reports == null) {
            try {
                reports = store.read("push_reports", new TypeReference<List<PushReport>>() {});
            } catch (Exception e) {
                reports = null;
            }
            if (reports == null) {
                reports = new ArrayList<PushReport>();
            }
        }
    }

    public synchronized void recordReport(String trackId, boolean isShown) {
        prepare();
        reports.add(new PushReport(trackId, System.currentTimeMillis(), isShown));
        store.writeObject("push_reports", reports);
    }
}
