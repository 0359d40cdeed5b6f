/*
 * Native decoder bindings; the G723Codec library loads once at class initialization.
 */
package ric.limpid.codec;

public class g723 {
    static {
        System.loadLibrary("G723Codec");
    }
 
 
    public native float[] Decode(byte[] buff);
 
    public native void InitDec();
}
