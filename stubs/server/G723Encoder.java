// Stand-in server replacement for the app's server, for tests and local runs: its G.723.1 encoder (JNI, G723Codec library).
package server;

final class G723Encoder {
    static {
        System.loadLibrary("G723Codec");
    }

    private G723Encoder() {
    }

    /** A new encoder, 0 on failure. */
    static native long open();

    /** 240 samples (30 ms, 8 kHz mono) into one 24-byte frame; null on failure. */
    static native byte[] encode(long handle, short[] pcm240);

    static native void close(long handle);
}
