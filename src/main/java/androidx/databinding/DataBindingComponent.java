package androidx.databinding;

/**
 * The component interface the data-binding compiler generates in the app module. This app
 * declares no binding adapters, so it has no getters.
 */
public interface DataBindingComponent {
}
