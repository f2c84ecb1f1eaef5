package taskcontext;

/**
 * Base class for context elements: holds the key the element is registered under.
 */
public abstract class AbstractContextElement implements TaskContext.Element {

    private final TaskContext.Key<?> key;

    public AbstractContextElement(TaskContext.Key<?> key) {
        this.key = key;
    }

    @Override
    public TaskContext.Key<?> getKey() {
        return key;
    }
}
