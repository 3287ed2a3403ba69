/*
 * Fills a caller-supplied map that links numeric CP values, as Integer keys, to the classes of
 * this package that handle them, so a reader can pick the class for a value it meets. init makes
 * one put per class. Each class is resolved through classForName only when its static field is
 * still null, and is then kept in that field, so later calls reuse the same Class objects. Most
 * keys are literals, while six come from the CP constants of TYPDEFNAM, SCALAR, TYPDEFOVR, TITLE,
 * NAMSYMDR and NAMDR. Class.forName initializes what it loads, so running init also runs those
 * classes' static initializers.
 */
package org.quadevex.jxutil.net.ddm.qddprmd;

import java.util.Map;

public final class InitCP
{
    /**
     * These fields form a lazy cache, one field per map entry, and a null field means init has not
     * yet resolved that class. They are package-visible, so other classes in this package can read
     * them once init has run.
     */
    static Class binClass;
    static Class bitdrClass;
    static Class bitstrdrClass;
    static Class booleanClass;
    static Class chrdrClass;
    static Class chrstrdrClass;
    static Class codpntClass;
    static Class collectionClass;
    static Class commandClass;
    static Class fdodscClass;
    static Class helpClass;
    static Class hexdrClass;
    static Class hexstrdrClass;
    static Class nameClass;
    static Class numberClass;
    static Class objectClass;
    static Class typdefnamClass;
    static Class scalarClass;
    static Class typdefovrClass;
    static Class stringClass;
    static Class dataClass;
    static Class bindrClass;
    static Class bytstrdrClass;
    static Class titleClass;
    static Class namsymdrClass;
    static Class codpntdrClass;
    static Class namdrClass;
    static Class fieldClass;

