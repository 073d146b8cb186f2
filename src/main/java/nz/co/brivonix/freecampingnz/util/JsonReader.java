package nz.co.brivonix.freecampingnz.util;

import java.io.IOException;
import java.io.Reader;

/**
 * Reads a JSON stream one token at a time, as the framework's android.util.JsonReader does (which
 * does the parsing here), but reports the project's own JsonToken. Malformed input throws
 * IOException (android.util.MalformedJsonException) or IllegalStateException for a token of the
 * wrong kind.
 */
public class JsonReader {

	private final android.util.JsonReader mReader;

	public JsonReader(Reader in) {
		mReader = new android.util.JsonReader(in);
	}

	public void beginArray() throws IOException {
		mReader.beginArray();
	}

	public void endArray() throws IOException {
		mReader.endArray();
	}

	public void beginObject() throws IOException {
		mReader.beginObject();
	}

	public void endObject() throws IOException {
		mReader.endObject();
	}

	public boolean hasNext() throws IOException {
		return mReader.hasNext();
	}

	/**
	 * valueOf throws IllegalArgumentException for any framework token that has no namesake in
	 * JsonToken.
	 */
	public JsonToken peek() throws IOException {
		// Both enums name the same tokens.
		return JsonToken.valueOf(mReader.peek().name());
	}

	public String nextName() throws IOException {
		return mReader.nextName();
	}

	public String nextString() throws IOException {
		return mReader.nextString();
	}

	public boolean nextBoolean() throws IOException {
		return mReader.nextBoolean();
	}

	public double nextDouble() throws IOException {
		return mReader.nextDouble();
	}

	/**
	 * Also accepts a number written as a string. Throws NumberFormatException when the value does
	 * not fit.
	 */
	public long nextLong() throws IOException {
		return mReader.nextLong();
	}

	public int nextInt() throws IOException {
		return mReader.nextInt();
	}

	/**
	 * Skips a whole nested object or array, not only one token.
	 */
	public void skipValue() throws IOException {
		mReader.skipValue();
	}
}
