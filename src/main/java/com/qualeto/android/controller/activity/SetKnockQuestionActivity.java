/*
 * Asks a user of the nearby feature for a knock question, extending BaseSetKnockQuestionActivity.
 * The stored nearby profile is read from private preferences under "nearby_login_user". The save
 * request keeps the profile's description and sends the edited question. Saving and skipping both
 * continue to the nearby user list, and skipping also logs an analytics event.
 */
package com.qualeto.android.controller.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.qualeto.android.mimi.R;
import com.qualeto.mimi.model.domain.mobile.MobileNearbyUser;

import java.util.HashMap;
import java.util.Map;

public class SetKnockQuestionActivity extends BaseSetKnockQuestionActivity {
    private MobileNearbyUser nearbyLoginUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_knock_question);
        nearbyLoginUser = prefHelper.getPrivate(MobileNearbyUser.class,
                "nearby_login_user", null);
        // With no stored nearby profile the screen is finished; getNearbyInfoParams depends on
        // this object.
        if (nearbyLoginUser == null) {
            finish();
        }
    }

    @Override
    protected void initViews() {
        editQuestion = (EditText) findViewById(R.id.edit_question);
        changeQuestion = (TextView) findViewById(R.id.change_question);
        initKnockQuestions(true);
    }

    @Override
    protected EditText getEmptyForbiddenEditText() {
        return editQuestion;
    }

    @Override
    protected Map<String, Object> getNearbyInfoParams() {
        Map<String, Object> httpParams = new HashMap<>();
        httpParams.put("description", nearbyLoginUser.getDescription());
        // The question is sent exactly as typed, without trimming.
        httpParams.put("knockQuestion", editQuestion.getEditableText().toString());
        return httpParams;
    }

    public static void startFrom(Context context) {
        context.startActivity(new Intent(context, SetKnockQuestionActivity.class));
    }

    @Override
    protected void onSaveSuccess() {
        NearbyUserListActivity.startFrom(this);
    }

    @Override
    protected void onBack() {
        // The parent's back handling runs before the skip event is logged and the list is opened.
        super.onBack();
        MobclickAgent.onEvent(this, "no_knock_question", "暂不设置敲门问题");
        NearbyUserListActivity.startFrom(this);
    }
}
