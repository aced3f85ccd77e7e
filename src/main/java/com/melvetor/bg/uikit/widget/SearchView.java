/*
 * A search box widget that inflates its own layout, applies a hint and background colour from XML
 * attributes, and reports typing and search-key presses to a SearchListener. Each text change
 * shows or hides the delete icon and passes the new keyword on. The keyboard's search action
 * submits the whole current text. Tapping the delete icon empties the field and then notifies a
 * ClearListener.
 */
package com.melvetor.bg.uikit.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.melvetor.bg.base.util.DisplayUtils;
import com.melvetor.bg.R;

public class SearchView extends LinearLayout implements View.OnClickListener {

    private ClearListener clearListener;
    private SearchListener searchListener;
    private Context context;
    private LinearLayout searchBar;
    private EditText searchEdit;
    private View deleteButton;

    public SearchView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // Passing this as the root attaches the inflated children to this layout, so the
        // findViewById calls in initAttributes can find them; initAttributes must run after this
        // line.
        LayoutInflater.from(context).inflate(R.layout.ui_search_view, this);
        initAttributes(attrs);
    }

    private void initAttributes(@Nullable AttributeSet attrs) {
        String hint = context.getString(R.string.ui_input_keyword);
        int backgroundColor;
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SearchView);
        try {
            // getString returns null when the attribute is not set in XML, so the default hint
            // string resource is kept in that case.
            if (ta.getString(R.styleable.SearchView_inputHint) != null) {
                hint = ta.getString(R.styleable.SearchView_inputHint);
            }
            // With no backgroundColor attribute the bar falls back to the white colour resource.
            backgroundColor = ta.getColor(R.styleable.SearchView_backgroundColor, ContextCompat.getColor(context, R.color.ui_white));
        } finally {
            // Recycling in finally returns the TypedArray even if reading an attribute throws.
            ta.recycle();
        }
        searchBar = findViewById(R.id.ll_search_bar);
        searchEdit = findViewById(R.id.et_search);
        deleteButton = findViewById(R.id.iv_search_delete);
        deleteButton.setOnClickListener(this);
        // The bar gets a rounded shape of the chosen colour with a 4dp corner radius, which
        // replaces whatever background the layout gave it.
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(backgroundColor);
        gradientDrawable.setCornerRadius(DisplayUtils.dpToPx(4.0F));
        searchBar.setBackground(gradientDrawable);
        searchEdit.setHint(hint);
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // GONE also frees the icon's space, so an empty field shows no delete button and
                // the text area can use that width.
                if (TextUtils.isEmpty(s)) {
                    deleteButton.setVisibility(View.GONE);
                } else {
                    deleteButton.setVisibility(View.VISIBLE);
                }
                // The listener may be unset; keyword changes made before setSearchListener is
                // called are not delivered.
                if (null != searchListener) {
                    searchListener.onKeywordChanged(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                //无实现，用于监听函数。
            }
        });
        //监听点击事件
        searchEdit.setOnClickListener(this);
        //搜索框键盘回车事件
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                //搜索键代码判断
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // Only the search action submits; the text is read at the moment the key is
                    // pressed.
                    submitQuery(searchEdit.getText().toString());
                }
                // Returning true for every action marks each editor action as handled, so the
                // keyboard's default handling does not run for any of them.
                return true;
            }
        });
    }

    private void submitQuery(String query) {
        if (null != searchListener) {
            searchListener.onSubmit(query);
        }
    }


    /**
     * The same listener is also set on the edit text, so the id check makes a tap on the text
     * field do nothing here.
     */
    @Override
    public void onClick(View v) {
        // setText("") runs the text watcher first, so onKeywordChanged("") reaches the listener
        // before onClear.
        if (v.getId() == R.id.iv_search_delete) {
            searchEdit.setText("");
            if (null != clearListener) {
                clearListener.onClear();
            }
        }
    }

    public interface SearchListener {
        void onSubmit(String keyword);

        void onKeywordChanged(String keyword);
    }

    public interface ClearListener {
        void onClear();
    }


    public void setSearchListener(SearchListener searchListener) {
        this.searchListener = searchListener;
    }
}
