/*
 * Gathers the static helpers that a remote JMX client uses to build daemon thread pools, name
 * metric nodes, split JMX service URLs and turn ObjectName patterns into JMX query filters. It
 * also computes set differences, resolves host names through the agent's DNS service, loads JSON
 * text and creates metric value transformers from a Java class or a JavaScript file. ObjectName
 * strings are parsed by hand: getDomainName takes the text before the colon and getAttributeMap
 * takes the key=value pairs after it, and filterBeans and the '|' expansion in handleRegexInYML
 * both build on these two. The only state the methods share is the loggers and an atomic counter
 * that numbers thread groups.
 */
package com.ca.apm.agent.jmxclient;

import com.ca.apm.agent.jmxclient.api.BeanConfigElement;
import com.ca.apm.agent.jmxclient.api.JmxNodeInfo;
import com.ca.apm.agent.jmxclient.metrics.MetricValueTransformer;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.intelligent.Logger;
import com.dorratra.org.apache.commons.io.IOUtils;
import com.dorratra.util.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.Query;
import javax.management.QueryExp;
import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

public class Utils {

    private static final Logger.ILoggingHandler LOGGER = Configuration.getLogger();
    private static final ControlledErrorLogger ERROR_LOGGER = Configuration.createErrorLoggerInstance();
    /**
     * Numbers the thread groups made by the one-argument factory overload, starting at 1 and
     * shared by all callers, so each such factory gets its own group name.
     */
    private static final AtomicInteger clientId = new AtomicInteger(1);

    public static ThreadFactory createNewThreadFactoryInstance(String threadGroupName, String threadName) {
        return new DaemonThreadFactory(threadGroupName, threadName);
    }

    public static ThreadFactory createNewThreadFactoryInstance(String threadName) {
        // Each call takes a new group number, so two calls give groups such as
        // "apm-jmx-client-pool-1" and "apm-jmx-client-pool-2", and their threads are told apart by
        // that prefix.
        return createNewThreadFactoryInstance("apm-jmx-client-pool-" + clientId.getAndIncrement(),
                threadName);
    }

    /**
     * Creates daemon threads, so pooled JMX work never keeps the JVM alive on shutdown; thread
     * names are the prefix, a dash and a per-factory counter.
     */
    private static class DaemonThreadFactory implements ThreadFactory {

        private final AtomicInteger threadNumber = new AtomicInteger(1);
        private final ThreadGroup threadGroup;
        private final String namePrefix;

