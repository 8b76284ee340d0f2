/*
 * Holds the program's settings in one static Properties table, which is filled once, when the
 * class is first used, from .checksmtp.properties in the user's home directory. Each getter reads
 * one key and falls back to a built-in default when the key is absent; for the two boolean flags
 * that default is false. Setters change only the in-memory table, and save() writes the whole
 * table back to the same file. A missing or unreadable file only prints a message, so the table
 * stays empty and every getter returns its default.
 */
package org.rennefen.checksmtp.daemon;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class ApplicationProperties {

  // SMPT設定

  // リレーするサーバ
  private static final String SMTP_SERVER_HOST = "org.rennefen.checksmtp.serverHost";
  // リレーするサーバのTCPポート番号
  private static final String SMTP_SERVER_PORT = "org.rennefen.checksmtp.serverPort";

  // 本ソフトが起動するポート番号(メーラからSMTPリクエストが来る)
  private static final String SMTP_PORT = "org.rennefen.checksmtp.port";

  // LDAP設定

  // LDAPサービスが動いているサーバ。"ldap://mail.example.com:389"のような形式
  private static final String LDAP_PROVIDER_URL = "org.rennefen.checksmtp.ldap.providerUrl";

  // 検索する範囲Root
  private static final String LDAP_ROOT = "org.rennefen.checksmtp.ldap.root";

  // 横取りするアトリビュート名(JAVA Stringの処理や表示のため、文字コードを読みやすい範囲に限定して下さい)
  private static final String LDAP_ATTRIBUTES = "org.rennefen.checksmtp.ldap.attributes";

  // 横取りするアトリビュートがSJISの場合trueにする
  private static final String LDAP_IS_SJIS = "org.rennefen.checksmtp.ldap.isSjis";

  /**
   * This is only the file name; the static block turns it into a path under the user's home
   * directory.
   */
  private static final String PROPERTIES_FILENAME = ".checksmtp.properties";
 	private static final String PREFIX                   = "org.rennefen.checksmtp";
	// LDAPを使うならtrue.
	private static	final String USE_LDAP			= PREFIX + ".ldap";

  /**
   * Shared state that every getter reads and every setter writes; nothing is written to disk until
   * save() is called.
   */
  private static Properties applicationProperties = new Properties();
  /**
   * Starts as the bare file name and is replaced by the full home-directory path before the file
   * is opened, so save() targets that path even when loading failed.
   */
  private static String fileName = PROPERTIES_FILENAME;

  static {
    // load application properties
    try {
      fileName = System.getProperty("user.home") +
                 File.separator +
                 PROPERTIES_FILENAME;
      FileInputStream is = new FileInputStream(fileName);
      applicationProperties.load(is);
      is.close();
    } catch (IOException e) {
      System.err.println("No checksmtp.properties in " + fileName);
      
	}
  }

	private ApplicationProperties() {
  }

  /**
   * Overwrites the file with the current table. Any I/O failure is printed and swallowed, so
   * callers cannot tell whether the write succeeded.
   */
  public static void save() {
    try {
      FileOutputStream fos = new FileOutputStream(fileName);
      applicationProperties.store(fos, "Appliction Properties");
      fos.close();
    } catch ( IOException e ) {
      System.err.println(fileName + "was occrred save error.");
      e.printStackTrace();
    }
  }

  public static String getSmtpServerHost() {

    return applicationProperties.getProperty(SMTP_SERVER_HOST, "mail");
  }
  public static void setSmtpServerHost( String value) {
    applicationProperties.setProperty(SMTP_SERVER_HOST, value);
  }
  /**
   * An absent key gives 25; a stored value that is not a decimal integer throws
   * NumberFormatException here.
   */
  public static int getSmtpServerPort() {
    return Integer.parseInt(applicationProperties.getProperty(SMTP_SERVER_PORT, "25"));
  }
  public static void setSmtpServerPort( int port) {
    applicationProperties.setProperty(SMTP_SERVER_PORT, Integer.toString(port));
  }

  /**
   * Local port that the mail client connects to, 8725 by default; like the relay port, it must
   * parse as an int.
   */
  public static int getSmtpPort() {
    return Integer.parseInt(applicationProperties.getProperty(SMTP_PORT, "8725"));
  }
  public static void setSmtpPort( int port) {
    applicationProperties.setProperty(SMTP_PORT, Integer.toString(port));
  }

  public static String getLdapProviderURL() {
    return applicationProperties.getProperty(LDAP_PROVIDER_URL, "ldap://localhost:389");
  }
  public static void setLdapProviderURL(String value) {
    applicationProperties.setProperty(LDAP_PROVIDER_URL, value);
  }

  public static String getLdapRoot() {
    return applicationProperties.getProperty(LDAP_ROOT, "C=JP");
  }
  public static void setLdapRoot(String value) {
    applicationProperties.setProperty(LDAP_ROOT, value);
  }
  /**
   * No default is passed, so an absent key hands null to Boolean.parseBoolean, which returns
   * false; any value other than "true", ignoring case, also gives false.
   */
  public static boolean getLdapIsSjis() {
    return Boolean.parseBoolean( applicationProperties.getProperty(LDAP_IS_SJIS));
  }
  public static void setLdapIsSjis(boolean value) {
    applicationProperties.setProperty(LDAP_IS_SJIS, Boolean.toString(value));
  }
  /**
   * Master switch that LDAPSearch checks before any directory work; it is false unless the key is
   * set to true.
   */
  public static boolean getLdap() {
    return Boolean.parseBoolean(applicationProperties.getProperty(USE_LDAP));
  }
  public static void setLdap(boolean value) {
    applicationProperties.setProperty(USE_LDAP, Boolean.toString(value));
  }
  /**
   * Returned as one string that LDAPSearch splits on spaces and tabs into attribute names, so "cn
   * ou" yields two names.
   */
  public static String getLdapAttributes() {
    return applicationProperties.getProperty(LDAP_ATTRIBUTES, "cn");
  }
  public static void setLdapAttributes(String value) {
    applicationProperties.setProperty(LDAP_ATTRIBUTES, value);
  }


}
