/*
 * Converts text to and from properties-file escape form. PolyProperties uses the static
 * escapeString and descapeString. An instance applies the direction chosen by op to the string it
 * is given and returns that result from toString.
 */
package obvaro.jst;

public class StringEscape
{
  public static final int ADD_ESCAPES = 1;
  public static final int REMOVE_ESCAPES = 2;


  public StringEscape(String inStr, int inOp)
  {
    setOperation(inOp);
    setString(inStr);
  }


  /**
   * op must be set before this call, as the constructor does. Any other op value leaves both
   * strings unset and toString null.
   */
  public void setString(String inStr)
  {
    switch (op)
    {
      case ADD_ESCAPES:
        normal = inStr;
        escaped = doAddEscapes(inStr);
        break;

      case REMOVE_ESCAPES:
        escaped = inStr;
        normal = doRemoveEscapes(inStr);
        break;
    }
  }


  public void setOperation(int inOp)
  {
    op = inOp;
  }


  public String toString()
  {
    switch (op)
    {
      case ADD_ESCAPES:
        return escaped;

      case REMOVE_ESCAPES:
        return normal;
    }

    return null;
  }


  /**
   * Left-pads the hex digits with zeros, so 9 with four positions gives 0009.
   */
  protected static String toHexString(int val, int minPositions)
  {
    String hexStr = Integer.toHexString(val);
    StringBuffer fullStr = new StringBuffer ();

    int makeup = minPositions - hexStr.length();
    for (int i=0; i < makeup; i++)
    {
      fullStr.append("0");
    }
    fullStr.append(hexStr);

    return fullStr.toString();
  }


  /**
   * Parallel tables: a character in translateMap escapes as a backslash plus the character at the
   * same index in untranslateMap, so = becomes \= and a backslash becomes \\.
   */
  protected static final String translateMap ="\\\t\n\r#!=:";
  protected static final String untranslateMap = "\\tnr#!=:";


  protected static String doAddEscapes(String inStr)
  {
    if (inStr == null) return null;
    StringBuffer wip = new StringBuffer();
    char c;
    int xpos;

    int l = inStr.length();
    int s = 0;
    
    // Only a leading space is escaped, because load trims values and would lose it.
    if (l>0 && inStr.charAt(0) == ' ')
    {
      wip.append("\\ ");
      s = 1;
    }
    

    for (int i=s; i < l; i++)
    {
      c = inStr.charAt(i);

      // 1-byte escapes

      if (Character.isISOControl(c))
      {
        wip.append("\\u"+toHexString(c,4));
      }
      else
      {
        xpos = translateMap.indexOf(c);
        if (xpos > -1)
        {
          wip.append("\\"+untranslateMap.charAt(xpos));
        }
        else
        {
          wip.append(c);
        }
      }
    }

    return wip.toString();
  }


  protected static String doRemoveEscapes(String inStr)
  {
    if (inStr == null) return null;
    StringBuffer wip = new StringBuffer();
    char c, c1;
    String hexIso;
    int upi = 1;
    int xpos;

    int l = inStr.length();

    for (int i = 0; i < l; i+= upi)
    {
      c = inStr.charAt(i);

      if (c == '\\')
      {
        if (i+1 < l)
        {
          c1 = inStr.charAt(i+1);

          if (c1 == 'u')
          {
            hexIso = "";
            if (i+6 < l)
            {
              hexIso = inStr.substring(i+2,i+6);
              upi = 6;
            }
            else if (i+2 < l)
            {
              hexIso = inStr.substring(i+2);
              upi = l - i;
            }

            try
            {
              wip.append( (char) Integer.parseInt(hexIso,16) );
            }
            catch (NumberFormatException cant)
            {
              wip.append(c1);
              upi = 2;
            }
          }

          else
          {
            // A known letter maps back through the tables, and any other escaped character stands
            // for itself: \n gives a newline and \x gives x.
            xpos = untranslateMap.indexOf(c1);
            if (xpos > -1)
              wip.append(translateMap.charAt(xpos));
            else
              wip.append(c1);
            upi = 2;
          }
        }
        else
        {
          // A lone backslash at the end is kept.
          wip.append(c);
          upi = 1;
        }
      }
      else
      {
        wip.append(c);
        upi = 1;
      }
    }

    return wip.toString();
  }



  public static String escapeString(String inStr)
  {
    return doAddEscapes(inStr);
  }

  public static String descapeString(String inStr)
  {
    return doRemoveEscapes(inStr);
  }


  protected int op;
  protected String normal = null;
  protected String escaped = null;
}
