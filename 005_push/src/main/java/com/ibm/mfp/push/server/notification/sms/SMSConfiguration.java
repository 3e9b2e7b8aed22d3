/*
 * Keeps gateway settings as given, as strings and a parameter array, and builds a new Gateway from
 * them on each getGateway call.
 */
package com.ibm.mfp.push.server.notification.sms;

import com.ibm.json.java.JSONArray;

import java.math.BigInteger;

public class SMSConfiguration {

    private String configGatewayHost;
    private String configGatewayPort;
    private String configGatewayName;
    private String configGatewayProgramName;
    private JSONArray configParameters;


    public SMSConfiguration(String host, String port, String name, String programName,JSONArray parameters) {
        setConfig(host, port, name, programName, parameters);
    }

    private void setConfig(String host, String port, String name,String programName, JSONArray parameters) {
        this.configGatewayHost = host;
        this.configGatewayName = name;
        this.configGatewayPort = port;
        this.configGatewayProgramName = programName;
        this.configParameters = parameters;
    }

    public Gateway getGateway() {
        Gateway gateway = new Gateway();
        gateway.setHostName(configGatewayHost);
        // The port string is parsed only when present: "8080" becomes 8080, a null port leaves the
        // gateway's port null, and a non-numeric string makes the BigInteger constructor throw
        // NumberFormatException.
        if(configGatewayPort!=null){
            gateway.setPort(new BigInteger(configGatewayPort));
        }
        // The gateway id is the configured name; the to, from and text names stay unset, so
        // Gateway's defaults apply.
        gateway.setId(configGatewayName);
        gateway.setProgramName(configGatewayProgramName);
        gateway.setParameters(configParameters);
        return gateway;
    }
}
