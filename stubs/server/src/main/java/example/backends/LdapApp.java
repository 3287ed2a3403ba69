/*
 * Stand-in for an application that searches a directory (the host of the LDAP backend tracers): it starts an
 * UnboundID in-memory directory server on a loopback port with a few people under ou=people,dc=example,dc=com and,
 * for each line of standard input (a uid), searches for that person through JNDI (find), until the input ends.
 */
package example.backends;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class LdapApp {

	public static void main(String[] args) throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
		config.setSchema(null);
		InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
		server.add("dn: dc=example,dc=com", "objectClass: top", "objectClass: domain", "dc: example");
		server.add("dn: ou=people,dc=example,dc=com", "objectClass: top", "objectClass: organizationalUnit", "ou: people");
		for (String uid : new String[] { "alice", "bob" }) {
			server.add("dn: uid=" + uid + ",ou=people,dc=example,dc=com", "objectClass: top", "objectClass: person",
					"objectClass: inetOrgPerson", "uid: " + uid, "cn: " + uid, "sn: " + uid);
		}
		server.startListening();
		String url = "ldap://127.0.0.1:" + server.getListenPort() + "/dc=example,dc=com";
		System.out.println("directory " + url);

		Hashtable<String, String> environment = new Hashtable<String, String>();
		environment.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		environment.put(Context.PROVIDER_URL, url);
		DirContext context = new InitialDirContext(environment);
		SearchControls controls = new SearchControls();
		controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
		BufferedReader uids = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = uids.readLine()) != null;) {
			if (line.trim().isEmpty()) {
				continue;
			}
			System.out.println(line.trim() + ": " + find(context, line.trim(), controls));
		}
		context.close();
		server.shutDown(true);
		System.exit(0);
	}

	/**
	 * @return the number of people with the uid
	 */
	static int find(DirContext context, String uid, SearchControls controls) throws NamingException {
		int found = 0;
		NamingEnumeration<SearchResult> results = context.search("ou=people", "(uid=" + uid + ")", controls);
		while (results.hasMore()) {
			results.next();
			found++;
		}
		return found;
	}
}
