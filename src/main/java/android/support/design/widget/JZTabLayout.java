package android.support.design.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's tab strip: the design library's {@link TabLayout} (tabs, listeners, tab colours)
 * under the name its layouts use.
 */
public class JZTabLayout extends TabLayout {

    /**
     * All three constructors only pass through, so layouts can inflate this exactly as a
     * TabLayout.
     */
    public JZTabLayout(Context context) {
        super(context);
    }

    public JZTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public JZTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
