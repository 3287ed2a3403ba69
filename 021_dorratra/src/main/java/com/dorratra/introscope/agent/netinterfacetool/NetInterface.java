/*
 * Builds an HTML table of the network interface descriptors returned by a descriptor factory. Run
 * from the command line, it writes that table to a temporary file and opens it in a browser, or
 * copies it to standard output if the browser does not open. main reads an IP-family ordering and
 * an optional subnetworks file, then builds the localizer, a UTF-8 writer and the subnetworks
 * stream and passes them to a NetInterface. showAllNetworkInterfaces writes in a fixed order: the
 * header, one row per descriptor, then the footer. All visible text apart from markup and data
 * values comes from the localizer.
 */
package com.dorratra.introscope.agent.netinterfacetool;

import com.dorratra.introscope.agent.environment.NetworkInterfaceDescriptor;
import com.dorratra.introscope.agent.environment.NetworkInterfaceDescriptorFactory;
import com.dorratra.introscope.agent.environment.SubNetworks;
import com.dorratra.util.WilyStringBuilder;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;
import org.quadevex.jxutil.io.StreamCopier;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.text.MultipleResourceBundleStringLocalizer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class NetInterface {

    /**
     * Module tag passed to the descriptor factory and used when reporting a missing subnetworks
     * file.
     */
    private static final Module module = new Module("NetInterface");
    
    /**
     * Positions in the command-line argument array: the ordering comes first and the subnetworks
     * path second.
     */
    private static final int IP_FAMILY_ORDER_ARG = 0;
    private static final int SUB_NETWORKS_ARG = 1;
    
    private final IModuleFeedbackChannel feedback;
    private final IStringLocalizer localizer;
    private final NetworkInterfaceDescriptorFactory nidFactory;
    private final Writer writer;

    /**
     * The subnetworks stream goes only to the descriptor factory. The writer is used as given and
     * never flushed or closed here, so the caller must close it to finish the output.
     */
    public NetInterface(IModuleFeedbackChannel feedback, IStringLocalizer localizer, Writer writer, InputStream subNetworksStream) {
        this.feedback = feedback;
        this.localizer = localizer;
        this.nidFactory = new NetworkInterfaceDescriptorFactory(module, this.feedback, this.localizer, subNetworksStream);
        this.writer = writer;
    }

    /**
     * ipFamilyOrder is passed unchanged to the factory and is also described in the footer.
     * subNetworksFile is used only for the footer text, where null means the bundled default.
     */
    public void showAllNetworkInterfaces(int ipFamilyOrder, String subNetworksFile) throws IOException {
        writeHeader();
        
        NetworkInterfaceDescriptor[] netInterfaces = nidFactory.getAllNetworkInterfaces(ipFamilyOrder);
        for (int i = 0; i < netInterfaces.length; i++) {
            showNetworkInterface(netInterfaces[i]);
        }
        
        writeFooter(ipFamilyOrder, subNetworksFile);
    }

    /**
     * The 14 values must stay in the same order as the 14 header labels in writeHeader and match
     * the colspan of 14 in the title row. Reordering one without the others misaligns the columns.
     */
    private void showNetworkInterface(NetworkInterfaceDescriptor nid) throws IOException {
        writeColumnValues(new String[] {
            nid.getShortName(),
            nid.getDisplayName(),
            nid.getIpAddressFamily(),
            formatIPAddress(nid.isDefaultIPAddress(), nid.getIpAddressAsString()),
            nid.getMacAddress(),
            nid.getHostName(),
            nid.getDomainName(),
            booleanToString(nid.isLocalAddress()),
            booleanToString(nid.isPrivateAddress()),
            booleanToString(nid.isIPv6Tunnel()),
            booleanToString(nid.isLinkLocalAddress()),
            booleanToString(nid.isSiteLocalAddress()),
            booleanToString(nid.isLoopbackAddress()),
            Integer.toString(nid.getWeight())
        });
    }
    
    private String formatIPAddress(boolean isDefault, String ipAddress) {
    	WilyStringBuilder sb = new WilyStringBuilder();
    	if (isDefault) sb.append("<b>");
    	sb.append(ipAddress);
    	if (isDefault) sb.append("</b>");
    	return sb.toString();
    }

	/**
	 * Returns everything from the doctype to the end of a single title row spanning all 14
	 * columns. The table is left open for the rows and is closed by writeFooter.
	 */
	private String getHTMLHeader( String title ) {
        String platformDescription = getPlatformDescription();
        WilyStringBuilder sb = new WilyStringBuilder()
                .append("<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01//EN\" \"http://www.w3.org/TR/html4/strict.dtd\">")
                .append("<html lang=\"en\"><head><meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\"><title>")
                .append(title)
                .append("</title>")
                .append("</head><body><table border=\"1\"><tr><td colspan=\"14\" align=\"center\">")
                .append(localizer.IStringLocalizer_getFormattedLocalizedString("NetInterface.Network_Interfaces_Supported_By", platformDescription))
                .append(" ")
                .append(localizer.IStringLocalizer_getFormattedLocalizedString("NetInterface.Build",
                		localizer.IStringLocalizer_getLocalizedString("Release_String_Key"),
                		localizer.IStringLocalizer_getLocalizedString("Build_Number_String_Key")))
                .append("</td></tr>");
        return sb.toString();
	}
	
	private String getHTMLFooter() {
	    return "</body></html>";
	}
	
	/**
	 * The localized title goes into the title element, followed by one header row of localized
	 * column labels.
	 */
	private void writeHeader() throws IOException {
        writer.write(getHTMLHeader(localizer.IStringLocalizer_getLocalizedString("NetInterface.Network_Interfaces")));
        writeColumnHeaders(
                new String[] {
                        localizer.IStringLocalizer_getLocalizedString("NetInterface.Name"),
                        localizer.IStringLocalizer_getLocalizedString("NetInterface.Display_Name"),
                        localizer.IStringLocalizer_getLocalizedString("NetInterface.IP_Family"),
                        localizer.IStringLocalizer_getLocalizedString("NetInterface.IP_Address"),
                        localizer.IStringLocalizer_getLocalizedString("NetInterface.MAC_Address"),
                        localizer.IStringLocalizer_getLocalizedString("NetInterface.Host_Name"),
                        localizer.IStringLocalizer_getLocalizedString("NetInterface.Domain"),
                        localizer.IStringLocalizer_getLocalizedString("NetInterface.Local"),
                        localizer.IStringLocalizer_getLocalizedString("NetInterface.Private"),
                        localizer.IStringLocalizer_getLocalizedString("NetInterface.Tunnel"),
                        localizer.IStringLocalizer_getLocalizedString("NetInterface.Link_Local"),
                        localizer.IStringLocalizer_getLocalizedString("NetInterface.Site_Local"),
                        localizer.IStringLocalizer_getLocalizedString("NetInterface.Loopback"),
                        localizer.IStringLocalizer_getLocalizedString("NetInterface.Weight")
                });
    }
	
	/**
	 * Closes the table before the two explanatory paragraphs and the end of the document.
	 */
	private void writeFooter(int ipFamilyOrder, String subNetworksFile) throws IOException {
        writer.write("</table>");
        // Only the sign matters: a positive value such as 1 gives the IPv4-first text, a negative
        // value the IPv6-first text, and 0 the no-ordering text.
        String ipFamilyOrderDesc = ipFamilyOrder > 0 ? localizer.IStringLocalizer_getLocalizedString("NetInterface.IPFamilyOrder.IPv4First") :
			(ipFamilyOrder < 0 ? 
				localizer.IStringLocalizer_getLocalizedString("NetInterface.IPFamilyOrder.IPv6First") :
				localizer.IStringLocalizer_getLocalizedString("NetInterface.IPFamilyOrder.None"));
        writer.write("<p>" + localizer.IStringLocalizer_getFormattedLocalizedString("NetInterface.IPFamilyOrder", ipFamilyOrderDesc) + "</p>");
        // A null path means main loaded the bundled SubNetworks.txt, so the localized default
        // description is shown instead.
        String subNetworksFileDesc = (subNetworksFile == null) ? localizer.IStringLocalizer_getLocalizedString("NetInterface.SubNetworksFile.Default")
        		: subNetworksFile;
        writer.write("<p>" + localizer.IStringLocalizer_getFormattedLocalizedString("NetInterface.SubNetworksFile", subNetworksFileDesc) + "</p>");
        writer.write(getHTMLFooter());
    }
    
	private void writeColumnHeaders(String[] headers) throws IOException {
        writer.write("<tr>");
        for (int i = 0; i < headers.length; i++) {
            writer.write("<th>" + headers[i] + "</th>");
        }
        writer.write("</tr>");
    }
    
	/**
	 * A null entry becomes an empty cell, so a missing host name or MAC address does not print as
	 * "null".
	 */
	private void writeColumnValues(String[] values) throws IOException {
        writer.write("<tr>");
        for (int i = 0; i < values.length; i++) {
            String value = values[i] == null ? "" : values[i];
            writer.write("<td>" + value + "</td>");
        }
        writer.write("</tr>");
    }

	/**
	 * If the local host cannot be resolved, a localized unknown-host text is used so the header
	 * still renders. The runtime properties are passed to the formatter as they are.
	 */
	private String getPlatformDescription() {
		String hostname = "";
		try {
			hostname = InetAddress.getLocalHost().getCanonicalHostName();
		} catch (UnknownHostException e) {
			hostname = localizer.IStringLocalizer_getLocalizedString("NetInterface.UnknownHost");
		}
		return localizer.IStringLocalizer_getFormattedLocalizedString("NetInterface.Java_Environment",
					System.getProperty("java.runtime.name"),
					System.getProperty("java.version"),
					System.getProperty("java.runtime.version"),
					System.getProperty("java.vendor"),
					hostname);
	}
	
	private String booleanToString(boolean b) {
		return localizer.IStringLocalizer_getLocalizedString(b ? "NetInterface.True" : "NetInterface.False");
	}
	
    /**
     * The localizer combines the tool, release and agent bundles, loaded through this class's
     * class loader.
     */
    private static IStringLocalizer makeStringLocalizer(IModuleFeedbackChannel feedback) {
        String resourceBundleList[] = {
                "com.dorratra.introscope.agent.netinterfacetool.properties.NetInterfaceStrings",
                "com.dorratra.introscope.agent.netinterfacetool.properties.NetInterfaceReleaseStrings",
                "com.dorratra.introscope.agent.properties.AgentStrings" };
        IStringLocalizer localizer = new MultipleResourceBundleStringLocalizer(feedback, NetInterface.class.getClassLoader(),
                resourceBundleList);
        return localizer;
    }

    /**
     * Arguments are an optional integer ordering (default 1, IPv4 first) and an optional
     * subnetworks file path. The process exits with 0 only when the browser launch reports
     * success; every other path reaches exit code 1.
     */
    public static void main(String[] args) {
        IModuleFeedbackChannel feedback = new SystemOutFeedbackChannel(NetInterface.class.getName());
        IStringLocalizer localizer = makeStringLocalizer(feedback);
        
        int ipFamilyOrder = 1;
        if (args.length > 0) {
            ipFamilyOrder = Integer.parseInt(args[IP_FAMILY_ORDER_ARG]);
        }
        String subNetworksFile = null;
        try {
            InputStream subNetworksStream = null;
            if (args.length > 1) {
            	subNetworksFile = args[SUB_NETWORKS_ARG];
                // A missing file throws FileNotFoundException here, which the handler below
                // reports together with the path.
                subNetworksStream = new FileInputStream(subNetworksFile);
            }
            else {
                // The resource name is resolved relative to the SubNetworks class's package. A
                // null result is turned into an exception with a localized message.
                subNetworksStream = SubNetworks.class.getResourceAsStream("SubNetworks.txt");
                if (subNetworksStream == null) {
                    throw new Exception(localizer.IStringLocalizer_getLocalizedString("NetInterface.NoDefaultSubNetworksTxt"));
                }
            }
            
            File htmlFile = File.createTempFile("NetInterfaces", ".html");
           
	        // write output to the file
            Writer writer = new OutputStreamWriter(new FileOutputStream(htmlFile), "UTF-8");
            NetInterface ipt = new NetInterface(feedback, localizer, writer, subNetworksStream);
            ipt.showAllNetworkInterfaces(ipFamilyOrder, subNetworksFile);
            // Closing before the browser is launched makes sure the whole document is on disk when
            // the file is opened.
            writer.close();
            
            // then open the file in a browser
    		String htmlFileURL = "file:///" + htmlFile.getAbsolutePath().replace(File.separatorChar, '/');
            if (BrowserLauncher.openURL(htmlFileURL))
            	System.exit(0); // If we launched the browser successfully, shutdown.
              
            // otherwise, output the file to System.out
            FileInputStream fis = new FileInputStream(htmlFile);
            // After the copy, control continues to the exit with code 1 at the end of main.
            StreamCopier.copy(fis, System.out);
        } 
        catch (FileNotFoundException e) {
            feedback.error(module, localizer.IStringLocalizer_getFormattedLocalizedString("Agent_SubNetworks_File_Not_Found", subNetworksFile));
        }
        catch (NumberFormatException e) {
            feedback.error(e);
        }
        catch (Exception e) {
            feedback.error(e);
        }

        // Reached after any caught error and also after the standard output fallback.
        System.exit(1);
    }
}
