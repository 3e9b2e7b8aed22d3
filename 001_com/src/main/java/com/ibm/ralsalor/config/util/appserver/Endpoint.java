/*
 * Holds an immutable protocol, host and port triple and renders it as a URL string. The port is
 * stored as text, so an endpoint can carry a non-numeric port, and isLiteral tells the two kinds
 * apart. The int constructor only converts its port to that text form.
 */
package com.ibm.ralsalor.config.util.appserver;

/**
 * Represents a server endpoint, with a protocol, host and port.
 */
public class Endpoint
{
    private final String protocol;

    private final String host;

    private final String port;

    /**
     * @return the protocol
     */
    public String getProtocol()
    {
        return protocol;
    }

    /**
     * @return the host
     */
    public String getHost()
    {
        return host;
    }

    /**
     * @return the port
     */
    public String getPort()
    {
        return port;
    }

    /**
     * True only when the port text parses as a decimal int: "9080" gives true, while "abc" or a
     * null port makes parseInt throw NumberFormatException, so the result is false.
     */
    public boolean isLiteral()
    {
        try
        {
            Integer.parseInt(port);
            return true;
        }
        catch (NumberFormatException ex)
        {
            return false;
        }
    }

    public Endpoint(String protocol, String host, int port)
    {
        this(protocol, host, Integer.toString(port));
    }

    public Endpoint(String protocol, String host, String port)
    {
        this.protocol = protocol;
        this.host = host;
        this.port = port;
    }

    public String getURL()
    {
        return protocol
                + "://"
                + ((host.indexOf(':') >= 0) ? ("[" + host + "]") : host)
                + (((protocol.equals("http") && port.equals("80")) || (protocol.equals("https") && port
                        .equals("443"))) ? ""
                        : (":" + port));
    }

    @Override
    public String toString()
    {
        return this.getClass().getName() + "[" + getURL() + "]";
    }
}
