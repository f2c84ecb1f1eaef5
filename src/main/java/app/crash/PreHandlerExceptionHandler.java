/*
 * Forwards uncaught exceptions from a task context to the platform's uncaught exception
 * pre-handler, which it reaches through reflection on Thread. The getter is looked up once and
 * cached, and the handler object itself stands for "not looked up yet".
 */
package app.crash;

import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import taskcontext.AbstractContextElement;
import taskcontext.TaskContext;
import tasks.ContextExceptionHandler;

public final class PreHandlerExceptionHandler extends AbstractContextElement implements ContextExceptionHandler {
  // Caches the looked-up pre-handler getter; "this" means it has not been looked up yet
  private volatile Object preHandlerGetter;

  private final Method getPreHandlerMethod(){
    Object cached = this.preHandlerGetter;
    if (cached != this)
      return (Method) cached;

    try {
      Method declaredMethod = Thread.class.getDeclaredMethod("getUncaughtExceptionPreHandler");
      // Only a public static getter is accepted. In any other case, or if the lookup throws, null
      // is cached so the lookup is never retried.
      Method method = (Modifier.isPublic(declaredMethod.getModifiers()) && Modifier.isStatic(declaredMethod.getModifiers())) ? declaredMethod : null;
      this.preHandlerGetter = method;
      return method;
    } catch (Throwable th){
      this.preHandlerGetter = null;
      return null;
    }
  }



  // Forwards the exception to the platform's uncaught exception pre-handler on API 26 and 27
  @Override
  public void handleException(TaskContext context, Throwable exception) throws IllegalAccessException, InvocationTargetException {
      if (26 <= Build.VERSION.SDK_INT && Build.VERSION.SDK_INT < 28){
         Method method = getPreHandlerMethod();
        // The getter is static, so it is invoked with a null receiver; a result that is not an
        // UncaughtExceptionHandler is ignored.
        Object result = method != null ? method.invoke(null, new Object[0]): null;
        Thread.UncaughtExceptionHandler handler = result instanceof Thread.UncaughtExceptionHandler ?
                    (Thread.UncaughtExceptionHandler) result : null;
        if (handler != null)
          handler.uncaughtException(Thread.currentThread(), exception);
      }
  }

  public PreHandlerExceptionHandler() {
    super(ContextExceptionHandler.KEY);
    // Sets the not-yet-looked-up marker so that the first getPreHandlerMethod call performs the
    // lookup.
    this.preHandlerGetter = this;
  }


}
