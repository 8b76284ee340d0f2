/*
 * Runs an UnboundID in-memory LDAP directory loaded from stubs/example.ldif and checks lookups
 * against it. startDirectory also points ApplicationProperties at the server, and SMTPclientTest
 * reuses it with a free port. searchRules changes the shared static settings step by step and puts
 * the SJIS and LDAP flags back at the end, so later searches are unaffected.
 */
package org.rennefen.checksmtp.daemon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LDAPSearchTest {
  static InMemoryDirectoryServer directory;

  // stubs/example.ldif を読み込んだディレクトリを起動し、設定をそこへ向ける
  static InMemoryDirectoryServer startDirectory(int port) throws Exception {
    InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
    config.setListenerConfigs(
        InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), port, null));
    InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
    // The true argument clears any existing entries before the LDIF is loaded.
    server.importFromLDIF(true, "stubs/example.ldif");
    server.startListening();
    // getListenPort gives the port actually bound, so callers may pass 0 to get a free one.
    ApplicationProperties.setLdapProviderURL("ldap://localhost:" + server.getListenPort());
    ApplicationProperties.setLdapRoot("dc=example,dc=com");
    return server;
  }

  @BeforeAll
  static void start() throws Exception {
    // The port is fixed at 1396 because searchRules switches the URL back to this exact port by
    // hand.
    directory = startDirectory(1396);
  }

  @AfterAll
  static void stop() {
    directory.shutDown(true);
  }

  @Test
  void toolListsEntriesThenEnd() throws Exception {
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true));
    try {
      // Class.forName("LDAPSearch") loads a class of that name from the unnamed package, not this
      // package's LDAPSearch, and calls its main with no arguments.
      Class.forName("LDAPSearch").getMethod("main", String[].class).invoke(null, (Object) new String[0]);
    } finally {
      System.setOut(out);
    }
    String text = printed.toString();
    assertTrue(text.contains("taro@example.com") && text.contains("hanako@example.com"), text);
    // The output must finish with END and a line separator, so nothing may be printed after it.
    assertTrue(text.endsWith("END" + System.lineSeparator()), text);
  }

  @Test
  void searchRules() throws Exception {
    ApplicationProperties.setLdap(true);
    ApplicationProperties.setLdapAttributes("cn title ou");
    // ディレクトリに届かなければ属性なし
    ApplicationProperties.setLdapProviderURL("ldap://localhost:1");
    assertEquals("", LDAPSearch.search("taro@example.com"));
    ApplicationProperties.setLdapProviderURL("ldap://localhost:1396");
    // With cn, title and ou requested, the expected value has two spaces between name and unit,
    // where title sits.
    assertEquals("Taro Yamada  Sales", LDAPSearch.search("taro@example.com"));
    assertEquals("", LDAPSearch.search("nobody@example.com"));

    // SJISのバイト列のまま入った値を読み直す
    directory.add("dn: uid=jiro,dc=example,dc=com", "objectClass: inetOrgPerson", "sn: Yamada",
        "cn: " + new String("山田次郎".getBytes("SJIS"), StandardCharsets.ISO_8859_1), "mail: jiro@example.com");
    // The cn was stored as one ISO-8859-1 char per SJIS byte; with the SJIS flag on, search is
    // expected to turn it back into 山田次郎.
    ApplicationProperties.setLdapIsSjis(true);
    ApplicationProperties.setLdapAttributes("cn");
    assertEquals("山田次郎", LDAPSearch.search("jiro@example.com"));
    ApplicationProperties.setLdapIsSjis(false);

    ApplicationProperties.setLdap(false);
    assertEquals("", LDAPSearch.search("taro@example.com"));
  }
}
