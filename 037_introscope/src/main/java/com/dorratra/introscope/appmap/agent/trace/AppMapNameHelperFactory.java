package com.dorratra.introscope.appmap.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.introscope.appmap.agent.AppDef;
import com.dorratra.introscope.appmap.agent.AppMapService;
import com.dorratra.introscope.appmap.agent.BizDef;
import com.dorratra.introscope.spec.agent.beans.appmap.IOwnerRepository;
import com.dorratra.introscope.spec.agent.beans.bizdef.IBizDefSupportBean;
import com.dorratra.introscope.spec.agent.bizdef.IBizTrx;
import com.dorratra.introscope.spec.server.appmap.IAppMapOwner;

import java.util.ArrayList;
import java.util.List;

/**
 * The name helper of each owner type: "BusinessTransactionComponent" owners are business
 * transaction components (BizDef, carried to other processes by AppMapBtcCrossProcessHelper), any
 * other type names applications (AppDef, AppMapApplicationCrossProcessHelper).
 */
public final class AppMapNameHelperFactory {

	public static final String kOwnerTypeBT = "BusinessTransactionComponent";

	/** The name AppMapBtcNameFormatter gives: the owner is resolved through the business definitions. */
	private static final String kBizDefSupportName = "UseBizDefSupportBean";

	private static final String kBizDefSupportFactory = "com.dorratra.introscope.agent.bizdef.BizDefAdministratorFactory";

	private static final NameHelper kApplicationHelper = new NameHelper(false);
	private static final NameHelper kBTHelper = new NameHelper(true);

	private AppMapNameHelperFactory() {
	}

	public static IAppMapNameHelper getNameHelper(IAgent agent, String ownerType) {
		return kOwnerTypeBT.equals(ownerType) ? kBTHelper : kApplicationHelper;
	}

	/** A stack of owners per thread, and the owners told to and received from other processes. */
	private static final class NameHelper implements IAppMapNameHelper {

		private final boolean fBusinessTransactions;
		private volatile IBizDefSupportBean fBizDefSupport;
		private final ThreadLocal<List<IAppMapOwner>> fOwners = new ThreadLocal<List<IAppMapOwner>>() {
			protected List<IAppMapOwner> initialValue() {
				return new ArrayList<IAppMapOwner>();
			}
		};

		NameHelper(boolean businessTransactions) {
			fBusinessTransactions = businessTransactions;
		}

		private AppMapCrossProcessHelper crossProcess() {
			return fBusinessTransactions ? AppMapBtcCrossProcessHelper.getInstance()
				: AppMapApplicationCrossProcessHelper.getInstance();
		}

		/**
		 * The owner of the name. A business transaction owner without a name, or named by AppMapBtcNameFormatter's
		 * placeholder, is the business transaction component that the business definitions (the agent's
		 * IBizDefSupportBean) match the invocation with (at its start when create is set, else once it finished);
		 * the null owner where none matches.
		 */
		public IAppMapOwner getOwnerFromData(String name, InvocationData data, boolean create) {
			if (fBusinessTransactions && (name == null || kBizDefSupportName.equals(name))) {
				return BizDef.getInstance(getBusinessTransactionComponent(data, create));
			}
			if (name == null) {
				return getNullOwner();
			}
			return fBusinessTransactions ? BizDef.getInstance(name, 0) : AppDef.getInstance(name);
		}

		private IBizTrx getBusinessTransactionComponent(InvocationData data, boolean create) {
			IAgent agent = AppMapService.getAgent();
			if (data == null || agent == null) {
				return null;
			}
			try {
				if (fBizDefSupport == null) {
					fBizDefSupport = (IBizDefSupportBean) agent.IAgent_getTracerAdministrator()
						.loadTraceSupport(kBizDefSupportFactory, "").getTraceSupportInstance();
				}
				return fBizDefSupport.getBusinessTransactionComponent(data, create);
			} catch (Throwable t) {
				// no business definitions in this agent (BizTrxHttp.jar not loaded)
				return null;
			}
		}

		public IAppMapOwner getNullOwner() {
			return fBusinessTransactions ? BizDef.getNullInstance() : AppDef.getNullInstance();
		}

		public IAppMapOwner peekCurrentOwnerName() {
			List<IAppMapOwner> owners = fOwners.get();
			return owners.isEmpty() ? null : owners.get(owners.size() - 1);
		}

		/** Pushes the owner; with cross-process data the called processes are told it too. */
		public void pushCurrentOwnerName(SharedCrossProcessData cache, IAppMapOwner owner) {
			fOwners.get().add(owner);
			if (cache != null) {
				crossProcess().setCalledProcessOwner(cache, owner);
			}
		}

		/** Pops the top owner; with cross-process data the called processes are told the owner now on top. */
		public void popCurrentOwnerName(SharedCrossProcessData cache) {
			List<IAppMapOwner> owners = fOwners.get();
			if (!owners.isEmpty()) {
				owners.remove(owners.size() - 1);
			}
			if (cache != null) {
				crossProcess().setCalledProcessOwner(cache, peekCurrentOwnerName());
			}
		}

		public void pushCurrentOwnerNameForCrossProcess(SharedCrossProcessData cache, IAppMapOwner owner) {
			if (cache != null) {
				crossProcess().setCalledProcessOwner(cache, owner);
			}
		}

		public void popCurrentOwnerNameForCrossProcess(SharedCrossProcessData cache, IAppMapOwner owner) {
			if (cache != null) {
				crossProcess().setCalledProcessOwner(cache, peekCurrentOwnerName());
			}
		}

		public void popCurrentOwnerNameForCrossProcess(SharedCrossProcessData cache, String ownerName) {
			if (cache == null) {
				return;
			}
			if (fBusinessTransactions) {
				crossProcess().setCalledProcessOwner(cache, peekCurrentOwnerName());
			} else {
				AppMapApplicationCrossProcessHelper.getInstance().removeCalledProcessOwnersStringOnly(cache, ownerName);
			}
		}

		public void lazyPushCurrentOwnerNameForCrossProcess(SharedCrossProcessData cache, ICallbackOnLazyPushOwnerName callback) {
			if (cache == null) {
				return;
			}
			if (fBusinessTransactions) {
				crossProcess().setCalledProcessOwner(cache, getOwnerFromData(callback.getOwnerName(), null, true));
			} else {
				AppMapApplicationCrossProcessHelper.getInstance().setCalledProcessOwnersStringOnlyIfEmpty(cache, callback);
			}
		}

		public boolean reset() {
			List<IAppMapOwner> owners = fOwners.get();
			boolean had = !owners.isEmpty();
			owners.clear();
			return had;
		}

		/** The distinct owners on the thread's stack (local) and the calling process's (remote). */
		public IOwnerRepository getCurrentOwnerList(SharedCrossProcessData cache) {
			AOwnerRepository repository = AOwnerRepository.getInstance();
			for (IAppMapOwner owner : fOwners.get()) {
				if (owner != null && !owner.isNullInstance() && !repository.getCurrentLocalOwners().contains(owner)) {
					repository.getCurrentLocalOwners().add(owner);
				}
			}
			List remote = crossProcess().getCallingProcessOwners(cache);
			if (remote != null && !remote.isEmpty()) {
				repository.setCurrentRemoteOwners(new ArrayList(remote));
				repository.setLastRemoteOwner((IAppMapOwner) remote.get(remote.size() - 1));
			}
			return repository;
		}
	}
}
