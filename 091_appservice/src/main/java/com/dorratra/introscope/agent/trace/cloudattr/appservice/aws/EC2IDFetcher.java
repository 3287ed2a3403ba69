/*
 * Fetches this host's EC2 instance id once, through an HTTP GET to the instance metadata host, and
 * keeps it in a lazily built single instance. Callers get the instance from getEc2IDFetcher, check
 * isAWSEC2Machine, then read the id.
 */
package com.dorratra.introscope.agent.trace.cloudattr.appservice.aws;

import com.dorratra.util.feedback.ApplicationFeedback;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public final class EC2IDFetcher {

	IModuleFeedbackChannel logger = new ApplicationFeedback("Agent",false);
	private boolean isAWSEC2Machine = false;
	private String ec2Instanceid = null;

	private static EC2IDFetcher ec2NameFetcher = null;

	public String getEc2Instanceid() {
		return ec2Instanceid;
	}
	public boolean isAWSEC2Machine() {
		return isAWSEC2Machine;
	}

	/**
	 * Only the first call runs the constructor and its network request.
	 */
	public static synchronized EC2IDFetcher getEc2IDFetcher()
	{
		if (ec2NameFetcher == null) {
			synchronized (EC2IDFetcher.class) {
				if (ec2NameFetcher == null) 
				{
					ec2NameFetcher = new EC2IDFetcher(); 
				}
			}
		}
		return ec2NameFetcher;
	}

	// Queries the EC2 instance metadata; any failure means this is not an EC2 host
	private EC2IDFetcher()
	{
		try
		{
			logger.debug("Trying to Fetch EC2 Instance ID, If EC2");
			URL url = new URL("http://instance-data/latest/meta-data/instance-id");
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			// The two-second limits bound how long that first caller blocks where no metadata
			// service answers.
			con.setConnectTimeout(2000);
			con.setReadTimeout(2000);
			con.setRequestMethod("GET");

			int status = con.getResponseCode();

			if (status == 200)
			{
				BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));

				String inputLine;
				StringBuilder insName = new StringBuilder();
				// Lines are joined without separators.
				while ((inputLine = in.readLine()) != null) 
				{
					insName.append(inputLine);
				}
				in.close();

				String instanceid = insName.toString();

				// Any status other than 200, or an empty body, keeps the flag false and the id
				// null.
				if ((instanceid != null) && (!instanceid.isEmpty()))
				{
					isAWSEC2Machine = true;
					this.ec2Instanceid = instanceid;
				}
				logger.debug("AWS EC2 Instance ID :"+ec2Instanceid);
			}
		}
		catch(Exception e)
		{
			// Any exception, such as an unresolved host or a timeout, counts as not EC2.
			logger.debug("This is not an AWS EC2 machine");
		}
	}
}
