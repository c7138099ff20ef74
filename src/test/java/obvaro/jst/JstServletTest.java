/*
 * Each test starts embedded Jetty with two contexts: the project's webapp at the root, and the
 * temporary folder at /other using the same web.xml. Tests can then write templates and properties
 * into tmp and fetch them over HTTP. Helpers build URLs from the port actually bound, open
 * connections, and read whole bodies as UTF-8. The server is stopped after each test.
 */
package obvaro.jst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Scanner;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Deploys src/main/webapp in embedded Jetty, and its web.xml once more on a folder of the test's. */
public class JstServletTest
{
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private Server server;

  @Before
  public void start() throws Exception
  {
    // The temporary folder is the resource base, while the descriptor comes from the project, so
    // the same servlet mapping serves the test's files.
    WebAppContext other = new WebAppContext(tmp.getRoot().getPath(), "/other");
    other.setDescriptor("src/main/webapp/WEB-INF/web.xml");
    // Port 0 lets the system pick a free port; url reads the real one back from the first
    // connector after start.
    server = new Server(0);
    server.setHandler(new ContextHandlerCollection(new WebAppContext("src/main/webapp", "/"), other));
    server.start();
  }

  @After
  public void stop() throws Exception
  {
    server.stop();
  }

  private String url(String path)
  {
    return "http://localhost:" + ((ServerConnector)server.getConnectors()[0]).getLocalPort() + path;
  }

  private HttpURLConnection get(String path) throws IOException
  {
    return (HttpURLConnection)new URL(url(path)).openConnection();
  }

  private void write(String name, String text) throws IOException
  {
    Files.write(new File(tmp.getRoot(), name).toPath(), text.getBytes("UTF-8"));
  }

  private String body(HttpURLConnection conn) throws IOException
  {
    // The delimiter \A matches only at the start of input, so next returns the whole stream as one
    // token; an empty body would throw NoSuchElementException.
    return new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A").next();
  }

  @Test
  public void servesExampleFilledWithParameter() throws IOException
  {
    HttpURLConnection conn = get("/index.jst?title=Hi");
    assertEquals(200, conn.getResponseCode());
    String body = body(conn);
    // The expected list and footer come from the example files under src/main/webapp.
    assertTrue(body, body.contains("<h1>Hi</h1>\n<ul>\n<li>0: apple</li>\n<li>1: banana</li>"));
    assertTrue(body, body.contains("<p>100% of this line comes from footer.html.</p>"));
  }

  @Test
  public void missingTemplateGives500() throws IOException
  {
    assertEquals(500, get("/missing.jst").getResponseCode());
  }

  @Test
  public void propertiesNameTemplateAndContentType() throws IOException
  {
    // page.prop beside page.jst chooses the template file and the content type, and the expected
    // body shows that jst.id holds the page name without its extension.
    write("page.prop", "template=plain.txt\ncontent-type=text/plain\n");
    write("plain.txt", "id %(jst.id)%");

    HttpURLConnection conn = get("/other/page.jst");
    assertEquals(200, conn.getResponseCode());
    assertTrue(conn.getContentType(), conn.getContentType().startsWith("text/plain"));
    assertEquals("id page", body(conn));
  }

  @Test
  public void parametersStayTextAndNameNoUrlOrPrivateFile() throws IOException
  {
    write("text.jst", "%(t)%|%[u]%");

    // %25 decodes to %, so t arrives as "<i>%(jst.id)%". The expected body shows it written out as
    // numeric character references and not expanded as a token. The file: value in u brings in
    // nothing from pom.xml.
    String body = body(get("/other/text.jst?t=<i>%25(jst.id)%25&u=file:pom.xml"));
    assertTrue(body, body.startsWith("&#60;i&#62;&#37;(jst.id)&#37;|") && !body.contains("<project"));
    // Request parameters naming a file under WEB-INF change neither template nor footer: the
    // default heading remains and no web.xml content appears.
    body = body(get("/index.jst?template=WEB-INF/web.xml&footer=WEB-INF/web.xml"));
    assertTrue(body, body.contains("<h1>JST example</h1>") && !body.contains("servlet-class"));
  }

  @Test
  public void includingAnotherPageKeepsEachResponse() throws IOException
  {
    write("b.jst", "B");
    // u points at b.jst on this same server, so including it makes a nested HTTP request while
    // a.jst is being answered; "A[B]" shows both outputs kept apart.
    write("a.prop", "u=" + url("/other/b.jst") + "\n");
    write("a.jst", "A[%[u]%]");

    assertEquals("A[B]", body(get("/other/a.jst")));
  }
}
