/*
 * Keeps a per-instance BitSet of debug categories and writes category-prefixed text or hex dumps
 * of byte arrays to standard output when a category, or the OPTS_ALL wildcard, is enabled. The
 * category setting comes from a property string that the static initializer reads once, shared by
 * all instances, and that each constructor parses into its own set. OPTS_OFF is never stored; set,
 * unset and out treat it as a command. Any exception while parsing or printing resets the set to
 * empty, which silences the instance. All fixed text is held in tables built at class load by
 * decodeString(xorChars(...)).
 */
package com.ibm.security.jgss;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.PropertyResource;

import java.io.PrintStream;
import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

public class Debug {

	/**
	 * Category ids double as BitSet indices. OPTS_ALL is a wildcard bit that on(int) checks, and
	 * ids 3 through 11 index categoryPrefixes directly.
	 */
	public static final int OPTS_ALL = 1;

	public static final int OPTS_OFF = 2;

	public static final int OPTS_CAT_APPLICATION = 3;

	public static final int OPTS_CAT_CONTEXT = 4;

	public static final int OPTS_CAT_CREDENTIAL = 5;

	public static final int OPTS_CAT_MARSHAL = 6;

	public static final int OPTS_CAT_MIC = 7;

	public static final int OPTS_CAT_PROVIDER = 8;

	public static final int OPTS_CAT_WRAP = 9;

	public static final int OPTS_CAT_UNMARSHAL = 10;

	public static final int OPTS_CAT_QOP = 11;

	/**
	 * Sized one past the highest id so every constant from 1 to 11 fits as a bit index.
	 */
	private final int optionCount = OPTS_CAT_QOP + 1;

	private BitSet options = new BitSet(optionCount);

	private PrintStream output = System.out;

	private HexDumpEncoder hexEncoder = new HexDumpEncoder();

	/**
	 * Shared by all instances. Null means the property was absent or could not be read, and
	 * parseProperty then enables only the application category.
	 */
	private static String debugProperty = null;

	private static String exitMessage = "";

	static {
		// Static initializers run in textual order, so this block runs before categoryPrefixes and
		// strings are assigned and must not read them. The property is fetched under doPrivileged.
		// On failure a notice goes to standard error and debugProperty stays null.
		try {
			debugProperty = (String) AccessController
					.doPrivileged(new DebugPropertyAction());
		} catch (Exception e) {
			System.err
					.println(new StringBuffer().append(
							decodeString(xorChars("")))
							.append(e.toString()).toString());
			debugProperty = null;
		}

		// Printed only when parseProperty meets the token that ends the process.
		exitMessage = decodeString(xorChars(""));
	}

	/**
	 * If parsing throws, a notice is printed and options is reset to empty, so this instance
	 * prints nothing until set is called.
	 */
	public Debug() {
		try {
			parseProperty();
		} catch (Exception e) {
			System.out.println(new StringBuffer().append(strings[11]).append(e
					.toString()).toString());
			options = new BitSet(optionCount);
		}
	}

	/**
	 * A non-null set is used as given rather than copied, so later changes by the caller alter
	 * what this instance prints. Null falls back to the shared property.
	 */
	public Debug(BitSet b) {
		try {
			if (b != null)
				options = b;
			else
				parseProperty();
		} catch (Exception e) {
			System.out.println(new StringBuffer().append(strings[11]).append(e
					.toString()).toString());
			new BitSet(optionCount);
		}
	}

	/**
	 * A line is printed only when the category or OPTS_ALL is set. For example, after
	 * set(OPTS_ALL), out(OPTS_CAT_MIC, "x") prints categoryPrefixes[7] followed by "x". Any
	 * exception, such as an id beyond the prefix table, prints a notice and clears every option,
	 * so later calls print nothing.
	 */
	public void out(int option, String str) {
		if (option == OPTS_ALL || option == OPTS_OFF)
			return;

		try {
			if (on(option)) {
				System.out.println(new StringBuffer().append(
						categoryPrefixes[option]).append(str).toString());
				System.out.flush();
			}
		} catch (Exception e) {
			System.out.println(new StringBuffer()
					.append(strings[14])
					.append(e.toString()).toString());
			options = new BitSet(optionCount);
		}
	}

	/**
	 * A non-null array is rendered with HexDumpEncoder.encodeBuffer after the prefix. A null array
	 * prints a fixed marker from strings[13] instead. Failure is handled the same way as in the
	 * text variant.
	 */
	public void out(int option, byte b[]) {
		if (option == OPTS_ALL || option == OPTS_OFF)
			return;

		try {
			if (!on(option))
				return;

			if (b != null) {
				String dump = hexEncoder.encodeBuffer(b);

				System.out.println(new StringBuffer().append(
						categoryPrefixes[option]).append(dump).toString());
				System.out.flush();
			} else {
				System.out.println(new StringBuffer().append(
						categoryPrefixes[option]).append(strings[13])
						.toString());
				System.out.flush();
			}
		} catch (Exception e) {
			System.out.println(new StringBuffer()
					.append(strings[12])
					.append(e.toString()).toString());
			options = new BitSet(optionCount);
		}
	}

