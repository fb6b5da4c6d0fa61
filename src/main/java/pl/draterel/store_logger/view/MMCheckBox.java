/*
 * Image button used as a checkbox: each click flips checked through setChecked, which swaps
 * between the checked and unchecked drawables. Every constructor first calls setChecked(false), so
 * the unchecked image shows from the start.
 */
package pl.draterel.store_logger.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageButton;

import pl.draterel.store_logger.R;

public class MMCheckBox extends AppCompatImageButton {

    public boolean checked = false;

    public MMCheckBox(Context context) {
        super(context);
        setupClickListener();
    }

    public MMCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupClickListener();
    }

    public MMCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupClickListener();
    }

    private void setupClickListener() {
        setChecked(false);

        // Setting listener
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                setChecked(!checked);
            }
        });
    }

    /**
     * Sets the new state.
     */
    public void setChecked(boolean isChecked) {

        // Stored before the image is swapped; the click handler reads this field to compute the
        // toggled state.
        checked = isChecked;

        // Set button image
        if (checked)
            this.setImageResource(R.drawable.ic_check_24dp);
        else
            this.setImageResource(R.drawable.ic_uncheck_24dp);
    }

    /**
     * Listener class.
     */
    public interface OnCheckedChangeListener {
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener onCheckedChangeListener) {
    }
}
