/*
 * The server's stand-in: the construct service of the server (not in this repo), through which a console creates,
 * changes and removes the server's constructs (dashboards, alerts, management modules ...). It is no part of the
 * product.
 */
package com.dorratra.standin.server;

import com.dorratra.introscope.spec.server.beans.construct.IConstructService;
import com.dorratra.introscope.spec.server.beans.session.SessionToken;
import com.dorratra.introscope.spec.server.descriptor.ESEBundleDescriptor;
import com.dorratra.introscope.spec.server.descriptor.IDescriptor;
import com.dorratra.introscope.spec.server.id.AESEConstructID;
import com.dorratra.introscope.spec.server.id.ESEConstructDescriptorPlusID;
import com.dorratra.introscope.spec.server.id.ESEModuleID;
import com.dorratra.introscope.spec.server.type.ItemType;

/**
 * The console looks the service up when it logs in; the stand-in holds no constructs, so it serves no change to
 * them.
 */
final class ConstructService implements IConstructService {

	public ESEConstructDescriptorPlusID createNewConstruct(SessionToken aToken, ItemType aConstructType,
			IDescriptor aDescriptor, int aPurpose) {
		throw unsupported();
	}

	public void changeConstructDescriptor(SessionToken aToken, AESEConstructID aConstructID, IDescriptor aOldDescriptor,
			IDescriptor aNewDescriptor) {
		throw unsupported();
	}

	public void destroyConstruct(SessionToken aToken, AESEConstructID aConstructID) {
		throw unsupported();
	}

	public ESEModuleID cloneModule(SessionToken aToken, ESEModuleID aOriginalModuleID, ESEBundleDescriptor aCloneDescriptor,
			int aPurpose) {
		throw unsupported();
	}

	public byte[] getBundleResource(SessionToken aToken, ESEModuleID aExistingModuleID, String aResourceName) {
		throw unsupported();
	}

	public String addBundleResource(SessionToken aToken, ESEModuleID aModuleID, String aFileName, byte[] aFileBytes) {
		throw unsupported();
	}

	public void removeBundleResource(SessionToken aToken, ESEModuleID aResourceToRemoveFrom, String aResourceName) {
		throw unsupported();
	}

	private static UnsupportedOperationException unsupported() {
		return new UnsupportedOperationException("The server stand-in holds no constructs");
	}
}
