/*
 * The server's stand-in: the business definition library of the server (not in this repo), which gives the agents
 * the business transaction components to match their requests against, and registers them for updates. It is no
 * part of the product.
 */
package com.dorratra.standin.server;

import com.dorratra.apm.spec.tess.beans.bizdefinition.BizObjectIDParam;
import com.dorratra.apm.spec.tess.beans.bizdefinition.IBizDefinitionLibrary;
import com.dorratra.apm.spec.tess.beans.bizdefinition.IBizDefinitionUpdatesRegistrationService;
import com.dorratra.apm.spec.tess.beans.bizdefinition.SearchFilter;
import com.dorratra.apm.spec.tess.beans.bizdefinition.TransactionComponent;
import com.dorratra.apm.spec.tess.beans.bizdefinition.TransactionComponentUpdatesCallbackWrapper;
import com.dorratra.isengard.messageprimitives.ConnectionException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The definitions are the stand-in's setting <code>standin.bizdef.transactions</code>: entries separated by ";", each
 * "process|transaction|component=type:name:pattern" (a URL parameter "Path", "Host" or a port, a query, cookie, POST or
 * HTTP header parameter), one identifying component with one parameter whose value matches the pattern, where "*"
 * stands for any text. Every agent gets every definition.
 */
final class BizDefinitionService implements IBizDefinitionLibrary, IBizDefinitionUpdatesRegistrationService {

	static final String kTransactionsProperty = "standin.bizdef.transactions";

	private static final int kPatternValueAction = 3;

	private static final int kLiteralNameType = 0;

	private final TransactionComponent[] fComponents;

	private final Map<String, TransactionComponentUpdatesCallbackWrapper> fRegistrations = new ConcurrentHashMap<String, TransactionComponentUpdatesCallbackWrapper>();

	private final AtomicInteger fNextRegistration = new AtomicInteger();

	BizDefinitionService(String definitions) {
		List<TransactionComponent> components = new ArrayList<TransactionComponent>();
		if (definitions != null) {
			for (String definition : definitions.split(";")) {
				int rule = definition.indexOf('=');
				if (rule < 0) {
					continue;
				}
				String[] names = definition.substring(0, rule).trim().split("\\|");
				String[] parameter = definition.substring(rule + 1).trim().split(":", 3);
				if (names.length != 3 || parameter.length != 3) {
					continue;
				}
				BizObjectIDParam idParam = new BizObjectIDParam();
				idParam.setType(parameter[0]);
				idParam.setName(parameter[1]);
				idParam.setPattern(parameter[2]);
				idParam.setAction(kPatternValueAction);
				idParam.setNameType(kLiteralNameType);
				TransactionComponent component = new TransactionComponent();
				component.setId(Long.valueOf(components.size() + 1));
				component.setBusinessProcessName(names[0]);
				component.setBusinessTransactionName(names[1]);
				component.setTransactionComponentName(names[2]);
				component.setIsIdentifying(Boolean.TRUE);
				component.setIsResponseBased(Boolean.FALSE);
				component.setIdParams(new BizObjectIDParam[] { idParam });
				components.add(component);
			}
		}
		fComponents = components.toArray(new TransactionComponent[components.size()]);
	}

	public TransactionComponent[] findComprehensiveTransactionComponents(SearchFilter[] filters) {
		return fComponents.clone();
	}

	public String registerForComprehensiveTCUpdates(TransactionComponentUpdatesCallbackWrapper callback, SearchFilter[] filters) {
		String registration = "bizdef-" + fNextRegistration.incrementAndGet();
		fRegistrations.put(registration, callback);
		return registration;
	}

	public void updateTCSearchFilters(String registrationId, SearchFilter[] filters) throws ConnectionException {
		if (!fRegistrations.containsKey(registrationId)) {
			throw new ConnectionException("No business definition registration " + registrationId);
		}
	}
}
