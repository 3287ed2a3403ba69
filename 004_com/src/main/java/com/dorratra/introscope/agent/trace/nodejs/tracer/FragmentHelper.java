package com.dorratra.introscope.agent.trace.nodejs.tracer;

import com.dorratra.introscope.agent.trace.cas.APureMapTransactionElement;
import com.dorratra.introscope.agent.trace.cas.IBlameTransactionElement;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionElement;

import java.util.Iterator;

/**
 * Stateless helper that finds the frontend blame point (browser or app sub-transaction) under
 * which a fragment's tracer should hang.
 */
public class FragmentHelper {

    private FragmentHelper() {
        // Private constructor for Utility class
    }

    /**
     * Get the SubTxn running on frontend (e.g browser, mobile app) which represents the given fragmentEntryPoint
     * @param parent Element for which parent Frontend blame point is to be retrieved
     * @param fragmentEntryPoint entryPoint of fragment
     * @param fragmentComponentName component name of fragment tracers
     * @return Frontend Blame Point if found else null
     */
    public static IBlameTransactionElement getParentBlamePoint(ITransactionElement parent, String fragmentEntryPoint, String fragmentComponentName) {
        // Only APureMapTransactionElement exposes iterateChildren, so any other parent type yields
        // no match.
        if (fragmentEntryPoint == null || fragmentComponentName == null || parent == null || !(parent instanceof APureMapTransactionElement)) {
            // Return immediately if fragmentEntryPoint or fragmentComponentName is null or parent is not valid
            return null;
        }
        APureMapTransactionElement wte = (APureMapTransactionElement) parent;
        // The regex splits on "Fragments" or "fragment", keeping the text before the first hit;
        // "CheckoutFragments|Cart" gives "Checkout". A name with neither keeps the whole string.
        String fragmentBridge = fragmentComponentName.split("Fragments|fragment")[0];

        // Try to find blame point containing exact fragmentEntryPoint
        IBlameTransactionElement wilyTransactionElement = getTransactionElementUsingEquals(fragmentEntryPoint, wte, fragmentBridge);
        if (wilyTransactionElement != null) {
            return wilyTransactionElement;
        }

        // If exact fragmentEntryPoint is not found try finding blame point containing fragmentEntryPoint as substring
        wilyTransactionElement = getTransactionElementUsingContains(fragmentEntryPoint, wte, fragmentBridge);
        return wilyTransactionElement;
    }

    /**
     * Get the SubTxn running on frontend (e.g browser, mobile app) having same fragmentEntryPoint
     * @param fragmentEntryPoint entryPoint of fragment
     * @param wte Element for which parent Frontend blame point is to be retrieved
     * @param fragmentBridge bridge name of fragment tracers
     * @return Frontend Blame Point if found else null
     */
    private static IBlameTransactionElement getTransactionElementUsingEquals(String fragmentEntryPoint, APureMapTransactionElement wte, String fragmentBridge) {
        // The first matching child in iteration order is returned; children other than
        // WilyTransactionElement are ignored.
        Iterator iterator = wte.iterateChildren() ;
        while(iterator.hasNext()) {
            Object nextElement = iterator.next();
            if(nextElement instanceof WilyTransactionElement){
                WilyTransactionElement wilyTransactionElement = (WilyTransactionElement) nextElement;
                String componentName = wilyTransactionElement.getComponentName();
                if (isFrontendOfSameBridge(fragmentBridge, componentName) && isFrontendWithSameEntryPoint(fragmentEntryPoint, componentName)) {
                    return wilyTransactionElement;
                }
            }
        }
        return null;
    }

    /**
     * Get the SubTxn running on frontend (e.g browser, mobile app) whose entryPoint is part of fragmentEntryPoint
     * @param fragmentEntryPoint entryPoint of fragment
     * @param wte Element for which parent Frontend blame point is to be retrieved
     * @param fragmentBridge bridge name of fragment tracers
     * @return Frontend Blame Point if found else null
     */
    private static IBlameTransactionElement getTransactionElementUsingContains(String fragmentEntryPoint, APureMapTransactionElement wte, String fragmentBridge) {
        Iterator iterator = wte.iterateChildren() ;
        while(iterator.hasNext()) {
            Object nextElement = iterator.next();
            if(nextElement instanceof WilyTransactionElement){
                WilyTransactionElement wilyTransactionElement = (WilyTransactionElement) nextElement;
                String componentName = wilyTransactionElement.getComponentName();
                if (isFrontendOfSameBridge(fragmentBridge, componentName) && fragmentContainsFrontendUrl(fragmentEntryPoint, componentName)) {
                    return wilyTransactionElement;
                }
            }
        }
        return null;
    }

    private static boolean isFrontendWithSameEntryPoint(String fragmentEntryPoint, String componentName) {
        // Splits on the literal "URLs|". The entry point is taken only when exactly one such
        // segment exists; "ShopFrontends|URLs|/cart" gives "/cart", otherwise "".
        String[] splitFrontend = componentName.split("URLs\\|");
        String frontendEntryPoint = splitFrontend.length == 2 ? splitFrontend[1] : "";
        return  fragmentEntryPoint.equals(frontendEntryPoint);
    }

    private static boolean fragmentContainsFrontendUrl(String fragmentEntryPoint, String componentName) {
        String[] splitFrontend = componentName.split("URLs\\|");
        String frontendEntryPoint = splitFrontend.length == 2 ? splitFrontend[1] : "";
        // An empty frontend entry point is contained in every string, so a frontend with no single
        // URLs segment matches any fragment here.
        return fragmentEntryPoint.contains(frontendEntryPoint);
    }

    private static boolean isFrontendOfSameBridge(String fragmentBridge, String componentName) {
        // Splits on "Frontends" or "Apps" and compares the prefix; "ShopFrontends|URLs|/cart"
        // gives bridge "Shop".
        String frontendBridge = componentName.split("Frontends|Apps")[0];
        return fragmentBridge.equals(frontendBridge);
    }
}
