package dev.drarenia.mobile;

// Platform is the callback interface the app shell implements for the Go core.
public interface Platform {
    
    /**
     * Mobile's Go-side proxy also implements this interface, so changes here must be matched
     * there.
     */
    public boolean protect(long fd);
    public void onTunnelConfig(String tunnelConfigJSON);
    public void onStatus(String statusJSON);
    public String dnsServers();
    public String localAddresses();
    
    public void log(String line);
}
