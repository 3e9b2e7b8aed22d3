package com.ibm.mfp.admin.restclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.impl.client.CloseableHttpClient;
import org.junit.Test;

/**
 * The rules of the REST client base: request URIs, timeouts, authentication, status handling and
 * XML validation.
 */
public class RESTClientTest {

  @Test
  public void uriEncodingAndQueries() throws Exception {
    String path = "management-apis/2.0/runtimes/" + RESTClient.encodeForURLPath("a b/c");
    String query = RESTClient.combineQueryParameters(null, "q=" + RESTClient.encodeForQueryParameter("x&y z"), null, "n=1");
    URI expected = new URI("http://h:9080/mfpadmin/management-apis/2.0/runtimes/a%20b%2Fc?q=x%26y+z&n=1");
    assertEquals(expected, RESTClient.getRESTURI("http://h:9080/mfpadmin", path, query));
    assertEquals(expected, RESTClient.getRESTURI("http://h:9080/mfpadmin/", path, query));
    assertNull(RESTClient.combineQueryParameters(null, null));
    assertEquals(-1, RESTClient.convertTimeoutToMilliseconds(-1));
    assertEquals(0, RESTClient.convertTimeoutToMilliseconds(0));
    assertEquals(1, RESTClient.convertTimeoutToMilliseconds(0.0001));
    assertEquals(2500, RESTClient.convertTimeoutToMilliseconds(2.5));
    assertEquals(Integer.MAX_VALUE, RESTClient.convertTimeoutToMilliseconds(1e12));
  }

  @Test
  public void authenticationStatusAndValidation() throws Exception {
    List<String> auth = new ArrayList<String>();
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", ex -> {
      auth.add(ex.getRequestHeaders().getFirst("Authorization"));
      String path = ex.getRequestURI().getPath();
      int status = path.endsWith("/denied") ? 401 : path.endsWith("/broken") ? 500 : 200;
      byte[] body = (status == 500 ? "<error message=\"boom\"/>" : "<ok/>").getBytes(StandardCharsets.UTF_8);
      ex.getResponseHeaders().set("Content-Type", "text/xml");
      ex.sendResponseHeaders(status, body.length);
      ex.getResponseBody().write(body);
      ex.close();
    });
    server.start();
    String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/mfpadmin";
    ConnectionParams cp = new ConnectionParams(base, "admin", "secret", true);
    try (CloseableHttpClient client = RESTClient.createHttpClient(cp)) {
      URI ok = RESTClient.getRESTURI(base, "ok", null);
      CloseableHttpResponse response = RESTClient.getGETResponse(ok, "text/xml", client, cp);
      assertEquals("<ok/>", RESTClient.getXMLEntityAsString(response.getEntity(), ok, null));
      RESTClient.closeResponse(response);
      assertEquals("Basic YWRtaW46c2VjcmV0", auth.get(0));
      assertError("Wrong user name or password accessing " + base + "/denied", RESTClient.getRESTURI(base, "denied", null), client, cp);
      assertError("Error accessing " + base + "/broken: HTTP/1.1 500 Internal Server Error\n<error message=\"boom\"/>",
          RESTClient.getRESTURI(base, "broken", null), client, cp);
      response = RESTClient.getGETResponse(ok, "text/xml", client, cp);
      try {
        RESTClient.getXMLEntityAsString(response.getEntity(), ok, "com/ibm/ralsalor/admin/schema/strict/show-info.xsd");
        fail();
      } catch (RESTException e) {
        assertTrue(e.getMessage(), e.getMessage().startsWith("Response from " + ok + " does not match the schema"));
      } finally {
        RESTClient.closeResponse(response);
      }
    } finally {
      server.stop(0);
    }
  }

  private static void assertError(String message, URI uri, CloseableHttpClient client, ConnectionParams cp) {
    try {
      RESTClient.getGETResponse(uri, "text/xml", client, cp);
      fail(message);
    } catch (RESTException e) {
      assertEquals(message, e.getMessage());
      assertTrue(e.getStatusLine().startsWith("HTTP/1.1 "));
    }
  }
}
