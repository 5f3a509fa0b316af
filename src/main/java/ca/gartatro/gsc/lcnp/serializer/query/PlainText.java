/*
 * Text fragment written out escaped for a SQL string literal, optionally lowercased.
 */
package ca.gartatro.gsc.lcnp.serializer.query;

final class PlainText implements SpecialCharStringPart {

	private String text;

	PlainText(String text) {
		this.text = text;
	}

	public String toSQLStyle() {
		return toSQLStyle(false);
	}

	/**
	 * Backslash, double quote, underscore and percent get a backslash prefix, and a single quote
	 * is doubled. For example, O'a_b becomes O''a\_b. Lowercasing applies only to characters that
	 * are not escaped.
	 */
	public String toSQLStyle(boolean toLowerCase) {

		final StringBuffer sqlEscaped = new StringBuffer(text.length());

		String rest = text; // remaining text to process
		while (rest.length() > 0) {
			final char currentChar = rest.charAt(0);
			switch (currentChar) {
			case '\\':
			case '"':
			case '_':
			case '%':
				sqlEscaped.append('\\');
				sqlEscaped.append(currentChar);
				break;
			case '\'':
				sqlEscaped.append("''");
				break;
			default:
				if (toLowerCase) {
					sqlEscaped.append(Character.toLowerCase(currentChar));
				} else {
					sqlEscaped.append(currentChar);
				}
				break;
			}
			rest = rest.substring(1);
		}

		return sqlEscaped.toString();
	}

	public String toString() {
		return "Text: " + text;
	}

}
