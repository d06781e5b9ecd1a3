package ao.aoi.myaoi.aoiAgentnew.util;

import java.io.Serializable;
import java.net.InetSocketAddress;

/**
 * Host and port of the streaming server. It travels as the intent extra "hpp".
 */
public final class ServerConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String host;
    private final int port;

    public ServerConfig(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /**
     * The address is left unresolved, so no name lookup runs on the calling thread.
     *
     * @return the server's socket address, or null when the host is missing or empty
     */
    public InetSocketAddress getAddress() {
        if (!StringUtil.isNotEmpty(host)) {
            return null;
        }
        return InetSocketAddress.createUnresolved(host, port);
    }
}
