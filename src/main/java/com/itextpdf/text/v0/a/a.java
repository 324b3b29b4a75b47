package com.itextpdf.text.v0.a;

import java.io.OutputStream;

public class a {
  /**
   * The stream argument is never read or written; every call throws.
   */
  public void a(OutputStream stream) {
    // Always fails with a NullPointerException.
    throw null;
  }
}
