package app.archive;

import java.io.IOException;
import java.io.Reader;

/**
 * Parses the given data source into meaningful tokens; by default tokens are runs of letters and digits.
 * 
 */
public class Tokenizer {
	
	/**
	 * A reference to the stream to read tokens from.
	 */
	private Reader reader;
	
	/**
	 * The settings used to parse the input stream.
	 */
	private TokenizerConfig config;
	
	/**
	 * Defines the next token that should be returned.
	 */
	private String token;
	
	/**
	 * Used internally to support hasNext().
	 */
	private boolean tokenRead;
	
	/**
	 * Creates a new, unconfigured Tokenizer object. The {@link #nextToken()} method should return <code>null</code>
	 * and throw no exceptions.
	 */
	public Tokenizer() {
		// Create a default configuration object
		config = new TokenizerConfig();
		
		// Clean up
		this.reader = null;
	}

	/**
	 * Creates a new Tokenizer using default values.
	 * 
	 * @param charStream A character stream to read characters from.
	 * @throws IOException Thrown if an error occurs while setting up the tokenizer.
	 */
	public Tokenizer(final Reader charStream) throws IOException {
		// Create a default configuration object
		config = new TokenizerConfig();
		
		// Prime the pump
		setReader(charStream);
	}
	
	/**
	 * Sets the stream from which characters should be read.
	 * 
	 * @param charStream A stream that provides character data.
	 * @throws IOException Thrown if an error occurs while attaching the given <code>charStream</code>.
	 */
	public void setReader(final Reader charStream) throws IOException {
		// Now, set up the tokenizer
		this.reader = charStream;
		
		// Read the first token, if there is a reader
		if (reader == null) {
			// With no reader, nextToken returns null rather than failing.
			token = null;
		} else {
			// The first token is scanned ahead of time so hasNext can answer without reading.
			scan(false);
		}
		
		// The pre-scanned token has not been handed out yet, so the next call returns it without
		// scanning.
		tokenRead = false;
	}
	
	/**
	 * Indicates whether another call to {@link #nextToken()} will return a token.
	 * 
	 * @return <code>true</code> if another call to <code>nextToken()</code> will succeed, <code>false</code>
	 *         otherwise.
	 */
	public boolean hasNext() {
		
		// If the token has been read from the stream, fetch the next token now
		if (tokenRead) {
			// If an error is thrown, assume it is not possible to retrieve the next token
			tokenRead = false;
			try {
				// Failures are swallowed and reported as no more tokens; the IOException is lost.
				scan(false);
			} catch (Throwable t) {
				return false;
			}
		}
		
		// If the token was not successfully read from the stream, it should be null
		if (token == null) {
			return false;
		}
		
		// The token was found in the stream
		return true;
	}

	/**
	 * Returns the next token from the source character stream.
	 * 
	 * The token is scanned ahead of time; the tokenRead flag records that the current token has been handed out
	 * so that the next call scans for a new one.
	 * 
	 * @return The token represented as a string.
	 */
	public String nextToken() throws IOException {
		
		// Scan the character stream for the next token
		if (tokenRead) {
			// A new token is scanned only once the previous one has been returned.
			scan(false);
		}
		
		// The token now points to the next token
		tokenRead = true;
		
		return token;
		
	}
	
	/**
	 * Reads the next whole token from the reader; this is slightly different than calling {@link #nextToken()}
	 * in that it will return the next complete item from the source stream; for example, a line of text terminated
	 * by a carriage return or line-feed would be the 'next token'
	 * 
	 * @return The payload of the next token in the stream.
	 * @throws IOException Thrown if an error occurs while looking for the next token in the stream.
	 */
	public String readToken() throws IOException {

		// Scan the character stream for the next token
		scan(true);
		
		// readToken skips the tokenRead bookkeeping, so mixing it with nextToken can return one
		// token twice.
		return token;
		
	}
	
