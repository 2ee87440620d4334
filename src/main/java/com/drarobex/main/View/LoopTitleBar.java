/*
 * Inflates its own layout into itself and keeps the title, right group, icon and text views,
 * taking the first title from the layout's android:text. setRightButton makes the right group
 * visible and shows only the parts given a nonzero resource; until then the group stays as the
 * layout defines it.
 */
package com.drarobex.main.View;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.feilun.main.R;

/**
 * A screen's title bar: the back button ({@code title_bar_back}, wired by BaseActivity), the
 * title ({@code android:text} in the layout, or {@link #setTitle}) and an optional right button
 * ({@code title_bar_right_group}) with an icon and a word.
 */
public class LoopTitleBar extends LinearLayout {

    private final TextView titleView;
    private final View rightGroup;
    private final ImageView rightIcon;
    private final TextView rightText;

    public LoopTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // attachToRoot true puts the layout's views directly into this bar, so the findViewById
        // calls below find them.
        LayoutInflater.from(context).inflate(R.layout.loop_title_bar_layout, this, true);
        titleView = findViewById(R.id.title_bar_title);
        rightGroup = findViewById(R.id.title_bar_right_group);
        rightIcon = findViewById(R.id.title_bar_right_icon);
        rightText = findViewById(R.id.title_bar_right_text);
        // Reads only android:text; index 0 is the array's single attribute, and a missing text
        // yields null, which leaves the title empty.
        TypedArray array = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
        titleView.setText(array.getText(0));
        // The TypedArray goes back to the framework once recycled and must not be read after.
        array.recycle();
    }

    public void setTitle(int titleId) {
        titleView.setText(titleId);
    }

    /** Shows the right button with an icon and a word; 0 leaves either out. */
    public void setRightButton(int iconId, int textId, View.OnClickListener listener) {
        rightIcon.setVisibility(iconId == 0 ? GONE : VISIBLE);
        if (iconId != 0) {
            rightIcon.setImageResource(iconId);
        }
        rightText.setVisibility(textId == 0 ? GONE : VISIBLE);
        if (textId != 0) {
            rightText.setText(textId);
        }
        rightGroup.setVisibility(VISIBLE);
        // The listener sits on the whole group, so a tap on the icon or the word reaches it.
        rightGroup.setOnClickListener(listener);
    }
}
