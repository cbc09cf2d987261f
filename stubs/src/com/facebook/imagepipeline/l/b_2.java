/*
 * Stand-in for the image loader's image request and its builder (outside code that no registry
 * serves under this name): written from this app's callers, with only what they use.
 */
package com.facebook.imagepipeline.l;

import android.net.Uri;

public final class b_2 {
    /** What the request names: an image URL, or else a drawable resource. */
    public final Uri uri;
    public final int resourceId;

    private b_2(Uri uri, int resourceId) {
        this.uri = uri;
        this.resourceId = resourceId;
    }

    public static b_2 a(Uri uri) {
        return new b_2(uri, 0);
    }

    public static b_2 a(int resourceId) {
        return new b_2(null, resourceId);
    }

    /** Builds the request; a request never changes, so it is the builder itself. */
    public b_2 a() {
        return this;
    }
}
