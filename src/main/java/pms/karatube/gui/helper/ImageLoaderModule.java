/*
 * Empty subclass of Glide's AppGlideModule, adding no configuration of its own.
 */
package pms.karatube.gui.helper;

public final class ImageLoaderModule extends com.bumptech.glide.module.AppGlideModule {
}
