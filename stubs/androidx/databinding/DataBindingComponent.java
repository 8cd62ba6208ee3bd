/*
 * Stand-in for androidx.databinding's DataBindingComponent (the runtime is on Google's Maven
 * repository only). This app has no binding adapters of its own, so the component has no members.
 */
package androidx.databinding;

public interface DataBindingComponent {
}
