/*
 * Expands a template by replacing %-delimited tokens with values from a variable map, and
 * recursively parses every value, file or URL it inserts. parseTokens sends each token to
 * getTokenString, getTokenFile or getTokenUrl, which look the key up with lookupProperty. These
 * may repeat their content through repeatParseTokens, which writes the pass index into the map
 * under the iteration key so lookups of array values pick one element per pass. File reads are
 * confined to baseDir, and varMap must be set before any parsing.
 */
package obvaro.jst;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.StringTokenizer;

/** 
 * JST parser framework
 *
 */
public class JstParser
{
  public static final String typeString = "string";
  public static final String typeFile = "file";
  public static final String typeUrl = "url";
  public static final String optRepeat = "repeat";
  public static final String optArray = "array";
  /**
   * Map key holding the current repeat index as a decimal string.
   */
  public static final String keyIteration = "iteration";


  public JstParser (Map newVarMap)
  {
    setVarMap(newVarMap);
  }
  public JstParser (String newBaseDir, Map newVarMap)
  {
    setBaseDir(newBaseDir);
    setVarMap(newVarMap);
  }



  public void setBaseDir(String newBaseDir)
  {
    baseDir = newBaseDir;
  }
  public String getBaseDir()
  {
    return baseDir;
  }



  public void setVarMap(Map newVarMap)
  {
    varMap = newVarMap;
  }
  public Map getVarMap()
  {
    return varMap;
  }


  // parsing methods


  public String parseTokens(File template)
  {
    return parseTokens(FileUtil.readWholeFile(template.getAbsolutePath()));
  }

  public String parseTokens(String template)
  {
    StringBuffer out = new StringBuffer();

    // Splitting on % yields text and token bodies in turn. StringTokenizer drops empty pieces, so
    // a%%b comes out as a%b.
    StringTokenizer toker = new StringTokenizer(template,"%");
    String one;
    char tokenId;
    boolean lastWasToke = true;


    while (toker.hasMoreTokens())
    {
      one = toker.nextToken();
      // Any piece starting with {, ( or [ is a token, and its first and last characters are
      // dropped as delimiters.
      tokenId = one.charAt(0);

      if (tokenId == '{')
      {
        // remove delimiters
        one = one.substring(1,one.length()-1);

        // isolate getter type
        int delimitType = one.indexOf(":");
        // A body with no colon abandons the output built so far and returns only the error text.
        if (delimitType < 0) 
          return "ERROR: malformed key: "+one;

        // isolate key info
        int delimitKey = one.indexOf(":",delimitType+1);
        if (delimitKey < 0) delimitKey = one.length();

        // For string:items:repeat:count the type is string, the key is items and the options are
        // repeat:count; without a second colon the options stay null, and an unknown type inserts
        // nothing.
        String oneType = one.substring(0,delimitType);
        String oneKey = one.substring(delimitType+1,delimitKey);
        String oneParam = null;

        if (delimitKey < one.length())
        {
          oneParam = one.substring(delimitKey+1);
        }

        if (oneType.equalsIgnoreCase(typeString))
        {
          out.append(getTokenString(oneKey,oneParam));
        }
        else if (oneType.equalsIgnoreCase(typeFile))
        {
          out.append(getTokenFile(oneKey,oneParam));
        }
        else if (oneType.equalsIgnoreCase(typeUrl))
        {
          out.append(getTokenUrl(oneKey,oneParam));
        }
        lastWasToke = true;
      }

      else if (tokenId == '(')
      {
        one = one.substring(1,one.length()-1);
        out.append(getTokenString(one,null));
        lastWasToke = true;
      }

      else if (tokenId == '[')
      {
        one = one.substring(1,one.length()-1);
        out.append(getTokenUrl(one,null));
        lastWasToke = true;
      }

      else
      {
        // Two text pieces in a row mean the % between them was literal, so it is restored: 50% off
        // %(name)% splits into 50, off and (name), giving 50% off followed by the value.
        if (! lastWasToke) out.append("%");
        out.append(one);
        lastWasToke = false;
      }
    }

    return out.toString();
  }


  // key property query method


