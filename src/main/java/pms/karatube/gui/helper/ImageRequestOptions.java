/*
 * Glide RequestOptions subclass that adds set-, skip- and other named methods returning
 * ImageRequestOptions, so chains keep this type. Each named method calls the matching base method
 * and casts the result. Each base override forwards to its named method, so a call through either
 * name runs the base logic once. The casts succeed because the base methods return this object or
 * a clone of it, and either one is of this class.
 */
package pms.karatube.gui.helper;

import android.graphics.Bitmap;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.RequestOptions;

public final class ImageRequestOptions extends RequestOptions implements Cloneable {

    /**
     * Starts from Glide's defaults; ImageRequestManager and ImageRequestBuilder fill an instance
     * with applyOptions when they wrap plain options.
     */
    public ImageRequestOptions() {

    }

    /**
     * Object.clone keeps the runtime class, so the copy is still an ImageRequestOptions.
     */
    public final ImageRequestOptions cloneOptions() {
        return (ImageRequestOptions) super.clone();
    }

    public final ImageRequestOptions setSizeMultiplier(float sizeMultiplier) {
        return (ImageRequestOptions) super.sizeMultiplier(sizeMultiplier);
    }

    public final ImageRequestOptions setOverrideSize(int size) {
        return (ImageRequestOptions) super.override(size);
    }

    public final ImageRequestOptions setOverrideDimensions(int width, int height) {
        return (ImageRequestOptions) super.override(width, height);
    }

    public final ImageRequestOptions setDownsample(DownsampleStrategy downsampleStrategy) {
        return (ImageRequestOptions) super.downsample(downsampleStrategy);
    }

    public final <T> ImageRequestOptions setOptionValue(Option<T> option, T value) {
        return (ImageRequestOptions) super.set(option, value);
    }

    public final ImageRequestOptions setTransformation(Transformation<Bitmap> transformation) {
        return (ImageRequestOptions) super.transform(transformation);
    }

    public final ImageRequestOptions applyOptions(RequestOptions options) {
        return (ImageRequestOptions) super.apply(options);
    }

    public final ImageRequestOptions setPriority(Priority priority) {
        return (ImageRequestOptions) super.priority(priority);
    }

    public final ImageRequestOptions setDiskStrategy(DiskCacheStrategy diskStrategy) {
        return (ImageRequestOptions) super.diskCacheStrategy(diskStrategy);
    }

    public final ImageRequestOptions setDecodeFormat(DecodeFormat decodeFormat) {
        return (ImageRequestOptions) super.format(decodeFormat);
    }

    public final ImageRequestOptions setResourceClass(Class<?> resourceClass) {
        return (ImageRequestOptions) super.decode(resourceClass);
    }

    /**
     * Inverts the flag: setCacheable(true) calls skipMemoryCache(false), so results may stay in
     * Glide's memory cache, and false skips that cache.
     */
    public final ImageRequestOptions setCacheable(boolean isCacheable) {
        return (ImageRequestOptions) super.skipMemoryCache(!isCacheable);
    }

    /**
     * Passes the same boolean straight to useAnimationPool; unlike setCacheable there is no
     * inversion.
     */
    public final ImageRequestOptions setTransitionEnabled(boolean isTransitionEnabled) {
        return (ImageRequestOptions) super.useAnimationPool(isTransitionEnabled);
    }

    public final ImageRequestOptions skipAnimation() {
        return (ImageRequestOptions) super.dontAnimate();
    }

    public final ImageRequestOptions skipTransform() {
        return (ImageRequestOptions) super.dontTransform();
    }

    /**
     * The optional form is skipped for resource types that centre-crop cannot transform, where the
     * non-optional centerCrop fails instead.
     */
    public final ImageRequestOptions centerCropIfNeeded() {
        return (ImageRequestOptions) super.optionalCenterCrop();
    }

    /**
     * Shares the base method's name, so this is itself the override; the covariant return keeps
     * the chain typed and super.centerCrop does the work, as super.fitCenter does below.
     */
    public final ImageRequestOptions centerCrop() {
        return (ImageRequestOptions) super.centerCrop();
    }

    public final ImageRequestOptions fitCenter() {
        return (ImageRequestOptions) super.fitCenter();
    }

    /**
     * Each override below forwards to a named method; since those call super, a base-named call
     * never loops back here.
     */
    @Override
    public RequestOptions clone() {
        return cloneOptions();
    }

    @Override
    public RequestOptions sizeMultiplier(float sizeMultiplier) {
        return setSizeMultiplier(sizeMultiplier);
    }

    @Override
    public RequestOptions override(int size) {
        return setOverrideSize(size);
    }

    @Override
    public RequestOptions override(int width, int height) {
        return setOverrideDimensions(width, height);
    }

    @Override
    public RequestOptions downsample(DownsampleStrategy downsampleStrategy) {
        return setDownsample(downsampleStrategy);
    }

    /**
     * The raw parameter types match the base signature, so the value reaches setOptionValue
     * through an unchecked call and its type is not checked here.
     */
    @Override
    public RequestOptions set(Option option, Object value) {
        return setOptionValue(option, value);
    }

    @Override
    public RequestOptions transform(Transformation transformation) {
        return setTransformation(transformation);
    }

    @Override
    public RequestOptions apply(RequestOptions options) {
        return applyOptions(options);
    }

    @Override
    public RequestOptions priority(Priority priority) {
        return setPriority(priority);
    }

    /**
     * Inverts twice: skipMemoryCache(true) becomes setCacheable(false), which calls
     * super.skipMemoryCache(true), so the base receives the caller's original flag.
     */
    @Override
    public RequestOptions skipMemoryCache(boolean skip) {
        return setCacheable(!skip);
    }

    @Override
    public RequestOptions diskCacheStrategy(DiskCacheStrategy diskStrategy) {
        return setDiskStrategy(diskStrategy);
    }

    @Override
    public RequestOptions format(DecodeFormat decodeFormat) {
        return setDecodeFormat(decodeFormat);
    }

    @Override
    public RequestOptions decode(Class resourceClass) {
        return setResourceClass(resourceClass);
    }

    @Override
    public RequestOptions useAnimationPool(boolean isTransitionEnabled) {
        return setTransitionEnabled(isTransitionEnabled);
    }

    @Override
    public RequestOptions dontAnimate() {
        return skipAnimation();
    }

    @Override
    public RequestOptions dontTransform() {
        return skipTransform();
    }

    @Override
    public RequestOptions optionalCenterCrop() {
        return centerCropIfNeeded();
    }
}
