/*
 * A check box preference whose title can wrap over several lines instead of being cut to one. The
 * constructors pass straight through, so it can be created in code or inflated from preference
 * XML.
 */
package biz.lanverel.openimagegallery;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class TwoLineCheckBoxPreference extends CheckBoxPreference {

    public TwoLineCheckBoxPreference(Context context) {
        super(context);
    }

    public TwoLineCheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TwoLineCheckBoxPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The title is looked up after super has bound the view, and the wrap is skipped when the
     * layout has no title view.
     */
    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        TextView textView = (TextView) view.findViewById(android.R.id.title);
        if (textView != null) {
            textView.setSingleLine(false);
        }
    }
}
