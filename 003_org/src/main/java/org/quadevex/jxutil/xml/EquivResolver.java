package org.quadevex.jxutil.xml;

import java.net.MalformedURLException;
import java.net.URL;

import org.quadevex.jxutil.net.URLEquiv;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * EntityResolver that does not actually lookup anything
 * but assigned local URLs to the system id URLs.
 * <p>
 * Implemented to do one thing and do it well: decipher system ids.
 */
public final class EquivResolver implements EntityResolver
{
  /**
   * Shared instance backed by the system URLEquiv, so mappings added there later still apply to
   * it.
   */
  static final EquivResolver instance = new EquivResolver();

  /**
   * Get an instance based on the system URLEquiv.
   */
  public static EquivResolver getSystemInstance() {
    return instance;
  }

  /**
   * Maps system id URLs to their local equivalents.
   */
  final URLEquiv equiv;

  /**
   * Construct on a private/specific URLEquiv.
   */
  public EquivResolver(URLEquiv equiv) {
    this.equiv = equiv;
  }

  /**
   * Construct against the system URLEquiv.
   */
  public EquivResolver() {
    this(URLEquiv.getSystemInstance());
  }

  public InputSource resolveEntity(String publicID, String systemID) {
    try {
      // Only system ids that parse as URLs are mapped.
      final URL equivURL = equiv.get(new URL(systemID));
      return new InputSource(equivURL.toString());
    }
    catch (MalformedURLException x) {
      // Returning null leaves the parser to resolve the system id by its default means.
      return null;
    }
  }
}
