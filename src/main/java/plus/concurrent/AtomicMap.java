package plus.concurrent;

import java.util.concurrent.ConcurrentHashMap;

/**
 * A thread-safe map, for arrays and frames.
 */
@SuppressWarnings("serial")
public class AtomicMap extends ConcurrentHashMap<String, Object> {
} // AtomicMap
