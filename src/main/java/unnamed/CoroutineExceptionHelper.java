package unnamed;

public abstract class CoroutineExceptionHelper {
    public static final void handleException(CoroutineContext context, Throwable exception) {
        // Unwraps the dispatch wrapper so the handler sees the real cause.
        if (exception instanceof WrappedDispatchException) {
            exception = ((WrappedDispatchException) exception).getCause();
        }
        try {
            CoroutineExceptionHandler handler = (CoroutineExceptionHandler) context.get(CoroutineExceptionHandler.Key);
            if (handler != null) {
                handler.handleException(context, exception);
                return;
            }
        } catch (Throwable handlerException) {
            CoroutineHandlers.handleUncaught(context, combineExceptions(exception, handlerException));
            return;
        }
        // Reached only when the context has no CoroutineExceptionHandler.
        CoroutineHandlers.handleUncaught(context, exception);
    }

    public static final Throwable combineExceptions(Throwable exception, Throwable handlerException) {
        // A handler that rethrew the same exception gets it back unwrapped instead of wrapped
        // around itself.
        if (exception == handlerException) {
            return exception;
        }
        // The handler failure becomes the cause, and the original is attached as suppressed.
        RuntimeException runtimeException = new RuntimeException("Exception while trying to handle coroutine exception", handlerException);
        ExceptionsKt.addSuppressed(runtimeException, exception);
        return runtimeException;
    }
}
