/*
 * Static entry points of the Go mobile package. Loading the class runs Seq.touch() and then the
 * native _init once, and Core calls touch() to force that order. Besides the version accessors and
 * constants, it exposes native helpers for joining a network from an exchange URL or a pasted
 * command, listing networks and leaving one, plus newCore. The nested proxyPlatform lets a
 * Platform implemented in Go be used through the same Java interface.
 */
package dev.drarenia.mobile;

import go.Seq;

public abstract class Mobile {
    static { Seq.touch(); _init(); }
    
    private Mobile() {} // uninstantiable
    
    public static native void setVersion(String version);
    
    /**
     * Empty on purpose: calling it only loads the class, which triggers the static initialiser.
     */
    public static void touch() {}
    private static native void _init();
    
    public static native String getVersion();
    
    /**
     * Numeric constants are longs because they cross the binding as 64-bit values.
     */
    public static final long DefaultListenPort = 51821L;
    
    /**
     * 1280 is the smallest MTU that IPv6 allows on any link.
     */
    public static final long MTU = 1280L;
    
    public static native long tunnelFD();
    
    /**
     * listenPort is a long; a failure on the Go side comes back as a thrown Exception.
     */
    public static native String join(String exchangeUrl, String pairingToken, String chainId, String derivedSpkiHex, String deviceLabel, long listenPort) throws Exception;
    
    public static native String parseJoin(String link) throws Exception;
    
    /**
     * waitSeconds bounds how long the native call may block.
     */
    public static native String joinPasted(String stateDir, String command, String deviceName, long waitSeconds) throws Exception;
    
    public static native String networks(String filter);
    
    public static native void leave(String stateDir, String networkId) throws Exception;
    
    // Proxy for a Platform implementation that lives on the Go side.
    private static final class proxyPlatform implements Seq.Proxy, Platform {
        /**
         * Refnum of the Go-side Platform that this proxy forwards every call to.
         */
        private final int refnum;
        
        @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }
        
        proxyPlatform(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
        
        @Override public native boolean protect(long fd);
        
        @Override public native void onTunnelConfig(String tunnelConfigJSON);
        
        @Override public native void onStatus(String statusJSON);
        
        @Override public native String dnsServers();
        
        @Override public native String localAddresses();
        
        @Override public native void log(String line);
    }
    
    /**
     * Unlike the public Core constructor, this takes a state directory rather than an identity
     * key, and can throw.
     */
    public static native Core newCore(String stateDir, Platform p) throws Exception;
}
