/*
 * Wraps a Writer for SMTP output so that platform line separators go out as CRLF.
 */
package org.rennefen.checksmtp.daemon;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Writer;

// 行末をSMTPの求めるCRLFにして書き出す
public class SmtpBufferedWriter extends BufferedWriter {
  private static final String LINE_SEPARATOR = System.getProperty("line.separator");

  public SmtpBufferedWriter( Writer out) {
    super(out);
  }

  public void write( String s, int off, int len) throws IOException {
    String str = s.substring(off, off + len);
    // Only a write that is exactly the separator, as newLine() produces, is replaced; a separator
    // inside longer text passes through unchanged.
    if (str.equals(LINE_SEPARATOR)) str = "\r\n";
    super.write(str, 0, str.length());
  }
}
