package text.spans;

import com.google.android.exoplayer2.text.span.LanguageFeatureSpan;

/** A span with a name and a value. */
@Deprecated
public final class NamedValue implements LanguageFeatureSpan
{

    public final String name;
    public final int value;

    /**
     * Holds a fixed name and value.
     */
    public NamedValue(String name, int value)
    {
        this.name = name;
        this.value = value;
    }
}
