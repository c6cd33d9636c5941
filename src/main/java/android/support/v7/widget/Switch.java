package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's switch: the support library's {@link SwitchCompat} under the name its layouts and
 * screens use.
 */
public class Switch extends SwitchCompat {

    public Switch(Context context) {
        super(context);
    }

    public Switch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Switch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
