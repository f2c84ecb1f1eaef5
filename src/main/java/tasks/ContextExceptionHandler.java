package tasks;

import java.lang.reflect.InvocationTargetException;

import taskcontext.TaskContext;

/**
 * Context element that handles exceptions not caught by a task.
 */
public interface ContextExceptionHandler extends TaskContext.Element {

    /**
     * The key of the exception handler element in a task context.
     */
    TaskContext.Key<ContextExceptionHandler> KEY = new TaskContext.Key<ContextExceptionHandler>();

    void handleException(TaskContext context, Throwable exception)
            throws IllegalAccessException, InvocationTargetException;
}
