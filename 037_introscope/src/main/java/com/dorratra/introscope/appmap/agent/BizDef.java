package com.dorratra.introscope.appmap.agent;

import com.dorratra.introscope.spec.agent.bizdef.IBizTrx;
import com.dorratra.introscope.spec.server.appmap.IAppMapOwner;
import com.dorratra.util.HashCodeUtils;

/*
 * This class represents a BizTransaction owner. It implements {@link IAppMapOwner}
 * to be compatible with the architecture. Instanciate BizDef through {@link #getInstance(IBizTrx)}.
 */
public class BizDef implements IAppMapOwner {

	/**
	 * The null instance. A null name becomes "Null" with id 0, so any BizDef with that name and id
	 * equals this one and also reports isNullInstance() as true.
	 */
	private static final BizDef kNullBizDef = new BizDef(null, 0);
	/*
	 * The magical fake BizDef to map post delayed parameters to.
	 */
    private static final String kDelayedBizName = "PostParamDelayed";
	/**
	 * Shared sentinel. isDelayedInstance() tests identity, so only this object counts, not an
	 * equal BizDef built by getInstance with the same name and id.
	 */
	private static final BizDef kDelayedBizDef = new BizDef(kDelayedBizName, -1); 

	private final String fBizName;
	private final long fId;
	
	/**
	 * Instanciate BizDef through {@link #getInstance(IBizTrx)}.
	 * @param bizTrx the IBizTrx to derive the business transaction name from if any
	 */
	private BizDef(IBizTrx bizTrx) {
		if (bizTrx != null) {
			this.fBizName = bizTrx.getBizFullName();
			this.fId = bizTrx.getId();
		}
		else {
			this.fBizName = "Null";
			this.fId = 0;
		}
	}
	
	/**
	 * Instanciate BizDef through {@link #getInstance(String, long)}.
	 * @param name full name of the business transaction
	 * @param id
	 */
	private BizDef(String name, long id) {
		if (name != null) {
			this.fBizName = name;
			this.fId = id;
		}
		else {
			this.fBizName = "Null";
			this.fId = 0;
		}
	}

	/**
	 * Returns the id associated with this biz def
	 * @return
	 */
	public long getId() {
		return this.fId;
	}
	
	/**
	 * Returns the full name of the business transaction
	 * @return
	 */
	public String getName() {
		return this.fBizName;
	}
	
	/**
	 * Returns a Biz Def instance matching the IBizTrx,
	 * or the null instance if bizTrx is null.
	 * 
	 * @param bizTrx
	 * @return
	 */
	public static BizDef getInstance(IBizTrx bizTrx) {
		// Builds a new BizDef on every call, so callers must compare with equals rather than by
		// identity.
		if (bizTrx == null)
			return kNullBizDef;
		else
			return new BizDef(bizTrx);
	}

	/**
	 * Returns a Biz Def instance matching the name and id,
	 * or the null instance if name is null.
	 * 
	 * @param name
	 * @param id
	 * @return
	 */
	public static BizDef getInstance(String name, long id) {
		if (name == null)
			return kNullBizDef;
		else
			return new BizDef(name, id);
	}
	
	public static IAppMapOwner getNullInstance() {
		return kNullBizDef;
	}

	public String toString() {
		StringBuffer out = new StringBuffer("Owner: ");
		out.append(fBizName);
		out.append("; type Business Transaction Component; id = ");
		out.append(this.fId);
		return out.toString();
	}

	public final boolean isNullInstance() {
		return this.equals(kNullBizDef);
	}
	
	/*
	 * The magical fake obkject to map post delayed parameters to.
	 * BEWARE: this mapping is special. It must be removed as soon
	 * as the real biz trx has been identified. Use isDelayedInstance()
	 * to test the value of a IAppmap trace container's owners and
	 * adapt.
	 */
	
	public static IAppMapOwner getDelayedInstance() {
		return BizDef.kDelayedBizDef;
	}
	
	public final boolean isDelayedInstance() {
		if (this == BizDef.kDelayedBizDef)
			return true;
		else
			return false;
	}
	
	/**
	 * Two BizDefs are equal when both name and id match. hashCode combines the same two fields, so
	 * equal instances collide as map keys.
	 */
	public boolean equals(Object b) {
		if(b == null) return false;
		if((b instanceof BizDef) == false) return false;
		BizDef other = (BizDef)b;

		if(fBizName == null) {
			if(other.fBizName == null)
				return true;
			else
				return false;
		}
		
		if(fBizName.equals(other.fBizName) && (fId== other.fId)) 
			return true;
		else
			return false;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		int result = 17;
		result= HashCodeUtils.accumulateHashCode(result, fBizName);
		result= HashCodeUtils.accumulateHashCode(result, fId);
		return result;
	}
	

}
