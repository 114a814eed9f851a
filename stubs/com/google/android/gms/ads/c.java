/*
 * Plain stand-in for the ad service's ad request and its builder a.
 */
package com.google.android.gms.ads;

public class c {

    public static class a {

        public c a() {
            return new c();
        }
    }
}
