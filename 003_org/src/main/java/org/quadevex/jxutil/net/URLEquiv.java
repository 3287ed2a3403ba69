package org.quadevex.jxutil.net;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeSet;

/**
 * Utility to determine if two or more URLs are equivalent, that is,
 * if they denote the same resource.
 */
public final class URLEquiv
   implements Comparator {
   /**
    * Creates a new <code>URLEquiv</code> instance.
    */
   public URLEquiv() {
   }

   /**
    * Returns the system instance.
    * @return the system instance.
    */
   public static URLEquiv getSystemInstance() {
      return sysInstance;
   }

   /**
    * Adds a couple of equivalent URLs.
    * @param u1 first URL, in String form.
    * @param u2 second URL.
    */
   public void add(String u1, URL u2) {
      try {
         this.add(new URL [] {new URL(u1), u2});
      } catch (MalformedURLException e) {
         throw new InternalError(e.toString());
      }
   }

   /**
    * Adds a couple of equivalent URLs.
    * @param u1 first URL.
    * @param u2 second URL.
    */
   public void add(URL u1, URL u2) {
      this.add(new URL [] {u1, u2});
   }

   /**
    * Adds a set of equivalent URLs.
    * @param u URLs to consolidate.
    */
   public synchronized void add(URL u [ ]) {
      /* Find existing groups */
      ArrayList matches = new ArrayList();
      for (int i = 0; i < u.length; i++) {
         TreeSet existing = this.findGroup(u [i]);
         if (null != existing && !matches.contains(existing))
            matches.add(existing);
      }
      /* Perform operations according to size */
      TreeSet tocons;
      switch (matches.size()) {
         case 0 :
            tocons = new TreeSet(this);
            this.equivGroups.add(tocons);
            break;
         case 1 :
            tocons = (TreeSet)matches.get(0);
            break;
         default :
            throw new InternalError("nyimplemented");
      }
      /* Populate the consolidated set */
      for (int i = 0; i < u.length; i++) {
         tocons.add(u [i]);
      }
   }

   /**
    * Finds a group of URLs containing a URL that is a prefix of
    * this URL.
    * @param u1 URL to get.
    * @return a set of URLs associated with <code>u1</code>, or <code>null</code>
    * if doesn't exists any.
    */
   TreeSet findGroup(URL u1) {
      String u1s = u1.toString();
      Iterator ius = this.equivGroups.iterator();
      while (ius.hasNext()) {
         TreeSet existing = (TreeSet)ius.next();
         Iterator iu = existing.iterator();
         while (iu.hasNext()) {
            String u1p = iu.next().toString();
            if (u1s.startsWith(u1p))
               return existing;
         }
      }
      return null;
   }

   /**
    * Returns the equivalent preferred URL.
    * @param u1 URL to get.
    * @return the equivalent preferred URL, or the same URL if doesn't exists any.
    */
   public URL get(URL u1) {
      try {
         String u1s = u1.toString();
         for (Iterator ius = this.equivGroups.iterator();
            ius.hasNext();) {
            TreeSet existing = (TreeSet)ius.next();
            Iterator iu = existing.iterator();
            while (iu.hasNext()) {
               String u1p = iu.next().toString();
               if (u1s.startsWith(u1p)) {
                  String rest = u1s.substring(u1p.length());
                  if (rest.length() > 0) {
                     return new URL(existing.first().toString() + rest);
                  } else {
                     return (URL)existing.first();
                  }
               }
            }
         }
      } catch (MalformedURLException e) {
         e.printStackTrace();
      }
      return u1;
   }

   /**
    * Implements a simple comparation according the URL itself,
    * giving less weigth both to <code>file</code> and <code>jar</code>
    * protocols.
    * @param o1 first URL to compare.
    * @param o2 second URL to compare.
    * @return negative if <code>o1&lt;o2</code>, 0 if they are the
    * same, or positive if <code>o1&gt;o2</code>.
    */
   public int compare(Object o1, Object o2) {
      String u1 = o1.toString();
      String u2 = o2.toString();
      if (u1.equals(u2))
         return 0;
      if (u1.startsWith("file")) {
         if (u2.startsWith("file")) {
            return u1.compareTo(u2);
         } else {
            return -1;
         }
      } else if (u2.startsWith("file")) {
         return 1;
      }
      if (u1.startsWith("jar")) {
         if (u2.startsWith("jar")) {
            return u1.compareTo(u2);
         } else {
            return -1;
         }
      } else if (u2.startsWith("jar")) {
         return 1;
      }
      return u1.compareTo(u2);
   }

   /**
    * Default instance for general use.
    */
   private static final URLEquiv sysInstance = new URLEquiv();

   /**
    * Groups of equivalent URLs.
    */
   private ArrayList equivGroups = new ArrayList();
}
