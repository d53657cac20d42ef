/*
 * Text view that renders a set of tag names as separate rounded chips and reports taps on them.
 * setTags filters the entries, then builds one string: two spaces, then the names joined by a
 * newline and a space, with a closing newline. It lays a RoundedBackgroundSpan over each name. Its
 * touch listener highlights the chip under the finger, asks getRangeAt to map touch offsets back
 * to a tag, and calls the TagListener. setLink must supply that listener before setTags runs,
 * because setTags calls it unconditionally.
 */
package biz.lanverel.openimagegallery.ui;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import biz.lanverel.openimagegallery.AppConfig;
import biz.lanverel.openimagegallery.ImageEntry;
import biz.lanverel.openimagegallery.R;

import java.util.TreeSet;

public class TagsTextView extends AppCompatTextView {

    private final String TAG = TagsTextView.class.getSimpleName();
    /**
     * Filtered copy built by setTags; the caller's set is not kept.
     */
    TreeSet<ImageEntry> tags;
    TagListener listener;

    /**
     * Follows every tag name, the last included, so each name lies between the leading spaces or a
     * separator and the next separator.
     */
    final char SEPARATOR = '\n';

    public TagsTextView(Context context) {
        super(context);
    }

    public TagsTextView(Context context, AttributeSet attis) {
        super(context, attis);
    }

    public TagsTextView(Context context, AttributeSet attis, int defStyle) {
        super(context, attis, defStyle);
    }

    /**
     * Maps view coordinates to a character offset in the laid-out text. TextView returns -1 when
     * there is no layout yet, and getRangeAt treats that as no tag.
     */
    private int getOffsetForTouch(float x, float y) {
        return getOffsetForPosition(x, y);
    }

    /**
     * Finds the tag name around a character offset by scanning out to the separators on either
     * side. In "  cat\n dog\n", offset 8 walks back to the newline at 5 and forward to the one at
     * 10, giving start 7, end 10 and text "dog", the same range setTags spanned.
     */
    private TagRange getRangeAt(int offset) {
        TagRange res = new TagRange();
        String s = getText().toString();
        // An offset past the end moves to the last character, the trailing separator, which then
        // resolves to the last tag.
        if (offset >= s.length()) {
            offset = s.length() - 1;
        }

        // Offset 0, a negative offset and empty text leave the result with empty text, which
        // isValid rejects.
        if (offset > 0 && offset < s.length()) {
            // A touch on a separator belongs to the tag before it.
            if (s.charAt(offset) == SEPARATOR) {
                offset--;
            }
            res.start = offset;
            res.end = offset;
            while (res.start >= 0 && s.charAt(res.start) != SEPARATOR) {
                res.start--;
            }
            // Skips the newline and the space after it. With no earlier newline, the range starts
            // at 2, just after the two leading spaces.
            res.start = res.start < 0 ? 0 : res.start + 2;
            if (res.start == 0) {
                res.start = 2; // skip the leading padding of the first tag
            }
            while (res.end < s.length() && s.charAt(res.end) != SEPARATOR) {
                res.end++;
            }
            if (res.start >= 0 && res.end >= 0 && res.end >= res.start) {
                res.text = s.substring(res.start, res.end).trim();
            }
        }

        return res;
    }


