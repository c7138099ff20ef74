/*
 * A Properties map whose keys can hold several values, stored as a String[] in place of a String.
 * load reads a properties-style file and adds repeated keys to an array instead of replacing them.
 * list and store write each array element as its own escaped key=value line, so reloading that
 * output rebuilds the arrays. Missing keys fall back to a chained PolyProperties given at
 * construction, which is separate from the defaults of Properties.
 */
package obvaro.jst;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;

public class PolyProperties extends Properties
{
  public PolyProperties() {}
  public PolyProperties(PolyProperties defaults)
  {
    defaultList = defaults;
  }


  public String getProperty(String key)
  {
    return getProperty(key,null);
  }


  /**
   * An array value yields its first element. A missing key is looked up in defaultList, whose own
   * chain applies in turn.
   */
  public String getProperty(String key, String defaultVal)
  {
    Object valObj = get(key);
    if (valObj == null) 
    {
      if (defaultList != null) 
      {
        return defaultList.getProperty(key,defaultVal);
      }
      else 
      {
        return defaultVal;
      }
    }
    if (valObj instanceof String[]) 
    {
      return ((String[])valObj)[0];
    }
    else 
    {
      return valObj.toString();
    }
  }


  public String[] getProperties(String key)
  {
    return getProperties(key,null);
  }


  public String[] getProperties(String key, String[] defaultVals)
  {
    Object valObj = get(key);
    if (valObj == null) 
    {
      if (defaultList != null) 
      {
        return defaultList.getProperties(key,defaultVals);
      }
      else 
      {
        return defaultVals;
      }
    }
    // A single String comes back wrapped as a one-element array.
    if (valObj instanceof String[]) 
    {
      return (String[])valObj;
    }
    else 
    {
      String[] valAsArray = { valObj.toString() };
      return valAsArray;
    }
  }


  public Object setProperty(String key, String val)
  {
    return put(key,val);
  }


  public Object addProperty(String key, String val)
  {
    String[] valAsArray = { val };
    return addProperties(key,valAsArray);
  }



  public Object setProperties(String key, String[] vals)
  {
    return put(key,vals);
  }


  /**
   * Joins the current values, including any found through defaultList, with the new ones: old a
   * and new b, c stores a, b, c locally. Null on either side counts as no values.
   */
  public Object addProperties(String key, String[] vals)
  {
    String[] oldVals = getProperties(key);
    int oldCount = 0;
    if (oldVals != null) oldCount = oldVals.length;
    int inCount = 0;
    if (vals != null) inCount = vals.length;
    String[] newVals = new String[oldCount+inCount];

    for (int i=0; i < oldCount; i++)
    {
      newVals[i] = oldVals[i];
    }

    for (int i=0; i < inCount; i++)
    {
      newVals[oldCount+i] = vals[i];
    }

    return put(key,newVals);
  }


  /**
   * Gives only keys stored in this object, not those of defaultList.
   */
  public Enumeration propertyNames()
  {
    return keys();
  }





  public void list(PrintStream outStream)
  {
    list(new PrintWriter(outStream));
  }





  /**
   * Writes one key=value line per element, so a key with two values prints two lines. The final
   * flush is what pushes the text to a wrapped stream.
   */
  public void list(PrintWriter outWriter)
  {
    Iterator keyIt = keySet().iterator();
    Object keyObj, valObj;

    while (keyIt.hasNext())
    {
      keyObj = keyIt.next(); 
      valObj = get(keyObj);

      String key = StringEscape.escapeString(keyObj.toString());

      if (valObj instanceof String[])
      {
        String[] valStrs = (String[])valObj;
        for (int i=0; i < valStrs.length; i++)
        {
          String val = StringEscape.escapeString(valStrs[i]);
          outWriter.println(key+"="+val);
        }
      }

      else
      {
        String val = StringEscape.escapeString(valObj.toString());
        outWriter.println(key+"="+val);
      }
    }

    outWriter.flush();
  }







