/*
 * Preference that shows a 0–100 SeekBar from the preference_seekbar layout and stores its value as
 * an int. A user drag reaches setProgress through onProgressChanged. setProgress persists the
 * value and calls notifyChanged when the value differs, which makes the list rebind the view.
 * onSetInitialValue seeds the value from storage or from the XML default.
 */
package pms.karatube.gui.helper;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

import pms.songstube.R;

public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {

    /**
     * The value shown by the bar; it stays 0 until onSetInitialValue or a user drag sets it.
     */
    private int progress;

    @SuppressWarnings("unused")
    public SeekBarPreference(Context context) {
        this(context, null, 0);
    }

    @SuppressWarnings("unused")
    public SeekBarPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @SuppressWarnings("unused")
    public SeekBarPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setLayoutResource(R.layout.preference_seekbar);
    }

    public void setProgress(int progress) {
        // Persists on every call, even when the value is unchanged.
        if (shouldPersist()) {
            persistInt(progress);
        }

        // Notifies only on a real change, so a repeated value causes no rebind.
        if (progress != this.progress) {
            this.progress = progress;
            notifyChanged();
        }
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        SeekBar seekBar = view.findViewById(R.id.seekbar);

        seekBar.setProgress(progress);
        // Fixes the range at 0–100 whatever the layout declares.
        seekBar.setMax(100);
        seekBar.setOnSeekBarChangeListener(this);

    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // A missing integer in the attribute falls back to 0.
        return a.getInt(index, 0);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Ignores changes that come from code, such as the setProgress in onBindView, so binding
        // never writes back to storage.
        if (!fromUser) {
            return;
        }

        setProgress(progress);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // When restoring, the current field (0 on a fresh instance) is the fallback if nothing is
        // stored; otherwise the XML default from onGetDefaultValue is cast to int.
        setProgress(restoreValue ? getPersistedInt(progress) : (int) defaultValue);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // not used
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // not used
    }
}
