// Stand-in for the ad SDK's banner size; only the size the app uses (a = banner).
package com.google.ads;

public final class AdSize {

    public static final AdSize a = new AdSize();
}
