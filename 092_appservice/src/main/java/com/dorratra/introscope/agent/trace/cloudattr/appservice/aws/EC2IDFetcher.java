/*
 * Detects an EC2 host and caches its instance id once, through a single shared instance whose flag
 * starts false and whose id starts null. initializeInstanceID fills both by an HTTP GET on the
 * instance metadata path, and the getters only return the cached values without any network
 * access. Until that method has run on the instance from getInstance, callers see the host as not
 * EC2.
 */
package com.dorratra.introscope.agent.trace.cloudattr.appservice.aws;

import com.dorratra.introscope.agent.trace.cloudattr.appservice.LogModuleHolder;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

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
    /**
     * main builds its own instance, so its result never reaches the shared singleton.
     */
    public static void main(String args[]){
        EC2IDFetcher ec2IDFetcher = new EC2IDFetcher();
        ec2IDFetcher.initializeInstanceID();
    }
    // Queries the EC2 instance metadata endpoint; a failure means this is not an EC2 machine.
    public void initializeInstanceID(){
        IModuleFeedbackChannel logger = LogModuleHolder.getLoggerInstance();
        BufferedReader httpResponseStream = null;
        try {
            logger.debug("Trying to Fetch EC2 Instance ID, If EC2");
            URL url = new URL("http://instance-data/latest/meta-data/instance-id");
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            // Connect and read are each limited to 2000 ms, which bounds how long a host without
            // the metadata service waits.
            con.setConnectTimeout(2000);
            con.setReadTimeout(2000);
            con.setRequestMethod("GET");
            int status = con.getResponseCode();
            // Any status other than 200 leaves both fields unchanged and logs nothing.
            if (status == 200) {
                httpResponseStream = new BufferedReader(new InputStreamReader(con.getInputStream()));
                String inputLine;
                StringBuilder insName = new StringBuilder();
                // Lines are joined without separators, so a single-line id comes through as it is.
                while ((inputLine = httpResponseStream.readLine()) != null) {
                    insName.append(inputLine);
                }
                // The finally block still closes the reader if an exception is thrown before this
                // point.
                httpResponseStream.close();
                String instanceid = insName.toString();
                // An empty body sets nothing, and the info line below then logs a null id.
                if (instanceid != null && !instanceid.isEmpty()) {
                    isAWSEC2Machine = true;
                    ec2InstanceId = instanceid;
                }
                logger.info("AWS EC2 Instance ID :" + ec2InstanceId);

            }
        }catch (Exception ex){
            // Any exception, such as an unresolvable host or a timeout, is treated as "not EC2"
            // and leaves the fields unchanged.
            if(logger.isDebugEnabled()){
                logger.debug("This is not an AWS EC2 machine", ex);
            }
        }finally {
            if(httpResponseStream!=null){
                try {
                    httpResponseStream.close();
                }catch (IOException e){}
            }
        }

    }
}
