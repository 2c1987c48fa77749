package com.inmobi.media;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

final class ImageViewFactory extends AdRenderer.ViewFactory {
    final AdRenderer renderer;

    ImageViewFactory(AdRenderer adRenderer) {
        adRenderer.super();
        this.renderer = adRenderer;
    }

    @Override
    protected final View createView(Context context) {
        // Using the application context keeps the view from holding a reference to the caller's
        // context.
        return new ImageView(context.getApplicationContext());
    }

    @Override
    protected final void bindView(View view, NativeAsset asset, RenderContext renderContext) {
        super.bindView(view, asset, renderContext);
        AdRenderer.bindImage((ImageView) view, asset);
    }

    @Override
    public final boolean recycleView(View view) {
        // Only ImageViews are recycled here; anything else returns false without touching the base
        // recycler.
        if (!(view instanceof ImageView)) {
            return false;
        }
        ((ImageView) view).setImageDrawable(null);
        return super.recycleView(view);
    }
}
