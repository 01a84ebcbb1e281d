/*
 * Abstract main coroutine dispatcher with delay support; it can be built only through the
 * marker-taking constructor, which chains to the private no-argument one.
 */
package app.crash;

import kotlin.jvm.internal.DefaultConstructorMarker;

import kotlinx.coroutines.Delay;
import kotlinx.coroutines.MainCoroutineDispatcher;

public abstract class ExceptionHandlerBase extends MainCoroutineDispatcher implements Delay {

    private ExceptionHandlerBase() {
        super();
    }

    public ExceptionHandlerBase(final DefaultConstructorMarker marker) {
        this();
    }

}
