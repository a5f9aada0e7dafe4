/*
 * Rewrites plain text so that emoticon codes become img tags whose src is a numeric emoticon id.
 * createHtml walks the string one character at a time. At a character that can begin a code, it
 * first tries a colon-delimited word code, then the longest ordinary code of 7 down to 2
 * characters. On a match it appends the tag and skips the consumed characters. Both lookup tables
 * are static maps filled once in the static initializer and only read afterward.
 */
package net.obveno.android.emoticons;

import java.util.HashMap;

import net.obveno.android.model.Pair;

public class EmoticonPreprocessor {
	/**
	 * Bounds for the ordinary codes only; the longest key, ":\"&gt;", is 7 characters, so a longer
	 * ordinary key needs MAX_EMOTICON_SIZE raised.
	 */
	private static int MIN_EMOTICON_SIZE = 2;
	private static int MAX_EMOTICON_SIZE = 7;
	
	/**
	 * Word codes framed by colons. Some ids are shared with ordinaryEmoticons (6, 14, 18), so two
	 * spellings can give the same image.
	 */
	private static HashMap<String, Integer> descriptiveEmoticons = new HashMap<String, Integer>();
	/**
	 * Punctuation codes. Variants often share an id, e.g. ":-)" and ":)" both give 0.
	 */
	private static HashMap<String, Integer> ordinaryEmoticons;
	
	static {
		descriptiveEmoticons.put(":oops:", 6);
		// The umlaut is written as a Unicode escape, so the key does not depend on the source
		// file's encoding.
		descriptiveEmoticons.put(":h\u00e4:", 14);
		descriptiveEmoticons.put(":vz:", 15);
		descriptiveEmoticons.put(":hmm:", 17);
		descriptiveEmoticons.put(":kuss:", 18);
		descriptiveEmoticons.put(":achtung:", 20);
		descriptiveEmoticons.put(":was:", 21);
		descriptiveEmoticons.put(":sonne:", 22);
		descriptiveEmoticons.put(":wolke:", 23);
		descriptiveEmoticons.put(":teufel:", 25);
		descriptiveEmoticons.put(":engel:", 26);
		descriptiveEmoticons.put(":herz:", 27);
		descriptiveEmoticons.put(":herzlos:", 28);
		descriptiveEmoticons.put(":feurig:", 30);
		descriptiveEmoticons.put(":umarmung:", 31);
		descriptiveEmoticons.put(":geschenk:", 32);
		descriptiveEmoticons.put(":peace:", 33);
		descriptiveEmoticons.put(":berlin:", 34);
		descriptiveEmoticons.put(":torte:", 35);
		descriptiveEmoticons.put(":brille:", 40);
		descriptiveEmoticons.put(":tasse:", 41);
		descriptiveEmoticons.put(":party:", 42);
		descriptiveEmoticons.put(":weihnacht:", 43);
		descriptiveEmoticons.put(":idee:", 44);
		descriptiveEmoticons.put(":pst:", 45);
		descriptiveEmoticons.put(":hihi:", 46);
		descriptiveEmoticons.put(":yo:", 47);
		descriptiveEmoticons.put(":alien:", 48);
		descriptiveEmoticons.put(":emo:", 50);
		descriptiveEmoticons.put(":splash1:", 51);
		descriptiveEmoticons.put(":splash2:", 52);
		descriptiveEmoticons.put(":splash3:", 53);	
		descriptiveEmoticons.put(":splash4:", 54);
		
		ordinaryEmoticons = new HashMap<String, Integer>();
		ordinaryEmoticons.put(":-)", 0);
		ordinaryEmoticons.put(":)", 0);
		ordinaryEmoticons.put(":-D", 1);
		ordinaryEmoticons.put(":D", 1);
		ordinaryEmoticons.put(";-)", 2);
		ordinaryEmoticons.put(";)", 2);
		ordinaryEmoticons.put(":-(", 3);
	    ordinaryEmoticons.put(":(", 3);
	    ordinaryEmoticons.put(":-p", 4);
	    ordinaryEmoticons.put(":-P", 4);
	    ordinaryEmoticons.put(":p", 4);
	    ordinaryEmoticons.put(":P", 4);
	    ordinaryEmoticons.put(":-((", 5);
	    ordinaryEmoticons.put(":((", 5);
	    ordinaryEmoticons.put(":\">", 6);
	    // Both the raw and the "&gt;" form are listed, so input that is already HTML-escaped still
	    // matches.
	    ordinaryEmoticons.put(":\"&gt;", 6);
	    ordinaryEmoticons.put(":*>", 6);
	    ordinaryEmoticons.put(":*&gt;", 6);
	    ordinaryEmoticons.put(":-x", 7);
	    ordinaryEmoticons.put(":x", 7);
	    ordinaryEmoticons.put(":-o", 8);
	    ordinaryEmoticons.put(":-O", 8);
	    ordinaryEmoticons.put(":o", 8);
	    ordinaryEmoticons.put(":O", 8);
	    ordinaryEmoticons.put(":-s", 10);
	    ordinaryEmoticons.put(":-S", 10);
	    ordinaryEmoticons.put(":s", 10);
	    ordinaryEmoticons.put(":S", 10);
	    ordinaryEmoticons.put("|-)", 11); 
	    ordinaryEmoticons.put(":-&", 12);
	    ordinaryEmoticons.put(":&", 12);
	    ordinaryEmoticons.put("x-(", 13);
	    ordinaryEmoticons.put("x(", 13);
	    ordinaryEmoticons.put(":^(", 14);
	    ordinaryEmoticons.put("8-x", 16);
	    ordinaryEmoticons.put(":-*", 18);
	    ordinaryEmoticons.put(":-|", 24);
	    ordinaryEmoticons.put(":|", 24);
	}
	
