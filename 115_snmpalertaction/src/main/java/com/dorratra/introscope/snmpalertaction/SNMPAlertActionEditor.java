/*
 * Builds a Swing form for an SNMP trap alert action and converts between its fields and a string
 * parameter map. initUI creates every field and lays them out in two titled grids, so it must run
 * before getParametersFromPanel or syncPanelState, which read and write those fields.
 * getParametersFromPanel trims the entries, URL-encodes the module and dashboard names, and stores
 * a full dashboard URL under the dashboard key. syncPanelState reverses this, parsing the protocol
 * and the dashboard name back out of that URL. Both methods must use the same map keys.
 */
package com.dorratra.introscope.snmpalertaction;

import com.dorratra.introscope.console.thornhill.ui.alertaction.ASimpleAlertActionEditor;
import com.dorratra.introscope.snmpalertaction.properties.Messages;
import com.dorratra.introscope.spec.server.descriptor.ESEDescriptorException;
import com.dorratra.ui.IGenericServices;
import com.dorratra.util.feedback.ABufferedApplicationFeedbackChannel;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.awt.GridLayout;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class SNMPAlertActionEditor extends ASimpleAlertActionEditor {
	/**
	 * Charset for both encoding and decoding the module and dashboard names, so a value written by
	 * getParametersFromPanel reads back the same in syncPanelState.
	 */
	private static final String DEFAULT_ENCODING = "UTF-8";
    /**
     * Choices offered by the protocol combo box; the selected item becomes the scheme of the
     * dashboard URL.
     */
    private static final String[] protocols = {"http", "https"};

	private final IModuleFeedbackChannel log = new ABufferedApplicationFeedbackChannel("SNMPAlertAction");

	@Override
	protected String getAlertActionKey() {
		// Matches the key returned by SNMPAlertActionModule.getActionKey.
		return "SNMP Alert Action";
	}

	/**
	 * Fields
	 */
	JTextField snmpHostField;
	JTextField snmpPortField;
	JTextField communityField;
	JTextField emHostField;
    JComboBox webViewProtocolField;
	JTextField webViewHostField;
	JTextField webViewPortField;
	JTextField managementModuleField;
	JTextField dashboardNameField;

    /**
     * Each field is created here with its default text: trap port 162, community public and web
     * port 8080. On any exception the error is logged and the panel built so far is returned; an
     * empty panel is returned if none was made.
     */
    public JPanel initUI(IGenericServices services) {

        JPanel p = null;

		try {
			p = new JPanel();

			p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
			p.setBorder(BorderFactory.createTitledBorder(Messages.getString("SNMPAlertActionEditor_SNMPTrapConf")));


			JLabel snmpHost = new JLabel(Messages.getString("SNMPAlertActionEditor_SNMPHostIP"));
			JLabel snmpPort = new JLabel(Messages.getString("SNMPAlertActionEditor_SNMPTrapPort"));
			JLabel community = new JLabel(Messages.getString("SNMPAlertActionEditor_SNMPCommunity"));


			JLabel emServerHost = new JLabel(Messages.getString("SNMPAlertActionEditor_EmHost"));
			JLabel webServerProtocol = new JLabel(Messages.getString("SNMPAlertActionEditor_WebViewProtocol"));
			JLabel webServerHost = new JLabel(Messages.getString("SNMPAlertActionEditor_WebViewHost"));
			JLabel webServerPort = new JLabel(Messages.getString("SNMPAlertActionEditor_WebViewPort"));
			JLabel managementModule = new JLabel(Messages.getString("SNMPAlertActionEditor_ManagementModule"));
			JLabel dashboardName = new JLabel(Messages.getString("SNMPAlertActionEditor_DashboardName"));

			snmpHostField = new JTextField("",25);
			snmpPortField = new JTextField("162",6);
			communityField = new JTextField("public",25);

			emHostField = new JTextField("",25);
            webViewProtocolField = new JComboBox(protocols);
			webViewHostField = new JTextField("",25);
			webViewPortField = new JTextField("8080",6);
			managementModuleField = new JTextField("Sample",25);
			dashboardNameField = new JTextField("Overview",25);

			// Each grid has two columns, label then field, so its row count must equal the number
			// of label and field pairs added below.
			JPanel snmpPanel = new JPanel(new GridLayout(3,2,2,2));
			snmpPanel.setBorder(BorderFactory.createTitledBorder(Messages.getString("SNMPAlertActionEditor_SNMPDestination")));
			snmpPanel.add(snmpHost);
			snmpPanel.add(snmpHostField);
			snmpPanel.add(snmpPort);
			snmpPanel.add(snmpPortField);
			snmpPanel.add(community);
			snmpPanel.add(communityField);

			JPanel webviewPanel = new JPanel(new GridLayout(6,2,2,2));
			webviewPanel.setBorder(BorderFactory.createTitledBorder(Messages.getString("SNMPAlertActionEditor_IntroscopeWebView")));
			webviewPanel.add(emServerHost);
			webviewPanel.add(emHostField);
			webviewPanel.add(webServerProtocol);
            webviewPanel.add(webViewProtocolField);
			webviewPanel.add(webServerHost);
			webviewPanel.add(webViewHostField);
			webviewPanel.add(webServerPort);
			webviewPanel.add(webViewPortField);
			webviewPanel.add(managementModule);
			webviewPanel.add(managementModuleField);
			webviewPanel.add(dashboardName);
			webviewPanel.add(dashboardNameField);

			p.add(snmpPanel);
			p.add(webviewPanel);

		}
		catch(Exception e) {
			log.error(e);
		}

		if(p == null) {
			p = new JPanel();
		}

		return p;
    }


	@Override
	protected Map<String, String> getParametersFromPanel() throws ESEDescriptorException {
		// Throws ESEDescriptorException when the port is not an integer or the URL cannot be
		// built. The dashboard entry holds a whole URL, not just the name.
		HashMap<String,String> map = new HashMap<String,String>();

		map.put("SNMP Host IP",snmpHostField.getText().trim());
		map.put("SNMP Trap Port",snmpPortField.getText().trim());
		map.put("Community",communityField.getText().trim());

		String emHost = emHostField.getText().trim();
		String webViewHost = webViewHostField.getText().trim();
		String webViewPort = webViewPortField.getText().trim();

		map.put("Enterprise Manager Host",emHost);
		map.put("WebView Host",webViewHost);
		map.put("WebView Port",webViewPort);

		// The encoded form is stored in the map and also placed in the URL, so syncPanelState must
		// decode it.
		String managementModuleName = getEncodedFieldValue(managementModuleField);
		map.put("Management Module", managementModuleName);

		String dashboardName = getEncodedFieldValue(dashboardNameField);


        String webViewProtocol = null;

        try {
            webViewProtocol = (String) webViewProtocolField.getSelectedItem();
            // An empty or non-numeric port such as "80a" makes parseInt throw, and that is
            // reported as an invalid port.
            int webViewPortInt = Integer.parseInt(webViewPort);
            URL url = new URL(webViewProtocol, webViewHost, webViewPortInt,
                    "/#console;db=" + dashboardName + ";mm=" + managementModuleName + ";tr=0");
            map.put("Dashboard Name", url.toString());
        } catch (MalformedURLException e) {
            throw new ESEDescriptorException("Invalid protocol '" + webViewProtocol + "'");
        } catch (NumberFormatException e) {
            throw new ESEDescriptorException("Invalid port '" + webViewPort + "'");
        }

		return map;
	}

	@Override
	protected void syncPanelState(Map map) {
		// An empty map leaves the defaults from initUI in place; otherwise only the fields whose
		// keys are present are overwritten.
		if(map.isEmpty()) {
			return;
		}

		if(map.containsKey("SNMP Host IP")) {
			snmpHostField.setText((String)map.get("SNMP Host IP"));
		}
		if(map.containsKey("SNMP Trap Port")) {
			snmpPortField.setText((String)map.get("SNMP Trap Port"));
		}
		if(map.containsKey("Community")) {
			communityField.setText((String)map.get("Community"));
		}
		if(map.containsKey("Enterprise Manager Host")) {
			emHostField.setText((String)map.get("Enterprise Manager Host"));
		}

		if(map.containsKey("WebView Host")) {

			webViewHostField.setText((String)map.get("WebView Host"));
		}

		if(map.containsKey("WebView Port")) {
			webViewPortField.setText((String)map.get("WebView Port"));
		}

		if(map.containsKey("Management Module")) {
			String name = (String) map.get("Management Module");
			managementModuleField.setText(getDecodedValue(name));
		}

		if(map.containsKey("Dashboard Name")) {

			// This value is the URL built in getParametersFromPanel, from which both the protocol
			// and the dashboard name are recovered.
			String url = (String)map.get("Dashboard Name");

            //default to http
            String protocol = "http";

            String dashboardName = url;

            if (url != null) {

                try {
                    // A value that does not parse as a URL keeps the http default.
                    protocol = new URL(url).getProtocol();
                } catch (MalformedURLException e) {
                    //ignore, we will just default to http
                }

                if(url.indexOf("db=") != -1) {
                    dashboardName = url.substring(url.indexOf("db=") + "db=".length(), url.indexOf(";mm=")).trim();
                    dashboardName = getDecodedValue(dashboardName);
                }
            }

            webViewProtocolField.setSelectedItem(protocol);
			dashboardNameField.setText(dashboardName);
		}
	}


	/**
	 * Used for the module and dashboard names because they are embedded in the URL; for example,
	 * My Board becomes My+Board.
	 */
	private String getEncodedFieldValue(JTextField field) {
		String value = field.getText();
		try {
			// Every Java platform must support UTF-8. If encoding still fails, the value
			// becomes an empty string.
			value = URLEncoder.encode(value, DEFAULT_ENCODING);
		} catch (UnsupportedEncodingException e) {
			if (log.isDebugEnabled()) {
				log.debug("Failed to encode '" + value + "' with encoding " + DEFAULT_ENCODING + ": " + e.getMessage(), e);
			}
			value = "";
		}
		return value;
	}
	
	/**
	 * Inverse of getEncodedFieldValue, which turns + back into a space. It also yields an empty
	 * string if the charset is rejected.
	 */
	private String getDecodedValue(String value) {
		try {
			value = URLDecoder.decode(value, DEFAULT_ENCODING);
		} catch (UnsupportedEncodingException e) {
			if (log.isDebugEnabled()) {
				log.debug("Failed to decode '" + value + "' with encoding " + DEFAULT_ENCODING + ": " + e.getMessage(), e);
			}
			value = "";
		}
		return value;
	}


}
