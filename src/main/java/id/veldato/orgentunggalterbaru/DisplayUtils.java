package id.veldato.orgentunggalterbaru;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;

/**
 * The grid's display settings: whether the user wants adaptive columns, and the width the base
 * column count is meant for.
 */
public class DisplayUtils {
    static final String KEY_ADAPTIVE_COLUMNS = "adaptive_columns";

    public static boolean hasAdaptiveColumns(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_ADAPTIVE_COLUMNS,
                context.getResources().getBoolean(R.bool.adaptive_columns_default));
    }

    /** In pixels. */
    public static int getReferenceWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.reference_width);
    }
}