	/**
	 * Performs a scan for the next token in a string of characters; the token is internally stored in the token field.
	 * 
	 * @param wholeString <code>true</code> if dash, decimal and length rules should be ignored (ideal for reading lines of
	 *                    text from a file); <code>false</code> otherwise is ideal for reading tokens contained within a larger string.
	 */
	private void scan(final boolean wholeString) throws IOException {

		// Keep scanning until a token is accepted or the end of the stream is reached
		boolean retry = true;
		while (retry) {
			// Clear out the last token read
			token = null;
			
			// Strip out any leading data that is not identified as a token character
			int currChr = -1;
			// Reset on every retry, so a rejected numeric token does not mark the next candidate.
			boolean isNumber = true;
			
			// Skip until there are no more characters left to read OR a valid token character is found
			while ((currChr = readChar()) != -1) {
				// Leading characters are always tested in token mode, even in wholeString mode.
				if (isTokenChar(currChr, false)) {
					// Token character found
					break;
				}
			}
			
			// At the end of the stream token stays null, which callers read as no more tokens.
			if (currChr == -1) {
				// End of the character stream was reached without finding a token
				return;
			}
			
			StringBuffer tokenBuilder = new StringBuffer(128);
			boolean sawDash = false;
			
			while (true) {
				// Any non-digit character means the token is not a number
				if (!Character.isDigit((char)currChr)) {
					// A token counts as numeric only while every appended character is a digit;
					// dashes and dots appended earlier also clear the flag on the next pass.
					isNumber = false;
				}
				
				// Append the current character to the stream
				tokenBuilder.append((char)currChr);

				currChr = readChar();
				
				// Reaching end of stream ends the retry loop, so the last token is kept even when
				// its length would be rejected.
				if (currChr == -1) {
					// The end of the stream has been reached
					retry = false;
					break;
				}

				if (!wholeString && currChr == '-') {
					if (!sawDash) {
						sawDash = true;
						// The dash has not been appended yet; continue appends it on the next pass
						// through the loop.
						continue;
					} 

					// Multiple dash characters are invalid
					tokenBuilder.deleteCharAt(tokenBuilder.length() - 1);

				} else if (!wholeString && currChr == '.') {
					// If we have a number, this might be a decimal place so we'll continue
					if (isNumber) {
						// For a numeric token the dot is kept, but it clears isNumber, so "3.14"
						// ends up non-numeric once the dot is appended.
						continue;
					} 
				} else {
					if (isTokenChar(currChr, wholeString)) {
						// If we get here then we are saving characters from the stream
						sawDash = false;
						continue;
					}
					if (!wholeString && sawDash) {
						// Drops a dash that is followed by a non-token character, so "abc-" yields
						// "abc".
						tokenBuilder.deleteCharAt(tokenBuilder.length() - 1);
					}
				}
				// This is a trailing character that is not a valid part of the token
				break;
			}
			
			// A token that fails the check below is discarded and scanning continues with the next
			// candidate.
			token = tokenBuilder.toString();
			// Numeric tokens are only accepted within the configured length, and tokens with a decimal
			// point only when decimals are allowed
			if ((wholeString || !isNumber || (token.length() >= config.minLength && token.length() <= config.maxLength))
					&& (wholeString || token.indexOf('.') < 0 || config.allowDecimal)) {
				retry = false;
			}
		}
	}
	
	/**
	 * Reads the next character in the stream and returns it. This method is separated as a protected method to
	 * allow the behavior of the tokenizer to change.
	 * 
	 * @return A character from the reader.
	 */
	protected int readChar() throws IOException {
		// Throws NullPointerException when no reader has been set.
		return reader.read();
	}
	
	/**
	 * Indicates whether a character that was read from the stream is an acceptable character for the token.
	 * 
	 * @param chr The character to check.
	 * @param wholeString <code>true</code> if the string is being read out in it's entirety, <code>false</code> otherwise.
	 * @return <code>true</code> if it is allowed, <code>false</code> otherwise.
	 */
	protected boolean isTokenChar(final int chr, final boolean wholeString) {
		if (wholeString) {
			// In wholeString mode only line breaks end a token, so a line is read with its spaces.
			return ((chr != '\r') && (chr != '\n'));
		}
		
		// TODO This should be optimized so we use a map or something; also, is it really necessary to do this all the time?
		if (config.extraChars != null) {
			for (int x = 0; x < config.extraChars.length; x++) {
				if (chr == config.extraChars[x]) {
					return true;
				}
			}
		}
		
		// Letters and numbers are ok
		return Character.isLetterOrDigit((char)chr);
	}
	
}
