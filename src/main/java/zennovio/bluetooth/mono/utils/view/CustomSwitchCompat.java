/*
 * A SwitchCompat that remembers its checked-change listener so setCheckedQuietly can detach it,
 * change the state and attach it again without firing it. An optional OnCheckedInterface is told
 * about every setChecked call, quiet ones included, before the switch updates.
 */
package zennovio.bluetooth.mono.utils.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;

public class CustomSwitchCompat extends SwitchCompat {
    /**
     * Copy of the last listener passed in, kept so a quiet update can restore it.
     */
    CompoundButton.OnCheckedChangeListener checkedChangeListener;
    OnCheckedInterface checkedInterface;

    public CustomSwitchCompat(Context context) {
        super(context);
    }

    public CustomSwitchCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomSwitchCompat(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // When quietly is true, the change listener is detached so it is not notified
    public void setCheckedQuietly(boolean checked, boolean quietly) {
        if (quietly) {
            super.setOnCheckedChangeListener(null);
            setChecked(checked);
            // The interface callback has still run during a quiet update, because setChecked below
            // calls it whatever the quietly flag is.
            super.setOnCheckedChangeListener(checkedChangeListener);
        } else {
            setChecked(checked);
        }
    }

    @Override
    public void setChecked(boolean checked) {
        // Runs before super, so the callback receives the new value while the switch still shows
        // the old one. The null check also covers setChecked calls made before any interface is
        // set.
        if (checkedInterface != null) {
            checkedInterface.isChecked(checked);
        }
        super.setChecked(checked);
    }

    @Override
    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        checkedChangeListener = listener;
        super.setOnCheckedChangeListener(listener);
    }

    public void setOnCheckedInterface(OnCheckedInterface onCheckedInterface) {
        checkedInterface = onCheckedInterface;
    }

    public interface OnCheckedInterface {
        void isChecked(boolean b);
    }
}
