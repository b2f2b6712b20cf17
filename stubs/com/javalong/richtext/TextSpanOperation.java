// Stand-in for com.javalong.richtext.TextSpanOperation (javalong "richtext" library): one span
// (any android.text.style span object) to set on the characters [start, end) of a RichText.
package com.javalong.richtext;

public class TextSpanOperation {
    private final int start;
    private final int end;
    private final Object span;

    public TextSpanOperation(int start, int end, Object span) {
        this.start = start;
        this.end = end;
        this.span = span;
    }

    int getStart() {
        return start;
    }

    int getEnd() {
        return end;
    }

    Object getSpan() {
        return span;
    }
}
