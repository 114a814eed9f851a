/*
 * Stand-in for the support library's button that ButtonWrapper extends: a plain Button.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class i extends Button {

    public i(Context context) {
        super(context);
    }

    public i(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public i(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
