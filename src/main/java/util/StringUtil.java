package util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {

	// Returns the given group of the first match of regex in text, or null where nothing matches
	public static String subString(String regex, String text, int group, int flags) {
		// Flags are java.util.regex.Pattern constants; the pattern is compiled again on every
		// call.
		Matcher matcher = Pattern.compile(regex, flags).matcher(text);
		if (matcher.find()) {
			// Group 0 is the whole match; a group that did not take part in the match also returns
			// null.
			return matcher.group(group);
		}
		return null;
	}
}
