// Stand-in for the game's download server: serves one folder over HTTP on
// 127.0.0.1 on the given port (0: any free one), with Range requests, through
// Jetty's ResourceHandler.
package dataserver;

import java.nio.file.Path;

import org.eclipse.jetty.http.content.HttpContent;
import org.eclipse.jetty.http.content.ResourceHttpContentFactory;
import org.eclipse.jetty.io.ByteBufferPool;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.util.resource.ResourceFactory;

public class DataServer implements AutoCloseable {
    private final Server server = new Server();
    private final ResourceHandler files = new ResourceHandler() {
        // No cache, so that a file put in the folder is served at once, not a second later.
        @Override
        protected HttpContent.Factory newHttpContentFactory(ByteBufferPool.Sized buffers) {
            return new ResourceHttpContentFactory(getBaseResource(), getMimeTypes(), buffers);
        }
    };

    public DataServer(Path folder, int port) throws Exception {
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);
        files.setBaseResource(ResourceFactory.of(server).newResource(folder));
        files.setDirAllowed(false);
        server.setHandler(files);
        server.start();
    }

    /** The address to give as unpackdata.server, e.g. http://127.0.0.1:40123 */
    public String url() {
        return "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    /** With false, the server answers a Range request with the whole file (200), as some servers do. */
    public void setAcceptRanges(boolean accept) {
        files.setAcceptRanges(accept);
    }

    @Override
    public void close() throws Exception {
        server.stop();
    }
}
