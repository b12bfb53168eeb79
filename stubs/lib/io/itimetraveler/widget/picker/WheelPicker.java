// Stand-in for io.itimetraveler.widget.picker.WheelPicker (WheelPicker library, not served by
// Maven Central): own code on android.widget.NumberPicker, one wheel, only the members the app calls.
package io.itimetraveler.widget.picker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

import io.itimetraveler.widget.adapter.PickerAdapter;

public class WheelPicker extends NumberPicker {

    public WheelPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows the adapter's rows of component 0; with no rows the wheel shows one empty row. */
    public void setAdapter(PickerAdapter adapter) {
        int count = adapter.numberOfRowsInComponent(0);
        String[] labels = new String[Math.max(count, 1)];
        labels[0] = "";
        for (int i = 0; i < count; i++) labels[i] = adapter.titleForRow(0, i);
        setDisplayedValues(null);
        setMinValue(0);
        setMaxValue(labels.length - 1);
        setDisplayedValues(labels);
        setValue(0);
        setWrapSelectorWheel(false);
    }

    /** The selected row of each component. */
    public int[] getSelectedPositions() {
        return new int[]{getValue()};
    }
}
