/*
 * Models a backend as an aged entity with a name, a family name and a metric path. Equality and
 * hashing use only the metric path, so two backends with the same name but different paths are
 * distinct, and two with different names but the same path are equal. The type checks compare the
 * name or family name against fixed strings.
 */
package com.dorratra.introscope.console.thornhill.ui.locmap.datamodel;

public class Backend extends AgedModelEntity {
	private final String fBackendName;
	private final String fFullMetricPath;

    public final static String kNO_FAMILY_BACKEND_NAME = "NO_FAMILY_BACKEND_NAME";
    public final static String kWEB_SERVICE_BACKEND_FAMILY_PREFIX = "WebService at";
    public final static String kEJB_BACKEND_FAMILY_PREFIX = "EJB";

    private final String fBackendFamilyName;

	public Backend(final String backendName, final String backendFamilyName,final String metricPath, final boolean aged) {
		super(aged);
		fBackendName = backendName;
		fBackendFamilyName = backendFamilyName;
		fFullMetricPath = metricPath;
	}

	@Override
	public String getName() {
		return fBackendName;
	}

    /**
     * The aggregate checks test the backend's own name; the other two test its family name.
     */
    public boolean isAggregateWebservicesBackend(){
        return fBackendName.equals("WebServices");
    }

    public boolean isWebservicesBackend(){
        return fBackendFamilyName.equals("WebServices");
    }

    public boolean isAggregateEJBBackend(){
        return fBackendName.equals(kEJB_BACKEND_FAMILY_PREFIX);
    }

    public boolean isEJBBackend(){
        return fBackendFamilyName.equals(kEJB_BACKEND_FAMILY_PREFIX);
    }

	@Override
	public String getFullMetricPath() {
		return fFullMetricPath;
	}

    public String getBackendFamilyName(){
        return fBackendFamilyName;
    }

    @Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hash built from the metric path alone, matching equals.
		result = prime * result + ((fFullMetricPath == null) ? 0 : fFullMetricPath.hashCode());
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		final Backend other = (Backend) obj;
		if (fFullMetricPath == null) {
			if (other.fFullMetricPath != null) return false;
		} else if (!fFullMetricPath.equals(other.fFullMetricPath)) return false;
		return true;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("Backend: ");
		sb.append(getName());
		return sb.toString();
	}
}
