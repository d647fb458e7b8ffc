/*
 * Lets the user pick how to validate membership in an organization, then opens the matching
 * validation screen. start packs the organization, the allowed validation types as enum ordinals,
 * and the email domains into the intent. onCreate unpacks them and either forwards straight to a
 * single type or lists one tappable row per type, each routed through openValidation.
 */
package com.qualeto.android.mimi.ui.activities.circle;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.entities.circle.OrganizationV2;
import com.qualeto.android.mimi.models.entities.circle.OrganizationValidationType;
import com.qualeto.android.mimi.ui.activities.BaseMimiActivity;
import com.qualeto.android.mimi.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class OrgValidationActivity extends BaseMimiActivity {

	private OrganizationV2 organization;
	private ArrayList<String> emailDomains;

	public static final void start(Context ctx, OrganizationV2 organization,
			List<OrganizationValidationType> validationTypes, ArrayList<String> emailDomains) {
		Intent intent = new Intent(ctx, OrgValidationActivity.class);
		intent.putExtra("org", organization);
		// Types travel as ordinals and are rebuilt with values()[i] in onCreate, so both ends rely
		// on the enum constants keeping their order; for example, [EMAIL, APPEAL] becomes the two
		// ordinals of those constants.
		int[] typeOrdinals = new int[validationTypes.size()];
		int i = 0;
		for (OrganizationValidationType type : validationTypes)
			typeOrdinals[i++] = type.ordinal();
		intent.putExtra("validationTypeOrdinals", typeOrdinals);
		intent.putStringArrayListExtra("emailDomains", emailDomains);
		ctx.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getIntent().getExtras();
		organization = (OrganizationV2) bundle.getSerializable("org");
		int[] validationTypes = bundle.getIntArray("validationTypeOrdinals");
		emailDomains = bundle.getStringArrayList("emailDomains");
		// With one type the chooser is skipped: that screen opens and this one finishes. With no
		// types it finishes without opening anything.
		if (validationTypes.length <= 1) {
			if (validationTypes.length == 1)
				openValidation(OrganizationValidationType.values()[validationTypes[0]]);
			finish();
		} else {
			setContentView(R.layout.activity_org_validation);
			((TextView) findViewById(R.id.org_name)).setText(organization.getName());
			LinearLayout container = (LinearLayout) findViewById(R.id.validation_container);
			// One listener serves every row; each row's tag holds its enum constant.
			android.view.View.OnClickListener clickListener = new android.view.View.OnClickListener() {

				@Override
				public void onClick(View v) {
					OrganizationValidationType type = (OrganizationValidationType) v.getTag();
					openValidation(type);
				}
			};
			for (int i : validationTypes) {
				OrganizationValidationType type = OrganizationValidationType.values()[i];
				TextView textView = new TextView(this);
				// Full-width rows, 50 dp tall.
				textView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtils
						.dpToPx(displayMetrics, 50)));
				textView.setBackgroundResource(R.drawable.item_background_holo_light_white_bg);
				textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				textView.setTextColor(getResources().getColor(R.color.green));
				textView.setGravity(Gravity.CENTER);
				textView.setText(type.getName());
				textView.setTag(type);
				textView.setOnClickListener(clickListener);
				container.addView(textView);
			}
		}
	}

	private void openValidation(OrganizationValidationType type) {
		// Any type other than POSITION, EMAIL or APPEAL opens nothing.
		if (type == OrganizationValidationType.POSITION)
			LocationValidationActivity.start(this, organization);
		else if (type == OrganizationValidationType.EMAIL)
			EmailValidationActivity.start(this, organization, emailDomains);
		else if (type == OrganizationValidationType.APPEAL)
			AppealOrganizationActivity.start(this, organization);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
}
