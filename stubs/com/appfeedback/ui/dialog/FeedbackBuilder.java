// Stand-in for the feedback dialog library (com.appfeedback.ui.dialog.FeedbackBuilder). Counts the
// starts of the calling screen; from the limit-th start on it asks once for a written feedback and,
// on "Send", hands the text to Listener.onSend. Nothing is sent by the stand-in itself.
package com.appfeedback.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

public class FeedbackBuilder {
    static final String PREFS = "feedback_builder";
    static final String KEY_STARTS = "starts";
    static final String KEY_DONE = "done";

    public interface Listener {
        void onSend(String msg);
    }

    private final Activity activity;
    private float threshold;
    private int limit;
    private Listener listener;

    public FeedbackBuilder(Activity activity) {
        this.activity = activity;
    }

    /** Rating threshold of the original library; kept, this stand-in asks for text only. */
    public FeedbackBuilder setThreshold(float threshold) {
        this.threshold = threshold;
        return this;
    }

    /** Number of starts before the dialog is shown. */
    public FeedbackBuilder setLimit(int limit) {
        this.limit = limit;
        return this;
    }

    public FeedbackBuilder setListener(Listener listener) {
        this.listener = listener;
        return this;
    }

    public FeedbackDialog build() {
        return new FeedbackDialog();
    }

    public class FeedbackDialog {
        /** Counts this start and asks when the limit is reached and no answer was given yet. */
        public void show() {
            final SharedPreferences prefs = activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
            if (prefs.getBoolean(KEY_DONE, false))
                return;
            int starts = prefs.getInt(KEY_STARTS, 0) + 1;
            prefs.edit().putInt(KEY_STARTS, starts).apply();
            if (starts < limit)
                return;

            final EditText input = new EditText(activity);
            input.setHint("Your feedback");
            new AlertDialog.Builder(activity)
                    .setTitle("Feedback")
                    .setMessage("Tell us what you think of the app.")
                    .setView(input)
                    .setPositiveButton("Send", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            prefs.edit().putBoolean(KEY_DONE, true).apply();
                            String text = input.getText().toString();
                            if (listener != null && !TextUtils.isEmpty(text.trim()))
                                listener.onSend(TextUtils.htmlEncode(text));
                        }
                    })
                    .setNegativeButton("Later", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            prefs.edit().putInt(KEY_STARTS, 0).apply();
                        }
                    })
                    .show();
        }
    }
}
