/*
 * Tests for FileUtil's readers: a missing file gives back text naming FileNotFoundException rather
 * than throwing, and reading as bytes returns the exact file content.
 */
package obvaro.jst;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilTest
{
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void missingFileGivesExceptionText()
  {
    String text = FileUtil.readWholeFile(new File(tmp.getRoot(), "missing").getPath());
    assertTrue(text, text.contains("FileNotFoundException"));
  }

  @Test
  public void readsFileAsBytes() throws IOException
  {
    byte[] bytes = new byte[3000];
    // (byte)i wraps every 256, so all byte values, including ones that are not valid text, appear
    // several times over.
    for (int i = 0; i < bytes.length; i++) bytes[i] = (byte)i;
    File file = tmp.newFile();
    Files.write(file.toPath(), bytes);
    assertArrayEquals(bytes, FileUtil.readWholeFileAsBytes(file.getPath()));
  }
}
