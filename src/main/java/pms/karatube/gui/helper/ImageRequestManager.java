package pms.karatube.gui.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.b.a.d.m;
import com.b.a.e_2;
import com.b.a.l;

/**
 * Request manager that hands out ImageRequestBuilder instances and keeps its default options as
 * ImageRequestOptions.
 */
public class ImageRequestManager extends l {

    public ImageRequestManager(e_2 glide, com.b.a.d.h requestTracker, m treeNode,
            Context context) {
        super(glide, requestTracker, treeNode, context);
    }

    @Override
    protected void a(com.b.a.g.e options) {
        // Wraps foreign options so later casts to ImageRequestOptions hold.
        if (!(options instanceof ImageRequestOptions)) {
            options = new ImageRequestOptions().applyOptions(options);
        }

        super.a(options);
    }

    public ImageRequestBuilder<Bitmap> asBitmap() {
        return (ImageRequestBuilder<Bitmap>)super.f();
    }

    public ImageRequestBuilder<Drawable> asDrawable() {
        return (ImageRequestBuilder<Drawable>)super.g();
    }

    public ImageRequestBuilder<Drawable> loadDrawable(String string) {
        return (ImageRequestBuilder<Drawable>)super.a(string);
    }


    public <ResourceType> ImageRequestBuilder<ResourceType> asResourceClass(Class<ResourceType> resourceClass) {
        // Built directly rather than through the parent so the result is this builder subclass.
        return new ImageRequestBuilder<>(this.a, this, resourceClass, this.b);
    }

    /**
     * Parent entry points are routed here so every builder produced is typed.
     */
    @Override
    public com.b.a.k a(Class resourceClass) {
        return asResourceClass(resourceClass);
    }

    @Override
    public com.b.a.k a(String string) {
        return loadDrawable(string);
    }

    @Override
    public com.b.a.k f() {
        return asBitmap();
    }

    @Override
    public com.b.a.k g() {
        return asDrawable();
    }
}
