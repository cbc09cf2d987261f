/*
 * Stand-in for the image loader's controller and its builder (outside code that no registry
 * serves under this name): written from this app's callers, with only what they use.
 */
package com.facebook.drawee.a.a;

import com.facebook.imagepipeline.l.b_2;

public final class c_2 {
    /** The image request the controller shows. */
    public b_2 request;
    /** A loader option that the callers turn off; nothing here reads it. */
    private boolean option;

    public c_2 a(b_2 request) {
        this.request = request;
        return this;
    }

    public c_2 a(boolean option) {
        this.option = option;
        return this;
    }

    /** The view's controller until now; each view here loads afresh, so it is not reused. */
    public c_2 a(c_2 oldController) {
        return this;
    }

    /** Builds the controller: the builder itself, holding its request. */
    public c_2 c() {
        return this;
    }
}
