package plus.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * A collection of IO reader/writer of the device.
 */
@SuppressWarnings("WeakerAccess")
public final class Device {

  private static final String PREFIX_HTTP_URL = "http:";
  private static final String PREFIX_HTTPS_URL = "https:";

  /** Disallow instantiation of this class. */
  private Device() {
  }

  /**
   * It gets the charset name from the file url.
   *
   * @param file   the file URL, e.g. "file:///dev/stdin#utf8"
   * @param mode   specify read, write mode
   * @return  the specified charset name or the default charset name.
   */
  static String getCharset(String file, char... mode) {
    String charset = (!file.contains("://") || -1==file.indexOf('#'))
        ? "" : file.replaceFirst("^.*#", "");

    // With no suffix, calls that pass a mode (file reads and writes) get the platform default
    // charset; calls with no mode, such as the network readers, get UTF-8.
    return charset.isEmpty()
        ? ((0 < mode.length) ? IoConstants.CHARSET_DEFAULT_NAME
            : IoConstants.CHARSET_UTF8_NAME)
        : charset; // at the developer's own risk
  }
  private static String getPath(String file) {
    return !file.contains("://") ? file
        : file.replaceAll("^(" + IoConstants.SCHEME_URL_FILE + "://)|(#[-\\w]+)$", "");
  }

/* ----------------------------------------------------------------------- */
  /** Returns an input stream or an HTTPS reader */
  public static Reader openInput(final String file) throws IOException {
    if (Io.STDIN.equals(file) || "-".equals(file)) {
      return new TextReader(System.in);
    }
    if (Io.STDNUL.equals(file)) {
      return new TextReader(NullInputStream.THIS);
    }
    if (file.startsWith(Device.PREFIX_HTTP_URL)) {
      URL url = new URL(file);
      HttpURLConnection conn = (HttpURLConnection) url.openConnection();
      conn.connect();
      int responseCode = conn.getResponseCode();
      // A non-200 status is only reported on stderr; reading the stream still goes ahead.
      if (HttpURLConnection.HTTP_OK != responseCode) {
        System.err.println("HTTP responseCode: " + responseCode);
      }
      InputStream in = conn.getInputStream();
      return new InputStreamReader(in, Device.getCharset(file));
    }
    if (file.startsWith(Device.PREFIX_HTTPS_URL)) {
      URL url = new URL(file);
      HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
      conn.connect();
      int responseCode = conn.getResponseCode();
      if (HttpsURLConnection.HTTP_OK != responseCode) {
        System.err.println("HTTPS responseCode: " + responseCode);
      }
      InputStream in = conn.getInputStream();
      return new InputStreamReader(in, Device.getCharset(file));
    }
    String path = Device.getPath(file);
    // Checked first so the error names the stripped path, in quotes.
    if (!new File(path).exists()) {
      throw new FileNotFoundException("'" + path + "'");
    }
    InputStream in = new FileInputStream(path);

    return new InputStreamReader(in, Device.getCharset(file, 'r'));
  }
  public static Writer openOutput(final String rid, String file)
      throws IOException {
    if (Io.STDOUT.equals(file) || "-".equals(file)) {
      return new StreamWriter(System.out);
    }
    if (Io.STDERR.equals(file)) {
      return new StreamWriter(System.err);
    }
    if (Io.STDNUL.equals(file)) {
      return new StreamWriter(NullOutputStream.THIS);
    }

    String path = Device.getPath(file);
    FileOutputStream out = openOutputStreamImpl(rid, path);

    return new StreamWriter(out, Device.getCharset(file, 'w'));
  }
  private static FileOutputStream openOutputStreamImpl(
      String rid, final String file) throws IOException {
    // make parent dirs
    File dir = new File(file).getParentFile();
    // A parent is created only when missing, and a failing mkdirs becomes an IOException.
    if (null != dir && !dir.exists() && !dir.mkdirs()) {
      throw new IOException("mkdirs: " + dir);
    }
    // file output (">" or ">>")
    if (">".equals(rid)) {
      return new FileOutputStream(file);
    } // else ">>" append
    // Any rid other than ">" appends: the file is opened read-write and positioned at its end, and
    // the returned stream shares that descriptor.
    RandomAccessFile rao = new RandomAccessFile(file, "rw");
    try {
      rao.seek(rao.length());
      return new FileOutputStream(rao.getFD());
    } catch (IOException e) {
      // Closes the file on failure; a close error is dropped so the original exception is the one
      // thrown.
      try {
        rao.close();
      } catch (IOException e1) {
      }
      throw e;
    }
  }

}