	/**
	 * The label is printed before the bytes, and each is gated by the same category test.
	 */
	void outBytes(int option, byte[] b, String str) {
		out(option, str);
		out(option, b);
	}

	/**
	 * True if the wildcard or any single category bit is set. toString uses it to detect an
	 * all-off set.
	 */
	public boolean on() {
		return options.get(OPTS_ALL) || options.get(OPTS_CAT_APPLICATION)
				|| options.get(OPTS_CAT_CONTEXT)
				|| options.get(OPTS_CAT_CREDENTIAL)
				|| options.get(OPTS_CAT_MARSHAL) || options.get(OPTS_CAT_MIC)
				|| options.get(OPTS_CAT_PROVIDER) || options.get(OPTS_CAT_WRAP)
				|| options.get(OPTS_CAT_UNMARSHAL) || options.get(OPTS_CAT_QOP);
	}

	/**
	 * With only bit 1 set, on(OPTS_CAT_WRAP) is true even though bit 9 is clear.
	 */
	public boolean on(int option) {
		return options.get(option) || options.get(OPTS_ALL);
	}

	/**
	 * set(OPTS_OFF) replaces the set with an empty one instead of storing bit 2.
	 */
	public void set(int option) {
		if (option == OPTS_OFF)
			options = new BitSet(optionCount);
		else
			options.set(option);
	}

	/**
	 * unset(OPTS_OFF) does nothing. unset(OPTS_ALL) clears every bit, including categories that
	 * were set individually.
	 */
	public void unset(int option) {
		if (option == OPTS_OFF)
			return;

		if (option == OPTS_ALL)
			options = new BitSet(optionCount);
		else
			options.clear(option);
	}

	/**
	 * Appends to the class name either a localized all text, a localized off text, or one label
	 * per set category in a fixed order from application to QOP.
	 */
	public String toString() {
		String str = new StringBuffer().append(getClass().getName()).append("")
				.toString();

		// When the wildcard is set it takes precedence, and individual category bits are not
		// listed.
		if (options.get(OPTS_ALL)) {
			PropertyResource jgssRes = PropertyResource.getGeneralInstance();
			return (new StringBuffer().append(str).append(
					jgssRes.getString(strings[3])).append("").toString());
		} else if (!on()) {
			PropertyResource jgssRes = PropertyResource.getGeneralInstance();
			return (new StringBuffer().append(str).append(
					jgssRes.getString(strings[8])).append("").toString());
		} else {
			if (options.get(OPTS_CAT_APPLICATION)) {
				str = new StringBuffer().append(str).append(strings[10])
						.toString();
			}

			if (options.get(OPTS_CAT_CONTEXT)) {
				str = new StringBuffer().append(str).append(strings[2])
						.toString();
			}

			if (options.get(OPTS_CAT_CREDENTIAL)) {
				str = new StringBuffer().append(str).append(strings[5])
						.toString();
			}

			if (options.get(OPTS_CAT_MARSHAL)) {
				str = new StringBuffer().append(str).append(strings[7])
						.toString();
			}

			if (options.get(OPTS_CAT_MIC)) {
				str = new StringBuffer().append(str).append(strings[1])
						.toString();
			}

			if (options.get(OPTS_CAT_PROVIDER)) {
				str = new StringBuffer().append(str).append(strings[4])
						.toString();
			}

			if (options.get(OPTS_CAT_WRAP)) {
				str = new StringBuffer().append(str).append(strings[6])
						.toString();
			}

			if (options.get(OPTS_CAT_UNMARSHAL)) {
				str = new StringBuffer().append(str).append(strings[9])
						.toString();
			}

			if (options.get(OPTS_CAT_QOP)) {
				str = new StringBuffer().append(str).append(strings[0])
						.toString();
			}

			return new StringBuffer().append(str).append("").toString();
		}
	}

