/*
 * Reads a sync reply's body as UTF-8 and leaves out the characters that XML 1.0 does not allow, so
 * that a reply holding one still parses.
 */
package altaren.memiary;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public class BadXmlInputStream extends Reader {

	private final Reader mIn;

	public BadXmlInputStream(InputStream in) {
		mIn = new InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8);
	}

	@Override
	public int read(char[] buf, int off, int len) throws IOException {
		int kept;
		do {
			int read = mIn.read(buf, off, len);
			if (read <= 0)
				return read;
			kept = 0;
			for (int i = off; i < off + read; i++) {
				char c = buf[i];
				// Surrogates stay: the decoder only makes them in pairs, for characters past
				// U+FFFF, which XML allows.
				if (c == '\t' || c == '\n' || c == '\r' || (c >= 0x20 && c < 0xFFFE))
					buf[off + kept++] = c;
			}
		} while (kept == 0);
		return kept;
	}

	@Override
	public void close() throws IOException {
		mIn.close();
	}
}
