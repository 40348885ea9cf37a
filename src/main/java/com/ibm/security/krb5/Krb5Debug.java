package com.ibm.security.krb5;

import com.ibm.misc.HexDumpEncoder;

import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

public class Krb5Debug
{
  public static final int ALL = 1;
  public static final int OFF = 2;
  public static final int CCACHE = 3;
  public static final int AS = 4;
  public static final int CONFIG = 5;
  public static final int EXCEPTION = 6;
  public static final int CRYPTO = 7;
  public static final int KTAB = 8;
  public static final int KDC = 9;
  public static final int RCACHE = 10;
  public static final int TGS = 11;
  public static final int TOOL = 12;
  public static final int UTIL = 13;
  public static final int LAST = 13;
  private static final int LEVEL_COUNT = 14;
  private static BitSet enabledLevels = new BitSet(14);
  private static String configValue;
  private HexDumpEncoder hexEncoder = new HexDumpEncoder();

  private static String exitMessage = null;

  private static String description = null;

  private String prefix = null;

  private static String[] messages = 
  {
    xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")),
    xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")),
    xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")),
    xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")),
    xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")),
    xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")),
    xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")),
    xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")),
    xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")),
    xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars(""))
  };

  private static final String[] levelPrefixes = { xorString(xorChars("")), xorString(xorChars("")),
    xorString(xorChars("")), xorString(xorChars("")),
    xorString(xorChars("")), xorString(xorChars("")),
    xorString(xorChars("")), xorString(xorChars("")),
    xorString(xorChars("")), xorString(xorChars("")),
    xorString(xorChars("")), xorString(xorChars("")),
    xorString(xorChars("")), xorString(xorChars("")) };

  static
  {
    String message = xorString(xorChars(""));
    try {
      exitMessage = message;
      configValue = (String) AccessController.doPrivileged(new DebugOptionsAction());
      loadConfig();
      updateDescription();
    } catch (Exception ex) {
      System.err.println(xorString(xorChars("")) + 
        ex.toString());
      enabledLevels.set(9);
      configValue = null;
    }
  }

  public Krb5Debug()
  {
    this(null);
  }
  public Krb5Debug(String prefix) {
    if (prefix != null) {
      this.prefix = prefix; 
    }
    else
      this.prefix = "";
  }

  public void out(int level, String message)
  {
    if ((level == 1) || (level == 2)) {
      return;
    }
    try {
      if (on(level)) {
        String line;
        if (this.prefix != null) {
          line = levelPrefixes[level] + 
            this.prefix + message;
        }
        else
        {
          line = levelPrefixes[level] + message;
        }
        System.out.println(line);
        System.out.flush();
      }
    } catch (Exception failure) {
      System.out.println(messages[38] + 
        failure.toString());
      enabledLevels = new BitSet(14);
      updateDescription();
    }
  }

  public void out(int level, byte[] data)
  {
    if ((level == 1) || (level == 2)) {
      return;
    }
    try {
      if (on(level)) {
        String line;
        if (data == null) {
          if (this.prefix != null)
            line = levelPrefixes[level] + 
              this.prefix + 
              messages[14];
          else
            line = levelPrefixes[level] + 
              messages[14];
        }
        else
        {
          String hex = this.hexEncoder.encodeBuffer(data);

          if (this.prefix != null)
            line = levelPrefixes[level] + 
              this.prefix + hex;
          else {
            line = levelPrefixes[level] + hex;
          }
        }
        System.out.println(line);
        System.out.flush();
      }
    } catch (Exception failure) {
      System.out.println(messages[15] + 
        failure.toString());
      enabledLevels = new BitSet(14);
      updateDescription();
    }
  }

  void outData(int level, byte[] data, String label)
  {
    out(level, label);
    out(level, data);
  }

  public static boolean on() {
    return (enabledLevels.get(1)) || 
      (enabledLevels.get(9)) || 
      (enabledLevels.get(3)) || 
      (enabledLevels.get(5)) || 
      (enabledLevels.get(6)) || 
      (enabledLevels.get(7)) || 
      (enabledLevels.get(4)) || 
      (enabledLevels.get(11)) || 
      (enabledLevels.get(8)) || 
      (enabledLevels.get(10)) || 
      (enabledLevels.get(13)) || 
      (enabledLevels.get(12));
  }

  public static boolean on(int level)
  {
    return (enabledLevels.get(level)) || 
      (enabledLevels.get(1));
  }

  public synchronized void set(int level)
  {
    if (level == 2)
      enabledLevels = new BitSet(14);
    else if (isValidLevel(level))
    {
      enabledLevels.set(level);
    }
    updateDescription();
  }

  private boolean isValidLevel(int level) {
    if ((level >= 1) && (level <= 13)) {
      return true;
    }
    return false;
  }

  public void unset(int level)
  {
    if (level == 2)
      return;
    if (level == 1) {
      enabledLevels = new BitSet(14);
    }
    else if (isValidLevel(level)) {
      enabledLevels.clear(level);
    }
    updateDescription();
  }

  public String toString() {
    return description;
  }

  private static synchronized void updateDescription() {
    String header = messages[11];
    StringBuffer buffer;
    if (enabledLevels.get(1)) {
      description = header + messages[0];
    }
    else if (!on())
      description = header + messages[3];
    else {
      buffer = new StringBuffer(header);
      if (enabledLevels.get(9))
        buffer.append(messages[7]);
      if (enabledLevels.get(5))
        buffer.append(messages[10]);
      if (enabledLevels.get(6))
        buffer.append(messages[13]);
      if (enabledLevels.get(3))
        buffer.append(messages[2]);
      if (enabledLevels.get(4))
        buffer.append(messages[6]);
      if (enabledLevels.get(11))
        buffer.append(messages[12]);
      if (enabledLevels.get(7))
        buffer.append(messages[1]);
      if (enabledLevels.get(8))
        buffer.append(messages[4]);
      if (enabledLevels.get(10))
        buffer.append(messages[8]);
      if (enabledLevels.get(13))
        buffer.append(messages[5]);
      if (enabledLevels.get(12))
        buffer.append(messages[9]);
      int i = buffer.length() - 1;
      if (i >= 0 && buffer.charAt(i) == ' ') {
        buffer.setCharAt(i, ']');
      }
      else {
        buffer.append("");
      }
      description = buffer.toString();
    }
  }

  public void out(int level, Exception error)
  {
    if (error == null)
      return;
    try
    {
      if ((level != 6) && 
        (!on(level)))
        return;
      String line;
      if (this.prefix != null) {
        line = levelPrefixes[level] + this.prefix;
      }
      else
      {
        line = levelPrefixes[level];
      }
      System.out.println(line + error.toString());
      System.out.flush();
    } catch (Exception failure) {
      System.out.println(messages[37] + 
        failure.toString());
      enabledLevels = new BitSet(14);
      updateDescription();
    }
  }

  public void exception(int level, Exception error)
  {
    if (error == null)
      return;
    try
    {
      if ((level != 6) && 
        (!on(level)))
        return;
      String line;
      if (this.prefix != null)
        line = levelPrefixes[level] + this.prefix;
      else {
        line = levelPrefixes[level];
      }
      System.out.println(line);
      error.printStackTrace();
      System.out.flush();
    } catch (Exception failure) {
      System.out.println(messages[16] + 
        failure.toString());
      enabledLevels = new BitSet(14);
      updateDescription();
    }
  }

  private static void loadConfig() {
    if (configValue == null) {
      enabledLevels.set(2);
      return;
    }
    StringTokenizer tokenizer = new StringTokenizer(configValue, 
      messages[30]);

    while (tokenizer.hasMoreTokens()) {
      String token = tokenizer.nextToken();

      if (token.equalsIgnoreCase(messages[18])) {
        enabledLevels = new BitSet(14);
        return;
      }
      if (token.equalsIgnoreCase(messages[24])) {
        enabledLevels.set(1);
        break;
      }
      if (token.equalsIgnoreCase(messages[27])) {
        enabledLevels.set(9);
      }
      else if (token.equalsIgnoreCase(messages[33])) {
        enabledLevels.set(3);
      }
      else if (token.equalsIgnoreCase(messages[36])) {
        enabledLevels.set(4);
      }
      else if (token.equalsIgnoreCase(messages[22])) {
        enabledLevels.set(11);
      }
      else if (token.equalsIgnoreCase(messages[25])) {
        enabledLevels.set(7);
      }
      else if ((token.equalsIgnoreCase(messages[31])) || 
        (token.equalsIgnoreCase(messages[34])))
      {
        enabledLevels.set(5);
      }
      else if (token.equalsIgnoreCase(messages[19])) {
        enabledLevels.set(8);
      }
      else if ((token.equalsIgnoreCase(messages[23])) || 
        (token.equalsIgnoreCase(messages[28])))
      {
        enabledLevels.set(6);
      }
      else if (token.equalsIgnoreCase(messages[32])) {
        enabledLevels.set(10);
      }
      else if (token.equalsIgnoreCase(messages[17])) {
        enabledLevels.set(13);
      }
      else if ((token.equalsIgnoreCase(messages[21])) || 
        (token.equalsIgnoreCase(messages[26])))
      {
        enabledLevels.set(12);
      }
      else if ((token.equalsIgnoreCase(messages[35])) || 
        (token.equalsIgnoreCase(messages[20])) || 
        (token.equalsIgnoreCase("")) || 
        (token.equalsIgnoreCase(messages[29])))
      {
        System.out.println(exitMessage);
        System.out.flush();
        System.exit(0);
      }
    }
    if (enabledLevels.isEmpty())
      enabledLevels.set(9);
  }

  // First decoding step: a one-character string has its character xor-ed with 0x66.
  private static char[] xorChars(String text)
  {
    char[] chars = text.toCharArray();

    if (chars.length == 1) {
      chars[0] = (char)(chars[0] ^ 0x66);
    }
    return chars;
  }

  // Second decoding step: every character is xor-ed with a key cycling over five values.
  private static String xorString(char[] chars) {
    int i = 0;

    while (i < chars.length) {
      int key;
      switch (i % 5) {
      case 0:
        key = 71;
        break;
      case 1:
        key = 8;
        break;
      case 2:
        key = 6;
        break;
      case 3:
        key = 19;
        break;
      default:
        key = 102;
      }
      chars[i] = (char)(chars[i] ^ key);
      i++;
    }

    return new String(chars).intern();
  }
}
