package com.welvera.domoveav2.widgets.model;

/**
 * Logging detail for CustomInterceptor. Each level logs everything the previous one does, plus
 * more.
 */
public enum Level {
  NONE,
  /** Logs request and response lines. */
  BASIC,
  /** Logs request and response lines and their respective headers. */
  HEADERS,
  /** Logs request and response lines and their respective headers and bodies (if present). */
  BODY
}
