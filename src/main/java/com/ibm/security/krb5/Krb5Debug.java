/*
 * Provides per-category debug tracing for the Kerberos code. A static bit set of enabled levels is
 * filled once at class load from a configuration string fetched in a privileged action, and every
 * instance checks that shared set before printing a prefixed line, hex dump or exception. Levels
 * are the int constants 1 to 13. set and unset change the shared set for all instances and refresh
 * a cached summary string that toString returns. Any failure while printing clears every level, so
 * one bad call silences all later output. Fixed texts come from the two string tables built by the
 * xor helpers at the end.
 */
package com.ibm.security.krb5;

import com.ibm.misc.HexDumpEncoder;

import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

public class Krb5Debug
{
  /**
   * ALL and OFF are control values, not output categories: the out methods return at once for
   * them. Bit 0 of the set is never used.
   */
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
  /**
   * Sized one past LAST so each level constant can index both the bit set and levelPrefixes
   * directly.
   */
  private static final int LEVEL_COUNT = 14;
  /**
   * Shared by every instance; failure handlers, set(OFF) and unset(ALL) replace it with a fresh
   * empty set rather than clearing it.
   */
  private static BitSet enabledLevels = new BitSet(LEVEL_COUNT);
  private static String configValue;
  private HexDumpEncoder hexEncoder = new HexDumpEncoder();

  private static String exitMessage = null;

  private static String description = null;

  private String prefix = null;

  /**
   * Holds 39 entries, indexed 0 to 38 by the methods below. It must stay declared above the static
   * block, since loadConfig and updateDescription read it during class initialisation.
   */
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

