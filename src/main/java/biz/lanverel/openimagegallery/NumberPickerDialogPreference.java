package biz.lanverel.openimagegallery;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * Preference that edits an int within [minValue, maxValue] through a NumberPicker dialog,
 * persisting it as an int and optionally showing custom labels per value.
 */
public class NumberPickerDialogPreference extends DialogPreference  {

    private NumberPicker picker;

    private int minValue;
    private int maxValue;
    private int value;

    private Map<Integer, String> displayValues = new HashMap<>();

    public NumberPickerDialogPreference(Context context)
    {
        this(context, null);

    }

    public NumberPickerDialogPreference(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);

        // Obtain the styled attributes.
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attributeSet, R.styleable.NumberPickerDialogPreference, 0, 0);
        try
        {
            // The min value, or a default of 0 if none can be found.
            setMinValue(typedArray.getInteger(R.styleable.NumberPickerDialogPreference_min, 0));

            // The max value, or a default of 100 if none can be found.
            setMaxValue(typedArray.getInteger(R.styleable.NumberPickerDialogPreference_android_max, 100));
        }
        finally
        {
            typedArray.recycle();
        }

        // Layout for dialog content view. Should have a NumberPicker with the id "number_picker".
        setDialogLayoutResource(R.layout.preference_number_picker_dialog);

        // The text for the positive button.
        setPositiveButtonText(android.R.string.ok);

        // The text for the negative button.
        setNegativeButtonText(android.R.string.cancel);

        // There is no dialog icon.
        setDialogIcon(null);
    }

    public int getMinValue()
    {
        return minValue;
    }
    /**
     * Changing a bound re-clamps the current value, which may persist it and notify listeners.
     */
    public void setMinValue(int minValue)
    {
        this.minValue = minValue;

        // Keep the current value within the new bounds.
        setValue(Math.max(value, this.minValue));
    }

    public void putDisplayValue(int value, String stringValue)
    {
        displayValues.put(value, stringValue);
    }

    public int getMaxValue()
    {
        return maxValue;
    }
    public void setMaxValue(int maxValue)
    {
        this.maxValue = maxValue;

        // Keep the current value within the new bounds.
        setValue(Math.min(value, this.maxValue));
    }

    public int getValue()
    {
        return value;
    }
    /**
     * Clamps with min applied last, so min wins if it exceeds max. It persists and notifies only
     * on a real change, e.g. with max 100 an input of 250 stores 100.
     */
    public void setValue(int value)
    {
        value = Math.max(Math.min(value, maxValue), minValue);
        if (value != this.value)
        {
            this.value = value;

            // Data has changed, notify so UI can be refreshed!
            persistInt(this.value);

            notifyChanged();
        }
    }

    @Override
    protected void onBindDialogView(View view)
    {
        super.onBindDialogView(view);

        // Make The Dialog message display.
        TextView textDialogMessage = (TextView)view.findViewById(R.id.text_dialog_message);
        textDialogMessage.setText(getDialogMessage());

        picker = (NumberPicker)view.findViewById(R.id.number_picker);

        picker.setMinValue(minValue);
        picker.setMaxValue(maxValue);
        picker.setValue(value);

        // One label per value in range: min 1 and max 5 give 5 labels at indices 0 to 4. Values
        // without a custom label show as plain numbers.
        String[] displayStrings = new String[(maxValue - minValue) + 1];
        for(int n = minValue; n <= maxValue; n++)
        {
            if (displayValues.containsKey(n))
                displayStrings[n - minValue] = displayValues.get(n);
            else
                displayStrings[n - minValue] = String.valueOf(n);
        }
        picker.setDisplayedValues(displayStrings);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult)
    {
        // Must call this.
        super.onDialogClosed(positiveResult);

        // Check if clicked OK.
        if (positiveResult)
        {
            // Get the current value from the picker.
            int value = picker.getValue();

            // Call the client listener, if there is one.
            if (callChangeListener(value))
            {
                // Stored only if the change listener accepts it; setValue still clamps.
                setValue(value);
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray attributes, int index)
    {
        // The default attribute is read as an int, 0 when missing.
        return attributes.getInt(index, 0);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable parcelable)
    {
        // Check whether we saved the state in onSaveInstanceState.
        if (parcelable == null || !parcelable.getClass().equals(SavedState.class))
        {
            // Didn't save the state, so call superclass.
            super.onRestoreInstanceState(parcelable);
            return;
        }

        // Cast the parcelable to SavedState.
        SavedState savedState = (SavedState)parcelable;

        // Set this Preference's widgets based on saved state.
        setMinValue(savedState.minValue);
        setMaxValue(savedState.maxValue);
        setValue(savedState.value);

        // Let base class restore its state.
        super.onRestoreInstanceState(savedState.getSuperState());
    }

    @Override
    protected Parcelable onSaveInstanceState()
    {
        // Allow superclass to save its state as we should.
        Parcelable parcelable = super.onSaveInstanceState();

        // Create instance of custom BaseSavedState.
        SavedState savedState = new SavedState(parcelable);

        // Set the state's values.
        savedState.minValue = getMinValue();
        savedState.maxValue = getMaxValue();
        savedState.value = getValue();

        return savedState;
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue)
    {
        // Restore existing state?
        setValue(restoreValue ? getPersistedInt(0) : (Integer)defaultValue);
    }

    /*
     * Prevents the dialog from nuking our settings when any configuration change occurs between the opening and closing of dialog.
     */
    private static class SavedState extends Preference.BaseSavedState
    {
        int minValue;
        int maxValue;
        int value;

        public SavedState(Parcelable superState)
        {
            super(superState);
        }

        /**
         * Fields are read in the order writeToParcel writes them: min, max, value.
         */
        public SavedState(Parcel parcel)
        {
            super(parcel);

            // Get the current preference's value.
            minValue = parcel.readInt();
            maxValue = parcel.readInt();
            value = parcel.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int writeFlags)
        {
            super.writeToParcel(dest, writeFlags);
            dest.writeInt(minValue);
            dest.writeInt(maxValue);
            dest.writeInt(value);
        }

        @SuppressWarnings("unused")
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>()
        {
            public SavedState createFromParcel(Parcel parcel)
            {
                return new SavedState(parcel);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
