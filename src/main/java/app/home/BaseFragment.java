/*
 * Shared base for the home pager's fragments, offering small helpers for subclasses. These helpers
 * keep a label's height matched to an anchor view, format durations and numbers, check network and
 * telephony, toggle groups of views and style text as a link. It draws no UI itself, so each
 * subclass supplies its own view.
 */
package app.home;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bergamot.celltool.R;

import app.battery.format.TimeFormat;

import ch.garmevio.common.tools.Tools;

public abstract class BaseFragment extends Fragment {
    /**
     * One listener instance serves every anchor; it finds the label to resize through the tag of
     * whichever view changed, so nothing per-anchor is stored here.
     */
    private View.OnLayoutChangeListener layoutChangeListener = new View.OnLayoutChangeListener() {

        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // Acts only when the bounds actually moved, so a relayout with unchanged bounds does
            // not reset the label's height again.
            if (oldLeft != left || oldTop != top || oldRight != right || oldBottom != bottom) {
                // Match the tagged view's height to the anchor and center its text vertically
                TextView tagView = (TextView) v.getTag();
                if (tagView != null) {
                    tagView.setHeight(v.getHeight());

                    tagView.setGravity(android.view.Gravity.CENTER_VERTICAL);
                }
            }
        }
    };

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        setUserVisibleHint(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returning null gives the fragment no view, so subclasses must override this to show
        // anything.
        return null;
    }

    /**
     * The anchor's tag slot holds the label, so setting another tag on the anchor later would cut
     * the link. Call this once per anchor, because each call adds the listener again.
     */
    protected void linkTagView(TextView anchorView, TextView tagView) {
        anchorView.addOnLayoutChangeListener(layoutChangeListener);
        anchorView.setTag(tagView);
    }

    protected String formatDuration(long value) {
        return TimeFormat.formatDuration(value);
    }

    protected HomeRowBinder.RowTextFormat getNumberStyle() {
        return HomeRowBinder.RowTextFormat.SHORT_NUMBERS;
    }

    protected boolean isNetworkAvailable() {
        return Tools.isNetworkAvailable();
    }

    protected boolean hasTelephony() {
        return Tools.hasTelephony();
    }

    protected void setViewsVisible(boolean visible, View... views) {
        for (View v : views)
            v.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    protected void underlineLinkText(TextView textView) {
        SpannableString spannable = new SpannableString(textView.getText());
        // Both spans cover the full current text, from 0 to its length; empty text yields
        // zero-length spans and no visible change.
        spannable.setSpan(new UnderlineSpan(), 0, spannable.length(), 0);
        spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.home_text_color_links)), 0, spannable.length(), 0);
        textView.setText(spannable);

        // Top and bottom get 5 dp each, and left and right padding are reset to 0.
        int padding = (int) Tools.dpToPx(5);
        textView.setPadding(0, padding, 0, padding);
    }

}
