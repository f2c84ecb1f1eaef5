package taskcontext;

/**
 * Context of a task, made of elements each identified by its key.
 */
public interface TaskContext {

    /**
     * Identifies one kind of element; one instance per kind.
     */
    class Key<E extends Element> {
    }

    /**
     * An element of a task context; it is itself a context holding only itself.
     */
    interface Element extends TaskContext {

        Key<?> getKey();
    }
}
