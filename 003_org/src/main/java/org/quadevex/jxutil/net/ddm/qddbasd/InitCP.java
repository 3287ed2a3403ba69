/*
 * Fills a caller-supplied map that links integer code points to the Class objects of the message
 * and parameter types in this package, so a caller can look up a type by its numeric code. init
 * puts one entry for each of the 45 cached fields. Each class is loaded by name on first need
 * through loadClass and cached in a static field, so later init calls, even with a different map,
 * store the same Class objects without loading them again. A missing class surfaces as
 * NoClassDefFoundError, not as a checked exception.
 */
package org.quadevex.jxutil.net.ddm.qddbasd;

import java.util.Map;

/**
* Initialization of code point - class pairs.
*/
public final class InitCP
{
   /**
    * Lazily filled cache of loaded Class objects, one for each code point registered in init; null
    * means the class has not been loaded yet, and a field stays null until an init call reaches
    * its line.
    */
   static Class excsatClass;
   static Class accsecClass;
   static Class secchkClass;
   static Class prdidClass;
   static Class vrsnamClass;
   static Class srvclsnmClass;
   static Class svrcodClass;
   static Class synerrcdClass;
   static Class textClass;
   static Class srvdgnClass;
   static Class srvrlslvClass;
   static Class spvnamClass;
   static Class extnamClass;
   static Class srvnamClass;
   static Class secmgrnmClass;
   static Class pkgdftccClass;
   static Class ccsidsbcClass;
   static Class ccsiddbcClass;
   static Class ccsidmbcClass;
   static Class usridClass;
   static Class passwordClass;
   static Class secmecClass;
   static Class secchkcdClass;
   static Class sectknClass;
   static Class newPasswordClass;
   static Class secchkrmClass;
   static Class syntaxrmClass;
   static Class cmdnsprmClass;
   static Class prmnsprmClass;
   static Class agentClass;
   static Class mgrlvllsClass;
   static Class cmnmgrClass;
   static Class dssfmtClass;
   static Class objdssClass;
   static Class rpydssClass;
   static Class rpymsgClass;
   static Class rqsdssClass;
   static Class secmgrClass;
   static Class excsatrdClass;
   static Class mgrnamClass;
   static Class managerClass;
   static Class cmntcpipClass;
   static Class fdodtaClass;
   static Class accsecrdClass;
   static Class ccsidmgrClass;

   
   /**
    * The map is raw and mutable, and entries are added in place without clearing it first, so any
    * entries already under other keys survive. Entries for equal keys are replaced, since Map.put
    * keeps only the last value for a key.
    */
   public static void init(Map cp)
   {
      // Each line follows one pattern: when the cache field is null, the assignment inside the
      // conditional loads the class, stores it in the field and yields it as the value. For
      // example, the first call loads EXCSAT, caches it and puts it under 4161, and a second call
      // puts that same cached Class under 4161 without calling loadClass. Keys are boxed Integers,
      // so a lookup with any Integer of equal value finds the entry.
      cp.put(new Integer(4161), (excsatClass == null) ? excsatClass = loadClass("org.quadevex.jxutil.net.ddm.qddbasd.EXCSAT") : excsatClass);
      cp.put(new Integer(4205), (accsecClass == null) ? accsecClass = loadClass("org.quadevex.jxutil.net.ddm.qddbasd.ACCSEC") : accsecClass);
      cp.put(new Integer(4206), (secchkClass == null) ? secchkClass = loadClass("org.quadevex.jxutil.net.ddm.qddbasd.SECCHK") : secchkClass);

      cp.put(new Integer(4398), (prdidClass == null) ? prdidClass = loadClass("org.quadevex.jxutil.net.ddm.qddbasd.PRDID") : prdidClass);
      cp.put(new Integer(4420), (vrsnamClass == null) ? vrsnamClass = loadClass("org.quadevex.jxutil.net.ddm.qddbasd.VRSNAM") : vrsnamClass);
      cp.put(new Integer(4423), (srvclsnmClass == null) ? srvclsnmClass = loadClass("org.quadevex.jxutil.net.ddm.qddbasd.SRVCLSNM") : srvclsnmClass);
      cp.put(new Integer(4425), (svrcodClass == null) ? svrcodClass = loadClass("org.quadevex.jxutil.net.ddm.qddbasd.SVRCOD") : svrcodClass);
      cp.put(new Integer(4426), (synerrcdClass == null) ? synerrcdClass = loadClass("org.quadevex.jxutil.net.ddm.qddbasd.SYNERRCD") : synerrcdClass);
      cp.put(new Integer(4427), (textClass == null) ? textClass = loadClass("org.quadevex.jxutil.net.ddm.qddbasd.TEXT") : textClass);
      cp.put(new Integer(4435), (srvdgnClass == null) ? srvdgnClass = loadClass("org.quadevex.jxutil.net.ddm.qddbasd.SRVDGN") : srvdgnClass);
      cp.put(new Integer(4442), (srvrlslvClass == null) ? srvrlslvClass = loadClass("org.quadevex.jxutil.net.ddm.qddbasd.SRVRLSLV") : srvrlslvClass);
      cp.put(new Integer(4445), (spvnamClass == null) ? spvnamClass = loadClass("org.quadevex.jxutil.net.ddm.qddbasd.SPVNAM") : spvnamClass);
      cp.put(new Integer(4446), (extnamClass == null) ? extnamClass = loadClass("org.quadevex.jxutil.net.ddm.qddbasd.EXTNAM") : extnamClass);
      cp.put(new Integer(4461), (srvnamClass == null) ? srvnamClass = loadClass("org.quadevex.jxutil.net.ddm.qddbasd.SRVNAM") : srvnamClass);
      cp.put(new Integer(4502), (secmgrnmClass == null) ? secmgrnmClass = loadClass("org.quadevex.jxutil.net.ddm.qddbasd.SECMGRNM") : secmgrnmClass);
      cp.put(new Integer(4506), (pkgdftccClass == null) ? pkgdftccClass = loadClass("org.quadevex.jxutil.net.ddm.qddbasd.PKGDFTCC") : pkgdftccClass);
      cp.put(new Integer(4508), (ccsidsbcClass == null) ? ccsidsbcClass = loadClass("org.quadevex.jxutil.net.ddm.qddbasd.CCSIDSBC") : ccsidsbcClass);
      cp.put(new Integer(4509), (ccsiddbcClass == null) ? ccsiddbcClass = loadClass("org.quadevex.jxutil.net.ddm.qddbasd.CCSIDDBC") : ccsiddbcClass);
      cp.put(new Integer(4510), (ccsidmbcClass == null) ? ccsidmbcClass = loadClass("org.quadevex.jxutil.net.ddm.qddbasd.CCSIDMBC") : ccsidmbcClass);
      cp.put(new Integer(4512), (usridClass == null) ? usridClass = loadClass("org.quadevex.jxutil.net.ddm.qddbasd.USRID") : usridClass);
      cp.put(new Integer(4513), (passwordClass == null) ? passwordClass = loadClass("org.quadevex.jxutil.net.ddm.qddbasd.PASSWORD") : passwordClass);
      cp.put(new Integer(4514), (secmecClass == null) ? secmecClass = loadClass("org.quadevex.jxutil.net.ddm.qddbasd.SECMEC") : secmecClass);
      cp.put(new Integer(4516), (secchkcdClass == null) ? secchkcdClass = loadClass("org.quadevex.jxutil.net.ddm.qddbasd.SECCHKCD") : secchkcdClass);
      cp.put(new Integer(4572), (sectknClass == null) ? sectknClass = loadClass("org.quadevex.jxutil.net.ddm.qddbasd.SECTKN") : sectknClass);
      cp.put(new Integer(4574), (newPasswordClass == null) ? newPasswordClass = loadClass("org.quadevex.jxutil.net.ddm.qddbasd.NEWPASSWORD") : newPasswordClass);
      cp.put(new Integer(4633), (secchkrmClass == null) ? secchkrmClass = loadClass("org.quadevex.jxutil.net.ddm.qddbasd.SECCHKRM") : secchkrmClass);
      cp.put(new Integer(4684), (syntaxrmClass == null) ? syntaxrmClass = loadClass("org.quadevex.jxutil.net.ddm.qddbasd.SYNTAXRM") : syntaxrmClass);
      cp.put(new Integer(4688), (cmdnsprmClass == null) ? cmdnsprmClass = loadClass("org.quadevex.jxutil.net.ddm.qddbasd.CMDNSPRM") : cmdnsprmClass);
      cp.put(new Integer(4689), (prmnsprmClass == null) ? prmnsprmClass = loadClass("org.quadevex.jxutil.net.ddm.qddbasd.PRMNSPRM") : prmnsprmClass);

      // This block uses keys from 5123 upward, while the entries above stay in the 4161 to 4689
      // range; every key in init is distinct, so no entry overwrites another.
      cp.put(new Integer(5123), (agentClass == null) ? agentClass = loadClass("org.quadevex.jxutil.net.ddm.qddbasd.AGENT") : agentClass);
      cp.put(new Integer(5124), (mgrlvllsClass == null) ? mgrlvllsClass = loadClass("org.quadevex.jxutil.net.ddm.qddbasd.MGRLVLLS") : mgrlvllsClass);
      cp.put(new Integer(5128), (cmnmgrClass == null) ? cmnmgrClass = loadClass("org.quadevex.jxutil.net.ddm.qddbasd.CMNMGR") : cmnmgrClass);
      cp.put(new Integer(5133), (dssfmtClass == null) ? dssfmtClass = loadClass("org.quadevex.jxutil.net.ddm.qddbasd.DSSFMT") : dssfmtClass);
      cp.put(new Integer(5161), (objdssClass == null) ? objdssClass = loadClass("org.quadevex.jxutil.net.ddm.qddbasd.OBJDSS") : objdssClass);
      cp.put(new Integer(5174), (rpydssClass == null) ? rpydssClass = loadClass("org.quadevex.jxutil.net.ddm.qddbasd.RPYDSS") : rpydssClass);
      cp.put(new Integer(5175), (rpymsgClass == null) ? rpymsgClass = loadClass("org.quadevex.jxutil.net.ddm.qddbasd.RPYMSG") : rpymsgClass);
      cp.put(new Integer(5177), (rqsdssClass == null) ? rqsdssClass = loadClass("org.quadevex.jxutil.net.ddm.qddbasd.RQSDSS") : rqsdssClass);
      cp.put(new Integer(5184), (secmgrClass == null) ? secmgrClass = loadClass("org.quadevex.jxutil.net.ddm.qddbasd.SECMGR") : secmgrClass);
      cp.put(new Integer(5187), (excsatrdClass == null) ? excsatrdClass = loadClass("org.quadevex.jxutil.net.ddm.qddbasd.EXCSATRD") : excsatrdClass);
      // This key, 4434, falls inside the lower range although it sits among the higher keys;
      // lookups go by key value, so where the line sits has no effect on the result.
      cp.put(new Integer(4434), (mgrnamClass == null) ? mgrnamClass = loadClass("org.quadevex.jxutil.net.ddm.qddbasd.MGRNAM") : mgrnamClass);
      // 5206 equals 0x1456, the CP constant declared in MANAGER, so a lookup with MANAGER.CP finds
      // this entry. The stored Class is the abstract MANAGER type itself.
      cp.put(new Integer(5206), (managerClass == null) ? managerClass = loadClass("org.quadevex.jxutil.net.ddm.qddbasd.MANAGER") : managerClass);
      cp.put(new Integer(5236), (cmntcpipClass == null) ? cmntcpipClass = loadClass("org.quadevex.jxutil.net.ddm.qddbasd.CMNTCPIP") : cmntcpipClass);
      cp.put(new Integer(5242), (fdodtaClass == null) ? fdodtaClass = loadClass("org.quadevex.jxutil.net.ddm.qddbasd.FDODTA") : fdodtaClass);
      cp.put(new Integer(5292), (accsecrdClass == null) ? accsecrdClass = loadClass("org.quadevex.jxutil.net.ddm.qddbasd.ACCSECRD") : accsecrdClass);
      cp.put(new Integer(5324), (ccsidmgrClass == null) ? ccsidmgrClass = loadClass("org.quadevex.jxutil.net.ddm.qddbasd.CCSIDMGR") : ccsidmgrClass);
   }
   
   /**
    * Class.forName resolves the name with the loader of this class and runs the static
    * initializers of the loaded class on first load.
    */
   static Class loadClass(String cls)
   {
      try  {
            return Class.forName(cls);
      }
      catch (ClassNotFoundException e)  {
            // Wrapping the checked ClassNotFoundException in an Error lets init avoid declaring
            // it. If this is thrown part way through init, the entries already put stay in the map
            // and their fields stay cached, while the failing field and all later ones stay null,
            // so a later init call tries to load them again.
            throw new NoClassDefFoundError(e.getMessage());
      }
   }
}