  /**
   * Writes the header, if any, and the current date as # lines, which load skips.
   */
  public void store(OutputStream outStream, String header)
  {
    PrintWriter outWriter = new PrintWriter(outStream);
    
    if (header != null)
    {
      outWriter.println("# "+header+"\n");
    }

    outWriter.println("# "+(new Date()).toString()+"\n");

    list(outWriter);
  }






  public void load(InputStream inStream)
    throws IOException
  {
    LineNumberReader inReader = new LineNumberReader (
        new InputStreamReader(inStream) );

    // folding is true after a line ends with an unpaired backslash, so the next line continues the
    // same value.
    boolean folding = false;
    String key = "";
    String val = "";


    // read line-by-line
    String oneLine = inReader.readLine();

    while (oneLine != null)
    {
      if (folding)
      {
        // A continuation line is trimmed and joined with one space: k = one \ followed by two
        // gives one two.
        val = val + " " + oneLine.trim();
      }

      else
      {
        // IGNORE comments or empty lines
        if (oneLine.length() == 0)
          key = "";
        else if (oneLine.charAt(0) == '#' || oneLine.charAt(0) == '!')
          key = "";

        // find and spit key and val
        else
        {
          int opPos = -1;
          int fromPos = 0;
  
          // Looks for = and falls back to :, skipping a separator preceded by a backslash, so
          // a\=b=c gives key a=b after descaping and value c. A line with neither gives an empty
          // key and is ignored.
          while (opPos == -1)
          {
            opPos = oneLine.indexOf("=",fromPos);
            if (opPos == -1) opPos = oneLine.indexOf(":",fromPos);
            if (opPos == -1) opPos = 0;
            else if (opPos > 0 && oneLine.charAt(opPos-1) == '\\')
            {
              // skip the escaped operator and search past it
              fromPos = opPos + 1;
              opPos = -1;
            }
          }
  
          key = oneLine.substring(0,opPos);
          key = StringEscape.descapeString(key.trim());
          val = oneLine.substring(opPos+1);
          val = val.trim();
        }
      }


      // end of line check: the value stays escaped until complete, so only an unpaired \ folds

      int slashes = 0;
      while (slashes < val.length() && val.charAt(val.length()-1-slashes) == '\\') slashes++;
      // path=C:\\ ends in two backslashes, an escaped pair, so it is stored as C:\ without
      // folding; a single trailing backslash would fold.
      if (slashes % 2 == 1)
      {
        val = val.substring(0,val.length()-1).trim();
        folding = true;
      }

      else if (key.length() > 0)
      {
        folding = false;
        // A key already stored here, from this load or an earlier one, gains a value instead of
        // being replaced.
        if (containsKey(key))
          addProperty(key,StringEscape.descapeString(val));
        else
          setProperty(key,StringEscape.descapeString(val));
      }



      // get next line
      oneLine = inReader.readLine();
    }

  }

  

  /**
   * Loads every file named on the command line into one object, so keys repeated across files
   * collect all their values, then prints the result. Exit code 1 means no files were given and 2
   * means a read failure.
   */
  public static void main(String[] args)
  {
    System.out.println("Testing PolyProperties\n");

    if (args.length == 0)
    {
      System.out.println("No file specified.  Please specify a PolyProperties file to load.");
      System.exit(1);
    }

    System.out.println("Creating new PolyProperties model...");
    PolyProperties props = new PolyProperties();
    
    for (int i=0; i < args.length; i++)
    {
      try
      {
        File fileToLoad = new File(args[i]);

        System.out.println("Loading \""+fileToLoad.getAbsolutePath()+"\"...");
        FileInputStream inStream = new FileInputStream(fileToLoad);
        props.load(inStream);
        inStream.close();
      }
      catch (IOException cant)
      {
        cant.printStackTrace();
        System.exit(2);
      }
    }

    System.out.println("Finished loading all files.\n");

    System.out.println("Spewing loaded data:");
    System.out.println("------------------------------------------------------------------------------");
    props.list(System.out);
    System.out.println("------------------------------------------------------------------------------");
    System.out.println("Finished spewing loaded data.");
  }


  protected PolyProperties defaultList = null;
}
