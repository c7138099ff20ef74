/*
 * Tests load a PolyProperties from a temporary file and run JstParser.parseTokens on template
 * strings. They check key substitution, nested expansion, repeats over multi-valued keys, the
 * error text for an unknown token form, and that file includes stay inside a base directory.
 */
package obvaro.jst;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JstParserTest
{
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private File write(File file, String text) throws IOException
  {
    Files.write(file.toPath(), text.getBytes("UTF-8"));
    return file;
  }

  private PolyProperties load(String text) throws IOException
  {
    PolyProperties props = new PolyProperties();
    props.load(new FileInputStream(write(tmp.newFile(), text)));
    return props;
  }

  @Test
  public void fillsKeysNestedTokensRepeatsAndLiteralPercent() throws IOException
  {
    // fruit is given twice, so it holds two values for the repeat to walk.
    PolyProperties props = load(
        "name=World\ngreet=Hello %(name)%\nrow=<%(iteration)%:%(fruit)%>\nfruit=apple\nfruit=pear\n");
    JstParser parser = new JstParser(props);

    // %(greet)% becomes "Hello %(name)%", whose token is expanded in turn to "Hello World". The
    // repeat emits row once per fruit value, with iteration 0 then 1. The lone % in "50% off"
    // forms no token and stays as is.
    assertEquals("Hello World, World! <0:apple><1:pear> 50% off",
        parser.parseTokens("%(greet)%, %{string:name}%! %{string:row:repeat:fruit}% 50% off"));
  }

  @Test
  public void malformedKeyGivesError() throws IOException
  {
    assertEquals("ERROR: malformed key: bogus",
        new JstParser(load("a=1\n")).parseTokens("a %{bogus}% b"));
  }

  @Test
  public void includesStayInsideBaseDir() throws IOException
  {
    File base = tmp.newFolder("base");
    File inc = write(new File(base, "inc.txt"), "inc %(name)%");
    File secret = write(tmp.newFile("secret.txt"), "secret");
    // The link lies inside base but points to a file outside it, so following it would leave the
    // base directory.
    Files.createSymbolicLink(new File(base, "link.txt").toPath(), secret.toPath());
    PolyProperties props = load("name=World\npage=inc.txt\nup=../inc.txt\nlink=link.txt\nurl="
        + inc.toURI() + "\n");

    // page includes base/inc.txt. up, despite its ../, still yields that same file. link gives
    // empty output. A file: URL that points into base is included.
    assertEquals("inc World|inc World||inc World",
        new JstParser(base.getPath(), props).parseTokens("%[page]%|%{file:up}%|%{file:link}%|%[url]%"));
  }
}
