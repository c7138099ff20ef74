/*
 * Tests PolyProperties, a properties map in which one key can hold several values. They cover
 * loading the properties text format, a store-then-load round trip, and lookup through defaults.
 */
package obvaro.jst;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PolyPropertiesTest
{
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private PolyProperties load(File file) throws IOException
  {
    PolyProperties props = new PolyProperties();
    props.load(new FileInputStream(file));
    return props;
  }

  @Test
  public void loadsCommentsContinuationsEscapesAndRepeatedKeys() throws IOException
  {
    File file = tmp.newFile();
    // The text holds two comment lines (# and !), a key with escaped = and :, and a value
    // continued by backslash-newline whose next line's leading blanks are dropped. It also holds
    // Unicode escapes and a repeated key.
    Files.write(file.toPath(), ("# comment\n! other=comment\na\\=b\\:c = one \\\n   two\n"
        + "u=\\u0041\\u0042\nrep=1\nrep=2\n").getBytes("UTF-8"));
    PolyProperties props = load(file);

    // There are three keys: a=b:c, u and rep. The comments add none, and rep counts once despite
    // its two values.
    assertEquals(3, props.size());
    assertEquals("one two", props.getProperty("a=b:c"));
    assertEquals("AB", props.getProperty("u"));
    assertArrayEquals(new String[] {"1", "2"}, props.getProperties("rep"));
  }

  @Test
  public void storeThenLoadGivesSameValues() throws IOException
  {
    PolyProperties props = new PolyProperties();
    // The key has a leading space, = and :, and the value has a leading tab, # ! and a backslash,
    // all of which store must escape to survive reloading.
    props.setProperty(" key=:", "\tvalue#!\\x");
    // The value ends in a backslash, which left unescaped would read as a line continuation.
    props.setProperty("dir", "C:\\dir\\");
    props.addProperty("rep", "1");
    props.addProperty("rep", "2");
    File file = tmp.newFile();
    FileOutputStream out = new FileOutputStream(file);
    props.store(out, "header");
    out.close();
    PolyProperties loaded = load(file);

    assertEquals(props.keySet(), loaded.keySet());
    // Whole value arrays are compared per key, so the order of repeated values must survive as
    // well.
    for (Object key : props.keySet())
      assertArrayEquals(props.getProperties((String)key), loaded.getProperties((String)key));
  }

  @Test
  public void defaultsComeBeforeFallback()
  {
    PolyProperties defaults = new PolyProperties();
    defaults.setProperty("k", "default");
    PolyProperties props = new PolyProperties(defaults);

    // The defaults' value wins over the fallback argument; the fallback applies only when neither
    // map has the key.
    assertEquals("default", props.getProperty("k", "fallback"));
    assertArrayEquals(new String[] {"default"}, props.getProperties("k", new String[] {"fallback"}));
    assertEquals("fallback", props.getProperty("none", "fallback"));
  }
}
