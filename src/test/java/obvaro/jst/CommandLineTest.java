/*
 * Tests run the example programs in a fresh JVM, using the test's own java binary and class path,
 * with the temporary folder as the working directory. Relative file names in the arguments
 * therefore resolve against files the test has just written there. Each run merges stderr into
 * stdout and captures both in out.log. It stores the exit status in the field exit, which the
 * assertions read once run returns.
 */
package obvaro.jst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs the command-line programs as the README does, in a child JVM. */
public class CommandLineTest
{
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Exit status of the most recent run; it is set only when run returns, and each later call
   * overwrites it.
   */
  private int exit;

  private void write(String name, String text) throws IOException
  {
    Files.write(new File(tmp.getRoot(), name).toPath(), text.getBytes("UTF-8"));
  }

  private String run(String... args) throws Exception
  {
    List<String> cmd = new ArrayList<String>(Arrays.asList(
        System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
        "-cp", System.getProperty("java.class.path")));
    cmd.addAll(Arrays.asList(args));
    // Every run reuses this one log name, and redirecting output to a file replaces its old
    // contents, so each call reads only its own output.
    File out = new File(tmp.getRoot(), "out.log");
    Process p = new ProcessBuilder(cmd).directory(tmp.getRoot())
        .redirectErrorStream(true).redirectOutput(out).start();
    // waitFor blocks until the child exits, so the log is complete before it is read back below.
    exit = p.waitFor();
    return FileUtil.readWholeFile(out.getPath());
  }

  @Test
  public void apiExampleFillsTemplateFromBaseDir() throws Exception
  {
    write("page.prop", "name=World\ninc=inc.txt\n");
    write("page.jst", "Hi %(name)% %{file:inc}%");
    write("inc.txt", "from inc");

    // The property inc names inc.txt relative to the working directory, and the output must be
    // exactly this one line with the platform's line terminator.
    assertEquals("Hi World from inc" + System.lineSeparator(),
        run("-Dpropfile=page.prop", "-Dtemplate=page.jst", "obvaro.jst.examples.ApiExample"));
    assertEquals(0, exit);
  }

  @Test
  public void apiExampleExitCodes() throws Exception
  {
    // With no properties file given the program exits with 1, and with a properties file that does
    // not exist it exits with 2; only the codes are checked here.
    run("obvaro.jst.examples.ApiExample");
    assertEquals(1, exit);
    run("-Dpropfile=missing.prop", "-Dtemplate=page.jst", "obvaro.jst.examples.ApiExample");
    assertEquals(2, exit);
  }

  @Test
  public void polyPropertiesMainListsFiles() throws Exception
  {
    write("a.prop", "k=1\n");
    write("b.prop", "k=2\n");
    String out = run("obvaro.jst.PolyProperties", "a.prop", "b.prop");
    assertEquals(0, exit);
    // The same key from two files is listed once per file, in argument order.
    assertTrue(out, out.contains("k=1\nk=2\n"));

    // Given no file arguments, the program exits with 1.
    run("obvaro.jst.PolyProperties");
    assertEquals(1, exit);
  }
}
