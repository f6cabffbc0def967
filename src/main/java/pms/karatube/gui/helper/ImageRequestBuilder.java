/*
 * Subclasses Glide's RequestBuilder so chained calls keep the ImageRequestBuilder type. Each named
 * method (applyOptions, loadObject, loadUrl, copyBuilder) calls the base method and casts the
 * result. Each base override forwards to the named method, so both names run the same code. The
 * casts hold because the base methods return this builder, or for clone a copy of the same runtime
 * class.
 */
package pms.karatube.gui.helper;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;

public class ImageRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {

    /**
     * Package-private, so builders are created inside this package, as
     * ImageRequestManager.asResourceClass does.
     */
    ImageRequestBuilder(Glide glide, RequestManager requestManager, Class<TranscodeType> transcodeClass,
            Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    public ImageRequestBuilder<TranscodeType> applyOptions(RequestOptions requestOptions) {
        return (ImageRequestBuilder<TranscodeType>) super.apply(requestOptions);
    }

    public ImageRequestBuilder<TranscodeType> loadObject(Object object) {
        return (ImageRequestBuilder<TranscodeType>) super.load(object);
    }

    public ImageRequestBuilder<TranscodeType> loadUrl(String url) {
        return (ImageRequestBuilder<TranscodeType>) super.load(url);
    }

    /**
     * Sets the placeholder image shown while the request loads; existing options are wrapped
     * first if they are not ImageRequestOptions.
     */
    public ImageRequestBuilder<TranscodeType> setPlaceholderResource(int resourceId) {
        // The result is stored back in requestOptions, so later calls find an ImageRequestOptions
        // and reuse it instead of wrapping again.
        requestOptions = (getMutableOptions() instanceof ImageRequestOptions ? ((ImageRequestOptions) getMutableOptions()) : new ImageRequestOptions().applyOptions(requestOptions))
                .placeholder(resourceId);
        return this;
    }

    public ImageRequestBuilder<TranscodeType> copyBuilder() {
        return (ImageRequestBuilder<TranscodeType>) super.clone();
    }

    /**
     * These overrides send base-typed calls to the typed methods above; those call super, not the
     * override, so no call loops back here.
     */
    @Override
    public RequestBuilder apply(RequestOptions requestOptions) {
        return applyOptions(requestOptions);
    }

    @Override
    public RequestBuilder load(Object object) {
        return loadObject(object);
    }

    @Override
    public RequestBuilder load(String url) {
        return loadUrl(url);
    }

    @Override
    public RequestBuilder clone() {
        return copyBuilder();
    }
}
