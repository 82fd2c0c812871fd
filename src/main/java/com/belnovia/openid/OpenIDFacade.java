package com.belnovia.openid;

import org.openid4java.server.InMemoryServerAssociationStore;
import org.openid4java.server.ServerManager;

/**
 * Facade to hide openid4java implementation.
 */
public class OpenIDFacade {

    /**
     * One ServerManager per class loader, shared by every servlet.
     */
    private static final ServerManager serverManagerInstance = new ServerManager();

    // the default shared and private stores, made in the same millisecond, number their handles alike
    static {
        // The pause puts the private store's creation at least 2 ms after the default stores made
        // by the constructor.
        try { Thread.sleep(2); } catch (InterruptedException ignored) { }
        serverManagerInstance.setPrivateAssociations(new InMemoryServerAssociationStore());
    }

    /**
     * Obtain a handle to the static {@link ServerManager}, ensure that
     * the endpoint address has been set before returning it
     * @return the shared server manager
     */
    public static ServerManager getServerManagerInstance() {
        // Any caller that arrives before OpenIDInit.init has set the URL fails here.
        if (serverManagerInstance.getOPEndpointUrl() == null) {
            throw new RuntimeException("OPEndpointURL must be set before calling this method.");
        }
        return serverManagerInstance;
    }

    public static String getOPEndpointUrl() {
        return serverManagerInstance.getOPEndpointUrl();
    }

    /**
     * Set the OpenID provider endpoint URL
     * @param oPEndpointUrl the endpoint URL
     */
    public static void setOPEndpointUrl(String oPEndpointUrl) {
        serverManagerInstance.setOPEndpointUrl(oPEndpointUrl);
    }
}
