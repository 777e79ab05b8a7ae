// Stand-in for the data-binding compiler's output (not run by this build): the component interface that it
// generates for an app's binding adapters; this app declares none, so it is empty.
package androidx.databinding;

public interface DataBindingComponent
{
}
