/*
 * Glide RequestManager subclass whose builders are ImageRequestBuilder and whose stored default
 * options are ImageRequestOptions. setRequestOptions wraps any plain options. as(Class) is routed
 * to asResourceClass, which constructs an ImageRequestBuilder directly. The base asBitmap,
 * asDrawable and load build their builders through as(Class), so the casts here succeed.
 */
package pms.karatube.gui.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

public class ImageRequestManager extends RequestManager {

    public ImageRequestManager(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode,
            Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @Override
    protected void setRequestOptions(RequestOptions options) {
        // Plain options are applied onto a fresh ImageRequestOptions; options that are already
        // that subclass pass through unchanged.
        if (!(options instanceof ImageRequestOptions)) {
            options = new ImageRequestOptions().applyOptions(options);
        }

        super.setRequestOptions(options);
    }

    @Override
    public ImageRequestBuilder<Bitmap> asBitmap() {
        return (ImageRequestBuilder<Bitmap>)super.asBitmap();
    }

    @Override
    public ImageRequestBuilder<Drawable> asDrawable() {
        return (ImageRequestBuilder<Drawable>)super.asDrawable();
    }

    public ImageRequestBuilder<Drawable> loadDrawable(String string) {
        return (ImageRequestBuilder<Drawable>)super.load(string);
    }


    /**
     * Builds the builder directly from the inherited glide and context fields rather than calling
     * super.as.
     */
    public <ResourceType> ImageRequestBuilder<ResourceType> asResourceClass(Class<ResourceType> resourceClass) {
        return new ImageRequestBuilder<>(this.glide, this, resourceClass, this.context);
    }

    @Override
    public RequestBuilder as(Class resourceClass) {
        return asResourceClass(resourceClass);
    }

    /**
     * Routed through loadDrawable, which calls super.load, so there is no loop back into this
     * override.
     */
    @Override
    public RequestBuilder load(String string) {
        return loadDrawable(string);
    }

}
