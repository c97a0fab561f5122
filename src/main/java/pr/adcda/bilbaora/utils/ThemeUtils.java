/*
 * Hands out fixed theme resources: the dialog style id as a constant, and the primary and accent
 * colours resolved to colour ints through ContextCompat.
 */
package pr.adcda.bilbaora.utils;

import android.content.Context;
import android.support.v4.content.ContextCompat;

import net.search.engine2.R;

public final class ThemeUtils {

    public static int getDialogTheme(Context context) {
        return R.style.DialogTheme;
    }

    public static int getThemeColor(Context context) {
        return ContextCompat.getColor(context, R.color.colorPrimary);
    }

    public static int getAccentColor(Context context) {
        return ContextCompat.getColor(context, R.color.colorAccent);
    }
}
