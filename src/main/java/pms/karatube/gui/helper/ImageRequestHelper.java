/*
 * Returns Glide's request manager for a view, cast to ImageRequestManager.
 */
package pms.karatube.gui.helper;

import android.view.View;

import com.bumptech.glide.Glide;

public final class ImageRequestHelper {

    public static ImageRequestManager requestManagerFor(View view) {
        return (ImageRequestManager) Glide.with(view);
    }
}
