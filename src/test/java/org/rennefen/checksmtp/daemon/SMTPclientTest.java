/*
 * Tests the relay end to end: a mailer-side client talks to the SMTPclient daemon on a free local
 * port, the daemon shows a ToListDialog of recipients, and after OK the mail reaches a GreenMail
 * SMTP server, while CANCEL refuses it. The daemon, GreenMail and ApplicationProperties are shared
 * by every test, so each test first turns LDAP off and purges the mailboxes, and a test that
 * changes a port restores it. Sends run on another thread because they block until a dialog button
 * is pressed.
 */
package org.rennefen.checksmtp.daemon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import jakarta.mail.internet.MimeMessage;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import javax.swing.AbstractButton;
import javax.swing.JList;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

// メーラ -> SMTPclient(デーモン) -> GreenMail の経路を通して試す
class SMTPclientTest {
  /**
   * withPerMethodLifecycle(false) keeps one GreenMail server for the whole class, which is why
   * reset purges the mailboxes before each test.
   */
  @RegisterExtension
  static GreenMailExtension greenMail =
      new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort()).withPerMethodLifecycle(false);

  static ServerSetup daemon;

  @BeforeAll
  static void startDaemon() throws Exception {
    ApplicationProperties.setSmtpServerHost("127.0.0.1");
    ApplicationProperties.setSmtpServerPort(greenMail.getSmtp().getPort());
    // Binding port 0 gets a free port from the OS; the socket is closed again so the daemon can
    // bind it.
    try (ServerSocket free = new ServerSocket(0)) {
      ApplicationProperties.setSmtpPort(free.getLocalPort());
    }
    daemon = new ServerSetup(ApplicationProperties.getSmtpPort(), "127.0.0.1", ServerSetup.PROTOCOL_SMTP);
    new SMTPclient();
    // 待ち受けが開くまで待つ
    for (int i = 0; ; i++) {
      // Each probe reads the greeting and sends QUIT; a failed connection is retried every 100 ms,
      // and the 51st failure rethrows its IOException after about five seconds.
      try (Socket s = new Socket("127.0.0.1", daemon.getPort())) {
        Session session = new Session(s);
        session.reply();
        assertEquals(221, session.command("QUIT"));
        return;
      } catch (IOException e) {
        if (i == 50) throw e;
        Thread.sleep(100);
      }
    }
  }

  @BeforeEach
  void reset() throws Exception {
    ApplicationProperties.setLdap(false);
    greenMail.purgeEmailFromAllMailboxes();
  }

  /**
   * runAsync is needed because the send blocks until a dialog button is pressed from the test
   * thread.
   */
  static CompletableFuture<Void> send(String to) {
    return CompletableFuture.runAsync(
        () -> GreenMailUtil.sendTextEmail(to, "me@example.com", "subject", "body text", daemon));
  }

  static ToListDialog dialog() throws InterruptedException {
    // Checks the open windows up to 100 times, 100 ms apart, for a showing ToListDialog.
    for (int i = 0; i < 100; i++) {
      for (Window w : Window.getWindows()) {
        if (w instanceof ToListDialog && w.isShowing()) return (ToListDialog) w;
      }
      Thread.sleep(100);
    }
    throw new AssertionError("ToListDialog is not shown");
  }

  static List<Component> components(Container c) {
    List<Component> all = new ArrayList<>();
    for (Component child : c.getComponents()) {
      all.add(child);
      if (child instanceof Container) all.addAll(components((Container) child));
    }
    return all;
  }

  /**
   * Returns the items of the first JList found by a depth-first walk of the dialog.
   */
  static List<Object> listed(ToListDialog d) {
    for (Component c : components(d.getContentPane())) {
      if (c instanceof JList) {
        JList<?> list = (JList<?>) c;
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < list.getModel().getSize(); i++) items.add(list.getModel().getElementAt(i));
        return items;
      }
    }
    throw new AssertionError("no list");
  }

  static void press(ToListDialog d, String text) {
    for (Component c : components(d.getContentPane())) {
      if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())) {
        ((AbstractButton) c).doClick();
        return;
      }
    }
    throw new AssertionError("no button " + text);
  }

  @Test
  void okRelaysMailToAllRecipients() throws Exception {
    CompletableFuture<Void> sent = send("a1@example.com, a2@example.com");
    ToListDialog d = dialog();
    // Each entry is the address followed by a space and its directory attributes, so with LDAP off
    // it ends in a lone space.
    assertEquals(Arrays.asList("a1@example.com ", "a2@example.com "), listed(d));
    press(d, "OK");
    sent.join();
    MimeMessage[] received = greenMail.getReceivedMessages();
    // Two recipients give two stored messages, one per mailbox.
    assertEquals(2, received.length);
    assertEquals("body text", GreenMailUtil.getBody(received[0]));
  }

  @Test
  void cancelRefusesWith451() throws Exception {
    CompletableFuture<Void> sent = send("b@example.com");
    press(dialog(), "CANCEL");
    Throwable refused = assertThrows(CompletionException.class, sent::join);
    while (refused.getCause() != null) refused = refused.getCause();
    // The innermost cause's message carries the daemon's 451 reply, trimmed of surrounding
    // whitespace.
    assertEquals("451", refused.getMessage().trim());
    assertEquals(0, greenMail.getReceivedMessages().length);
  }

  @Test
  void dialogShowsDirectoryAttributes() throws Exception {
    // Port 0 gives the directory a free port, and startDirectory points the LDAP URL at it.
    InMemoryDirectoryServer directory = LDAPSearchTest.startDirectory(0);
    try {
      ApplicationProperties.setLdap(true);
      ApplicationProperties.setLdapAttributes("cn ou");
      CompletableFuture<Void> sent = send("taro@example.com");
      ToListDialog d = dialog();
      // Only cn and ou are requested, so they follow the address with single spaces.
      assertEquals(Arrays.asList("taro@example.com Taro Yamada Sales"), listed(d));
      press(d, "OK");
      sent.join();
    } finally {
      directory.shutDown(true);
    }
  }

  @Test
  void rawSessionTurnCrlfAndSecondMessage() throws Exception {
    try (Socket s = new Socket("127.0.0.1", daemon.getPort())) {
      Session session = new Session(s);
      assertEquals(220, session.reply());
      assertEquals(250, session.command("EHLO test"));
      // TURN must get 502 without ending the session.
      assertEquals(502, session.command("TURN"));
      for (String to : new String[] { "x1@example.com", "x2@example.com" }) {
        assertEquals(250, session.command("MAIL FROM:<me@example.com>"));
        assertEquals(250, session.command("RCPT TO:<" + to + ">"));
        // No reply is read yet: the dialog comes first, and the 354 is read only after OK is
        // pressed.
        session.write("DATA");
        ToListDialog d = dialog();
        assertEquals(Arrays.asList(to + " "), listed(d));
        press(d, "OK");
        assertEquals(354, session.reply());
        // Headers, blank line, body and the closing dot go in one write, and write adds the final
        // CRLF.
        assertEquals(250, session.command("Subject: s\r\n\r\n本文\r\n."));
      }
      assertEquals(221, session.command("QUIT"));
    }
    MimeMessage[] received = greenMail.getReceivedMessages();
    assertEquals(2, received.length);
    // 8bitの本文はそのままのバイト列で届く
    assertEquals("本文", new String(received[0].getRawInputStream().readAllBytes(), StandardCharsets.UTF_8));
  }

  @Test
  void sessionEndsWhenEitherSideCloses() throws Exception {
    // A bare ServerSocket on loopback acts as the upstream SMTP server, so the test controls its
    // greeting and when it closes.
    try (ServerSocket upstream = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      ApplicationProperties.setSmtpServerPort(upstream.getLocalPort());
      // メーラがQUITなしで切断すれば、サーバとの接続も閉じる
      try (Socket mailer = new Socket("127.0.0.1", daemon.getPort()); Socket server = upstream.accept()) {
        server.getOutputStream().write("220 ready\r\n".getBytes(StandardCharsets.ISO_8859_1));
        assertEquals(220, new Session(mailer).reply());
        mailer.close();
        server.setSoTimeout(5000);
        // -1 means end of stream; if the daemon keeps the connection open, the 5 s timeout makes
        // the read throw and the test fails.
        assertEquals(-1, server.getInputStream().read());
      }
      // サーバが切断すれば、メーラとの接続も閉じる
      try (Socket mailer = new Socket("127.0.0.1", daemon.getPort()); Socket server = upstream.accept()) {
        server.getOutputStream().write("220 ready\r\n".getBytes(StandardCharsets.ISO_8859_1));
        server.close();
        Session session = new Session(mailer);
        assertEquals(220, session.reply());
        // Once the upstream side has closed, the mailer's connection is expected to reach end of
        // stream within 5 s.
        session.write("EHLO test");
        mailer.setSoTimeout(5000);
        assertEquals(-1, mailer.getInputStream().read());
      }
    } finally {
      // Restores GreenMail's port because later tests share the daemon settings.
      ApplicationProperties.setSmtpServerPort(greenMail.getSmtp().getPort());
    }
  }

  // メーラ側の生のSMTPセッション。返信の各行はCRLFで終わること
  static class Session {
    final InputStream in;
    final OutputStream out;

    Session(Socket s) throws IOException {
      in = s.getInputStream();
      out = s.getOutputStream();
    }

    void write(String line) throws IOException {
      out.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
      out.flush();
    }

    /**
     * Reads bytes up to LF, asserts that each line ends in CR, and repeats while the fourth char
     * is '-'; for "250-SIZE\r\n250 OK\r\n" it returns 250.
     */
    int reply() throws IOException {
      for (;;) {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) != '\n' && c != -1) line.append((char) c);
        assertTrue(line.toString().endsWith("\r"), "not CRLF: " + line);
        // A line shorter than five chars, such as "221\r", is taken as the last line.
        if (line.length() < 5 || line.charAt(3) != '-') return Integer.parseInt(line.substring(0, 3));
      }
    }

    int command(String line) throws IOException {
      write(line);
      return reply();
    }
  }
}
