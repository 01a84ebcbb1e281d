package text.spans;

import com.google.android.exoplayer2.text.span.LanguageFeatureSpan;

/** A marker span with no parameters. */
@Deprecated
public final class SpanMarker implements LanguageFeatureSpan
{
}