  public String lookupProperty(String property)
  {
    Object val = varMap.get(property);
    if (val == null) return null;
    // An array value, such as the String[] PolyProperties keeps for a repeated key, yields the
    // element at the current iteration index, or index 0 when none is set. An index past its end
    // throws.
    if (val instanceof Object[])
    {
      int it = 0;
      Object itObj = varMap.get(keyIteration);
      if (itObj != null)
      {
        String itStr = itObj.toString();
        if (itStr != null)
          it = Integer.parseInt(itStr);
      }
      return ((Object[])val)[it].toString();
    }
    return val.toString();
  }

  
  // option methods


  protected boolean isOptionSet(String toCheck, String optStr)
  {
    if (optStr == null) return false;

    StringTokenizer toker = new StringTokenizer(optStr,":;");
    String oneOpt;

    while (toker.hasMoreTokens())
    {
      oneOpt = toker.nextToken();
      if (toCheck.equalsIgnoreCase(oneOpt))
      {
        return true;
      }
    }
    return false;
  }


  /**
   * Returns what follows repeat: a number, or else a map key whose array length or numeric value
   * is used, so repeat:items with three values for items gives 3. A key missing from the map gives
   * 0, and a non-numeric value moves on to the next piece.
   */
  protected int getRepeatCount(String optStr)
  {
    StringTokenizer toker = new StringTokenizer(optStr,":;");
    String oneOpt;
    boolean lastWasRepeat = false;

    while (toker.hasMoreTokens())
    {
      oneOpt = toker.nextToken();
      if (! lastWasRepeat)
      {
        if (optRepeat.equalsIgnoreCase(oneOpt))
        {
          lastWasRepeat = true;
        }
      }
      else
      {
        try
        {
          return Integer.parseInt(oneOpt);
        }
        catch (NumberFormatException cant)
        {
          // check if property
          Object val = varMap.get(oneOpt);
          if (val == null) return 0;
          if (val instanceof Object[])
          {
            return ((Object[])val).length;
          }
          try
          {
            return Integer.parseInt(val.toString());
          }
          catch (NumberFormatException cant1)
          {
          }
        }
      }
    }

    return 0;
  }


  protected String repeatParseTokens(String contents, int count)
  {
    StringBuffer agbuf = new StringBuffer();

    for (int i=0; i < count; i++)
    {
      // Each pass re-parses the same contents with a new index, and the last index stays in the
      // map afterwards.
      varMap.put(keyIteration,Integer.toString(i));
      agbuf.append(parseTokens(contents));
    }

    return agbuf.toString();
  }

  // proxy getter methods


  public String getTokenString(String property, String options)
  {
    // A missing value becomes empty, and the value itself is parsed as a template, so values can
    // hold tokens.
    String value = lookupProperty(property);
    if (value == null) value = "";

    if (isOptionSet(optRepeat,options))
    {
      return repeatParseTokens(value,getRepeatCount(options));
    }

    return parseTokens(value);
  }


  public String getTokenFile(String property, String options)
  {
    String filename = lookupProperty(property);
    if (filename == null) return "";
    if (filename.length() == 0) return "";

    // Parent steps are removed first, then resolveInBaseDir rejects any path still outside
    // baseDir, so a refused file inserts nothing.
    filename = FileUtil.stripRelatives(filename);

    String path = resolveInBaseDir(filename);
    if (path == null) return "";

    if (isOptionSet(optRepeat,options))
    {
      return repeatParseTokens(
          FileUtil.readWholeFile(path),
          getRepeatCount(options));
    }

    return parseTokens(FileUtil.readWholeFile(path));
  }


  /**
   * Compares canonical forms so real locations are checked. The separator appended to base stops a
   * sibling such as /web2 from matching base /web. The joined non-canonical path is what gets
   * returned.
   */
  private String resolveInBaseDir(String filename)
  {
    String path = baseDir+File.separator+filename;
    try
    {
      String base = new File(baseDir+File.separator).getCanonicalPath();
      String target = new File(path).getCanonicalPath();
      String prefix = base.endsWith(File.separator) ? base : base+File.separator;
      if (target.equals(base) || target.startsWith(prefix))
        return path;
    }
    catch (IOException cant)
    {
    }
    return null;
  }


  public String getTokenUrl(String property, String options)
  {
    String urlname = lookupProperty(property);
    if (urlname == null) return "";
    // A value with no colon is handled as a file under the same key and options; repeat options
    // only apply on that path.
    if (urlname.indexOf(":") < 0)
    {
      return getTokenFile(property, options);
    }

    return parseTokens(FileUtil.readWholeUrl(urlname));
  }



  // data members

  protected String baseDir = ".";
  protected Map varMap = null;
}
