package app.archive;

/**
 * Contains configuration settings for a Tokenizer object.
 *
 */
public class TokenizerConfig {
	
	/**
	 * The minimum allowable token length.
	 */
	public int minLength;
	
	/**
	 * The maximum allowable token length.
	 */
	public int maxLength;

	/**
	 * Set to <code>true</code> if the tokenizer should accept numbers with a decimal point.
	 */
	public boolean allowDecimal;
	
	/**
	 * Array of extra characters to accept as tokens.
	 */
	
	public char[] extraChars;

	/**
	 * Creates the default configuration object.
	 */
	public TokenizerConfig() {
		// With these defaults only numeric tokens of 1 to 60 characters are accepted.
		minLength = 1;
		maxLength = 60;
		allowDecimal = true;
		extraChars = null;
	}
	
}