    /**
     * Keys are boxed Integer objects even where the source value is a short CP, so lookups must
     * also use Integer, because a Short key of equal value is not equal to an Integer key. Entries
     * already in the map under the same keys are replaced. A second call to init only repeats the
     * puts, since every cache field is filled after the first call completes.
     */
    public static void init(Map map)
    {
        map.put(new Integer(3), binClass == null ? (binClass = classForName("org.quadevex.jxutil.net.ddm.qddprmd.BIN")) : binClass);
        map.put(new Integer(4), bitdrClass == null ? (bitdrClass = classForName("org.quadevex.jxutil.net.ddm.qddprmd.BITDR")) : bitdrClass);
        map.put(new Integer(5), bitstrdrClass == null ? (bitstrdrClass = classForName("org.quadevex.jxutil.net.ddm.qddprmd.BITSTRDR")) : bitstrdrClass);
        map.put(new Integer(6), booleanClass == null ? (booleanClass = classForName("org.quadevex.jxutil.net.ddm.qddprmd.BOOLEAN")) : booleanClass);
        map.put(new Integer(8), chrdrClass == null ? (chrdrClass = classForName("org.quadevex.jxutil.net.ddm.qddprmd.CHRDR")) : chrdrClass);
        map.put(new Integer(9), chrstrdrClass == null ? (chrstrdrClass = classForName("org.quadevex.jxutil.net.ddm.qddprmd.CHRSTRDR")) : chrstrdrClass);
        map.put(new Integer(12), codpntClass == null ? (codpntClass = classForName("org.quadevex.jxutil.net.ddm.qddprmd.CODPNT")) : codpntClass);
        map.put(new Integer(13), collectionClass == null ? (collectionClass = classForName("org.quadevex.jxutil.net.ddm.qddprmd.COLLECTION")) : collectionClass);
        map.put(new Integer(14), commandClass == null ? (commandClass = classForName("org.quadevex.jxutil.net.ddm.qddprmd.COMMAND")) : commandClass);
        map.put(new Integer(16), fdodscClass == null ? (fdodscClass = classForName("org.quadevex.jxutil.net.ddm.qddprmd.FDODSC")) : fdodscClass);
        map.put(new Integer(25), helpClass == null ? (helpClass = classForName("org.quadevex.jxutil.net.ddm.qddprmd.HELP")) : helpClass);
        map.put(new Integer(26), hexdrClass == null ? (hexdrClass = classForName("org.quadevex.jxutil.net.ddm.qddprmd.HEXDR")) : hexdrClass);
        map.put(new Integer(27), hexstrdrClass == null ? (hexstrdrClass = classForName("org.quadevex.jxutil.net.ddm.qddprmd.HEXSTRDR")) : hexstrdrClass);
        map.put(new Integer(39), nameClass == null ? (nameClass = classForName("org.quadevex.jxutil.net.ddm.qddprmd.NAME")) : nameClass);
        map.put(new Integer(43), numberClass == null ? (numberClass = classForName("org.quadevex.jxutil.net.ddm.qddprmd.NUMBER")) : numberClass);
        map.put(new Integer(44), objectClass == null ? (objectClass = classForName("org.quadevex.jxutil.net.ddm.qddprmd.OBJECT")) : objectClass);
        // TYPDEFNAM.CP is a compile-time constant (47), so reading it does not initialize
        // TYPDEFNAM. The Class.forName call on this same line does initialize it, and that builds
        // its five predefined names.
        map.put(new Integer(org.quadevex.jxutil.net.ddm.qddprmd.TYPDEFNAM.CP), typdefnamClass == null ? (typdefnamClass = classForName("org.quadevex.jxutil.net.ddm.qddprmd.TYPDEFNAM")) : typdefnamClass);
        map.put(new Integer(org.quadevex.jxutil.net.ddm.qddprmd.SCALAR.CP), scalarClass == null ? (scalarClass = classForName("org.quadevex.jxutil.net.ddm.qddprmd.SCALAR")) : scalarClass);
        map.put(new Integer(org.quadevex.jxutil.net.ddm.qddprmd.TYPDEFOVR.CP), typdefovrClass == null ? (typdefovrClass = classForName("org.quadevex.jxutil.net.ddm.qddprmd.TYPDEFOVR")) : typdefovrClass);
        map.put(new Integer(56), stringClass == null ? (stringClass = classForName("org.quadevex.jxutil.net.ddm.qddprmd.STRING")) : stringClass);
        map.put(new Integer(60), dataClass == null ? (dataClass = classForName("org.quadevex.jxutil.net.ddm.qddprmd.DATA")) : dataClass);
        map.put(new Integer(66), bindrClass == null ? (bindrClass = classForName("org.quadevex.jxutil.net.ddm.qddprmd.BINDR")) : bindrClass);
        map.put(new Integer(68), bytstrdrClass == null ? (bytstrdrClass = classForName("org.quadevex.jxutil.net.ddm.qddprmd.BYTSTRDR")) : bytstrdrClass);
        map.put(new Integer(org.quadevex.jxutil.net.ddm.qddprmd.TITLE.CP), titleClass == null ? (titleClass = classForName("org.quadevex.jxutil.net.ddm.qddprmd.TITLE")) : titleClass);
        map.put(new Integer(org.quadevex.jxutil.net.ddm.qddprmd.NAMSYMDR.CP), namsymdrClass == null ? (namsymdrClass = classForName("org.quadevex.jxutil.net.ddm.qddprmd.NAMSYMDR")) : namsymdrClass);
        map.put(new Integer(100), codpntdrClass == null ? (codpntdrClass = classForName("org.quadevex.jxutil.net.ddm.qddprmd.CODPNTDR")) : codpntdrClass);
        map.put(new Integer(org.quadevex.jxutil.net.ddm.qddprmd.NAMDR.CP), namdrClass == null ? (namdrClass = classForName("org.quadevex.jxutil.net.ddm.qddprmd.NAMDR")) : namdrClass);
        map.put(new Integer(106), fieldClass == null ? (fieldClass = classForName("org.quadevex.jxutil.net.ddm.qddprmd.FIELD")) : fieldClass);
    }

    /**
     * Turns the checked ClassNotFoundException into NoClassDefFoundError, keeping only the
     * message, so init needs no throws clause. A class that cannot be found stops init with an
     * Error partway through, and the entries and cache fields set before it stay in place.
     */
    static Class classForName(String s)
    {
        try
        {
            return Class.forName(s);
        }
        catch(ClassNotFoundException classnotfoundexception)
        {
            throw new NoClassDefFoundError(classnotfoundexception.getMessage());
        }
    }
}
