// Stand-in for io.itimetraveler.widget.adapter.PickerAdapter (WheelPicker library, not served by
// Maven Central): own code, only what the app's WheelPicker stand-in asks of an adapter.
package io.itimetraveler.widget.adapter;

/** Rows of a picker; the app's pickers have one component (0). */
public abstract class PickerAdapter {

    public abstract int numberOfRowsInComponent(int component);

    public abstract String titleForRow(int component, int row);
}
