/*
 * Holds shared colour constants as packed ARGB ints; lightGray is opaque RGB 220, 220, 220.
 */
package pms.karatube.utils;

import android.graphics.Color;

public final class Colors {

    public static final int lightGray = Color.rgb(220, 220, 220);
}
