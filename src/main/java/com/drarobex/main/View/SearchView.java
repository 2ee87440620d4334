/*
 * Inflates its own layout and listens for the keyboard's Go action on the edit box; any other
 * action, or blank text, is left to the default handling. Trimmed text that ApkUtils.isSpecialUrl
 * accepts is routed as it is, other text is appended to a fixed prefix, and both open through
 * routeLinkWithoutTitleBar on the host activity. refresh and handleBackPressed both clear the
 * focus, and the second also hides the keyboard.
 */
package com.drarobex.main.View;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.feilun.main.R;

import unnamed.ApkUtils;
import unnamed.StringDecoder;

/**
 * The search box of the home screen: what is typed opens as a page, an address as it is and
 * other text through the search address, as the browser's address bar does. A back press while
 * typing closes the keyboard.
 */
public class SearchView extends LinearLayout {

    public boolean inMainFragment;
    private final EditText editText;

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.search_view_layout, this, true);
        editText = findViewById(R.id.search_view_edit);
        editText.setOnEditorActionListener((v, actionId, event) -> {
            // Returning false leaves other actions and empty input to the editor's normal
            // handling.
            if (actionId != EditorInfo.IME_ACTION_GO || ApkUtils.isBlank(v.getText().toString())) {
                return false;
            }
            String text = v.getText().toString().trim();
            // The cast requires the view to be inflated with an activity as its context.
            ApkUtils.routeLinkWithoutTitleBar((Activity) getContext(),
                    ApkUtils.isSpecialUrl(text) ? text : StringDecoder.decode("", "") + text);
            return true;
        });
    }

    public void setInMainFragment(boolean inMainFragment) {
        this.inMainFragment = inMainFragment;
    }

    /** Empties the box when the screen comes back. */
    public void refresh() {
        editText.setText("");
        editText.clearFocus();
    }

    /** Closes the keyboard while typing; true when the back press was used. */
    public boolean handleBackPressed() {
        // Without focus the box is not being typed in, so the press is left to the caller.
        if (!editText.hasFocus()) {
            return false;
        }
        editText.clearFocus();
        // Hides the input method for this window's token; the flag 0 puts no condition on how the
        // keyboard was shown.
        getContext().getSystemService(InputMethodManager.class).hideSoftInputFromWindow(editText.getWindowToken(), 0);
        return true;
    }
}
