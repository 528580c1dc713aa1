package com.obnoro.tvbrowser.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.android.volley.toolbox.ImageLoader;
import com.obnoro.tvbrowser.R;

/**
 * An ImageView showing an image from a URL through a Volley ImageLoader, like Volley's
 * NetworkImageView (defaultImage while loading, errorImage on failure), or a local bitmap.
 */
public class NetworkImageViewExpress extends ImageView {
    private final int defaultImage;
    private final int errorImage;
    private ImageLoader.ImageContainer request;

    public NetworkImageViewExpress(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.NetworkImageViewExpress);
        defaultImage = a.getResourceId(R.styleable.NetworkImageViewExpress_defaultImage, 0);
        errorImage = a.getResourceId(R.styleable.NetworkImageViewExpress_errorImage, 0);
        a.recycle();
    }

    public void loadImageUrl(String url, ImageLoader loader) {
        cancel();
        request = loader.get(url, ImageLoader.getImageListener(this, defaultImage, errorImage));
    }

    public void setLocalImageBitmap(Bitmap bitmap) {
        cancel();
        setImageBitmap(bitmap);
    }

    // a recycled cell must not get the image of the URL it showed before
    private void cancel() {
        if (request != null) {
            request.cancelRequest();
            request = null;
        }
    }
}
