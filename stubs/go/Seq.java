// Stand-in for gomobile's Java runtime (go.Seq), which loads the native Go library and counts the
// Java references to Go objects. Here the Go side is the Robolectric shadows in
// stubs/dev/drarenia/mobile, which hold their objects directly, so there is nothing to load or count.
package go;

public final class Seq {
    private Seq() {
    }

    /** A Java proxy for an object that lives on the Go side. */
    public interface Proxy {
        int incRefnum();
    }

    /** Loads the native side; the shadows need no loading. */
    public static void touch() {
    }

    /** Adds a Go-side reference to the object refnum names. */
    public static void incGoRef(int refnum, Proxy proxy) {
    }

    /** Ties the Go object's life to the proxy's. */
    public static void trackGoRef(int refnum, Proxy proxy) {
    }
}
