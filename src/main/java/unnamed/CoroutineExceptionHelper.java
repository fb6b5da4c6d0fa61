/*
 * Sends a coroutine failure to the context's CoroutineExceptionHandler if one is installed, and
 * otherwise to the kotlinx.coroutines uncaught-exception path.
 */
package unnamed;

import kotlin.ExceptionsKt;
import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CoroutineExceptionHandler;
import kotlinx.coroutines.DispatchException;
import kotlinx.coroutines.internal.CoroutineExceptionHandlerImpl_commonKt;

public abstract class CoroutineExceptionHelper {
    public static final void handleException(CoroutineContext context, Throwable exception) {
        // A DispatchException is unwrapped so that only its cause is reported.
        if (exception instanceof DispatchException) {
            exception = ((DispatchException) exception).getCause();
        }
        try {
            CoroutineExceptionHandler handler = (CoroutineExceptionHandler) context.get(CoroutineExceptionHandler.Key);
            if (handler != null) {
                handler.handleException(context, exception);
                return;
            }
        } catch (Throwable handlerException) {
            CoroutineExceptionHandlerImpl_commonKt.handleUncaughtCoroutineException(context, combineExceptions(exception, handlerException));
            return;
        }
        CoroutineExceptionHandlerImpl_commonKt.handleUncaughtCoroutineException(context, exception);
    }

    public static final Throwable combineExceptions(Throwable exception, Throwable handlerException) {
        // The same instance means the handler rethrew the original, so no wrapper is needed;
        // otherwise the handler's failure becomes the cause and the original is attached as
        // suppressed.
        if (exception == handlerException) {
            return exception;
        }
        RuntimeException runtimeException = new RuntimeException("Exception while trying to handle coroutine exception", handlerException);
        ExceptionsKt.addSuppressed(runtimeException, exception);
        return runtimeException;
    }
}
