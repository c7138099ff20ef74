/*
 * Serves each GET or POST by expanding a template with JstParser and writing the result as an
 * uncached response. handleRequest stores the request, response and context in thread-local fields
 * that the helpers read. It gathers variables from a .prop file beside the requested path, from
 * the escaped request parameters and from three jst.* values. It then picks a template and parses
 * it with the request's own directory as base. Both file lookups try names derived from the URI in
 * a fixed order.
 */
package obvaro.jst;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class JstServlet extends HttpServlet
{
  private static String propExt = ".prop";
  private static String plateExt = ".jst";

  private static String keyTemplate = "template";
  private static String keyResponseType = "content-type";
  private static String keyJstItem = "jst.id";
  private static String keyJstPath = "jst.path";
  private static String keyTruetime = "jst.truetime";


  public void doPost(HttpServletRequest req, HttpServletResponse resp)
    throws ServletException, IOException
  {
    handleRequest(req,resp);
  }

  public void doGet(HttpServletRequest req, HttpServletResponse resp)
    throws ServletException, IOException
  {
    handleRequest(req,resp);
  }


  protected void handleRequest(HttpServletRequest req, HttpServletResponse resp) 
    throws ServletException, IOException
  {
    // These must be set first, because every helper below reads them.
    this.req.set(req);
    this.resp.set(resp);
    context.set(req.getSession().getServletContext());


    // build property list
    PolyProperties props = new PolyProperties();

    try
    {
      File propsFile = findPropertyFile();
      if (propsFile != null)
      {
        FileInputStream inStream = new FileInputStream(propsFile);
        props.load(inStream);
        inStream.close();
      }
    }
    catch (IOException cant)
    {
      throw new ServletException("Could not load token properties",cant);
    }

    // Parameters are set after the file is loaded, so they replace file entries of the same name.
    // The jst.* values set next replace any parameter of those names.
    addParametersToProperties(props);


    // add jst data
    props.setProperty(keyJstItem,getRequestItem());              
    props.setProperty(keyJstPath,getRequestPath());
    props.setProperty(keyTruetime,Long.toString(System.currentTimeMillis()));


    // find template file
    File plateFile = findTemplate(props);
    // Without a template the request fails with a message giving the raw URI, the context-relative
    // URI and its real path.
    if (plateFile == null)
    croak: {
      throw new ServletException("Could not find a suitable template to parse\n("+req.getRequestURI()+" / "+getURI()+" / "+context.get().getRealPath(getURI())+")");
    }

    // perform parsing
    try
    {
      String plate = FileUtil.readWholeFile(plateFile.getAbsolutePath(),true);
      // The request's directory becomes the parser's base, so file tokens reach only files under
      // it.
      JstParser parser = new JstParser(props.getProperty(keyJstPath),props);
      spewContents(props,parser.parseTokens(plate));
    }
    catch (IOException cant)
    {
      throw new ServletException("Could not parse template",cant);
    }
  }





  /**
   * Takes the last segment of the raw URI without its extension: /app/docs/page.html gives page,
   * while a URI ending in / is kept whole.
   */
  protected String getRequestItem ()
  {
    String itemInfo = req.get().getRequestURI();

    int slashPos = itemInfo.lastIndexOf('/');
    if ((slashPos != -1) && (slashPos < itemInfo.length()-1))
      itemInfo = itemInfo.substring(slashPos+1);

    itemInfo = removeExtension(itemInfo);

    return itemInfo;
  }


  /**
   * Maps the directory part of the context-relative URI to a real path. For /docs/page.html it
   * uses /docs, and a URI ending in / is used as it is.
   */
  protected String getRequestPath ()
  {
    String itemInfo = getURI();

    int slashPos = itemInfo.lastIndexOf('/');
    if (slashPos != -1)
    {
      if (slashPos < itemInfo.length()-1)
        itemInfo = itemInfo.substring(0,slashPos);
    }
    else
      itemInfo = "/";

    return context.get().getRealPath(itemInfo);
  }


  protected String removeExtension(String fullName)
  {
    int extPos = fullName.lastIndexOf(".");
    if (extPos != -1)
    {
      return fullName.substring(0,extPos);
    }
    return fullName;
  }


  protected String getURI()
  {
    String fullURI = req.get().getRequestURI();
    String contextPath = req.get().getContextPath();

    if ((contextPath != null) && 
        (fullURI.startsWith(contextPath)))
      fullURI = fullURI.substring(contextPath.length());

    return fullURI;
  }


  /**
   * For /docs/page.html the candidates are /docs/page.html.prop, then /docs/page.prop, and finally
   * /docs/page.html itself.
   */
  protected File findPropertyFile()
  {
    String itemInfo = getURI();
    File found = null;

    found = findFile(itemInfo+propExt);
    if (found != null) return found;

    found = findFile(removeExtension(itemInfo)+propExt);
    if (found != null) return found;

    found = findFile(itemInfo);
    if (found != null) return found;

    return null;
  }


  protected File findFile(String servletPath)
  {
    // getRealPath returns null when the path has no place on the file system, and that counts as
    // not found.
    String localPath = context.get().getRealPath(servletPath);
    if (localPath == null) return null;

    File localFile = new File(localPath);
    if (! localFile.exists())
    {
      return null;
    }

    return localFile;
  }


  protected void addParametersToProperties(PolyProperties props)
  {
    Enumeration paramlist = req.get().getParameterNames();
    String paramKey;
    
    while (paramlist.hasMoreElements())
    {
      paramKey = (String)paramlist.nextElement();
      // getParameter gives only the first value of a repeated parameter.
      props.setProperty(paramKey,escapeParameter(req.get().getParameter(paramKey)));
    }
  }


  // a request's value stays plain text: no HTML, no token, no URL and no path below its folder
  protected String escapeParameter(String value)
  {
    StringBuffer wip = new StringBuffer();

    for (int i=0; i < value.length(); i++)
    {
      char c = value.charAt(i);
      // Each listed character becomes a numeric character reference, so a/b turns into a&#47;b.
      if ("&<>\"'%:/\\".indexOf(c) > -1)
        wip.append("&#"+(int)c+";");
      else
        wip.append(c);
    }
    return wip.toString();
  }


  /**
   * Tries the real path of an explicit template property, then the URI itself, then the URI plus
   * .jst, then the URI with its extension replaced by .jst.
   */
  protected File findTemplate(PolyProperties props)
  {
    String plateFile;
    File found = null;

    // check for explicit template
    plateFile = props.getProperty(keyTemplate);
    if (plateFile != null)
    {
      plateFile = context.get().getRealPath(plateFile);
      if (plateFile != null)
      {
        found = new File(plateFile);
        if (found.exists())
          return found;
      }
    }


    String itemInfo = getURI();

    found = findFile(itemInfo);
    if (found != null) return found;

    found = findFile(itemInfo+plateExt);
    if (found != null) return found;

    found = findFile(removeExtension(itemInfo)+plateExt);
    if (found != null) return found;


    return null;
  }


  /**
   * Takes the type from the content-type property, or text/html when absent, marks the response
   * uncached, then writes and closes it.
   */
  protected void spewContents(PolyProperties props, String contents)
    throws ServletException, IOException
  {
    // set response
    resp.get().setContentType(props.getProperty(keyResponseType,"text/html"));

    // prepare output
    resp.get().setHeader("Pragma","no-cache");
    resp.get().setHeader("Cache-Control","no-cache");
    PrintWriter out = resp.get().getWriter();
    out.write(contents);
    out.close();
  }


  // one servlet serves every request, so each thread keeps its own request, response and context
  protected ThreadLocal<HttpServletRequest> req = new ThreadLocal<HttpServletRequest>();
  protected ThreadLocal<HttpServletResponse> resp = new ThreadLocal<HttpServletResponse>();
  protected ThreadLocal<ServletContext> context = new ThreadLocal<ServletContext>();

}
