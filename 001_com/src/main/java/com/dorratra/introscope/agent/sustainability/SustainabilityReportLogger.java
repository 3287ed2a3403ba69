/*
 * Writes sustainability report rows to a new comma-separated file per call, under a directory
 * taken from the agent properties. The constructor reads the current properties once through
 * onChange. As a configuration listener, later onChange calls replace the directory. The directory
 * is kept in a volatile field; null means no directory is set, and log then writes nothing. log
 * takes a list of SustainabilityReportEntry objects and writes one header line plus one line per
 * entry.
 */
package com.dorratra.introscope.agent.sustainability;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.IConfigurationListener;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.resource.FileBasedResource;
import com.dorratra.util.resource.IResource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;

/**
 * Writes sustainability reports as comma separated files.
 */
public class SustainabilityReportLogger implements IConfigurationListener, ISustainabilityReportLogger {
    /**
     * Each report file is named by the current time in milliseconds followed by this suffix, for
     * example "12345.MetricReport.cvs".
     */
    private static final String baseFileName = "MetricReport.cvs";

    private final IResource fResource;
    private final IAgent fAgent;

    private volatile String filePath;

    SustainabilityReportLogger(IAgent agent, IResource resource) {
        fAgent = agent;
        fResource = resource;
        // Without an agent no properties are read, so filePath stays null and log returns without
        // writing.
        if (fAgent != null)
            onChange(agent.IAgent_getIndexedProperties());
    }

    /**
     *
     * @param newProps
     * @wily.methodinfo.tracer.disabled
     */
    @Override
    public void onChange(IndexedProperties newProps) {
        // If the agent or resource is null nothing changes, and filePath keeps its previous value.
        if (fAgent != null && fResource != null) {
            String appenderFilePath = newProps.getTrimmedProperty("com.dorratra.introscope.agent.sustainabilitymetrics.tracer.report.basedir");
            if (appenderFilePath == null) {
                fAgent.IAgent_getModuleFeedback().debug(SustainabilityService.kModule,
                        "The property com.dorratra.introscope.agent.sustainabilitymetrics.report.basedir is not specified. "
                                + "Reports will not be written for sustainability metrics");
                filePath = null;
            } else {
                File testAbsolutePath = new File(appenderFilePath);
                boolean isAbsolute = testAbsolutePath.isAbsolute();
                // A relative directory is resolved against the resource passed to the constructor,
                // then replaced by that resource's location.
                if (!isAbsolute) {
                    IResource logResource = FileBasedResource.getRelativeResource(appenderFilePath, fResource);
                    appenderFilePath = logResource.IResource_getLocation();
                }
                fAgent.IAgent_getModuleFeedback().warn(SustainabilityService.kModule,
                        "The metric reports will be written to " + appenderFilePath);
                filePath = appenderFilePath;
            }
        }
    }

    @Override
    public void log(List result) {
        try {
            String fileName = System.currentTimeMillis() + "." + baseFileName;
            // Reading the volatile field once keeps the directory fixed for this call, even if
            // onChange runs meanwhile.
            String dir = filePath;
            if (dir == null)
                return;
            File f = new File(dir, fileName);
            FileOutputStream fos = new FileOutputStream(f);
            PrintWriter w = new PrintWriter(fos);
            // The column order here must match the print calls below: runtime class, probe class,
            // method, tracer count, total, in-tracers, percentage.
            w.println("Runtime Class Name,Class Name,Method Name, Number of Tracers, Total time traced (ns), Total time in tracers (ns), percentage overhead");
            for (Iterator i = result.iterator(); i.hasNext();) {
                SustainabilityReportEntry ri = (SustainabilityReportEntry) i.next();
                w.print(ri.getInfo().getProbeIdentification().getRuntimePackageAndClassName());
                w.print(',');
                w.print(ri.getInfo().getProbeIdentification().getProbeClassName());
                w.print(',');
                w.print(ri.getInfo().getProbeIdentification().getProbeMethodName());
                w.print(',');
                w.print(ri.getInfo().getTracerCount());
                w.print(',');
                w.print(ri.getTotal());
                w.print(',');
                w.print(ri.getInTracers());
                w.print(',');
                w.println(ri.getPercentage());
            }
            w.flush();
            fos.flush();
            fos.close();
        } catch (ThreadDeath td) {
            throw td;
        } catch (Throwable t) {
            fAgent.IAgent_getModuleFeedback().debug(SustainabilityService.kModule, "error while writing sustainability report", t);
        }

    }
}
