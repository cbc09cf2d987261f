/*
 * Stand-in for the image loader's entry point (outside code that no registry serves under this
 * name): written from this app's callers, with only what they use.
 */
package com.facebook.drawee.a.a;

public final class a_2 {
    public static final class a {
        /** A new controller builder. */
        public static c_2 b() {
            return new c_2();
        }
    }
}
