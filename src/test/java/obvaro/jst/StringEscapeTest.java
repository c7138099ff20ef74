package obvaro.jst;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StringEscapeTest
{
  @Test
  public void escapeThenDescapeGivesInputBack()
  {
    String in = " lead=a:b\u0001c#!\\x";
    assertEquals(in, StringEscape.descapeString(StringEscape.escapeString(in)));
  }
}
