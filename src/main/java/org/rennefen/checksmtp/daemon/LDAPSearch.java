/*
 * Looks up a mail address in the configured LDAP directory and returns the configured attributes
 * of the matching entries as one string. It returns an empty string when LDAP is switched off, the
 * context cannot be created, or the search fails. One directory context is kept in static state
 * and is rebuilt whenever it is missing or the provider URL setting has changed since it was
 * opened.
 */
package org.rennefen.checksmtp.daemon;

import java.io.UnsupportedEncodingException;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class LDAPSearch {

	private LDAPSearch() {
	}
	
	/**
	 * Shared by all threads; it is created or replaced only while search() holds the class lock.
	 */
	private static InitialDirContext	ctx = null;
	private static String	lastProviderUrl = null;
	
	private static void init() {
		
		if (!ApplicationProperties.getLdap()) {
			return;
		}
	
		lastProviderUrl = ApplicationProperties.getLdapProviderURL();
		
		Properties	env = new Properties();
		env.setProperty(Context.INITIAL_CONTEXT_FACTORY,"com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, lastProviderUrl);
		
		try {
			ctx = new InitialDirContext(env);
		} catch (NamingException e) {
			System.err.println("LDAPSearch init error.");
			e.printStackTrace();
		}
	}
	
	//メールアドレスでLDAPを検索し、指定アトリビュートの値を空白区切りで返す
	public static String search(String mail) {
	
		String ans = "";
		if (!ApplicationProperties.getLdap()) {
			return ans;
		}
		
		synchronized (LDAPSearch.class) {

			// The ctx == null test comes first, so lastProviderUrl is only compared once a context
			// exists, and by then it has been set.
			if (ctx == null || !lastProviderUrl.equals(ApplicationProperties.getLdapProviderURL())) {
				LDAPSearch.init();
			}
			// init() may have failed and left ctx null; in that case the search is skipped rather
			// than attempted.
			if (ctx == null) return ans;
		
		}
		
		Pattern pattern = Pattern.compile("[ \t]+");
		String[] attrNames = pattern.split(ApplicationProperties.getLdapAttributes());
		
		System.err.println("LDAP Serarch= " + mail + " " + attrNames[0]);
		
		SearchControls	ctrl = new SearchControls();
		ctrl.setSearchScope(SearchControls.SUBTREE_SCOPE);
		// The time limit is in milliseconds, so 5 s, and at most three entries are returned; going
		// over the count limit raises a NamingException while iterating, which is caught below
		// with the text built so far.
		ctrl.setTimeLimit( 5000 );
		ctrl.setCountLimit(3);
		ctrl.setReturningAttributes(attrNames);
		try {
			// The address is passed as filter argument {0} rather than pasted into the filter
			// text, so JNDI escapes any filter special characters in it.
			NamingEnumeration enumeration = ctx.search(ApplicationProperties.getLdapRoot(), "(mail={0})", new Object[] { mail }, ctrl);
			while (enumeration.hasMore()) {
				SearchResult sr = (SearchResult)enumeration.next();
				
				// Values within one entry are joined by single spaces in attribute order, and a
				// missing attribute adds an empty field: attributes "cn ou" with cn=Taro and no ou
				// give "Taro ". Only the first value of a multi-valued attribute is taken, and a
				// further entry's text is appended with no separator.
				for (int i = 0; i < attrNames.length; i++) {
					Attribute attr = sr.getAttributes().get(attrNames[i]);
					String	str;
					if (attr == null) {
						str = "";
					} else {
						str = (String)attr.get();
					}
					if (str == null) str = "";
					if (ApplicationProperties.getLdapIsSjis()){
						// Turns the chars back into their raw bytes through ISO-8859-1 and decodes
						// those bytes as Shift_JIS.
						str = new String(str.getBytes("ISO-8859-1"), "SJIS");
					}

					if (i != 0) ans += " ";
					ans += str;
				}
				System.err.println("ANS=" + ans);
				
			}
			
			enumeration.close();
		} catch (NamingException e) {
			System.err.println("LDAP Search Error.");
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			System.err.println("LDAP SJIS Error.");
			e.printStackTrace();
		}
		return ans;
	}
	
}
