/*
 * Lets the user pick or type a short tag and returns it to the calling activity as the "tag" extra
 * with RESULT_OK. On creation it shows a section of latest tags read from HotTagCache. It then
 * registers an observer and asks the label handler for the circle's hot labels, which are cached
 * per circle and shown as a second section when they arrive. Both sections come from one lazily
 * built TagSectionBuilder, whose listener either returns a tapped tag or clears the latest tags.
 * Typed tags must pass a character check and be at most five characters long.
 */
package com.qualeto.android.mimi.ui.activities.publish;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.api.HandlerRegistry;
import com.qualeto.android.mimi.api.LabelSecretsHandler;
import com.qualeto.android.mimi.models.cache.HotTagCache;
import com.qualeto.android.mimi.models.observers.TabObserver;
import com.qualeto.android.mimi.network.ApiResponse;
import com.qualeto.android.mimi.ui.activities.BaseMimiActivity;
import com.qualeto.android.mimi.ui.widgets.publish.TagSectionBuilder;
import com.qualeto.android.mimi.util.AppUtils;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GenerateTagActivity extends BaseMimiActivity{
    private static final Logger logger = LoggerFactory.getLogger(GenerateTagActivity.class);

    private LinearLayout container;
    private EditText tagInput;
    private TextView confirmButton;

    private HotTagCache tagRepository;
    /**
     * Views added to container, kept so they can be removed later; null means that section was
     * never shown.
     */
    private View latestSection, hotSection;
    private List<String> latestTags, hotTags;
    private TagSectionBuilder tagSectionBuilder;

    private LabelSecretsHandler labelSecretsHandler;

    private String circleId;

    /**
     * Runs when the label handler reports hot labels; a null or empty list leaves any existing hot
     * section untouched.
     */
    private TabObserver tagListObserver=new TabObserver() {
        @Override
        protected void onHotLabelsLoaded(ApiResponse  apiResponse) {
            List<String> tagArray = (List<String>) apiResponse.getData();
            if (!AppUtils.isCollectionEmpty(tagArray)) {
                if (hotSection != null) {
                    // Removing the previous hot section first makes a repeated load replace it
                    // rather than stack a second copy.
                    container.removeView(hotSection);
                }
                hotTags = tagArray;
                // Stores the labels under the current circleId; this needs tagRepository to be set
                // already, which onCreate does before requesting labels.
                tagRepository.setHotTags(circleId, tagArray);
                hotSection = getTagSectionBuilder().createSection(getString(R.string.tag_section_title_hot), tagArray, false);
                container.addView(hotSection);
            }
        }
    };

    public static void start(Activity activity, String circleId){
        Intent intent = new Intent(activity, GenerateTagActivity.class);
        intent.putExtra("circleId", circleId);
        // Request code 55 lets the caller recognise this activity's result.
        activity.startActivityForResult(intent, 55);

    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_generate_tag);
        findViews();
        // circleId must be read before loadHotLabels below, which is called with it.
        circleId = getIntent().getExtras().getString("circleId");
        tagInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                int length = editable.length();
                // Only the color reflects whether there is input (green) or not (light gray); the
                // button stays clickable either way.
                confirmButton.setTextColor(getResources().getColor(length > 0 ? R.color.green : R.color.light_gray));
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming first means surrounding spaces neither count toward the length nor fail
                // the character check.
                String tag = tagInput.getText().toString().trim();
                if (!isValidTag(tag)) {
                    toastHelper.showResText(R.string.toast_tag_content_error, Toast.LENGTH_SHORT);
                } else {
                    int tagLength = tag.length();
                    // An empty tag passes isValidTag but matches neither branch, so tapping with
                    // no text does nothing; "abcdef" has length 6 and gets the length toast.
                    if (tagLength > 0 && tagLength <= 5) {
                        setResult(RESULT_OK, new Intent().putExtra("tag", tag));
                        finish();
                    } else if (tagLength > 5) {
                        toastHelper.showResText(R.string.toast_tag_length_limited, Toast.LENGTH_SHORT);
                    }
                }
            }

            // Accepts CJK characters optionally followed by letters and digits
            private boolean isValidTag(String tag) {
                // replaceAll deletes every match anywhere in the string, so the result is empty
                // only when every character is in the CJK range or is an ASCII letter or digit:
                // "ab12" yields "" and is valid, while "a-b" leaves "-" and is rejected.
                Pattern pattern = Pattern.compile("[\u4e00-\u9fa5]*[a-zA-Z0-9]*");
                Matcher matcher = pattern.matcher(tag);
                String result = matcher.replaceAll("");
                return result.length() == 0;
            }
        });

        // Must be assigned before loadLatestTags and before hot labels can arrive, since both
        // paths use tagRepository.
        tagRepository = appContainer.getHotTagCache();
        loadLatestTags();

        labelSecretsHandler=HandlerRegistry.getInstance().getLabelSecretsHandler();
        // The observer is added before the load is requested so the response is not missed;
        // onDestroy removes it.
        labelSecretsHandler.addObserver(tagListObserver);
        labelSecretsHandler.loadHotLabels(circleId);

    }

    @Override
    protected void onDestroy() {
        if(labelSecretsHandler!=null){
            // Unregistering stops the handler from calling back into a destroyed activity and from
            // keeping it referenced through the observer.
            labelSecretsHandler.deleteObserver(tagListObserver);
        }
        super.onDestroy();
    }

    private void findViews() {
        container = (LinearLayout) findViewById(R.id.container);
        tagInput = (EditText) findViewById(R.id.generate_tag_edit_text);
        confirmButton = (TextView) findViewById(R.id.generate_tag_btn);
    }

    private void loadLatestTags() {
        // Only a non-empty list produces a section; otherwise latestSection stays null, which
        // clearLatestTags checks.
        latestTags = tagRepository.getLatestTags();
        if (!AppUtils.isCollectionEmpty(latestTags)) {
            latestSection = getTagSectionBuilder().createSection(getString(R.string.tag_section_title_latest), latestTags, true);
            container.addView(latestSection);
        }
    }

    private void clearLatestTags() {
        if (latestSection != null && !AppUtils.isCollectionEmpty(latestTags)) {
            latestTags.clear();
            // Resets the cache entry with null as well, not just the in-memory list and the view.
            tagRepository.setLatestTags(null);
            container.removeView(latestSection);
        } else {
            logger.error("Latest tags is empty.");
        }
    }

    /**
     * Built once and shared by both sections, so taps in either go through this listener; a tapped
     * tag is returned like a confirmed one, but without the length or character checks.
     */
    private TagSectionBuilder getTagSectionBuilder() {
        if (tagSectionBuilder == null) {
            tagSectionBuilder = new TagSectionBuilder(this, container, new TagSectionBuilder.TagSectionListener() {
                @Override
                public void onTagClick(String tag) {
                    setResult(RESULT_OK, new Intent().putExtra("tag", tag));
                    finish();
                }

                @Override
                public void onClear() {
                    clearLatestTags();
                }
            });
        }
        return tagSectionBuilder;
    }
}
