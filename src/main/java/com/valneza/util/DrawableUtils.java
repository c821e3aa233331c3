package com.valneza.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.text.TextUtils;

import com.valneza.R;

import java.util.Locale;

/**
 * Looks up the small icons drawn next to names: country flags ("flag_&lt;iso code&gt;") and level
 * badges ("ic_level_&lt;level&gt;").
 */
public final class DrawableUtils {

    private DrawableUtils() {
    }

    /**
     * The flag for an ISO country code such as "KR", or the unknown flag when the code is empty or
     * has no flag.
     */
    public static int getCountryIconRes(Context context, String countryCode) {
        if (!TextUtils.isEmpty(countryCode)) {
            int res = context.getResources().getIdentifier("flag_" + countryCode.toLowerCase(Locale.ROOT),
                    "drawable", context.getPackageName());
            if (res != 0) {
                return res;
            }
        }
        return R.drawable.flag_unknown;
    }

    /**
     * The flag drawable, bounded to its intrinsic size.
     */
    public static Drawable getCountryDrawable(Context context, String countryCode) {
        Drawable drawable = ResourcesCompat.getDrawable(context.getResources(),
                getCountryIconRes(context, countryCode), context.getTheme());
        if (drawable != null) {
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        }
        return drawable;
    }

    /**
     * The badge for a user level, or 0 (no icon) for a level without one.
     */
    public static int getLevelIconRes(Context context, int level) {
        if (level <= 0) {
            return 0;
        }
        return context.getResources().getIdentifier("ic_level_" + level, "drawable", context.getPackageName());
    }
}
