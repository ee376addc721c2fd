/*
 * Java handle for a core object that lives in Go, known only by the integer refnum the native side
 * hands back. Each public method is a native call on that object. The static block calls
 * Mobile.touch() so the package's native initialisation runs before any native method here is
 * used. Each constructor registers the refnum with Seq, and incRefnum adds a Go reference whenever
 * the handle is passed back to Go.
 */
package dev.drarenia.mobile;

import go.Seq;

import java.util.Arrays;

// Core is a handle to a Go-side core object; its methods are implemented natively.
public final class Core implements Seq.Proxy {
    static { Mobile.touch(); }
    
    private final int refnum;
    
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    /**
     * Asks Go to build the core from the identity key and the caller's Platform callbacks, then
     * tracks the returned refnum.
     */
    public Core(String identityKey, Platform platform) {
        this.refnum = __NewCore(identityKey, platform);
        Seq.trackGoRef(refnum, this);
    }
    
    /**
     * Wraps a refnum that Go already created, without making a new core.
     */
    Core(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    private static native int __NewCore(String identityKey, Platform platform);
    
    /**
     * The tunnel file descriptor is passed as a long; a Go-side error surfaces as a thrown
     * Exception.
     */
    public native void start(long tunnelFd) throws Exception;
    public native void stop();
    public native String tunnelConfig() throws Exception;
    public native String status();
    public native void setPowerSaver(boolean enabled);
    public native void linkChanged();
    public native void close();
    
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof Core)) {
            return false;
        }
        return true;
    }
    
    @Override public int hashCode() {
        return Arrays.hashCode(new Object[] {});
    }
    
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("Core").append("{");
        return b.append("}").toString();
    }
}
