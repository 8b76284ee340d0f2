/*
 * Relays one mail-client connection to the configured SMTP server line by line. Before forwarding
 * DATA, it shows the collected recipients in a confirmation dialog and waits for the user's
 * answer. run() opens the server connection and wraps both sockets in ISO-8859-1 readers and
 * writers. smtpStart() then alternates between forwarding server replies to the client and reading
 * client commands until one should be forwarded. The dialog reports back through sayOK() or
 * sayNG(), which set result and wake the waiting session thread; a cancel sends RSET to the server
 * and answers the client with 451.
 */
package org.rennefen.checksmtp.daemon;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.ListIterator;
import java.util.regex.Pattern;

public class Processer implements Runnable {
  private Socket client;

  public Processer( Socket client) {
    this.client = client;
  }

  public void run() {
    try {
      // サーバに接続
      String servername = ApplicationProperties.getSmtpServerHost();
      int serverport = ApplicationProperties.getSmtpServerPort();

      // Each accepted client gets its own upstream connection, opened before any client data is
      // read.
      Socket server = new Socket(servername, serverport);

      // ISO-8859-1 maps every byte to one char and back, so message bytes pass through unchanged
      // in both directions.
      BufferedReader serverReader =
          new BufferedReader(new InputStreamReader(server.getInputStream(), "ISO-8859-1"));
      PrintWriter serverWriter =
          new PrintWriter(new SmtpBufferedWriter(new OutputStreamWriter(server.getOutputStream(), "ISO-8859-1")), true);
      BufferedReader clientReader =
          new BufferedReader(new InputStreamReader(client.getInputStream(), "ISO-8859-1"));
      PrintWriter clientWriter =
          new PrintWriter(new SmtpBufferedWriter(new OutputStreamWriter(client.getOutputStream(), "ISO-8859-1")), true);

      smtpStart( serverReader, clientWriter, clientReader, serverWriter);
      server.close();
      client.close();
    } catch (IOException e) {
      System.err.println("Execption occurred in Processer.");
      e.printStackTrace();
    }
  }


  private final int RESULT_UNKNOWN = 0;
  private final int RESULT_OK = 1;
  private final int RESULT_NG = 2;
  /**
   * Written through sayOK()/sayNG() from the dialog and read by the session thread while it waits;
   * RESULT_UNKNOWN means no answer yet.
   */
  private int result = RESULT_UNKNOWN;

  private final int R354StartInput = 354;
  private final int R221ServiceClosing = 221;
  private final int R451RequestedActionAbort = 451;
  private final int R502CommandNotImplemented = 502;


  // 宛先の表示を制御する
  private final String COMMAND_RCPT_TO = "RCPT TO:";
  private final String COMMAND_DATA = "DATA";
  private final String COMMAND_RESET = "RSET";

  // SENDER,RECEVERをスワップするがすぐに閉じる(オプションの)コマンド
  private final String COMMAND_TURN = "TURN";

  /**
   * Takes the reply code from the first three characters; a shorter line or one with non-digits
   * throws.
   */
  private int getCode( String s) {
    return Integer.parseInt(s.substring(0, 3));
  }

  /**
   * A '-' after the code marks a reply line with more lines to follow, such as "250-SIZE", while
   * the last line has a space there; lines shorter than four characters throw.
   */
  private boolean isContinue( String s) {
    if ('-' == s.charAt(3)) return true;
    return false;
  }

  /**
   * The prefix match is case-sensitive, so "rcpt to:" is not collected and is simply forwarded.
   */
  private boolean isRcptTo(String s) {
    if (s.startsWith(COMMAND_RCPT_TO)) return true;
    return false;
  }

  private boolean isData(String s) {
    if (s.startsWith(COMMAND_DATA)) return true;
    return false;
  }

  private boolean isTurn(String s) {
    if (s.startsWith(COMMAND_TURN)) return true;
    return false;
  }

  public void sayOK(){
    result = RESULT_OK;

    notifyResult();
  }

  public void sayNG(){
    result = RESULT_NG;

    notifyResult();
  }

