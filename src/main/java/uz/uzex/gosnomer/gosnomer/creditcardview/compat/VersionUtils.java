/*
 * Reports whether the running Android platform is API level 14 or newer.
 */
package uz.uzex.gosnomer.gosnomer.creditcardview.compat;

import android.os.Build;

public class VersionUtils {

    public static final boolean isAtLeastApi14() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }
}
