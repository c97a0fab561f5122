/*
 * Puts text on the system clipboard as plain text, using the text as the clip label too. It
 * returns false, copying nothing, when the text or the clipboard service is null.
 */
package pr.adcda.bilbaora.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

public final class ClipboardUtils {

    public static boolean copy(String text, Context context) {
        ClipboardManager clipboard =
                (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null || text == null) {
            return false;
        }
        clipboard.setPrimaryClip(ClipData.newPlainText(text, text));
        return true;
    }
}
