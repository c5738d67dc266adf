/*
 * Gathers a message and named values, then wraps a cause into a RuntimeException whose message is
 * the text followed by the printed map.
 */
package com.seldavex.common.err;

import java.util.LinkedHashMap;
import java.util.Map;

public class Tracer {

  private String message = "";
  private final Map<String, Object> snapshots = new LinkedHashMap<>();

  public static Tracer create() {
    return new Tracer();
  }

  public Tracer message(String message) {
    this.message = message;
    return this;
  }

  public Tracer snapshot(String name, Object value) {
    // The map keeps insertion order, and a repeated name replaces its value but keeps its first
    // place.
    snapshots.put(name, value);
    return this;
  }

  public RuntimeException error(Throwable cause) {
    return new RuntimeException(message + " " + snapshots, cause);
  }
}
