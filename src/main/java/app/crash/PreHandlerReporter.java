/*
 * Coroutine exception handler that, on API levels 26 and 27 only, forwards each exception to the
 * platform's uncaught-exception pre-handler. handleException checks the API level first, then
 * findPreHandler looks up Thread's getUncaughtExceptionPreHandler by reflection and caches the
 * outcome in _preHandler. Later calls reuse the cached Method or null without reflecting again.
 * The getter's result receives the current thread and the exception only when it is an
 * UncaughtExceptionHandler.
 */
package app.crash;

import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.CoroutineContext;

import kotlinx.coroutines.CoroutineExceptionHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PreHandlerReporter extends AbstractCoroutineContextElement implements CoroutineExceptionHandler {

    /**
     * Registering under the CoroutineExceptionHandler key makes a context that contains this
     * element use it as its exception handler.
     */
    public PreHandlerReporter() {
        super(CoroutineExceptionHandler.Key);
    }

    // Holds this object until the lookup has run, then the found method or null
    @Nullable
    private volatile Object _preHandler = this;

    /**
     * A stored value other than this object means the lookup already ran, so the cached Method or
     * null is returned as is.
     */
    private Method findPreHandler() {
        Object preHandler = this._preHandler;

        if (preHandler != this) {
            return (Method) preHandler;
        }

        try {
            final Method declaredMethod = Thread.class.getDeclaredMethod("getUncaughtExceptionPreHandler");
            // invoke(null) below only works on a static method, so a method that is not public and
            // static is cached as null and never tried.
            boolean isOk = Modifier.isPublic(declaredMethod.getModifiers()) && Modifier.isStatic(declaredMethod.getModifiers());
            Method method = isOk ? declaredMethod : null;
            this._preHandler = method;
            return method;
        } catch (final Throwable ignored) {
            this._preHandler = null;
            return null;
        }
    }

    @Override
    public void handleException(
            @NotNull final CoroutineContext context, @NotNull final Throwable exception
    ) {
        // O is 26 and P is 28, so this range is exactly 26 and 27; any other level returns without
        // reporting.
        final boolean isAndroidO = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT < Build.VERSION_CODES.P;

        if (!isAndroidO) {
            return;
        }

        final Method getUncaughtExceptionPreHandler = this.findPreHandler();

        if (getUncaughtExceptionPreHandler != null) {
            // Exceptions thrown by the invoked method propagate to the caller, wrapped unchecked.
            Object preHandler;
            try {
                preHandler = getUncaughtExceptionPreHandler.invoke(null);
            } catch (IllegalAccessException | InvocationTargetException e) {
                throw new RuntimeException(e);
            }
            // A null result, or an object that is not a handler, is skipped rather than cast.
            Thread.UncaughtExceptionHandler handler = preHandler instanceof Thread.UncaughtExceptionHandler ? (Thread.UncaughtExceptionHandler) preHandler : null;

            if (handler != null) {
                handler.uncaughtException(Thread.currentThread(), exception);
            }
        }
    }
}
