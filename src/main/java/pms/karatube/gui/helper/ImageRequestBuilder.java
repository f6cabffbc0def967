package pms.karatube.gui.helper;

import android.content.Context;

import com.b.a.e_2;
import com.b.a.l;

/**
 * Request builder whose methods return ImageRequestBuilder so chained calls stay typed.
 */
public class ImageRequestBuilder<TranscodeType> extends com.b.a.k<TranscodeType> implements Cloneable {

    ImageRequestBuilder(e_2 glide, l requestManager, Class<TranscodeType> transcodeClass,
            Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    public ImageRequestBuilder<TranscodeType> applyOptions(com.b.a.g.e requestOptions) {
        return (ImageRequestBuilder<TranscodeType>) super.a(requestOptions);
    }

    public ImageRequestBuilder<TranscodeType> loadObject(Object object) {
        return (ImageRequestBuilder<TranscodeType>) super.a(object);
    }

    public ImageRequestBuilder<TranscodeType> loadUrl(String url) {
        return (ImageRequestBuilder<TranscodeType>) super.a(url);
    }

    /**
     * Stores the resource id via setOverrideSize, which sets override dimensions rather than a
     * placeholder image; existing options are wrapped first if they are not ImageRequestOptions.
     */
    public ImageRequestBuilder<TranscodeType> setPlaceholderResource(int resourceId) {
        b = (a() instanceof ImageRequestOptions ? ((ImageRequestOptions) a()) : new ImageRequestOptions().applyOptions(b))
                .setOverrideSize(resourceId);
        return this;
    }

    public ImageRequestBuilder<TranscodeType> copyBuilder() {
        return (ImageRequestBuilder<TranscodeType>) super.b();
    }

    @Override
    public Object clone() {
        return copyBuilder();
    }

    /**
     * Overrides below route parent calls to the typed wrappers so results keep this builder's
     * type.
     */
    @Override
    public com.b.a.k a(com.b.a.g.e requestOptions) {
        return applyOptions(requestOptions);
    }

    @Override
    public com.b.a.k a(Object object) {
        return loadObject(object);
    }

    @Override
    public com.b.a.k a(String url) {
        return loadUrl(url);
    }

    @Override
    public com.b.a.k b() {
        return copyBuilder();
    }
}
