/*
 * Gets server-side metric IDs for agent metrics that lack one by posting their metadata to the
 * registerMetric endpoint. register turns each unregistered metric into a NASSMetric and keys it
 * in metricIdCache. It then splits the list into batches and sends each batch synchronously
 * through HttpClientFactory. The IDs that come back are written into the matching AgentMetric
 * objects. The cache lives for one register call and is cleared at its end. Failures are logged
 * and counted as sustainability metrics rather than thrown.
 */
package com.dorratra.introscope.agent.apmservices.client.metadata.register;

import com.google.gson.Gson;
import com.google.gson.stream.JsonWriter;
import com.dorratra.introscope.agent.IAgent;
import com.ca.apm.agent.apmservices.client.httpclient.APMServicesHostConnection;
import com.dorratra.introscope.agent.apmservices.client.httpclient.HttpClientFactory;
import com.ca.apm.agent.apmservices.client.metadata.register.model.RegisteredMetric;
import com.dorratra.introscope.agent.apmservices.client.metadata.register.model.RegisteredMetrics;
import com.ca.apm.agent.apmservices.client.nass.metricbatch.model.NASSMetric;
import com.dorratra.introscope.agent.apmservices.client.service.APMServicesClientAPIService;
import com.dorratra.introscope.agent.apmservices.client.sustainability.SustainabilityMetricReporter;
import com.ca.apm.agent.apmservices.client.utils.APMServiceEndpointURL;
import com.ca.apm.agent.apmservices.client.utils.APMServicesConnection;
import com.ca.apm.agent.apmservices.client.utils.StringUtil;
import com.dorratra.introscope.agent.externalId.APMMetricExternalIdService;
import com.dorratra.introscope.agent.externalId.ExternalIdExtractor;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.AgentMetricData;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class MetricRegistrar {

	private IAgent agent;
	private APMMetricExternalIdService metricExternalIdService;
	private IModuleFeedbackChannel logger;
	/**
	 * Maps each request metric to the AgentMetric it came from, so IDs in the response can be
	 * written back; filled and cleared within one register call.
	 */
	private ConcurrentHashMap<NASSMetric, AgentMetric> metricIdCache;
	private static final long CACHE_SIZE = 1000000L;
	private static final long DEFAULT_AGE = 30L;
	protected final APMServicesConnection connection;
	
	String extensionName;
	public MetricRegistrar(APMServicesConnection connection, IAgent agent, String extensionName) {
		this.connection = connection;
		this.agent = agent;
		this.extensionName = extensionName;
		this.metricIdCache = new ConcurrentHashMap<>();
		this.logger = this.agent.IAgent_getModuleFeedback();
		this.metricExternalIdService = APMMetricExternalIdService.getInstance();

	}
	/**
	 * firstTimeSlice only adds logging of the endpoint URL; bridgeAppName, when given, becomes an
	 * appName attribute on every metric in this call.
	 */
	public void register(String hostAgentProcessName, Collection<AgentMetricData> batch, boolean firstTimeSlice, String bridgeAppName) {
		List<NASSMetric> metricsToRegister = new ArrayList<NASSMetric>();
		// One map instance is shared by every NASSMetric built in this call.
		Map<String, String> metricAttributes = new HashMap<String,String>();
		
		if (bridgeAppName != null) {
		    metricAttributes.put("appName", bridgeAppName);
		}
		for (AgentMetricData metricData : batch) {
			AgentMetric metric = metricData.getAgentMetric();
			// Metrics that already carry an ID are skipped, so later calls register only new ones.
			if (metric != null && metric.getfNassMetricID() == null) {
				String attributePath = metric.getAgentMetricPrefix().toString();
				String attributeName = metric.getAttributeName();
				// determine the metric type
				int metricType = metric.getAttributeType();

				metricData.getDataValue().getStopTimestampInMillis();
				metricData.getDataValue().getValueAsString();
				metricData.getFrequency().getPeriodInSeconds();

				// Example: prefix "Frontends|Apps" and name "Responses" give
				// "Frontends|Apps:Responses"; an empty prefix leaves just "Responses".
				attributePath = StringUtil.isEmpty(attributePath) ? attributeName : attributePath + ":" + attributeName;
				NASSMetric nassMetric = new NASSMetric(hostAgentProcessName, metricType, attributePath, metricAttributes);
				metricsToRegister.add(nassMetric);
				// If two entries give equal keys, the later AgentMetric replaces the earlier one
				// in the cache, so only the later one receives the returned ID.
				metricIdCache.put(nassMetric, metric);
			}
		}
		// Ceiling division: with a batch size of 500 and 1,200 metrics, 3 batches cover 0-500,
		// 500-1000 and 1000-1200; an empty list gives 0 batches and no request.
		int totalBatches = (int) Math.ceil((double) metricsToRegister.size() / APMServicesClientAPIService.BATCH_TO_PROCESS.intValue());
		for (int batchToRegister = 0; batchToRegister < totalBatches; batchToRegister++) {
			int start = batchToRegister * APMServicesClientAPIService.BATCH_TO_PROCESS.intValue();
			int end = Math.min(start + APMServicesClientAPIService.BATCH_TO_PROCESS.intValue(), metricsToRegister.size());
			// subList is a view backed by metricsToRegister, valid while that list is not
			// structurally modified.
			final List<NASSMetric> currentBatch = metricsToRegister.subList(start, end);
			final RegisteredMetrics registeredMetrics = registerMetadata(currentBatch, firstTimeSlice);
			
			// IDs are written back after each batch, before the next one is sent.
			updateAgentMetric(registeredMetrics.getMetrics());
		}
		// Clearing drops the references to agent metrics so the cache does not grow across calls.
		metricIdCache.clear();
	}

	private void updateAgentMetric(Collection<RegisteredMetric> registeredMetrics) {
		for (RegisteredMetric registeredMetric : registeredMetrics) {
			// The lookup depends on the response's metric matching a request NASSMetric as a map
			// key; unmatched entries are logged as errors.
			final AgentMetric metric = metricIdCache.get(registeredMetric.getMetric());
			if (metric != null) {
				metric.setfNassMetricID(registeredMetric.getId());
			} else {
				this.logger.error("Unable to update metricId for " + registeredMetric.getMetric().toString());
			}
			if (this.logger.isTraceEnabled()) {
				this.logger.trace("Cache entry added:: " + registeredMetric.getMetric().toString());
			}
		}
	}

	

	/**
	 * Returns an empty RegisteredMetrics without sending when there is nothing to register or the
	 * payload could not be built; after an HTTP or I/O failure it also returns the empty result,
	 * once the failure is logged.
	 */
	protected RegisteredMetrics registerMetadata(Collection<NASSMetric> metricsToRegister, boolean firstTimeSlice) {
		RegisteredMetrics metricsRegistered = new RegisteredMetrics();
		if (metricsToRegister != null && !metricsToRegister.isEmpty()) {
			final String jsonPayload = createNASSRegistrationPayload(metricsToRegister);
			// A null payload means createNASSRegistrationPayload hit a serialization error and has
			// already logged it.
			if(StringUtil.isEmpty(jsonPayload)) {
				return metricsRegistered;
			}
			if (this.logger.isDebugEnabled()) {
				this.logger.debug("NASS Metadata Payload to register :" + jsonPayload);
			}

			final Request.Builder httpReq = HttpClientFactory.getRequestBuilder(this.connection.getCredential());
			final APMServicesHostConnection hostConnection = this.connection.getApmServicesHostConnection();
			httpReq.url(hostConnection.getConnectionURL("/metadata/registerMetric"));
			if (firstTimeSlice) {
				this.logger.info("Nass Metric registration URL :" + hostConnection.getConnectionURL("/metadata/registerMetric"));
			}
			this.logger.info("Nass Metric registration count :" + metricsToRegister.size());
			this.logger.info("Nass Metric registration start time :" + System.currentTimeMillis());
			if (this.logger.isDebugEnabled()) {
				this.logger.debug("authorization :" + "Bearer ****");
			}
			
			Response response = null;
			try {
				if (jsonPayload != null) {
					httpReq.post(RequestBody.create(APMServiceEndpointURL.JSON,
							new String(jsonPayload.getBytes(Charset.forName("UTF-8")), Charset.forName("UTF-8"))));
				}
				final MetricRegisterResponseHandler metricRegisterResponseHandler = new MetricRegisterResponseHandler(this.logger);
				// Blocking call; a ConnectException from it is handled by the first catch below.
				response = HttpClientFactory.executeRequestSync(httpReq.build());
				// The handler receives the response with a null Call, before the status is
				// examined here.
				metricRegisterResponseHandler.onResponse(null, response);

				if (response.code() == 200) {
					// The body can be read only once; it is parsed here into RegisteredMetrics,
					// whose metrics list register writes back.
					String responseJSON = response.body().string();
					if (StringUtil.isNotBlank(responseJSON)) {
						Gson gson = new Gson();
						metricsRegistered = gson.fromJson(responseJSON, RegisteredMetrics.class);
						SustainabilityMetricReporter
								.reportIntCounter("Agent Stats|Sustainability|APM Services Client|NASS|Metadata:Number of Metric Register",
										metricsRegistered.getMetrics().size());

					} else {
						// An empty 200 body counts every metric in the batch as failed.
						this.logger.warn("Bulk registration of metrics failed empty response");
						SustainabilityMetricReporter
								.reportIntCounter("Agent Stats|Sustainability|APM Services Client|NASS|Metadata:Number of Metric Register Failed",
										metricsToRegister.size());

					}
					this.logger.info("Nass Metric registration end time :" + System.currentTimeMillis());
				} else {
					// A non-200 status logs the body text and counts the whole batch as failed; no
					// retry is made.
					this.logger.error("Cannot bulk register Metrics : HTTP Status code = " + response.code()
							+ " Status Text: " + response.message() + " " + response.body().string());
					SustainabilityMetricReporter
							.reportIntCounter("Agent Stats|Sustainability|APM Services Client|NASS|Metadata:Number of Metric Register Failed",
									metricsToRegister.size());
				}

			} catch (final ConnectException ce) {
				// Clearing the flag makes the next checkConnection send a real HEAD probe again.
				HttpClientFactory.setIsConnected(false);

			} catch (final Exception e) {
				this.logger.error("Exception encountered when trying to bulk register Metrics.", e);
			} finally {
				// Closing releases the response's connection resources whether or not the body was
				// read.
				if (response != null) {
					response.close();
				}
			}
		}
		return metricsRegistered;
	}
	
	/**
	 * Builds {"metrics":[{"sourceName","type","attributeName", optional "attributes"}, ...]} as a
	 * UTF-8 string and returns null if writing fails.
	 */
	private String createNASSRegistrationPayload(Collection<NASSMetric> metricsToRegister) {

		try (ByteArrayOutputStream jsonOut = new ByteArrayOutputStream();
				JsonWriter writer = new JsonWriter(new OutputStreamWriter(jsonOut, "UTF-8"));) {
			writer.beginObject().name("metrics").beginArray();
			for (NASSMetric metric : metricsToRegister) {

				String attributeName = metric.getAttributeName();
				// Metrics without an attribute name are left out of the payload but stay in the
				// cache, so they get no ID back.
				if (attributeName == null || attributeName.isEmpty()) {
					continue;
				}
				// A leading colon is dropped: ":Responses" is sent as "Responses".
				if (attributeName.startsWith(":")) {
					attributeName = attributeName.substring(1);

				}
				writer.beginObject();
				writer.name("sourceName").value(metric.getSourceName());
				writer.name("type").value(metric.getType());
				writer.name("attributeName").value(attributeName);
				// The attributes object is written only when an extractor matches the name; it
				// holds external_ids plus whatever the extractor adds.
				ExternalIdExtractor externalIdExtractor = metricExternalIdService.getExtractor(attributeName);
				if (externalIdExtractor != null) {
					List<String> externalIds = externalIdExtractor.generateExternalId(attributeName,
							metric.getSourceName(), metric.getMetricAttributes());
					writer.name("attributes").beginObject();
					addMetricExternalIdsToAttributes(writer, externalIds);
					externalIdExtractor.addMetricAttributes(writer);
					writer.endObject();

				}
				writer.endObject();

			}
			writer.endArray().endObject();

			// Flushing first pushes characters buffered in the OutputStreamWriter into jsonOut
			// before it is read.
			writer.flush();
			return jsonOut.toString("UTF-8");

		} catch (Exception ex) {
			this.logger.error("Error generating JSON metric registration payload for NASS Metrics", ex);
			return null;
		}

	}
	private void addMetricExternalIdsToAttributes(JsonWriter writer, List<String> externalIds) throws IOException {
		// A null or empty list writes no external_ids key, so the attributes object may hold only
		// what the extractor adds.
		if (externalIds == null || externalIds.isEmpty()) {
			return;
		}
		writer.name("external_ids").beginArray();
		for (String externalId : externalIds) {
			writer.value(externalId);
		}
		writer.endArray();

	}

	
}
