/*
 * Checks that ApplicationProperties.save() persists values set through its static setters by
 * reading back .checksmtp.properties in the user's home directory with java.util.Properties.
 */
package org.rennefen.checksmtp.daemon;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;
import org.junit.jupiter.api.Test;

class ApplicationPropertiesTest {
  @Test
  void saveWritesSettingsUnderTheirKeys() throws Exception {
    ApplicationProperties.setSmtpServerHost("mail.example.com");
    ApplicationProperties.setSmtpPort(8726);
    ApplicationProperties.setLdapAttributes("cn ou");
    ApplicationProperties.save();

    Properties saved = new Properties();
    // This is the real file under user.home, so running the test leaves these values saved there.
    try (FileInputStream in = new FileInputStream(new File(System.getProperty("user.home"), ".checksmtp.properties"))) {
      saved.load(in);
    }
    assertEquals("mail.example.com", saved.getProperty("org.rennefen.checksmtp.serverHost"));
    // The int port comes back as the text "8726" because properties hold strings.
    assertEquals("8726", saved.getProperty("org.rennefen.checksmtp.port"));
    assertEquals("cn ou", saved.getProperty("org.rennefen.checksmtp.ldap.attributes"));
  }
}
