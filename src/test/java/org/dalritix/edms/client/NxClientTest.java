/*
 * Tests NxClient's handling of server failures. getErrorMsg takes the message attribute out of an
 * XML error element and returns any other text unchanged. doPostMethod throws IpasEdmsException
 * when an upload gets a status other than 200. The second test runs a JDK HttpServer on a free
 * local port for the whole exchange and stops it in a finally block, so the port is released even
 * when an assertion fails.
 */
package org.dalritix.edms.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;

import org.garremex.nuxeo.edmsapi.IpasEdmsException;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class NxClientTest {
    @Test
    public void errorMsgGivesTheServerMessageAndLeavesOtherTextAsItIs() {
        assertEquals("Invalid life cycle state for EdmsDocument:ToBeCertified",
                NxClient.getErrorMsg("<error message=\"Invalid life cycle state for EdmsDocument:ToBeCertified\"/>"));
        assertEquals("Http error 500", NxClient.getErrorMsg("Http error 500"));
    }

    @Test
    public void uploadAnsweredWithAnotherStatusThanOkFails() throws Exception {
        // a server that answers its browse page, and 503 with a plain body to all else
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "Service Unavailable".getBytes();
            // Only paths ending in /browse are answered with 200. Every other path, the upload
            // path included, gets 503 with the same plain body.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().endsWith("/browse") ? 200 : 503, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            NxClient client = new NxClient();
            // Creating the server on port 0 let the system pick a free port, which is read back
            // here from the bound address.
            client.connect("localhost", server.getAddress().getPort(), "PRUEBA", "PRUEBA");
            assertThrows(IpasEdmsException.class, () -> client.doPostMethod("default/edmsAPI/createEdmsDocumentContent",
                    new HashMap<String, String>(), new ByteArrayInputStream(new byte[1]), "PDF"));
        } finally {
            server.stop(0);
        }
    }
}
