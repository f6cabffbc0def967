package pms.karatube.gui.helper;

import android.graphics.Bitmap;

import com.b.a.c.m;
import com.b.a.i_2;

/**
 * Options type that re-declares each inherited setter with a readable name and narrowed return
 * type so chains stay typed.
 */
public final class ImageRequestOptions extends com.b.a.g.e implements Cloneable {

    public ImageRequestOptions() {

    }

    public final ImageRequestOptions cloneOptions() {
        // Relies on the parent copy keeping the runtime class; otherwise the cast throws.
        return (ImageRequestOptions) super.a();
    }

    public final ImageRequestOptions setSizeMultiplier(float sizeMultiplier) {
        return (ImageRequestOptions) super.a(sizeMultiplier);
    }

    /**
     * Sets one override size used for both dimensions.
     */
    public final ImageRequestOptions setOverrideSize(int size) {
        return (ImageRequestOptions) super.a(size);
    }

    public final ImageRequestOptions setOverrideDimensions(int width, int height) {
        return (ImageRequestOptions) super.a(width, height);
    }

    public final ImageRequestOptions setDownsample(com.b.a.c.d.a.j downsampleStrategy) {
        return (ImageRequestOptions) super.a(downsampleStrategy);
    }

    public final <T> ImageRequestOptions setOptionValue(com.b.a.c.i<T> option, T value) {
        return (ImageRequestOptions) super.a(option, value);
    }

    public final ImageRequestOptions setTransformation(m<Bitmap> transformation) {
        return (ImageRequestOptions) super.a(transformation);
    }

    /**
     * Merges the given options into these and returns the result for chaining.
     */
    public final ImageRequestOptions applyOptions(com.b.a.g.e options) {
        return (ImageRequestOptions) super.a(options);
    }

    public final ImageRequestOptions setPriority(i_2 priority) {
        return (ImageRequestOptions) super.a(priority);
    }

    public final ImageRequestOptions setDiskStrategy(com.b.a.c.b.i diskStrategy) {
        return (ImageRequestOptions) super.b(diskStrategy);
    }

    public final ImageRequestOptions setDecodeFormat(com.b.a.c.h decodeFormat) {
        return (ImageRequestOptions) super.b(decodeFormat);
    }

    public final ImageRequestOptions setResourceClass(Class<?> resourceClass) {
        return (ImageRequestOptions) super.b(resourceClass);
    }

    public final ImageRequestOptions setCacheable(boolean isCacheable) {
        return (ImageRequestOptions) super.a(isCacheable);
    }

    public final ImageRequestOptions setTransitionEnabled(boolean isTransitionEnabled) {
        return (ImageRequestOptions) super.b(isTransitionEnabled);
    }

    public final ImageRequestOptions skipAnimation() {
        return (ImageRequestOptions) super.d();
    }

    public final ImageRequestOptions skipTransform() {
        return (ImageRequestOptions) super.e();
    }

    public final ImageRequestOptions centerCropIfNeeded() {
        return (ImageRequestOptions) super.f();
    }

    public final ImageRequestOptions centerCrop() {
        return (ImageRequestOptions) super.g();
    }

    public final ImageRequestOptions fitCenter() {
        return (ImageRequestOptions) super.h();
    }

    /**
     * Each inherited method below delegates to its named wrapper, so calls made through the parent
     * type still return ImageRequestOptions.
     */
    @Override
    public com.b.a.g.e a() {
        return cloneOptions();
    }

    @Override
    public com.b.a.g.e a(float sizeMultiplier) {
        return setSizeMultiplier(sizeMultiplier);
    }

    @Override
    public com.b.a.g.e a(int size) {
        return setOverrideSize(size);
    }

    @Override
    public com.b.a.g.e a(int width, int height) {
        return setOverrideDimensions(width, height);
    }

    @Override
    public com.b.a.g.e a(com.b.a.c.d.a.j downsampleStrategy) {
        return setDownsample(downsampleStrategy);
    }

    /**
     * Raw types match the parent signature; the value is passed on without a type check.
     */
    @Override
    public com.b.a.g.e a(com.b.a.c.i option, Object value) {
        return setOptionValue(option, value);
    }

    @Override
    public com.b.a.g.e a(m transformation) {
        return setTransformation(transformation);
    }

    @Override
    public com.b.a.g.e a(com.b.a.g.e options) {
        return applyOptions(options);
    }

    @Override
    public com.b.a.g.e a(i_2 priority) {
        return setPriority(priority);
    }

    @Override
    public com.b.a.g.e a(boolean isCacheable) {
        return setCacheable(isCacheable);
    }

    @Override
    public com.b.a.g.e b(com.b.a.c.b.i diskStrategy) {
        return setDiskStrategy(diskStrategy);
    }

    @Override
    public com.b.a.g.e b(com.b.a.c.h decodeFormat) {
        return setDecodeFormat(decodeFormat);
    }

    @Override
    public com.b.a.g.e b(Class resourceClass) {
        return setResourceClass(resourceClass);
    }

    @Override
    public com.b.a.g.e b(boolean isTransitionEnabled) {
        return setTransitionEnabled(isTransitionEnabled);
    }

    /**
     * clone goes through cloneOptions so copies keep this class.
     */
    @Override
    public Object clone() {
        return cloneOptions();
    }

    @Override
    public com.b.a.g.e d() {
        return skipAnimation();
    }

    @Override
    public com.b.a.g.e e() {
        return skipTransform();
    }

    @Override
    public com.b.a.g.e f() {
        return centerCropIfNeeded();
    }

    @Override
    public com.b.a.g.e g() {
        return centerCrop();
    }

    @Override
    public com.b.a.g.e h() {
        return fitCenter();
    }
}
