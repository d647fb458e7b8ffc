package com.qualeto.android.mimi.api;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;

import com.qualeto.android.mimi.app.MainApplication;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.support.PreferenceStore;
import com.qualeto.android.mimi.util.AppUtils;
import com.qualeto.android.mimi.util.ThreadUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Uploads the phone's contacts to "contacts" on a background thread, one upload at a time. Each
 * stage is broadcast as UPLOAD_ACTION with the int extra "uploadState": 0 uploading, 1 failed,
 * 2 completed.
 */
public class ContactUploader {
    private static final Logger logger = LoggerFactory.getLogger(ContactUploader.class);

    public static final String UPLOAD_ACTION = MainApplication.getInstance().getPackageName() + ".action.CONTACT_UPLOAD";

    /**
     * ALL and NOTIFY send every contact; PART is the daily upload. The type is sent as "type".
     */
    public enum UploadType {
        ALL, PART, NOTIFY
    }

    private static ContactUploader instance;

    private boolean uploading;

    public static synchronized ContactUploader getInstance() {
        if (instance == null) {
            instance = new ContactUploader();
        }
        return instance;
    }

    /**
     * Ignored while an upload is running. The time of a successful upload is kept under
     * last_update_contact_all_time or last_update_contact_part_time.
     */
    public synchronized void upload(final UploadType type) {
        if (uploading) {
            return;
        }
        uploading = true;
        broadcast(0);
        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                int state = 1;
                try {
                    Map<String, Object> params = new HashMap<String, Object>();
                    params.put("type", type.name());
                    params.put("contacts", AppModels.getInstance().getJsonMapper().toJson(readContacts()));
                    AppModels.getInstance().getHttpHelper().postForm("contacts", params);
                    PreferenceStore.putLong(MainApplication.getInstance(), System.currentTimeMillis(),
                            type == UploadType.PART ? "last_update_contact_part_time" : "last_update_contact_all_time");
                    state = 2;
                } catch (Exception e) {
                    logger.warn("Fail to upload contacts", e);
                } finally {
                    synchronized (ContactUploader.this) {
                        uploading = false;
                    }
                    broadcast(state);
                }
            }
        });
    }

    /**
     * Name and number of every phone entry in the address book.
     */
    private List<Map<String, String>> readContacts() {
        List<Map<String, String>> contacts = new ArrayList<Map<String, String>>();
        Cursor cursor = MainApplication.getInstance().getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[] { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.NUMBER }, null, null, null);
        try {
            while (cursor != null && cursor.moveToNext()) {
                Map<String, String> contact = new HashMap<String, String>();
                contact.put("name", cursor.getString(0));
                contact.put("phone", cursor.getString(1));
                contacts.add(contact);
            }
        } finally {
            AppUtils.closeCursor(cursor);
        }
        return contacts;
    }

    private void broadcast(int state) {
        Context context = MainApplication.getInstance();
        Intent intent = new Intent(UPLOAD_ACTION);
        intent.putExtra("uploadState", state);
        intent.setPackage(context.getPackageName());
        // the screens that wait for the upload listen through LocalBroadcastManager
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
