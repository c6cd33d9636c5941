package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's switch: the support library's {@link SwitchCompat} under the name its layouts and
 * screens use.
 */
public class Switch extends SwitchCompat {

    private OnCheckedChangeListener checkedChangeListener;

    public Switch(Context context) {
        super(context);
    }

    public Switch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Switch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        // Keeps its own copy of the listener, because SwitchCompat gives no way to read it back.
        checkedChangeListener = listener;
        super.setOnCheckedChangeListener(listener);
    }

    /**
     * With notify false the state changes without the checked-change listener hearing of it.
     */
    public void setChecked(boolean checked, boolean notify) {
        if (notify) {
            setChecked(checked);
            return;
        }
        // Goes through super so the saved listener survives while it is detached for this one
        // change.
        super.setOnCheckedChangeListener(null);
        setChecked(checked);
        // Reattaches whatever listener was last set, which may be null.
        super.setOnCheckedChangeListener(checkedChangeListener);
    }
}