	/**
	 * Splits the property on the delimiters in strings[29] and compares each token without regard
	 * to case. The off token discards earlier bits and the all token keeps them. Both stop the
	 * scan, so later tokens are ignored. Some categories accept several alternative tokens.
	 * Unrecognized tokens are skipped.
	 */
	private void parseProperty() {
		if (debugProperty == null) {

			// Provide application information by default if the debug
			// property is not defined.
			options.set(OPTS_CAT_APPLICATION);

		} else {

			String strVal;
			StringTokenizer st = new StringTokenizer(debugProperty, strings[29]);

			while (st.hasMoreTokens()) {
				strVal = st.nextToken();

				if (strVal.equalsIgnoreCase(strings[36])) {
					options = new BitSet(optionCount);
					return;
				}

				if (strVal.equalsIgnoreCase(strings[25])) {
					options.set(OPTS_ALL);
					return;
				}

				if (strVal.equalsIgnoreCase(strings[32])
						|| strVal.equalsIgnoreCase(strings[10])) {
					options.set(OPTS_CAT_APPLICATION);
					continue;
				}

				if (strVal.equalsIgnoreCase(strings[22])
						|| strVal.equalsIgnoreCase(strings[30])) {
					options.set(OPTS_CAT_CONTEXT);
					continue;
				}

				if (strVal.equalsIgnoreCase(strings[20])) {
					options.set(OPTS_CAT_WRAP);
					continue;
				}

				if (strVal.equalsIgnoreCase(strings[26])) {
					options.set(OPTS_CAT_MIC);
					continue;
				}

				if (strVal.equalsIgnoreCase(strings[18])
						|| strVal.equalsIgnoreCase(strings[23])) {
					options.set(OPTS_CAT_MARSHAL);
					continue;
				}

				if (strVal.equalsIgnoreCase(strings[15])
						|| strVal.equalsIgnoreCase(strings[21])) {
					options.set(OPTS_CAT_UNMARSHAL);
					continue;
				}

				if (strVal.equalsIgnoreCase(strings[33])
						|| strVal.equalsIgnoreCase(strings[19])
						|| strVal.equalsIgnoreCase(strings[31])
						|| strVal.equalsIgnoreCase(strings[16])) {
					options.set(OPTS_CAT_PROVIDER);
					continue;
				}

				if (strVal.equalsIgnoreCase(strings[27])
						|| strVal.equalsIgnoreCase(strings[34])
						|| strVal.equalsIgnoreCase(strings[24])
						|| strVal.equalsIgnoreCase(strings[17])) {
					options.set(OPTS_CAT_CREDENTIAL);
					continue;
				}

				if (strVal.equalsIgnoreCase(strings[28])) {
					options.set(OPTS_CAT_QOP);
					continue;
				}

				// Prints exitMessage and terminates the JVM with status 1.
				if (strVal.equalsIgnoreCase(strings[35])) {
					System.out.println(exitMessage);
					System.out.flush();
					System.exit(1);
				}

			}

			// Provide application information if no categories were recognized.
			if (options.isEmpty())
				options.set(OPTS_CAT_APPLICATION);
		}
	}

	// First decoding step: single-character strings get an extra mask.
	private static char[] xorChars(String st) {
		// toCharArray returns a fresh array, so decodeString can mask it in place.
		char[] arr = st.toCharArray();

		if (arr.length == 1) {
			arr[0] ^= 0x25;
		}

		return arr;
	}

	/**
	 * Indexed by category id, with entries for ids 0 through 11.
	 */
	private static final String[] categoryPrefixes = new String[] {
			decodeString(xorChars("")),
			decodeString(xorChars("")),
			decodeString(xorChars("")),
			decodeString(xorChars("")),
			decodeString(xorChars("")),
			decodeString(xorChars("")),
			decodeString(xorChars("")),
			decodeString(xorChars("")),
			decodeString(xorChars("")),
			decodeString(xorChars("")),
			decodeString(xorChars("")),
			decodeString(xorChars(""))

	};

	/**
	 * Read by the constructors, out, toString and parseProperty by fixed position. Inserting or
	 * reordering an entry changes which text every reader gets.
	 */
	private static String[] strings = new String[] {
			decodeString(xorChars("")),
			decodeString(xorChars("")),
			decodeString(xorChars("")),
			decodeString(xorChars("")),
			decodeString(xorChars("")),
			decodeString(xorChars("")),
			decodeString(xorChars("")),
			decodeString(xorChars("")),
			decodeString(xorChars("")),
			decodeString(xorChars("")),
			decodeString(xorChars("")),
			decodeString(xorChars("")),

			decodeString(xorChars("")),
			decodeString(xorChars("")),
			decodeString(xorChars("")),
			decodeString(xorChars("")),
			decodeString(xorChars("")),
			decodeString(xorChars("")),
			decodeString(xorChars("")),
			decodeString(xorChars("")),
			decodeString(xorChars("")),
			decodeString(xorChars("")),
			decodeString(xorChars("")),
			decodeString(xorChars("")),
			decodeString(xorChars("")),
			decodeString(xorChars("")),
			decodeString(xorChars("")),
			decodeString(xorChars("")),
			decodeString(xorChars("")),
			decodeString(xorChars("")),
			decodeString(xorChars("")),
			decodeString(xorChars("")),
			decodeString(xorChars("")),
			decodeString(xorChars("")),
			decodeString(xorChars("")),
			decodeString(xorChars("")),
			decodeString(xorChars(""))

	};

	// Second decoding step: each character is masked with a five-value key.
	private static String decodeString(char[] arr) {
		// The key cycles by position with a period of five. For example, index 7 uses key 124
		// because 7 % 5 is 2. Interning makes equal results share one String instance.
		for (int i = 0; i < arr.length; i++) {
			char key;
			switch (i % 5) {
			case 0:
				key = 126;
				break;
			case 1:
				key = 6;
				break;
			case 2:
				key = 124;
				break;
			case 3:
				key = 63;
				break;
			default:
				key = 37;
				break;
			}
			arr[i] ^= key;
		}
		return (new String(arr)).intern();
	}
}
