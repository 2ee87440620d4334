/*
 * Holds its own list of slide items and a private PagerAdapter that builds one ImageView per page,
 * loading the item's icon address. A self-reposting runnable advances one page every three
 * seconds, wrapping past the last, for as long as the view is attached; attaching posts it and
 * detaching removes it. Every page reports a tap with its position to the click listener.
 */
package com.drarobex.main.View;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.feilun.main.R;

import java.util.ArrayList;

import unnamed.CircleItem;
import unnamed.ImageLoader;

/** The circle's carousel: one picture a slide, turning every few seconds; a tap names the slide. */
public class TopView extends ViewPager {

    public interface OnTopViewClickListener {
        void onTopViewClick(int index);
    }

    /**
     * Milliseconds between turns.
     */
    private static final long TURN_DELAY = 3000;

    private final ArrayList<CircleItem> items = new ArrayList<>();
    private OnTopViewClickListener clickListener;
    private final Runnable turn = new Runnable() {
        @Override
        public void run() {
            // With zero or one slide there is nothing to turn to, but the runnable still
            // reschedules, so data set later starts turning.
            if (items.size() > 1) {
                // The modulo wraps to the first slide: with 4 items, page 3 goes to (3 + 1) % 4 =
                // 0.
                setCurrentItem((getCurrentItem() + 1) % items.size());
            }
            // Reposts itself, so turning continues until onDetachedFromWindow removes it.
            postDelayed(this, TURN_DELAY);
        }
    };

    public TopView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAdapter(new SlideAdapter());
    }

    /** Shows these slides; null shows none. */
    public void setData(ArrayList data) {
        // The entries are copied into items, so later changes to the caller's list do not reach
        // the pager.
        items.clear();
        if (data != null) {
            items.addAll(data);
        }
        // Because getItemPosition returns POSITION_NONE, this rebuilds every page, not just the
        // count.
        getAdapter().notifyDataSetChanged();
    }

    public void setTopViewClickListener(OnTopViewClickListener listener) {
        clickListener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        postDelayed(turn, TURN_DELAY);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(turn);
        super.onDetachedFromWindow();
    }

    private class SlideAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's key object is its own ImageView.
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            // Marks every existing page stale so notifyDataSetChanged recreates it from the new
            // items.
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView image = new ImageView(container.getContext());
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            ImageLoader.with(image).load(items.get(position).getIconUrl()).placeholder(R.drawable.circle_default).into(image);
            image.setOnClickListener(v -> {
                if (clickListener != null) {
                    // position is captured when the page is built; since data changes rebuild
                    // every page, it stays the slide's index.
                    clickListener.onTopViewClick(position);
                }
            });
            container.addView(image);
            return image;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the ImageView that instantiateItem returned for this page.
            container.removeView((View) object);
        }
    }
}
