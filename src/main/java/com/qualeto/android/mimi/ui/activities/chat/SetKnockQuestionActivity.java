/*
 * Lets the signed-in nearby user set a knock question, building on BaseSetKnockQuestionActivity.
 * onCreate reads the user stored under "nearby_login_user" and finishes if none is stored.
 * buildParams sends that user's description unchanged, together with the edited question. Both
 * onSaved and hideKeyboardAndFinish then open the nearby user list. hideKeyboardAndFinish also
 * reports a NO_KNOCK_QUESTION event.
 */
package com.qualeto.android.mimi.ui.activities.chat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.entities.NearbyUser;
import com.qualeto.android.controller.activity.NearbyUserListActivity;
import com.qualeto.android.mimi.util.EventReporter;

import java.util.HashMap;
import java.util.Map;

/**
 * 附近的好友，设置敲门问题
 */
public class SetKnockQuestionActivity extends BaseSetKnockQuestionActivity {

    private NearbyUser loginUser;

    @Override
    protected void initViews() {
        // Binds the inherited question fields first, so that loadQuestions runs only once both
        // fields exist.
        questionEdit = (EditText) findViewById(R.id.edit_question);
        questionView = (TextView) findViewById(R.id.change_question);
        loadQuestions(true);
    }

    @Override
    protected EditText getQuestionEdit() {
        return questionEdit;
    }

    @Override
    protected Map<String, Object> buildParams() {
        Map<String, Object> params = new HashMap<String, Object>();
        // buildParams reads loginUser, which onCreate requires to be present.
        params.put("description", loginUser.getDescription());
        params.put("knockQuestion", questionEdit.getEditableText().toString());
        return params;
    }

    public static void launch(Context context) {
        context.startActivity(new Intent(context, SetKnockQuestionActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_knock_question);
        loginUser = settingsStore.getUserValue(NearbyUser.class, "nearby_login_user", null);
        if (loginUser == null) {
            // With no stored user the screen closes, because there would be no description to
            // resend.
            finish();
        }
    }

    @Override
    protected void onSaved() {
        NearbyUserListActivity.startFrom(this);
    }

    @Override
    protected void hideKeyboardAndFinish() {
        super.hideKeyboardAndFinish();
        EventReporter.reportEvent(EventReporter.TrackEvent.NO_KNOCK_QUESTION);
        NearbyUserListActivity.startFrom(this);
    }
}
