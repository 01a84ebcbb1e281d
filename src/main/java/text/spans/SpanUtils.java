package text.spans;

import android.text.Spannable;

/** Helper methods for spans. */
@Deprecated
public final class SpanUtils
{

    /**
     * Sets a span, replacing any existing span of the same type and start/end points of the given
     * {@code span} parameter.
     *
     * <p>Use this method when you want there to be at most one of the given span in the {@code text}
     * parameter.
     */
    public static void replaceSpan(Spannable text, Object span, int start, int end, int flags)
    {
        for (Object existingSpan : text.getSpans(start, end, span.getClass()))
        {
            // Only spans of the same class with the same start, end and flags are removed.
            // Overlapping spans with other bounds stay.
            if (text.getSpanStart(existingSpan) == start
                    && text.getSpanEnd(existingSpan) == end
                    && text.getSpanFlags(existingSpan) == flags)
            {
                text.removeSpan(existingSpan);
            }
        }
        text.setSpan(span, start, end, flags);
    }
}
