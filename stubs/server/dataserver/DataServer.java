// Stand-in for the game's download server: serves one folder over HTTP on
// 127.0.0.1 (any free port), with Range requests, through Jetty's ResourceHandler.
package dataserver;

import java.nio.file.Path;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.util.resource.ResourceFactory;

public class DataServer implements AutoCloseable {
    private final Server server = new Server();

    public DataServer(Path folder) throws Exception {
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        ResourceHandler files = new ResourceHandler();
        files.setBaseResource(ResourceFactory.of(server).newResource(folder));
        files.setDirAllowed(false);
        server.setHandler(files);
        server.start();
    }

    /** The address to give as unpackdata.server, e.g. http://127.0.0.1:40123 */
    public String url() {
        return "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    @Override
    public void close() throws Exception {
        server.stop();
    }
}
