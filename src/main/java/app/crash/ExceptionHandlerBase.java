package app.crash;

import dispatch.DispatchFeature;
import dispatch.DispatcherBase;

import runtime.ConstructorMarker;

public abstract class ExceptionHandlerBase extends DispatcherBase implements DispatchFeature {

    private ExceptionHandlerBase() {
        super();
    }

    /**
     * The marker is ignored. Subclasses must still pass one because the no-arg constructor is
     * private.
     */
    public ExceptionHandlerBase(final ConstructorMarker marker) {
        this();
    }

}
