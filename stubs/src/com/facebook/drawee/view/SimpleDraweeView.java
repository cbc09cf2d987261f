/*
 * Stand-in for the image loader's image view (outside code that no registry serves under this
 * name): written from this app's callers, with only what they use.
 */
package com.facebook.drawee.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.facebook.drawee.a.a.c_2;
import com.facebook.imagepipeline.l.b_2;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class SimpleDraweeView extends ImageView {
    private c_2 controller;

    public SimpleDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public c_2 getController() {
        return controller;
    }

    /**
     * Shows what the controller's request names: a drawable at once; an image URL once it is
     * fetched and decoded off the UI thread. A failed load is logged and leaves the view as it was.
     */
    public void setController(final c_2 controller) {
        this.controller = controller;
        final b_2 request = controller.request;
        if (request.uri == null) {
            setImageResource(request.resourceId);
            return;
        }
        new Thread(() -> {
            try (InputStream in = new URL(request.uri.toString()).openStream()) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                if (bitmap == null)
                    throw new IOException("not an image");
                post(() -> {
                    if (this.controller == controller)
                        setImageBitmap(bitmap);
                });
            } catch (Exception ex) {
                Log.w("SimpleDraweeView", "cannot load " + request.uri, ex);
            }
        }).start();
    }
}