  /**
   * notify() needs this object's monitor, which the synchronized method holds; it wakes the
   * session thread blocked in wait().
   */
  private synchronized void notifyResult() {
    notify();
  }

  private void smtpStart(BufferedReader serverReader, PrintWriter clientWriter,
                         BufferedReader clientReader, PrintWriter serverWriter) {
    String line;
    try {
      ArrayList toList = new ArrayList();

      // Each pass forwards one server reply line. The label lets a client disconnect inside the
      // inner loops end the whole session.
      session:
      for (;;) {
        // 初期返信を返す
        line = serverReader.readLine();
        if (line == null) break; // サーバが切断した
        clientWriter.println(line);
        System.out.println(line);

        // 複数行は連続する
        if (isContinue(line)) continue;

        // 終了なら抜ける
        if (R221ServiceClosing == getCode(line)) break;

        // Message入力開始なら、入力する本文を受け取る
        if (R354StartInput == getCode(line)) {
          System.out.println("Send mail data.");
          // Body lines go straight to the server up to and including the lone "." terminator; the
          // server's reply to the body is read at the top of the outer loop.
          do {
            line = clientReader.readLine();
            if (line == null) break session; // メーラが切断した
            serverWriter.println(line);
          } while (!line.equals("."));

          continue;
        }

        // コマンド処理
        for (;;) {
          // Reads client commands until one should be forwarded. Leaving this loop with break
          // sends line to the server below; continue reads another client line without contacting
          // the server.
          line = clientReader.readLine();
          if (line == null) break session; // メーラが切断した

          if (isRcptTo(line)) { //RCPT TO:..
            // The RCPT TO command is still forwarded, but its address, with the LDAP text, is also
            // kept for the dialog.
            toList.add(formatToAddress(line));
            break;
          }

          if (isTurn(line)) {
            System.err.println("'TURN' is unsupported command.");
            // Only the bare code 502 is sent to the client; TURN never reaches the server.
            clientWriter.println(R502CommandNotImplemented);
            continue;
          } else if (!isData(line)) {
            // Every other command except DATA goes to the server unchanged.
            break;
          }

          // DISPLAY DIALOG
          ListIterator iterater = toList.listIterator();
          while (iterater.hasNext()) {
            System.out.println("ADDRESS CHECK:" + iterater.next());
          }
          // Reset before the dialog opens, so an answer given for an earlier message cannot count
          // for this one.
          result = RESULT_UNKNOWN;
          new ToListDialog( this ,toList);
          // The loop re-checks result after each wakeup and keeps waiting until the dialog has
          // answered.
          while (result == RESULT_UNKNOWN) {
            // Dialogの結果をnotify()で受け取る
            try {
              synchronized (this) {
                this.wait(); // notify()が来るまで待つ
              }
            } catch (InterruptedException e) {
              System.err.println("Dialg wait interrupted");
              e.printStackTrace();
            }
          }
          // Recipients are cleared after either answer, so the next message starts with a fresh
          // list.
          toList.clear();

          // 中止
          if (result == RESULT_NG) {
            System.out.println("CANCEL sending mail.");
            // RSET drops the server's pending sender and recipients. Its reply is only logged, the
            // client gets 451 instead, and DATA is never sent to the server.
            serverWriter.println(COMMAND_RESET);
            line = serverReader.readLine();
            System.out.println("RSET:ANSER is " + line);
            clientWriter.println(R451RequestedActionAbort);
            continue;
          }

          // On OK, the DATA command itself is forwarded; the server's 354 reply then starts the
          // body relay above.
          break;
        }

        serverWriter.println(line);
        System.out.println(line);
      }
    } catch (IOException e) {
      e.printStackTrace();
    }

    System.out.println("End of Session.");
  }

  //cut off <>
  private String formatToAddress(String s) {
    System.out.println("FIND To: " + s);
    String str = s.substring(COMMAND_RCPT_TO.length() + 1);
    Pattern pattern = Pattern.compile("[< >]+");
		String[] address = pattern.split(str);

		int i = 0;
    while (i < address.length && address[i].equals("")) i++;
    str = address[i] + " " + LDAPSearch.search(address[i]);
		
		return str;
  }
}
