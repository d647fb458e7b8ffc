package com.qualeto.android.mimi.ui.activities.discover;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.entities.secret.FeedType;
import com.qualeto.android.mimi.ui.activities.BaseMimiActivity;
import com.qualeto.android.mimi.ui.fragments.discover.DiscoverSecretFragment;

/**
 * The secrets of one subject: the SUBJECT feed keyed by the subject, shown by DiscoverSecretFragment.
 */
public class SubjectSecretListActivity extends BaseMimiActivity {

    public static void start(Context context, String subject) {
        Intent intent = new Intent(context, SubjectSecretListActivity.class);
        intent.putExtra("subject", subject);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subject_secret_list);
        String subject = getIntent().getStringExtra("subject");
        setTitle("#" + subject + "#");
        if (savedInstanceState == null) {
            DiscoverSecretFragment fragment = DiscoverSecretFragment.newInstance(FeedType.SUBJECT);
            fragment.getArguments().putString("feedTypeId", subject);
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
        }
    }
}
