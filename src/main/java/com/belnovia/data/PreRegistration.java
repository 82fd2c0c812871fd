/*
 * Holds the outcome of adding one pre-registration code, filled in through setters, and renders it
 * as a preregistration XML element by string building.
 */
package com.belnovia.data;

/**
 * A pre-registration code for a user in a domain, with the result of adding it.
 */
public class PreRegistration {
    private String userID;
    private String preregistrationCode;
    private String domainCode;
    private boolean successful;
    private String message;

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public void setPreregistrationCode(String preregistrationCode) {
        this.preregistrationCode = preregistrationCode;
    }

    public void setDomainCode(String domainCode) {
        this.domainCode = domainCode;
    }

    public void setSuccessful(boolean successful) {
        this.successful = successful;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * @return the &lt;preregistration&gt; element; result-message only when there is a message
     */
    public String toXml() {
        // The successful flag prints as true or false. Null fields become empty elements, and
        // result-message is left out entirely when message is null.
        return "<preregistration>"
            + "<result>" + successful + "</result>"
            + "<user-id>" + esc(userID) + "</user-id>"
            + "<preregistration-code>" + esc(preregistrationCode) + "</preregistration-code>"
            + "<domaincode>" + esc(domainCode) + "</domaincode>"
            + (message != null ? "<result-message>" + esc(message) + "</result-message>" : "")
            + "</preregistration>";
    }

    private static String esc(String s) {
        // The & is replaced first so that the &lt; and &gt; added afterwards are not escaped
        // again; for example "a<b&c" becomes "a&lt;b&amp;c". Quotes stay as they are, which
        // element text allows.
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
