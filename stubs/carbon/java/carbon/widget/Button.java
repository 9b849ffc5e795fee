/*
 * Stand-in for Carbon's Button (Carbon is not served by any registry): a plain Button whose
 * background can be tinted with a colour.
 */
package carbon.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;

public class Button extends android.widget.Button {
    public Button(Context context, AttributeSet attrs) {
        // Unlike Carbon's Button, this stub ignores the XML attributes that only Carbon defines.
        super(context, attrs);
    }

    public void setBackgroundTint(int color) {
        setBackgroundTintList(ColorStateList.valueOf(color));
    }
}
