/*
 * Standalone probe that connects without credentials to an LDAP server on localhost port 1396. It
 * searches everything under dc=example,dc=com for entries with any cn value, prints each result,
 * and then prints END.
 */
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class LDAPSearch {

  public static void main(String[] args) throws Exception{

    Properties	env = new Properties();
    env.setProperty(Context.INITIAL_CONTEXT_FACTORY,"com.sun.jndi.ldap.LdapCtxFactory");
    env.put(Context.PROVIDER_URL, "ldap://localhost:1396");
	
    InitialDirContext	ctx = new InitialDirContext(env); 
     
    SearchControls	ctrl = new SearchControls();
    // Subtree scope makes the search go through all levels below the base entry, not only its
    // direct children.
    ctrl.setSearchScope(SearchControls.SUBTREE_SCOPE);
    
    NamingEnumeration enumeration = ctx.search("dc=example,dc=com", "cn=*", ctrl);
    while (enumeration.hasMore()) {
      SearchResult sr = (SearchResult) enumeration.next();      
      System.out.println(sr);
    }

    System.out.println("END");
  }
}
