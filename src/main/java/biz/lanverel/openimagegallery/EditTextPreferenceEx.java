/*
 * Edit-text preference whose openDialog exposes the protected showDialog, so other code can open
 * the edit dialog directly. The null argument passes no saved dialog state.
 */
package biz.lanverel.openimagegallery;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

public class EditTextPreferenceEx extends EditTextPreference {

    public EditTextPreferenceEx(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public EditTextPreferenceEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextPreferenceEx(Context context) {
        super(context);
    }

    public void openDialog() {
        showDialog(null);
    }
}
