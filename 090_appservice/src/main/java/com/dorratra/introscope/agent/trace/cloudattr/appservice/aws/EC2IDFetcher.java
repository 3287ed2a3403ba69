/*
 * Probes the EC2 instance metadata endpoint and keeps the result in a shared singleton.
 * initializeInstanceID fills the two fields, and the getters read them afterwards from trace
 * listeners. If the probe fails or has not yet run, the flag stays false and the ID stays null.
 */
package com.dorratra.introscope.agent.trace.cloudattr.appservice.aws;

import com.dorratra.introscope.agent.trace.cloudattr.appservice.LogModuleHolder;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A Utility class to fetch EC2 Instance ID, 
 * The result is kept in a singleton instance.
 * 
 *
 */
public final class EC2IDFetcher {

	private static final EC2IDFetcher INSTANCE = new EC2IDFetcher();

	private boolean isAWSEC2Machine = false;
	private String ec2InstanceId = null;

	private EC2IDFetcher() {
	}

	public String getEc2InstanceId() {
		return ec2InstanceId;
	}

	public boolean isAWSEC2Machine() {
		return isAWSEC2Machine;
	}

	public static EC2IDFetcher getInstance() {
		return INSTANCE;
	}

	public static void main(String[] args) {
		EC2IDFetcher ec2IDFetcher = new EC2IDFetcher();
		ec2IDFetcher.initializeInstanceID();
	}

	public void initializeInstanceID() {

		IModuleFeedbackChannel logger = LogModuleHolder.getLoggerInstance();
		BufferedReader in = null;

		try {

			logger.debug("Trying to Fetch EC2 Instance ID, If EC2");
			URL url = new URL("http://instance-data/latest/meta-data/instance-id");
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			// Each timeout is 2000 ms, so an unreachable endpoint costs at most about two seconds
			// to connect plus two to read.
			con.setConnectTimeout(2000);
			con.setReadTimeout(2000);
			con.setRequestMethod("GET");
			int status = con.getResponseCode();

			if (status == HttpURLConnection.HTTP_OK) {
				in = new BufferedReader(new InputStreamReader(con.getInputStream()));
				String inputLine;
				StringBuilder insName = new StringBuilder();
				// Lines are joined without separators, so a body of "i-abc" plus a trailing
				// newline yields "i-abc".
				while ((inputLine = in.readLine()) != null) {
					insName.append(inputLine);
				}
				in.close();
				String instanceid = insName.toString();
				// An empty 200 body leaves the flag false and the ID null.
				if (instanceid != null && !instanceid.isEmpty()) {
					isAWSEC2Machine = true;
					ec2InstanceId = instanceid;
				}
				logger.info("AWS EC2 Instance ID :" + ec2InstanceId);
			}

		} catch (Exception ex) {
			// Any failure, such as an unknown host or a timeout, is treated as not EC2 and logged
			// only at debug level.
			if (logger.isDebugEnabled()) {
				logger.debug("This is not an AWS EC2 machine", ex);
			}
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