    public void setTags(TreeSet<ImageEntry> tags) {
        // leave only valid entries
        this.tags = new TreeSet<>();
        for (ImageEntry e : tags) {
            String name = e.getName();
            // Tags longer than AppConfig.maxTagLength characters, or with more than one space, are
            // dropped.
            if (name.length() > AppConfig.maxTagLength || (name.split(" ").length > 2)) {
                continue; // no too long tags or tags of more than two words
            }

            this.tags.add(e);
        }

        Spannable.Factory factory = Spannable.Factory.getInstance();
        StringBuilder sb = new StringBuilder();
        // The first name therefore begins at offset 2, which getRangeAt relies on.
        sb.append("  ");
        // limitCounter is compared before it is incremented, so the loop breaks after the name
        // whose count equals tagLimit: with tagLimit 3, at most four names are appended.
        int limitCounter = 0;
        for (ImageEntry e : this.tags) {
            int fractionLength = sb.length();
            if (fractionLength > "  ".length()) {
                sb.append(SEPARATOR);
                sb.append(' ');
            }

            sb.append(e.getName());

            // break when limit is reached
            if (limitCounter++ == AppConfig.tagLimit) {
                break;
            }
        }
        // This trailing separator ends the last name, so getRangeAt's forward scan stops there.
        sb.append(SEPARATOR);

        Spannable spannable = factory.newSpannable(sb.toString());


        // The second pass rebuilds the same string only to compute offsets. It has to append
        // exactly what the first pass did, limit included, or the spans would land on the wrong
        // characters.
        limitCounter = 0;
        sb.setLength(0);
        sb.append("  ");
        for (ImageEntry e : this.tags) {
            int fractionLength = sb.length();
            if (fractionLength > "  ".length()) {
                sb.append(SEPARATOR);
                sb.append(' ');
            }


            // startPos is taken after the separator and space, so each span covers only the name:
            // "dog" in "  cat\n dog\n" spans 7 to 10.
            int startPos = sb.length();
            int endPos = startPos + e.getName().length();

            spannable.setSpan(new RoundedBackgroundSpan(getContext(), getResources().getColor(R.color.accent_color), getResources().getColor(R.color.actionbar_text)), startPos, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.append(e.getName());

            // break when limit is reached
            if (limitCounter++ == AppConfig.tagLimit) {
                break;
            }

        }


        // The builder holds only the two spaces when no entry survived the filter.
        if (sb.toString().trim().length() == 0) {
            // no tags here
            this.setText("");
            listener.onTagsVisibilityChanged(false);
        } else {
            listener.onTagsVisibilityChanged(true);
            setText(spannable);
            setScrollX(0);

            this.setMovementMethod(LinkMovementMethod.getInstance());
            this.setHighlightColor(Color.TRANSPARENT);

        }

        // Each setTags call installs a new listener. Its fields carry the ACTION_DOWN position,
        // time and offset to later events of the same gesture.
        this.setOnTouchListener(new View.OnTouchListener() {
            long downTime = 0;
            int downX = 0;
            int downY = 0;
            int offset;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (!listener.isTagClickable()) {
                    // the listener decides when tag gestures are handled
                    return false;
                }

                TextView widget = (TextView) view;

                boolean doProcess = true;
                int action = event.getAction();

                switch (action) {
                    // Recolors the pressed chip with the light_back background. doProcess is set
                    // to false so the chip is not restored in this event.
                    case MotionEvent.ACTION_DOWN: {
                        downX = (int) event.getX();
                        downY = (int) event.getY();
                        downTime = System.currentTimeMillis();
                        offset = getOffsetForTouch(event.getX(), event.getY());
                        // Highlight the pressed tag
                        TagRange pressed = getRangeAt(offset);
                        if (pressed.isValid() && getText() instanceof Spannable) {
                            ((Spannable) getText()).setSpan(new RoundedBackgroundSpan(widget.getContext(), getResources().getColor(R.color.light_back), getResources().getColor(R.color.actionbar_text)), pressed.start, pressed.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            invalidate();
                        }
                        doProcess = false;
                        break;
                    }
                    // A release that still counts as a tap reports the tag under the release
                    // point, then falls through to the restore step.
                    case MotionEvent.ACTION_UP:
                        if (isTapGesture(downX, downY, downTime, offset, event)) {
                            int off = getOffsetForTouch(event.getX(), event.getY());
                            // Find the tag that was pressed
                            TagRange range = getRangeAt(off);
                            if (range.isValid()) {
                                listener.onTagClick(range.text);
                            }
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // While a move still counts as a tap the highlight is kept. Once it leaves
                        // the tap limits, the chip is restored.
                        if (isTapGesture(downX, downY, downTime, offset, event)) {
                            doProcess = false;
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        // A cancelled touch restores the highlight as a release does.
                        break;
                    // Other actions, such as extra pointers, leave the highlight as it is.
                    default:
                        doProcess = false;
                        break;
                }

                // Restore the normal background of the pressed tag
                if (doProcess) {
                    // Uses the offset recorded on ACTION_DOWN, so the chip recolored is the one
                    // that was highlighted.
                    TagRange r = getRangeAt(offset);
                    if (r.isValid() && getText() instanceof Spannable) {
                        Spannable text = (Spannable) getText();
                        text.setSpan(new RoundedBackgroundSpan(widget.getContext(), getResources().getColor(R.color.accent_color), getResources().getColor(R.color.actionbar_text)), r.start, r.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        invalidate();

                    }
                }
                // Returning false lets the TextView and its LinkMovementMethod handle the event as
                // well.
                return false;
            }
        });
    }

    /**
     * Counts as a tap while the finger stays within 40 px horizontally and 80 px vertically, under
     * 800 ms, and fewer than 8 characters from the down offset. For example, a down at (100, 50)
     * and a position of (130, 70) after 300 ms passes if the offsets differ by 3.
     */
    boolean isTapGesture(int downX, int downY, long downTime, int offset, MotionEvent event) {
        int endOffset = getOffsetForTouch(event.getX(), event.getY());
        return (
                Math.abs(downX - (int) event.getX()) <= 40 &&
                        Math.abs(downY - (int) event.getY()) <= 80 &&
                        System.currentTimeMillis() - downTime < 800  && // tap gesture time
                        Math.abs(endOffset - offset) < 8
        );
    }

    public void setLink(TagListener listener) {
        this.listener = listener;
    }

    /**
     * isTagClickable is checked on every touch event, so the host can turn tag gestures on and off
     * at any time.
     */
    public interface TagListener {
        void onTagClick(String tag);

        void onTagsVisibilityChanged(boolean visible);

        boolean isTagClickable();
    }

    /**
     * The text defaults to empty, so a range that getRangeAt never filled is invalid.
     */
    static class TagRange {
        public int start;
        public int end;
        public String text = "";

        public boolean isValid() {
            return start >= 0 && end >= 0 && end >= start && !TextUtils.isEmpty(text);
        }
    }
}