	/**
	 * Characters outside codes are copied unchanged. str must not be null. Example: "a:-)b"
	 * becomes "a<img src="0" />b".
	 */
	public static String createHtml(final String str){
		final StringBuilder stringBuilder = new StringBuilder();
		final int length = str.length();
		for (int n = 0; n < length; n++){
			final char charAt = str.charAt(n);
			if(!isEmoticonStartingCharacter(charAt)){
				stringBuilder.append(charAt);
				continue;	
			} else {
				// Descriptive codes win. Only when no word code matches at this position is the
				// ordinary table tried at the same index.
				Pair<String, Integer> parsedDescriptiveEmoticons = processDescriptiveEmoticons(str, n);
				if(parsedDescriptiveEmoticons == null) {
					final Pair<String, Integer> processedOrdinaryEmoticons = processOrdinaryEmoticon(str, n);
					// A starting character with no match is kept as plain text, and scanning
					// resumes at the next character.
					if(processedOrdinaryEmoticons == null)
						stringBuilder.append(charAt);
					else {
						stringBuilder.append(processedOrdinaryEmoticons.getValue1());
						// Minus one because the loop's n++ also advances. A 3-character match at
						// n=1 sets n=3, and the loop then moves to 4, the first character after
						// the code.
						n += processedOrdinaryEmoticons.getValue2() - 1;
					}
				} else {
						stringBuilder.append(parsedDescriptiveEmoticons.getValue1());
						n += parsedDescriptiveEmoticons.getValue2() - 1;
				}
			}
		}
		return stringBuilder.toString();
	}
	
	private static Pair<String, Integer> processOrdinaryEmoticon(final String str, final int i){
		// Longest first, so ":-((" beats ":-(" and no stray "(" is left behind. Lengths that would
		// run past the end of the string are skipped.
		for(int n = MAX_EMOTICON_SIZE; n >= MIN_EMOTICON_SIZE; n--){
			if(i+n > str.length())
				continue;
			final String parsePart = str.substring(i, i+n);
			final Integer parsed = ordinaryEmoticons.get(parsePart);
			if(parsed != null){
				// The returned length equals n, which createHtml uses to skip the matched
				// characters.
				return Pair.create(getImageTag(parsed), parsePart.length());
			}
		}
		return null;
	}
	
	private static boolean isEmoticonStartingCharacter(final char c){
		// Every key in both maps must begin with one of these characters, or that key can never be
		// reached.
		return (c == '8') | (c == ':') | (c == ';') | (c == '|') | (c == 'x') | (c == 'X');
	}
	
	private static Pair<String, Integer> processDescriptiveEmoticons(final String str, final int i){
		Pair<String, Integer> res = null;
		final char c = str.charAt(i);
		if(c == ':'){
			// Only the nearest following colon is tried. In ":hmm:vz:" the candidate is ":hmm:";
			// if it failed, no later colon would be tried.
			final int nextIndex = str.indexOf(':', i+1);
			if(nextIndex != -1){
				final String parsePart = str.substring(i, nextIndex+1);
				final Integer parsed = descriptiveEmoticons.get(parsePart);
				if(parsed != null)
					res = Pair.create(getImageTag(parsed), parsePart.length());
				
			}
		}
		return res;
	}
	
	private static String getImageTag(final int id){
		// The id is written as a decimal string, which EmoticonImageGetter reads back with
		// Integer.parseInt.
		return "<img src=\""+ id +"\" />";
	}

}
