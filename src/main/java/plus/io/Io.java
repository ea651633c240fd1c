package plus.io;

import java.io.Closeable;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/** 
 * Io opens io readers and writers, caches their entities, closes it,
 * and prints a string to the specified output stream.
 *
 */
public class Io {

  public static final String STDERR = "/dev/stderr";
  public static final String STDIN  = "/dev/stdin";
  public static final String STDNUL = "/dev/null";
  public static final String STDOUT = "/dev/stdout";

  static private final int CRET_ZERO = 0;

  /** An inet node record. */
  static private final ThreadLocal<Map<String, ReadWriteable>> INET_SOCKETS =
      new ThreadLocal<>() {
        @Override
        protected Map<String, ReadWriteable> initialValue() {
          return new ConcurrentHashMap<>();
        }
      };

  /** Static for reading the special files ("-", "/dev/stdin" etc). */
  static private final Map<String, String> SPECIAL_FILES = new HashMap<>();
  static {
    SPECIAL_FILES.put(STDIN, "");
    SPECIAL_FILES.put(STDOUT, "");
    SPECIAL_FILES.put(STDERR, "");
    SPECIAL_FILES.put(STDNUL, "");
    SPECIAL_FILES.put("-", "");
  }

/* ----------------------------------------------------------------------- */
  /** Shared TCP and UDP connections */
  final private ConcurrentHashMap<String, Connectable> inetConnects =
      new ConcurrentHashMap<>();
  /** Input file reader hashtable */
  final private Map<String, TextReader> inputPool = new ConcurrentHashMap<>();
  /** Lock during the multi-task processing. */
  final private ReentrantLock SYNC = new ReentrantLock();
  /** Output file writer hashtable */
  final private Map<String, Writer> outputPool = new ConcurrentHashMap<>();

/* ----------------------------------------------------------------------- */
  /** Closes files. */
  static public void close(Closeable... io) throws IOException {
    IOException error = null;
    for (Closeable x : io) {
      try {
        // System streams are never closed, so stdout and stderr stay usable.
        boolean isSystemIO = x instanceof PrintStream
            || x instanceof PrintWriter;
        if (!isSystemIO) {
          x.close();
        }
      } catch (IOException e) {
        if (null == error) { // keep the first error
          error = e;
        }
      }
    }
    if (null != error) {
      throw error; // first error
    }
  }
  /** Closes a file. */
  public int close(String... io) throws IOException {
    IOException error = null;
    for (String x : io) {
      try {
        // delete object and reference from pool or sockets
        if (outputPool.containsKey(x)) {
          close(outputPool.get(x));
          // Special files stay in the pool after close, so later lookups get the same entry.
          if (!SPECIAL_FILES.containsKey(x)) {
            outputPool.remove(x);
          }
        } else if (inputPool.containsKey(x)) {
          close(inputPool.get(x));
          if (!SPECIAL_FILES.containsKey(x)) {
            inputPool.remove(x);
          }
        } else if (INET_SOCKETS.get().containsKey(x)) {
          close(INET_SOCKETS.get().get(x));
          INET_SOCKETS.get().remove(x);
          // A socket may be registered as both reader and writer, so both pool entries are
          // dropped.
          outputPool.remove(x);
          inputPool.remove(x);
        }
      } catch (IOException e) {
        if (null == error) {
          error = e; // first error
        }
      }
    }
    if (null != error) {
      throw error; // first error
    }
    return CRET_ZERO;
  }
  public void closeAll() throws IOException {
    List<String> list = new ArrayList<>(inputPool.keySet());
    list.addAll(outputPool.keySet());
    String[] names = list.toArray(new String[0]);
    this.close(names);
    inputPool.clear();
    outputPool.clear();
    this.inetConnects.clear();
    INET_SOCKETS.get().clear();
  }
  // flush stream
  public int fflush(Object[] files) throws IOException {
    if (0 == files.length) {
      System.out.flush();
      System.err.flush();
    } else if (1 == files.length && files[0].toString().isEmpty()) {
      for (Writer out : outputPool.values()) {
        if (null != out) {
          out.flush();
        }
      }
    } else { // named files
      for (Object o : files) {
        Writer out = outputPool.get(String.valueOf(o));
        if (null != out) {
          out.flush();
        }
      }
    }
    return CRET_ZERO;
  }
  // Returns stream by the filename(NAME)
  public TextReader getReader(String rid, final String file)
      throws IOException {
    TextReader in = inputPool.get(file);
    // Inet names always reconnect and replace any cached reader for that name.
    if (IoConstants.START_WITH_INET_URL.matcher(file).find()) {
      ReadWriteable handle = openInet(file);
      in = new TextReader(handle.getInputStream());
      inputPool.put(file, in);
    }
    if (null == in) {
      if (STDIN.equals(file)) {
        in = new TextReader(System.in);
      } else if (file.isEmpty() || "-".equals(file)) { // the stdin means
        in = getReader(rid, STDIN);
      } else if ("|".equals(rid)) {
        in = new TextReader(Command.processReader(file));
      } else {
        in = new TextReader(Device.openInput(file));
      }
      inputPool.put(file, in);
    }
    return in;
  }
  Writer getWriter(String rid, final String file) throws IOException {
    Writer out = outputPool.get(file);
    if (IoConstants.START_WITH_INET_URL.matcher(file).find()) {
      ReadWriteable handle = openInet(file);
      String charset = Device.getCharset(file);
      out = new StreamWriter(handle.getOutputStream(), charset);
      outputPool.put(file, out);
    }
    if (null == out) {
      if (STDOUT.equals(file)) {
        out = new StreamWriter(System.out);
      } else if (STDERR.equals(file)) {
        out = new StreamWriter(System.err);
      } else if (file.isEmpty() || "-".equals(file)) { // the stdout means
        // Empty or "-" is stored under its own key and also under STDOUT, sharing one writer.
        out = getWriter("", STDOUT); // NOTE: 'print > "-"'
      } else if ("|".equals(rid)) {
        out = Command.processWriter(file);
      } else {
        out = Device.openOutput(rid, file);
      }
      outputPool.put(file, out);
    }
    return out;
  } // getWriter

