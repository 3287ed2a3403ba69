/*
 * Stand-in for Oracle application server's class preprocessing hook (oracle.dms.classes.ClassPreprocessor):
 * the server passes the bytes of each class (a range of an array) before defining it, and
 * destroys the preprocessor at shutdown. Only the members the project implements.
 */
package oracle.dms.classes;

import java.security.ProtectionDomain;

public interface ClassPreprocessor {

	byte[] processClass(String className, byte[] bytes, int offset, int length);

	byte[] processClass(String className, byte[] bytes, int offset, int length, ProtectionDomain protectionDomain);

	void destroy();
}
