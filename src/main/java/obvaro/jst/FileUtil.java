/*
 * Reads a whole local file or URL into memory as text or bytes, and removes parent-directory steps
 * from a path. Each read copies the stream through a 1 KB buffer into a ByteArrayOutputStream
 * until read returns -1. The one-argument forms return the printed stack trace as their result
 * when the read fails.
 */
package obvaro.jst;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;

public class FileUtil
{
  // methods

  public static String readWholeFile(String filename) 
  {
    try
    {
      // Passing true makes the two-argument form rethrow, so the catch below receives every read
      // failure.
      return readWholeFile(filename,true);
    }
    catch (IOException cant)
    {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      cant.printStackTrace(new PrintStream(baos));
      return baos.toString();
    }
  }
  public static String readWholeFile(String filename, boolean passExceptions)
    throws IOException
  {
    try
    {
      FileInputStream fis = new FileInputStream(filename);
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      byte[] raw = new byte[1024];
      int red=0;
      while (red != -1)
      {
        red = fis.read(raw);
        if (red > 0) buf.write(raw,0,red);
      }
      fis.close();
      // toString decodes the collected bytes with the platform default charset.
      return buf.toString();
    }
    catch (IOException cant)
    {
      // With passExceptions false, a failure yields null instead.
      if (passExceptions) throw cant;
    }
    return null;
  }






  public static byte[] readWholeFileAsBytes(String filename) 
  {
    try
    {
      return readWholeFileAsBytes(filename,true);
    }
    catch (IOException cant)
    {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      cant.printStackTrace(new PrintStream(baos));
      return baos.toByteArray();
    }
  }
  public static byte[] readWholeFileAsBytes(String filename, boolean passExceptions)
    throws IOException
  {
    try
    {
      FileInputStream fis = new FileInputStream(filename);
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      byte[] raw = new byte[1024];
      int red=0;
      while (red != -1)
      {
        red = fis.read(raw);
        if (red > 0) buf.write(raw,0,red);
      }
      fis.close();
      return buf.toByteArray();
    }
    catch (IOException cant)
    {
      if (passExceptions) throw cant;
    }
    return null;
  }


  public static String readWholeUrl(String urlname)
  {
    try
    {
      URL url = new URL(urlname);
      InputStream uis = url.openStream();
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      byte[] raw = new byte[1024];
      int red=0;
      while (red != -1)
      {
        red = uis.read(raw);
        if (red > 0) buf.write(raw,0,red);
      }
      uis.close();
      return buf.toString();
    }
    catch(IOException cant)
    {
      // On failure the exception's own text becomes the result, so callers get a String either
      // way.
      return cant.toString();
    }
  }


  /**
   * Removes every occurrence of .. followed by the platform separator. It rescans from the start
   * after each cut because a cut can form a new occurrence: with /, ..././x becomes ../x and then
   * x.
   */
  public static String stripRelatives(String filename)
  {
    String toStrip = ".."+File.separator;
    int len = toStrip.length();
    int p = filename.indexOf(toStrip);
    while (p > -1)
    {
      filename = filename.substring(0,p) + filename.substring(p+len);
      p = filename.indexOf(toStrip);
    }
    return filename;
  }


}