  public boolean noStream(String io) {
    return !inputPool.containsKey(io) && !outputPool.containsKey(io);
  }

  // Returns handle if the file includes the inet4 or inet6 node.
  private ReadWriteable openInet(String file) throws IOException {
    Connectable conn;

    // The lock covers only lookup and registration; connect runs outside it so a blocking accept
    // does not hold up other threads.
    SYNC.lock(); // Nested ReentrantLocks are perfectly fine
    try {
      ReadWriteable socs = INET_SOCKETS.get().get(file);
      if (null != socs) {
        return socs; // means connected
      }

      conn = inetConnects.get(file);
      if (null == conn) {
        conn = InetHelper.open(file);
        if (conn instanceof InetServerSocket) { // socket to client
          // keep the first connect for another client
          Connectable conx = inetConnects.putIfAbsent(file, conn);
          if (null != conx) {
            conn = conx; // use it once again (as thread-safe)
          }
        }
      }
    } finally {
      SYNC.unlock();
    }

    ReadWriteable socs = conn.connect(); // connect and communicate each time
    INET_SOCKETS.get().put(file, socs);

    return socs;
  }

  // The "file" is a File, Command, Inet4, Netunix, or /dev/*
  public int print(String rid, String file, String value) throws IOException {
    Writer out = getWriter(rid, file);
    try {
      out.write(value);
      // Flushing after each write pushes output to a command pipe at once.
      out.flush(); // require for the command writer '|'
    } catch (IOException e) {
      System.err.println("plus.Io.print: " + e.getMessage());
      // A write failure is reported and returned as -1 instead of thrown.
      return -1;
    }

    return CRET_ZERO; // nothing
  }

} // Io
