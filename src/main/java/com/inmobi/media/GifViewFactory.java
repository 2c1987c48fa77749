/*
 * Supplies GIF views to the renderer: each view is built on the application context, filled from a
 * native asset through AdRenderer.bindGif, and emptied of its GIF before the base class recycles
 * it.
 */
package com.inmobi.media;

import android.content.Context;
import android.view.View;

final class GifViewFactory extends AdRenderer.ViewFactory {
    final AdRenderer renderer;

    GifViewFactory(AdRenderer adRenderer) {
        // ViewFactory is an inner class of AdRenderer, so its constructor needs the enclosing
        // renderer instance.
        adRenderer.super();
        this.renderer = adRenderer;
    }

    @Override
    protected final View createView(Context context) {
        return new GifView(context.getApplicationContext());
    }

    @Override
    protected final void bindView(View view, NativeAsset asset, RenderContext renderContext) {
        super.bindView(view, asset, renderContext);
        AdRenderer.bindGif((GifView) view, asset);
    }

    @Override
    public final boolean recycleView(View view) {
        // Views of any other type are rejected and never reach the base recycler.
        if (!(view instanceof GifView)) {
            return false;
        }
        ((GifView) view).setGifImpl(null);
        return super.recycleView(view);
    }
}
