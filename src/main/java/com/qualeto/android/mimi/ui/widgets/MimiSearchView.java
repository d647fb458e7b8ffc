/*
 * Turns an inflated EditText and clear button into a padded, vertically centred search bar. Edits,
 * trailing newlines, the IME search action, the clear button and hiding each become calls on one
 * SearchListener. Text changes flow through afterTextChanged, which either reports the new query
 * or, when the text ends in a newline, strips the newlines and reports a search. The editor action
 * and setQuery report searches directly. Listener callbacks are skipped until setListener has been
 * called.
 */
package com.qualeto.android.mimi.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.util.AppUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MimiSearchView extends LinearLayout {
    private Logger logger = LoggerFactory.getLogger(MimiSearchView.class);

    /**
     * Callbacks for the search box; onClear has an empty default, so subclasses override it only
     * when they need it.
     */
    public static abstract class SearchListener {

        /**
         * 输入法搜索键或者enter键被按下时，会触发此事件
         *
         * @param query
         */
        public abstract void onSearch(String query);

        /**
         * 编辑框中的文字发生变化
         */
        public abstract void onQueryChanged(String query);

        /**
         * 用户主动按下clear键时
         */
        public void onClear() {
        }

        /**
         * 当此View的visibility被设置为gone时，会触发此事件
         */
        public abstract void onHide();
    }

    private EditText searchText;
    private ImageView clearButton;
    private SearchListener listener;

    public MimiSearchView(Context context) {
        this(context, null);
    }

    public MimiSearchView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MimiSearchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        // Inflates the child layout into this view itself, so the search_text and clear ids are
        // found among its own children below.
        inflate(getContext(), R.layout.mimi_search_view, this);

        setGravity(Gravity.CENTER_VERTICAL);
        int padding = AppUtils.dpToPx(getResources().getDisplayMetrics(), 7F);
        setPadding(padding, padding, padding, padding);

        searchText = (EditText) findViewById(R.id.search_text);
        clearButton = (ImageView) findViewById(R.id.clear);

        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, int start,
                                          int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                logger.debug("afterTextChanged, s=" + s);
                // INVISIBLE rather than GONE keeps the button's space reserved while the field is
                // empty.
                clearButton.setVisibility(s.length() > 0 ? View.VISIBLE
                        : View.INVISIBLE);
                String str = s.toString();
                // A trailing newline counts as a search: every newline is removed, the rest is
                // reported via onSearch if non-empty, and the field is rewritten without them.
                // That rewrite runs this watcher again, which then takes the onQueryChanged
                // branch.
                if (str.endsWith("\n") && listener != null) {
                    str = str.replace("\n", "");
                    if (!TextUtils.isEmpty(str)) {
                        listener.onSearch(str);
                    }
                    searchText.setText(str);
                    // Puts the cursor back at the end after the text is replaced.
                    searchText.setSelection(str.length());
                } else if (listener != null) {
                    listener.onQueryChanged(s.toString());
                } else {
                    // Without a listener, newlines are not stripped and nothing is reported.
                    logger.warn("Did you forget to setListener?");
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

        });
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning true marks the action as consumed; any action other than search
                // returns false, so the framework applies its default handling.
                boolean done = true;
                switch (actionId) {
                    case EditorInfo.IME_ACTION_SEARCH:
                        // Empty text is not searched.
                        if (listener != null && searchText.getText().length() > 0) {
                            listener.onSearch(searchText.getText().toString());
                        }
                        break;
                    default:
                        done = false;
                        break;
                }
                return done;
            }
        });

        clearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Emptying the text runs the watcher first, so the listener gets
                // onQueryChanged("") before onClear.
                searchText.setText("");
                if (listener != null) {
                    listener.onClear();
                }
            }
        });

        // The first attribute of the MimiSearchView styleable supplies the hint, and the
        // TypedArray is recycled once read.
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.MimiSearchView, 0, 0);
        if (a != null) {
            CharSequence hint = a.getText(0);
            if (hint != null)
                searchText.setHint(hint);
            a.recycle();
        }
    }

    @Override
    public void setVisibility(int visibility) {
        // onHide fires only on a change into GONE, and before the visibility actually changes. A
        // change into VISIBLE requests focus and toggles the soft keyboard. INVISIBLE triggers
        // neither.
        if (visibility == GONE && getVisibility() != GONE && listener != null) {
            listener.onHide();
        } else if (visibility == VISIBLE && getVisibility() != VISIBLE) {
            requestFocus();
            AppUtils.toggleSoftInput(this);
        }
        super.setVisibility(visibility);
    }

    /**
     * 设置查询条件
     *
     * @param queryText
     */
    public void setQuery(String queryText) {
        // setText runs the watcher, so onQueryChanged fires first; onSearch follows only for
        // non-empty text with a listener set.
        searchText.setText(queryText);
        if (!TextUtils.isEmpty(queryText) && listener != null) {
            listener.onSearch(queryText);
        }
    }

    public String getQuery() {
        return searchText.getText().toString();
    }

    public void setListener(SearchListener listener) {
        this.listener = listener;
    }

    public void setOnSearchBoxClickListener(final OnClickListener listener) {
        // The listener goes on the text field, not on this layout.
        searchText.setOnClickListener(listener);
    }

    public void setHint(String hint) {
        searchText.setHint(hint);
    }

    /**
     * 激活编辑状态，为输入做好准备
     */
    public void activate() {
        // Goes through the text field's click listener, i.e. the one passed to
        // setOnSearchBoxClickListener.
        searchText.performClick();
    }
}
