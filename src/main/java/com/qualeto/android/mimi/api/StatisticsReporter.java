/*
 * Queues analytics events in the user settings cache and uploads them in batches to
 * statistics/events, one upload at a time. New events are saved to storage and flushed at once. A
 * finished upload drops the sent batch only on success, and while any events remain it schedules
 * another flush after 2000 ms.
 */
package com.qualeto.android.mimi.api;

import com.qualeto.common.api.ApiErrors;
import com.qualeto.android.info.Device;
import com.qualeto.android.mimi.network.ApiRequest;
import com.qualeto.android.mimi.network.JsonApiResponse;
import com.qualeto.android.mimi.network.RequestManager;
import com.qualeto.android.mimi.network.domain.Event;
import com.qualeto.android.mimi.util.AppUtils;
import com.qualeto.android.mimi.util.ThreadUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatisticsReporter extends BaseController {
    private static final Logger LOGGER = LoggerFactory.getLogger(StatisticsReporter.class);

    /**
     * True while an upload is in flight, so flushEvents never starts a second one.
     */
    private boolean reporting = false;

    /**
     * Read from the cache when the reporter is constructed, then changed in place; each change is
     * written back through setAppReportEvents.
     */
    private List<Event> pendingEvents = models.getUserSettingsCache().getAppReportEvents();

    @Override
    public void onResponse(ApiRequest request, JsonApiResponse response) {

    }

    public void flushEvents() {
        if (!reporting && !AppUtils.isCollectionEmpty(pendingEvents)) {
            reportEvents();
        }
    }

    private void reportEvents() {
        // A copy of the queue, so events added during the upload stay pending and only this batch
        // is removed later.
        final List<Event> events = new ArrayList<>();
        events.addAll(pendingEvents);
        String eventsStr = null;
        try {
            eventsStr = models.getJsonMapper().toJson(Event.parseToMobileEvents(events));
        } catch (ApiErrors.ApiServerException e) {
            LOGGER.error("Conversion events to json error", e);
        }
        // If serializing fails nothing is sent and reporting stays false, so the events stay
        // queued for the next flush.
        if (eventsStr == null) {
            LOGGER.error("eventsStr can not be empty");
            return;
        }

        Map<String, Object> params = new HashMap<>();
        params.put("device_id", Device.getDeviceId());
        params.put("events", eventsStr);
        reporting = true;
        sendRequest(new ApiRequest(ApiRequest.HttpMethod.POST,
                "statistics/events",
                "reportEvents",
                params), new RequestManager.ResponseCallback() {

            @Override
            public void onResponse(ApiRequest request, JsonApiResponse response) {
                reporting = false;
                if (response.isSuccess()) {
                    pendingEvents.removeAll(events);
                    models.getUserSettingsCache().setAppReportEvents(pendingEvents);
                }
                // Runs after failures too, and picks up events added while this upload was in
                // flight; e.g. a failed upload retries every 2000 ms while the queue is not empty.
                if (!AppUtils.isCollectionEmpty(pendingEvents)) {
                    ThreadUtils.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            flushEvents();
                        }
                    }, 2000L);
                }
            }
        });
    }

    /**
     * The event is stored before the flush, so it is kept even if the upload does not succeed.
     */
    public void addEvent(String name, String content) {
        pendingEvents.add(new Event(name, content, System.currentTimeMillis()));
        // save in storage
        models.getUserSettingsCache().setAppReportEvents(pendingEvents);
        // send event
        flushEvents();
    }
}
