package consent;

import androidx.annotation.RecentlyNonNull;

/**
 * A class that represents an error while loading or showing the GDPR consent form.
 */

public class FormError {
    private final int code;
    private final String message;

    /**
     * The code is stored but has no getter here; only the message is readable.
     */
    public  FormError(int code, @RecentlyNonNull String message) {
        this.code = code;
        this.message = message;
    }
    @RecentlyNonNull
    public String getMessage() {
        return message;
    }
}
