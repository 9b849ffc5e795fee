/*
 * Stand-in for Carbon's FloatingActionButton (Carbon is not served by any registry): a clickable
 * ImageView.
 */
package carbon.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class FloatingActionButton extends ImageView {
    public FloatingActionButton(Context context, AttributeSet attrs) {
        // Unlike Carbon's FloatingActionButton, this stub ignores the XML attributes that only
        // Carbon defines.
        super(context, attrs);
        setClickable(true);
    }
}
