/*
 * The constructor walks the matches of FIELD in order. It keeps the key and the start of its value
 * from one match and cuts the value when the next match or the end of the text is found.
 */
package cc.rocket.kylin.message.pay;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The app's parser of an Alipay pay result: resultStatus={..};memo={..};result={..}.
 * A value runs to the last '}' before the next field, so it may itself hold ';' and braces.
 */
public class PayResult {
	private static final Pattern FIELD = Pattern.compile("(?:^|;)(resultStatus|memo|result)=\\{");

	private String resultStatus;
	private String result;

	public PayResult(String raw) {
		if (raw == null) {
			return;
		}
		Matcher m = FIELD.matcher(raw);
		String key = null;
		int from = 0;
		while (true) {
			boolean found = m.find();
			if (key != null) {
				int close = raw.lastIndexOf('}', (found ? m.start() : raw.length()) - 1);
				// E.g. resultStatus={9000};memo={};result={a;b} gives 9000 and a;b, and memo is
				// cut but dropped. A value with no closing brace runs to the end.
				String value = close >= from ? raw.substring(from, close) : raw.substring(from);
				if ("resultStatus".equals(key)) {
					resultStatus = value;
				} else if ("result".equals(key)) {
					result = value;
				}
			}
			if (!found) {
				return;
			}
			key = m.group(1);
			from = m.end();
		}
	}

	/** The result status, e.g. "9000" paid, "8000" pending, "6001" cancelled; null if absent. */
	public String getResultStatus() {
		return resultStatus;
	}

	/** The result text. */
	public String getResult() {
		return result;
	}
}
