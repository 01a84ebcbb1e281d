package text.spans;

/** A marker span with no parameters. */
@Deprecated
public final class SpanMarker implements b_2
{
}
