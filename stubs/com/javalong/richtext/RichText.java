// Stand-in for com.javalong.richtext.RichText (javalong "richtext" library): builds a SpannableString from a text
// and span operations (font size in px, foreground colour, any span) and sets it on a TextView. Operations may be
// given before or after text(); ranges are clipped to the text.
package com.javalong.richtext;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class RichText {

    private RichText() {
    }

    public static class Builder {
        private final Context context;
        private CharSequence text = "";
        private final List<TextSpanOperation> operations = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder text(CharSequence text) {
            this.text = text == null ? "" : text;
            return this;
        }

        /** Font size in pixels for [start, end). */
        public Builder fontSize(int start, int end, int sizePx) {
            return addTextSpanOperation(new TextSpanOperation(start, end, new AbsoluteSizeSpan(sizePx)));
        }

        public Builder foreColor(int start, int end, int color) {
            return addTextSpanOperation(new TextSpanOperation(start, end, new ForegroundColorSpan(color)));
        }

        public Builder addTextSpanOperation(TextSpanOperation operation) {
            operations.add(operation);
            return this;
        }

        private SpannableString build() {
            SpannableString spannable = new SpannableString(text);
            int length = spannable.length();
            for (TextSpanOperation operation : operations) {
                int start = Math.max(0, Math.min(operation.getStart(), length));
                int end = Math.max(start, Math.min(operation.getEnd(), length));
                if (end > start) {
                    spannable.setSpan(operation.getSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            return spannable;
        }

        public SpannableString build(TextView textView) {
            SpannableString spannable = build();
            textView.setText(spannable);
            return spannable;
        }
    }
}
