/*
 * Holds the base address of the message server and formats it in toString.
 */
package com.calnenex.osdk.network.service.control;

public class ServerInfo {
    public String msgServerUrl = null;

    public ServerInfo(String msgServerUrl) {
        this.msgServerUrl = msgServerUrl;
    }

    @Override
    public String toString() {
        return "[ServerInfo :: msgServerUrl:" + this.msgServerUrl + "]";
    }


}
