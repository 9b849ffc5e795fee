/*
 * Stand-in for Carbon's TextView (Carbon is not served by any registry): a plain TextView.
 */
package carbon.widget;

import android.content.Context;
import android.util.AttributeSet;

public class TextView extends android.widget.TextView {
    public TextView(Context context, AttributeSet attrs) {
        // Unlike Carbon's TextView, this stub ignores the XML attributes that only Carbon defines.
        super(context, attrs);
    }
}
