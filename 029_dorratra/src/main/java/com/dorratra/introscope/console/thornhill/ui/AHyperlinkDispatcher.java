package com.dorratra.introscope.console.thornhill.ui;

import com.dorratra.introscope.spec.server.beans.console.IConsoleService;
import com.dorratra.isengard.messageprimitives.service.MessageServiceFactory;
import com.dorratra.ui.linking.IHyperlinkDispatcher;
import com.dorratra.util.StringUtils;
import com.dorratra.util.exception.UnexpectedExceptionError;

/** A convenience implementation of IHyperlinkDispatcher, providing a means for
 *  implementors to formally define the keys by which it will replace with
 *  enterpriseManager configuration information of interest.
 */
public abstract class AHyperlinkDispatcher implements IHyperlinkDispatcher
{
    /**
     * Key which when found in an HTML URL will be replaced with the EM Web port
     * specified by the server property <code>introscope.enterprisemanager.webserver.port</code>.
     */
    public final static String  kEnterpriseManagerWebPortKey        = "{em.web.port}";   //NLS-out
    /**
     * Key which when found in an HTML URL will be replaced with the EM host
     * name, as returned by IConsoleService.
     */
    public final static String  kEnterpriseManagerHostNameKey       = "{em.host.name}";  //NLS-out
    /**
     * This names the server property read for the web port.
     */
    public final static String  kEnterpriseManagerWebPortPropertyKey= "introscope.enterprisemanager.webserver.port"; //NLS-out
    
    /**
     * Constructs a functional instance of an AHyperlinkDispatcher; effectively
     * asks this abstract implementation to marshal the IUserInterfaceServices that it
     * will need to fix up the HTML links.
     * 
     * @param userInterfaceServices services used to look up the EM host name and web port
     */
    public AHyperlinkDispatcher(IUserInterfaceServices userInterfaceServices)
    {
        fUserInterfaceServices = userInterfaceServices;
    }
    
    /** Returns a formatted form of the given URL, replacing the EM host name
     *  and EM web port keys.
     * 
     * @param url the URL containing keys to replace
     * @return the URL with the keys replaced
     */
    public String formatURL(String url)
    {
        // url must not be null. The console service is contacted only when the host-name key is
        // present.
        if (url.indexOf(kEnterpriseManagerHostNameKey) >= 0)
        {
            try
            {
                // Any failure to obtain the service or the host name is rethrown as an unchecked
                // UnexpectedExceptionError, so formatURL declares no checked exceptions.
                IConsoleService dispatcherService = MessageServiceFactory.getServiceSafe(fUserInterfaceServices.getMainPO(),
                                                                                                        IConsoleService.class);
                String dispatcherHostName = dispatcherService.getFullyQualifiedEMHostName();
                url = StringUtils.replace(url, kEnterpriseManagerHostNameKey, dispatcherHostName);
            }
            catch (Exception e)
            {
                throw new UnexpectedExceptionError(e);
            }
        }
        
        // The host name is replaced first; the port check then runs on the already updated string.
        if (url.indexOf(kEnterpriseManagerWebPortKey) >= 0)
        {
            // If the server property is absent, "0" is used. With the property set to 8081,
            // "{em.web.port}" becomes "8081".
            String webPort = fUserInterfaceServices.getAllManagersHandle()
                                      .getPreferencesManager()
                                      .getServerPropertySafe(kEnterpriseManagerWebPortPropertyKey, "0");
            url = StringUtils.replace(url, kEnterpriseManagerWebPortKey, webPort);
        }
        return url;
    }

    /** The IUserInterfaceServices used to marshal information about the Workstation in
     *  which operation is being characterized. */
    private final IUserInterfaceServices fUserInterfaceServices;
}
