package net.obveno.api.tools;

import java.util.HashMap;

/**
 * Maps accented Latin letters to a plain ASCII letter one char for one char, so a string's length
 * never changes.
 */
public class AsciiUtils {
	/**
	 * Filled once at class initialisation and never changed afterwards. Chars without an entry
	 * pass through unchanged. 'ß' maps to upper-case 'S', and 'æ' and 'œ' map to one letter each.
	 */
	private static HashMap<Character, Character> characterMapping = new HashMap<Character, Character>() {
		{
			put('À', 'A'); // latin A
			put('Á', 'A'); // latin A
			put('Â', 'A'); // latin A
			put('Ã', 'A'); // latin A
			put('Ä', 'A'); // latin A
			put('Å', 'A'); // latin A
			put('Ą', 'A'); // latin A
			put('à', 'a'); // latin a
			put('á', 'a'); // latin a
			put('â', 'a'); // latin a
			put('ã', 'a'); // latin a
			put('ä', 'a'); // latin a
			put('å', 'a'); // latin a
			put('æ', 'a'); // latin a
			put('ą', 'a'); // latin a
			put('Ç', 'C'); // latin C
			put('Ć', 'C'); // latin C
			put('Ĉ', 'C'); // latin C
			put('Ċ', 'C'); // latin C
			put('Č', 'C'); // latin C
			put('ć', 'c'); // latin c
			put('č', 'c'); // latin c
			put('ç', 'c'); // latin c
			put('Ď', 'D'); // latin D
			put('ď', 'd'); // latin d
			put('È', 'E'); // latin E
			put('É', 'E'); // latin E
			put('Ê', 'E'); // latin E
			put('Ë', 'E'); // latin E
			put('Ē', 'E'); // latin E
			put('Ĕ', 'E'); // latin E
			put('Ė', 'E'); // latin E
			put('Ę', 'E'); // latin E
			put('Ě', 'E'); // latin E
			put('è', 'e'); // latin e
			put('é', 'e'); // latin e
			put('ê', 'e'); // latin e
			put('ë', 'e'); // latin e
			put('ě', 'e'); // latin e
			put('ę', 'e'); // latin e
			put('Ĝ', 'G'); // latin G
			put('Ğ', 'G'); // latin G
			put('Ġ', 'G'); // latin G
			put('Ģ', 'G'); // latin G
			put('ğ', 'g'); // latin g
			put('Ĥ', 'H'); // latin H
			put('Ì', 'I'); // latin I
			put('Í', 'I'); // latin I
			put('Î', 'I'); // latin I
			put('Ï', 'I'); // latin I
			put('Ĩ', 'I'); // latin I
			put('Ī', 'I'); // latin I
			put('Ĭ', 'I'); // latin I
			put('Į', 'I'); // latin I
			put('İ', 'I'); // latin I
			put('ì', 'i'); // latin i
			put('í', 'i'); // latin i
			put('î', 'i'); // latin i
			put('ï', 'i'); // latin i
			put('Ĵ', 'J'); // latin J
			put('Ķ', 'K'); // latin K
			put('Ĺ', 'L'); // latin L
			put('Ļ', 'L'); // latin L
			put('Ľ', 'L'); // latin L
			put('Ŀ', 'L'); // latin L
			put('Ł', 'L'); // latin L
			put('ľ', 'l'); // latin l
			put('ł', 'l'); // latin l
			put('ĺ', 'l'); // latin l
			put('Ñ', 'N'); // latin N
			put('Ń', 'N'); // latin N
			put('Ņ', 'N'); // latin N
			put('Ň', 'N'); // latin N
			put('ń', 'n'); // latin n
			put('ň', 'n'); // latin n
			put('ñ', 'n'); // latin n
			put('Ò', 'O'); // latin O
			put('Ó', 'O'); // latin O
			put('Ô', 'O'); // latin O
			put('Õ', 'O'); // latin O
			put('Ö', 'O'); // latin O
			put('Ø', 'O'); // latin O
			put('Ō', 'O'); // latin O
			put('Ŏ', 'O'); // latin O
			put('Ő', 'O'); // latin O
			put('ò', 'o'); // latin o
			put('ó', 'o'); // latin o
			put('ô', 'o'); // latin o
			put('õ', 'o'); // latin o
			put('ö', 'o'); // latin o
			put('ø', 'o'); // latin o
			put('ő', 'o'); // latin o
			put('œ', 'o'); // latin o
			put('Ŕ', 'R'); // latin R
			put('Ŗ', 'R'); // latin R
			put('Ř', 'R'); // latin R
			put('ŕ', 'r'); // latin r
			put('ř', 'r'); // latin r
			put('Ś', 'S'); // latin S
			put('Ŝ', 'S'); // latin S
			put('Ş', 'S'); // latin S
			put('Š', 'S'); // latin S
			put('ß', 'S'); // german ß
			put('ś', 's'); // latin s
			put('š', 's'); // latin s
			put('ş', 's'); // latin s
			put('Ţ', 'T'); // latin T
			put('Ť', 'T'); // latin T
			put('ť', 't'); // latin t
			put('ț', 't'); // latin t
			put('Ù', 'U'); // latin U
			put('Ú', 'U'); // latin U
			put('Û', 'U'); // latin U
			put('Ü', 'U'); // latin U
			put('Ũ', 'U'); // latin U
			put('Ū', 'U'); // latin U
			put('Ŭ', 'U'); // latin U
			put('Ů', 'U'); // latin U
			put('Ű', 'U'); // latin U
			put('Ų', 'U'); // latin U
			put('ù', 'u'); // latin u
			put('ú', 'u'); // latin u
			put('û', 'u'); // latin u
			put('ü', 'u'); // latin u
			put('ů', 'u'); // latin u
			put('ű', 'u'); // latin u
			put('Ŵ', 'W'); // latin W
			put('Ý', 'Y'); // latin Y
			put('Ŷ', 'Y'); // latin Y
			put('Ÿ', 'Y'); // latin Y
			put('ý', 'y'); // latin y
			put('ÿ', 'y'); // latin y
			put('Ź', 'Z'); // latin Z
			put('Ż', 'Z'); // latin Z
			put('Ž', 'Z'); // latin Z
			put('ź', 'z'); // latin z
			put('ż', 'z'); // latin z
			put('ž', 'z'); // latin z
		}
	};

	/**
	 * Converts the character to upper case and tries to map it to ascii. If no
	 * mapping exists, the upper-case character is returned.
	 */
	public static char convertToAsciiCapital(char ch) {
		// Upper-casing first means only upper-case keys can match: 'é' becomes 'É', which maps to
		// 'E'. Character.toUpperCase('ß') returns 'ß' itself, so it still finds its entry and
		// yields 'S'.
		ch = Character.toUpperCase(ch);

		Character chMapped = characterMapping.get(ch);

		return chMapped != null ? chMapped.charValue() : ch;
	}

	public static String convertNonAscii(String value) {
		// Null in gives null out; an empty string gives an empty string.
		if (value == null)
			return null;

		StringBuilder builder = new StringBuilder();
		int n = value.length();

		// Works per UTF-16 char and keeps case: 'é' gives 'e' and 'É' gives 'E'. Chars outside the
		// BMP pass through as their two surrogate chars.
		for (int i = 0; i < n; i++) {
			char c = value.charAt(i);

			if (characterMapping.containsKey(c))
				builder.append(characterMapping.get(c));
			else
				builder.append(c);
		}

		return builder.toString();
	}
}