        DaemonThreadFactory(String threadGroupName, String threadName) {
            this.threadGroup = new ThreadGroup(threadGroupName);
            // With group "pool-1" and thread "poll", names come out as "pool-1:poll-1",
            // "pool-1:poll-2" and so on; an empty group name leaves just "poll-1".
            this.namePrefix = threadGroupName.isEmpty() ? threadName : String.format("%s:%s", threadGroupName, threadName);
        }

        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(threadGroup, r, namePrefix + "-" + threadNumber.getAndIncrement());
            t.setDaemon(true);
            // Priority is set explicitly rather than inherited from the creating thread.
            t.setPriority(Thread.NORM_PRIORITY);
            return t;
        }

    }

    public static String genKey(String host, int port) {
        return host + ":" + port;
    }

    public static String getRootMetricNode(String host, int port) {
        return host + "_" + port;
    }

    /**
     * Each placeholder is wrapped in \Q...\E so its braces are matched literally rather than read
     * as regex syntax; for example "{host}_{port}" with host "h" and port 80 becomes "h_80".
     */
    public static String formatNodeName(String unformatted, String serverKey, String serverName, String host, int port) {
        return unformatted.replaceAll("\\Q{key}\\E", serverKey).replaceAll("\\Q{name}\\E", serverName)
                .replaceAll("\\Q{host}\\E", host).replaceAll("\\Q{port}\\E", String.valueOf(port));
    }

    public static String formatNodeName(String unformatted, String serverName, String host, int port) {
        // With this overload, any {key} placeholder is filled with the literal text "serverkey".
        return formatNodeName(unformatted, "serverkey", serverName, host, port);
    }

    public static String formatServerProperty(String unformatted, String serverKey) {
        // Replaces the literal "$key" token, quoted for the same reason as the placeholders above.
        return unformatted.replaceAll("\\Q$key\\E", serverKey);
    }

    public static String[] findHostPort(String url) {
        Pattern p = Pattern.compile("service:jmx:rmi://(.*)/jndi/rmi://([^/]*)/(.*)", Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(url);
        String hostport;
        if (m.matches()) {
            hostport = m.group(2);
            String[] hostportTup = hostport.split(":");
            if (hostportTup.length == 1) {
                hostportTup = new String[2];
                hostportTup[0] = hostport.split(":")[0];
                hostportTup[1] = String.valueOf(1099);
            }
            return hostportTup;
        }
        // A URL that does not match the RMI form yields an empty array, so callers must check the
        // length before indexing.
        return new String[0];
    }

    /**
     * Splits a semicolon-separated pattern list into ObjectNames; each malformed entry is logged
     * and skipped, so one bad entry does not discard the rest.
     */
    private static List<ObjectName> tokenizeMbeanObjectNames(String patterns) {
        List<ObjectName> filterList = new ArrayList<ObjectName>();
        StringTokenizer itk = new StringTokenizer(patterns, ";");
        String pattern = null;
        while (itk.hasMoreTokens()) {
            pattern = itk.nextToken();
            if (pattern.length() > 0) {
                try {
                    filterList.add(new ObjectName(pattern));
                } catch (MalformedObjectNameException e) {
                    LOGGER.logError("Parse Exception, Invalid filter value: " + pattern);
                    LOGGER.logDebugMessage(e.getMessage(), e);
                }
            }
        }
        return filterList;
    }

    /**
     * Same parsing as the string form but over configured elements, collected into a set so
     * repeated object names appear once.
     */
    private static Set<ObjectName> tokenizeMbeanObjectNames(Set<BeanConfigElement> config) {
        Set<ObjectName> filterList = new HashSet<ObjectName>();
        Iterator<BeanConfigElement> iter = config.iterator();
        String pattern = null;
        while (iter.hasNext()) {
            pattern = iter.next().getObjectName();
            if (pattern.length() > 0) {
                try {
                    filterList.add(new ObjectName(pattern));
                } catch (MalformedObjectNameException e) {
                    LOGGER.logError("Parse Exception, Invalid filter value: " + pattern);
                    LOGGER.logDebugMessage(e.getMessage(), e);
                }
            }
        }
        return filterList;
    }

    public static List<String> getObjectNameRegex(String whitelist) {
        List<ObjectName> whiteListFilter = tokenizeMbeanObjectNames(whitelist);
        List<String> result = new ArrayList<>();
        for (ObjectName oname : whiteListFilter) {
            // read string and if it contains a '*' then just replace the * with .* and return.
            // if it doesn't have a '*', it is an exact match to put a catch all and return
            // This would be appending ".*" to the string.
            String patternString = oname.toString();
            // For example "d:type=Foo*" becomes "d:type=Foo.*", and a name with no '*' such as
            // "d:type=Foo" is given a trailing ".*" so it also matches longer names.
            patternString = patternString.replaceAll("\\*", ".*");
            if (!patternString.endsWith("\\.*")) {
                patternString = patternString + ".*";
            }
            result.add(patternString);
        }
        return result;
    }

    /**
     * Builds one JMX query: the whitelist patterns are OR'ed together, each exclusion source is
     * OR'ed and negated, and the parts are AND'ed. For white "a:*;b:*" and black "a:type=X" the
     * result is (a:* or b:*) and not(a:type=X).
     */
    public static QueryExp jmxQueryExp(String whiteListPatterns, String blackListPatterns,
                                       Set<ObjectName> blackListedBeans) {
        // An empty whitelist returns null before any blacklist is looked at, so exclusions alone
        // never produce a filter here; blackListedBeans is iterated later and must not be null.
        if (whiteListPatterns.isEmpty()) {
            return null;
        }
        Iterator<ObjectName> wi = tokenizeMbeanObjectNames(whiteListPatterns).iterator();
        QueryExp exp1 = null;
        if (wi.hasNext()) {
            exp1 = wi.next();
            while (wi.hasNext())
                exp1 = Query.or(exp1, wi.next());
        }

        QueryExp exp2 = null;
        Collection<Collection<ObjectName>> blackListSources = new ArrayList<Collection<ObjectName>>();
        blackListSources.add(tokenizeMbeanObjectNames(blackListPatterns));
        blackListSources.add(blackListedBeans);
        for (Collection<ObjectName> c: blackListSources) {
            Iterator<ObjectName> bi = c.iterator();
            if (bi.hasNext()) {
                QueryExp sourceExp = bi.next();
                while (bi.hasNext())
                    sourceExp = Query.or(sourceExp, bi.next());
                // exclusions from every source must all apply
                exp2 = (exp2 == null) ? Query.not(sourceExp) : Query.and(exp2, Query.not(sourceExp));
            }
        }

        // If every whitelist pattern was malformed, only the exclusions are returned, and null is
        // returned when nothing was parsed at all.
        if (exp1 != null)
            return (exp2 == null) ? exp1 : Query.and(exp1, exp2);
        else
            return (exp2 == null) ? null : exp2;
    }

    /**
     * ORs every configured object name into one query; it is null when the set is empty or no name
     * parses.
     */
    public static QueryExp jmxQueryExp(Set<BeanConfigElement> config) {
        Iterator<ObjectName> wi = tokenizeMbeanObjectNames(config).iterator();
        QueryExp exp = null;
        if (wi.hasNext()) {
            exp = wi.next();
            while (wi.hasNext())
                exp = Query.or(exp, wi.next());
        }
        return exp;
    }

    public static boolean isNullOrEmpty(String v) {
        return ((v == null) || v.isEmpty());
    }

    public static boolean isNonEmpty(String v) {
        return (!isNullOrEmpty(v));
    }

    /**
     * Returns true only if every argument is non-null and non-empty; an empty argument list
     * returns true.
     */
    public static boolean isNonEmpty(String... vals) {
        for (String v : vals) {
            if (isNullOrEmpty(v)) {
                return (false);
            }
        }
        return (true);
    }

    /**
     * Returns [only in nodes1, only in nodes2]; for {a,b} and {b,c} that is [{a}, {c}]. Equal
     * inputs get the shared immutable empty set, so callers must not add to the results.
     */
    public static <T> Set<T>[] getDifferenceAsPairOfSets(Set<T> nodes1, Set<T> nodes2) {
        if (nodes1.equals(nodes2)) {
            @SuppressWarnings("unchecked") Set<T>[] pair = new Set[2];
            pair[0] = Collections.<T>emptySet();
            pair[1] = Collections.<T>emptySet();
            return (pair);
        } else {
            Set<T> n1 = new HashSet<T>(nodes1);
            Set<T> n2 = new HashSet<T>(nodes2);
            n1.removeAll(nodes2);
            n2.removeAll(nodes1);
            @SuppressWarnings("unchecked") Set<T>[] pair = new Set[2];
            pair[0] = n1;
            pair[1] = n2;
            return (pair);
        }
    }

    /**
     * Returns [common, removed, added] relative to moving from nodes1 to nodes2; for {a,b} and
     * {b,c} that is [{b}, {a}, {c}]. When the sets are equal, slots 1 and 2 are immutable empty
     * sets.
     */
    public static <T> Set<T>[] getDifferenceAsDisjointSets(Set<T> nodes1, Set<T> nodes2) {
        if (nodes1.equals(nodes2)) {
            @SuppressWarnings("unchecked") Set<T>[] triplet = new Set[3];
            triplet[0] = new HashSet<T>(nodes1);
            triplet[1] = Collections.<T>emptySet();
            triplet[2] = Collections.<T>emptySet();
            return (triplet);
        } else {
            Set<T> common = new HashSet<T>();
            Set<T> removed = new HashSet<T>();
            Set<T> added = new HashSet<T>(nodes2);
            Set<T> n1 = nodes1;
            Set<T> n2 = nodes2;
            // The loop walks the smaller set and probes the larger one, so the intersection costs
            // time in proportion to the smaller size.
            if (nodes2.size() < nodes1.size()) {
                // reuse the larger set for later set operations.
                n1 = nodes2;
                n2 = nodes1;
            }
            Iterator<T> i = n1.iterator();
            while (i.hasNext()) {
                T n = i.next();
                if (n2.contains(n))
                    common.add(n);
            }
            // Removed is nodes1 minus the common part and added is a copy of nodes2 minus it, so
            // neither input set is modified.
            removed.addAll(nodes1);
            removed.removeAll(common);
            added.removeAll(common);
            @SuppressWarnings("unchecked") Set<T>[] triplet = new Set[3];
            triplet[0] = common;
            triplet[1] = removed;
            triplet[2] = added;
            return (triplet);
        }
    }

    /**
     * Ceiling division of the node count by the configured factor; for example 10 nodes with
     * factor 4 gives 2 remainder 2, so 3. A factor of zero or less is treated as 1 to avoid
     * dividing by zero.
     */
    private static int getRequiredPoolSize(Set<JmxNodeInfo> nodes) {
        int factor = Configuration.getThreadPoolSizeFactor();
        if (factor <= 0) {
            factor = 1;
        }
        int nodeCount = nodes.size();
        int quotient = nodeCount / factor;
        int remainder = nodeCount % factor;
        return (remainder == 0) ? quotient : quotient + 1;
    }

    /**
     * Returns null when the agent's DNS service throws; the error goes to the error logger.
     */
    public static String reverseDnsLookup(String ipAddr) {
        String host = null;
        try {
            host = getAgent().IAgent_getDnsService().getDnsHostNameByIPAddr(ipAddr);
        } catch (Exception e) {
            ERROR_LOGGER.logError("Exception in reverseDnsLookup", e);
        }
        return host;
    }

    //Wrapper class to help return valid hostname
    public static class HostNameLookupHelper {
        private String host;
        private boolean allowFQName;

        public HostNameLookupHelper(String host, boolean fqdn) {
            this.host = host;
            this.allowFQName = fqdn;
        }

        public HostNameLookupHelper(String host) {
            this(host, false);
        }

        /**
         * If the agent cannot resolve the host, the input is returned unchanged. A loopback
         * address is swapped for the local host's real name and IP, so remote metrics do not carry
         * "localhost".
         */
        public String getValidHostName() {
            InetAddress address = getInetAddress(host);
            if (address == null) {
                return host;
            }
            //Using default values
            String hostName = host;
            String hostIP = address.getHostAddress();

            try {
                if (address.isLoopbackAddress()) {
                    //Getting valid hostname and hostip which might help in lookup
                    address = InetAddress.getLocalHost();
                    hostIP = address.getHostAddress();
                    hostName = address.getHostName();
                }
                // If the caller passed an IP address (the name equals the IP), a reverse lookup is
                // tried; if that still returns the IP, the IP is kept as the name.
                if (hostName.equalsIgnoreCase(hostIP)) {
                    //If hostName and provided ip-address are same then lookup dns for valid hostname.
                    hostName = address.getHostName();
                    if (!hostName.equalsIgnoreCase(hostIP)) {
                        hostName = getFQHostNameIfConfigured(hostName, address);
                    }
                } else {
                    // A given name is shortened or expanded by the FQDN setting; for example
                    // "web01.corp.local" becomes "web01" when FQDN is off.
                    hostName = getFQHostNameIfConfigured(hostName, address);
                }
            } catch (UnknownHostException e) {
                LOGGER.logDebugMessage(e.getMessage(), e);
            }
            return hostName;
        }

        private String getFQHostNameIfConfigured(String hostName, InetAddress address) {
            // With FQDN allowed, the canonical name comes from the resolved address; otherwise the
            // name is cut at its first dot.
            return allowFQName ? address.getCanonicalHostName() : getSimpleName(hostName);
        }
    }

    public static String getIpAddr(String host) {
        InetAddress ipaddr = getInetAddress(host);
        // Returns an empty string instead of null when the host cannot be resolved.
        return (ipaddr != null) ? ipaddr.getHostAddress() : "";
    }

    private static InetAddress getInetAddress(String host) {
        try {
            // Resolution goes through the agent's DNS service rather than InetAddress directly;
            // any exception is logged and the result becomes null.
            return (getAgent().IAgent_getDnsService().getIPAddressByDnsHostName(host));
        } catch (Exception e) {
            ERROR_LOGGER.logError("Exception while fetching ipaddress", e);
        }
        return null;
    }

    public static String getValidHostName(String host) {
        // Host name rewriting is off unless the agent property enables it, and the FQDN choice is
        // read from a second property that also defaults to false.
        if (!getAgent().IAgent_getIndexedProperties().getBooleanProperty("introscope.agent.remotejmx.hostName.update.enabled", false)) {
            return host;
        }
        boolean allowFQName = getAgent().IAgent_getIndexedProperties().getBooleanProperty("introscope.agent.remotejmx.hostName.update.fqdn.enabled", false);
        return new HostNameLookupHelper(host, allowFQName).getValidHostName();
    }

    private static String getSimpleName(String hostName) {
        // "a.b.c" gives "a"; a name without a dot is returned as is.
        int i = hostName.indexOf(".");   //get the position of 1st dot
        if (i != -1) {
            return hostName.substring(0, i);
        } else {
            return hostName;
        }
    }

    public static String loadJsonAsString(String fileName) {
        try {
            // The name is resolved relative to this class's package unless it starts with '/'; the
            // try-with-resources closes the stream after reading.
            try (InputStream stream = Utils.class.getResourceAsStream(fileName)) {
                return IOUtils.toString(stream);
            }
        } catch (IOException ioe) {
            LOGGER.logDebugMessage(ioe.getMessage(), ioe);
        }
        return null;
    }

    public static String loadJsonAsString(File file) {
        try {
            StringBuilder sb = new StringBuilder();
            BufferedReader in = new BufferedReader(new FileReader(file));
            String line = null;
            while ((line = in.readLine()) != null) {
                // Lines whose trimmed text starts with '#' are dropped and the kept lines are
                // joined without newlines, so a JSON value must not rely on line breaks.
                if (!line.trim().startsWith("#")) // just in case there are stray comments.
                    sb.append(line);
            }
            in.close();
            return sb.toString();
        } catch (IOException ioe) {
            LOGGER.logDebugMessage(ioe.getMessage(), ioe);
        }
        return null;
    }

    public static String escapeSpecialChars(String metricName) {
        // Escapes the characters that carry meaning in metric paths; "a|b:c" becomes "a\|b\:c".
        return metricName.replace("|", "\\|").replace(":",
                "\\:");
    }

    public static IAgent getAgent() {
        return Configuration.getAgent();
    }

    public static List<String> convert(String s) {
        List<String> convertedValue = new ArrayList<String>();
        // Splits on commas and keeps only non-empty trimmed entries; "a, ,b" gives [a, b] and a
        // null parse result gives an empty list.
        String[] rawValues = StringUtils.parseAndTrimList(s, ",");
        if (rawValues != null) {
            for (int i = 0; i < rawValues.length; i++) {
                String rv = rawValues[i];
                if (!StringUtils.isEmpty(rv)) {
                    convertedValue.add(rv.trim());
                }
            }
        }
        return convertedValue;
    }

    public static MetricValueTransformer<?, ?> getTransformerInstance(String path) {
        // A path ending in ".js" is read as a script file; anything else is taken as a fully
        // qualified class name. Both paths return null on failure.
        return path.endsWith(".js") ? getTransformerInstanceJS(path) : getTransformerInstanceJava(path);
    }

    private static MetricValueTransformer<?, ?> getTransformerInstanceJava(String fqClassName) {
        MetricValueTransformer<?, ?> transformer = null;
        Class<?> klass;
        Object instance;
        try {
            LOGGER.logDebugMessage("Creating transformer instance for class:" + fqClassName);
            // The class must be on this class loader's path and have an accessible no-argument
            // constructor; an object of the wrong type is logged and null is returned.
            klass = Class.forName(fqClassName);
            instance = klass.newInstance();
            if (MetricValueTransformer.class.isInstance(instance)) {
                transformer = (MetricValueTransformer<?, ?>) instance;
            } else {
                LOGGER.logError("Invalid transformer class: " + klass.getName());
            }
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException cnswe) {
            LOGGER.logException("Error while creating transformer instance for class:" + fqClassName, cnswe);
        }
        return transformer;
    }

    private static MetricValueTransformer<?, ?> getTransformerInstanceJS(String path) {
        MetricValueTransformer<?, ?> transformer = null;
        ScriptEngineManager mgr = new ScriptEngineManager();
        ScriptEngine engine = mgr.getEngineByName("nashorn");
        try (FileReader reader = new FileReader(path)) {
            // Eval JS
            engine.eval(reader);
            // Since the implemented method is at top level you can just *Dynamically implement*
            // this helper interface with a call to invoke.
            Invocable inv = (Invocable) engine;
            // Invocable.getInterface returns a proxy whose interface methods call top-level script
            // functions of the same names, and it returns null if those functions are missing.
            transformer = inv.getInterface(MetricValueTransformer.class);
        } catch (ScriptException | IOException ioe) {
            LOGGER.logException("Error while creating transformer instance from file:" + path, ioe);
        }
        return transformer;
    }

    /**
     * Removes non-matching entries from beans in place through the iterator, so the caller's set
     * itself shrinks; the regex is compiled once before the loop.
     */
    public static void filterBeans(String attributeName, String attributeValue, Set<ObjectName> beans,
                                   String domainName) {

        if (attributeValue.equals("*")) {
            // A lone "*" is not a valid regex, so it is turned into ".*", which matches any value.
            attributeValue = ".*";
        }
        Pattern attributePattern = Pattern.compile(attributeValue);
        Iterator<ObjectName> it = beans.iterator();
        while (it.hasNext()) {
            ObjectName bean = it.next();
            String beanDomainName = getDomainName(bean.toString());
            // Get rid of beans with domains that don't match
            if (!domainName.equals(beanDomainName)) {
                it.remove();
                continue;
            }
            Map<String, String> beanSplit = getAttributeMap(bean.toString());
            String attrVal = beanSplit.get(attributeName);
            if (attrVal == null) {
                LOGGER.logDebugMessage(String.format("Lookup attribute key(%s) is not found in the loaded bean(%s) " +
                        "attributes list:%s", attributeName, beanDomainName, beanSplit));
                it.remove();
                continue;
            }
            Matcher m = attributePattern.matcher(attrVal);
            // find() gives a substring match: value "Mem" keeps "java.lang:type=Memory" when
            // attributeName is "type".
            if (!m.find()) {
                it.remove();
            }
        }
    }

    /**
     * Parses "d:type=A,name=B" into {type=A, name=B}, keeping the order of the keys. Input without
     * a colon gives an empty map, and pairs without '=' are skipped.
     */
    public static Map<String, String> getAttributeMap(String queryString) {
        Map<String, String> attributesMap = new LinkedHashMap<>();
        if (queryString.contains(":")) {
            List<String> colonSeparated = Arrays.asList(queryString.split(":"));
            for (String attribute : colonSeparated.get(1).split(",")) {
                if (attribute.contains("=")) {
                    String[] attrSplit = attribute.split("=");
                    attributesMap.put(attrSplit[0], attrSplit[1]);
                }
            }
        }
        return attributesMap;
    }

    public static boolean matchPattern(Pattern pattern, String query) {
        Matcher m = pattern.matcher(query);
        return m.find();
    }

    /**
     * Returns the text before the first colon, so "java.lang:type=Memory" gives "java.lang"; input
     * without a colon is logged and gives "".
     */
    public static String getDomainName(String queryStr) {
        if (queryStr.contains(":")) {
            return Arrays.asList(queryStr.split(":")).get(0);
        } else {
            LOGGER.logError("Query: " + queryStr + " doesn't seem to follow proper format. : is expected");
            return "";
        }
    }

    /**
     * Expands each object name with '|' alternatives into one cloned element per combination; if
     * expansion or cloning fails the error is logged and that element is left out of the result.
     */
    public static Set<BeanConfigElement> handleRegexInYML(Set<BeanConfigElement> beanConfigElements) {
        Set<BeanConfigElement> uniqueConfigElements = new HashSet<>();
        for (BeanConfigElement element : beanConfigElements) {
            String objName = element.getObjectName();
            if (objName.contains("|")) {
                try {
                    Set<String> objNames = getUniqueObjNames(objName);
                    for (String name : objNames) {
                        BeanConfigElement newElement = (BeanConfigElement) element.clone();
                        newElement.setObjectName(name);
                        uniqueConfigElements.add(newElement);
                    }
                } catch (Exception e) {
                    LOGGER.logError(e.getMessage());
                }
            } else {
                uniqueConfigElements.add(element);
            }
        }
        return uniqueConfigElements;
    }

    /**
     * "d:type=A|B,name=x|y|z" has 2 × 3 = 6 combinations, so six object names are produced.
     */
    private static Set<String> getUniqueObjNames(String queryStr) {
        int totalPermutations = 1;
        Set<String> objNames = new HashSet<>();
        Map<String, String> attributeMap = Utils.getAttributeMap(queryStr);
        Map<String, List<String>> attributeValues = new HashMap<>();
        for(Map.Entry<String, String> entry: attributeMap.entrySet()) {
            List<String> individualValues = Arrays.asList(entry.getValue().split("\\|"));
            totalPermutations *= individualValues.size();
            attributeValues.put(entry.getKey(), individualValues);

        }
        for (int itr = 0; itr < totalPermutations; itr++) {
            StringBuilder modifiedQueryStr = new StringBuilder();
            modifiedQueryStr.append(getDomainName(queryStr)).append(":");
            // mixed-radix index so every combination of attribute values is produced
            int divisor = 1;
            for(Map.Entry<String, String> entry: attributeMap.entrySet()) {
                modifiedQueryStr.append(entry.getKey()).append("=");
                List<String> possibleAttributeValues = attributeValues.get(entry.getKey());
                // The loop index is read as a mixed-radix number, one digit per attribute; at itr
                // 4, type takes (4/1)%2 = 0 → A and name takes (4/2)%3 = 2 → z, giving
                // "d:type=A,name=z".
                modifiedQueryStr.append(possibleAttributeValues.get((itr / divisor) % possibleAttributeValues.size()));
                divisor *= possibleAttributeValues.size();
                modifiedQueryStr.append(",");
            }
            // Drops the comma left after the last pair; keys keep their original order because
            // getAttributeMap returns a LinkedHashMap.
            if(modifiedQueryStr.length() > 0 && modifiedQueryStr.charAt(modifiedQueryStr.length()-1) == ',')
                modifiedQueryStr.deleteCharAt(modifiedQueryStr.length()-1);
            objNames.add(modifiedQueryStr.toString());
        }
        return objNames;
    }
}
