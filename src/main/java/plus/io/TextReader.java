package plus.io;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * A text reader that gives records, one line each.
 */
public class TextReader extends BufferedReader {

  TextReader(InputStream in) {
    // With no charset given, the platform default charset decodes the bytes.
    this(new InputStreamReader(in));
  }
  TextReader(Reader in) {
    // The buffer size comes from IoConstants.
    super(in, IoConstants.DEFAULT_CHAR_BUFFER_SIZE);
  }

} // TextReader