  /**
   * Holds 14 entries, one per index 0 to LAST, prepended to each output line for the level used.
   */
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
      // Assigned before loadConfig because some configuration tokens print this text and exit.
      exitMessage = message;
      configValue = (String) AccessController.doPrivileged(new DebugOptionsAction());
      loadConfig();
      updateDescription();
    } catch (Exception ex) {
      System.err.println(xorString(xorChars("")) + 
        ex.toString());
      enabledLevels.set(KDC);
      configValue = null;
    }
  }

  public Krb5Debug()
  {
    this(null);
  }
  /**
   * A null prefix is stored as an empty string, so output lines then start with the level prefix
   * alone.
   */
  public Krb5Debug(String prefix) {
    if (prefix != null) {
      this.prefix = prefix; 
    }
    else
      this.prefix = "";
  }

  public void out(int level, String message)
  {
    if ((level == ALL) || (level == OFF)) {
      return;
    }
    // If level is negative, BitSet.get throws. If level is above LAST while ALL is on, the
    // levelPrefixes lookup throws. Either way the catch below turns logging off for everyone.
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
      enabledLevels = new BitSet(LEVEL_COUNT);
      updateDescription();
    }
  }

  public void out(int level, byte[] data)
  {
    if ((level == ALL) || (level == OFF)) {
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
          // Each instance has its own encoder. The dump may span several lines but is printed as
          // one println.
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
      enabledLevels = new BitSet(LEVEL_COUNT);
      updateDescription();
    }
  }

  void outData(int level, byte[] data, String label)
  {
    // Two separate calls, each checking the level again. When the level is off, neither the label
    // nor the data is printed.
    out(level, label);
    out(level, data);
  }

  public static boolean on() {
    // Only the OFF bit, which loadConfig sets when there is no configuration, is left out.
    // Therefore a set holding just OFF reports false here.
    return (enabledLevels.get(ALL)) || 
      (enabledLevels.get(KDC)) || 
      (enabledLevels.get(CCACHE)) || 
      (enabledLevels.get(CONFIG)) || 
      (enabledLevels.get(EXCEPTION)) || 
      (enabledLevels.get(CRYPTO)) || 
      (enabledLevels.get(AS)) || 
      (enabledLevels.get(TGS)) || 
      (enabledLevels.get(KTAB)) || 
      (enabledLevels.get(RCACHE)) || 
      (enabledLevels.get(UTIL)) || 
      (enabledLevels.get(TOOL));
  }

  public static boolean on(int level)
  {
    // ALL enables every level, so unset of a single level has no visible effect while ALL is still
    // set.
    return (enabledLevels.get(level)) || 
      (enabledLevels.get(ALL));
  }

  /**
   * Synchronized on this instance, yet the state it changes is static and shared. Invalid levels
   * are ignored, but description is still recomputed.
   */
  public synchronized void set(int level)
  {
    if (level == OFF)
      enabledLevels = new BitSet(LEVEL_COUNT);
    else if (isValidLevel(level))
    {
      enabledLevels.set(level);
    }
    updateDescription();
  }

  private boolean isValidLevel(int level) {
    // Accepts OFF and ALL too; set and unset handle OFF before calling this.
    if ((level >= ALL) && (level <= LAST)) {
      return true;
    }
    return false;
  }

  public void unset(int level)
  {
    if (level == OFF)
      return;
    if (level == ALL) {
      // Unsetting ALL clears every level, not just the ALL bit.
      enabledLevels = new BitSet(LEVEL_COUNT);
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
    // When ALL is on, the one fixed text replaces any per-level list.
    if (enabledLevels.get(ALL)) {
      description = header + messages[0];
    }
    else if (!on())
      description = header + messages[3];
    else {
      buffer = new StringBuffer(header);
      // Fragments are appended in this fixed order, independent of the order of the level
      // constants or of the configuration tokens.
      if (enabledLevels.get(KDC))
        buffer.append(messages[7]);
      if (enabledLevels.get(CONFIG))
        buffer.append(messages[10]);
      if (enabledLevels.get(EXCEPTION))
        buffer.append(messages[13]);
      if (enabledLevels.get(CCACHE))
        buffer.append(messages[2]);
      if (enabledLevels.get(AS))
        buffer.append(messages[6]);
      if (enabledLevels.get(TGS))
        buffer.append(messages[12]);
      if (enabledLevels.get(CRYPTO))
        buffer.append(messages[1]);
      if (enabledLevels.get(KTAB))
        buffer.append(messages[4]);
      if (enabledLevels.get(RCACHE))
        buffer.append(messages[8]);
      if (enabledLevels.get(UTIL))
        buffer.append(messages[5]);
      if (enabledLevels.get(TOOL))
        buffer.append(messages[9]);
      // If the built text ends in a space, that space is overwritten with a closing bracket.
      // Otherwise the text is left as built.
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
      // EXCEPTION-level messages print even when no level is enabled. Any other level must pass
      // on(level).
      if ((level != EXCEPTION) && 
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
      enabledLevels = new BitSet(LEVEL_COUNT);
      updateDescription();
    }
  }

  public void exception(int level, Exception error)
  {
    if (error == null)
      return;
    try
    {
      if ((level != EXCEPTION) && 
        (!on(level)))
        return;
      String line;
      if (this.prefix != null)
        line = levelPrefixes[level] + this.prefix;
      else {
        line = levelPrefixes[level];
      }
      // printStackTrace writes to System.err while the header line goes to System.out, and only
      // System.out is flushed, so the two may interleave.
      System.out.println(line);
      error.printStackTrace();
      System.out.flush();
    } catch (Exception failure) {
      System.out.println(messages[16] + 
        failure.toString());
      enabledLevels = new BitSet(LEVEL_COUNT);
      updateDescription();
    }
  }

  private static void loadConfig() {
    // With no configuration only the OFF bit is set, which on() ignores, so nothing prints.
    if (configValue == null) {
      enabledLevels.set(OFF);
      return;
    }
    // The characters of messages[30] act as delimiters, so runs of them produce no empty tokens.
    // Matching is case-insensitive.
    StringTokenizer tokenizer = new StringTokenizer(configValue, 
      messages[30]);

    while (tokenizer.hasMoreTokens()) {
      String token = tokenizer.nextToken();

      if (token.equalsIgnoreCase(messages[18])) {
        // This token turns everything off and returns early, skipping the KDC default at the end.
        enabledLevels = new BitSet(LEVEL_COUNT);
        return;
      }
      if (token.equalsIgnoreCase(messages[24])) {
        // Scanning stops here; later tokens are not read.
        enabledLevels.set(ALL);
        break;
      }
      if (token.equalsIgnoreCase(messages[27])) {
        enabledLevels.set(KDC);
      }
      else if (token.equalsIgnoreCase(messages[33])) {
        enabledLevels.set(CCACHE);
      }
      else if (token.equalsIgnoreCase(messages[36])) {
        enabledLevels.set(AS);
      }
      else if (token.equalsIgnoreCase(messages[22])) {
        enabledLevels.set(TGS);
      }
      else if (token.equalsIgnoreCase(messages[25])) {
        enabledLevels.set(CRYPTO);
      }
      else if ((token.equalsIgnoreCase(messages[31])) || 
        (token.equalsIgnoreCase(messages[34])))
      {
        enabledLevels.set(CONFIG);
      }
      else if (token.equalsIgnoreCase(messages[19])) {
        enabledLevels.set(KTAB);
      }
      else if ((token.equalsIgnoreCase(messages[23])) || 
        (token.equalsIgnoreCase(messages[28])))
      {
        enabledLevels.set(EXCEPTION);
      }
      else if (token.equalsIgnoreCase(messages[32])) {
        enabledLevels.set(RCACHE);
      }
      else if (token.equalsIgnoreCase(messages[17])) {
        enabledLevels.set(UTIL);
      }
      else if ((token.equalsIgnoreCase(messages[21])) || 
        (token.equalsIgnoreCase(messages[26])))
      {
        enabledLevels.set(TOOL);
      }
      else if ((token.equalsIgnoreCase(messages[35])) || 
        (token.equalsIgnoreCase(messages[20])) || 
        (token.equalsIgnoreCase("")) || 
        (token.equalsIgnoreCase(messages[29])))
      {
        System.out.println(exitMessage);
        System.out.flush();
        // The whole JVM terminates with status 0 while this class is still initialising.
        System.exit(0);
      }
    }
    // A configuration containing only unrecognised tokens falls back to KDC alone.
    if (enabledLevels.isEmpty())
      enabledLevels.set(KDC);
  }

  // First decoding step: a one-character string has its character xor-ed with 0x66.
  private static char[] xorChars(String text)
  {
    char[] chars = text.toCharArray();

    // Strings of any other length pass through unchanged.
    if (chars.length == 1) {
      chars[0] = (char)(chars[0] ^ 0x66);
    }
    return chars;
  }

  // Second decoding step: every character is xor-ed with a key cycling over five values.
  private static String xorString(char[] chars) {
    int i = 0;

    // The key depends on the position modulo 5. For example, index 7 gives 7 % 5 = 2, so key 6.
    // Applying the same pass twice restores the input.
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

    // Interned, so equal results share one String instance.
    return new String(chars).intern();
  }
}
