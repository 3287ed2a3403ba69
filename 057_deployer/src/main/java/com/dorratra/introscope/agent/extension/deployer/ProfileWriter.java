/*
 * Updates the agent's extension profile so its two comma-separated bundle lists gain or lose given
 * extension names. writeProfile reads every line of the profile resource and rebuilds the regular
 * and boot-time list lines from sets. When adding, it appends any list line that is missing. It
 * writes the whole file back only if some line changed. All of this runs under the manager's
 * profile lock, both its monitor and its exclusive lock, and failures are reported through the
 * feedback channel instead of being thrown.
 */
package com.dorratra.introscope.agent.extension.deployer;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.resource.IResource;
import com.dorratra.util.resource.IResourceWriter;
import com.dorratra.util.resource.InvalidResourceException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ProfileWriter {

	private final DeploymentManager fManager;
	private final Module kModule;
	private final IModuleFeedbackChannel fFeedback;
	/**
	 * Taken from the manager once at construction, so later reads and writes always use this same
	 * resource.
	 */
	private IResource fExtensionProfileResource;

	public ProfileWriter(DeploymentManager manager) {
		fManager = manager;
		kModule = fManager.getModule();
		fFeedback = fManager.getFeedback();
		fExtensionProfileResource = manager.getExtensionProfileResource();
	}

	/**
	 * Joins the values after "key=" in the set's iteration order; an empty set yields just "key=".
	 */
	private String createListLine(String key,  Set<String> values) {
		StringBuilder line = new StringBuilder(key);
		line.append("=");
		Iterator<String> it = values.iterator();
		boolean firstExtension = true;
		while(it.hasNext()) {
			if(!firstExtension) {
				line.append(",");
			}
			firstExtension = false;
			line.append(it.next());
		}
		return line.toString();
	}

	/**
	 * Only the text after the first '=' is parsed; items are trimmed and blanks dropped, so "k=
	 * a,,b " gives {a, b}, and a line without '=' gives an empty set.
	 */
	private Set<String> readList(String line) {
		Set<String> result = new HashSet<String>();
		int index = line.indexOf("=");
		if(index >= 0) {
			line = line.substring(index + 1);
			String[] items = line.split(",");
			for(int i = 0; i<items.length; i++) {
				String item = items[i].trim();
				if(item.length() > 0) {
					result.add(item);
				}
			}
		}
		return result;
	}

	/**
	 * hotExtensions go into the regular load list and coldExtensions into the boot load list;
	 * addTo selects merge or removal.
	 */
	public void writeProfile(Set<String> hotExtensions, Set<String> coldExtensions, boolean addTo) {
		synchronized (fManager.getProfileLock()) {
			try {
				fManager.getProfileLock().acquireExclusiveLock();
				InputStream in = fExtensionProfileResource.IResource_getContents();
				BufferedReader reader = new BufferedReader(new InputStreamReader(in));
				List<String> lines = new ArrayList<String>(20);
				String line;
				boolean includesLineFound = false;
				boolean bootLoadLineFound = false;
				boolean fileChanged = false;
				while((line = reader.readLine()) != null) {
					// The prefix "bundles.load" does not match "bundles.boot.load", so each line
					// is handled by at most one of the two branches.
					if(line.startsWith("introscope.agent.extensions.bundles.load")) {
						Set<String> list = readList(line);
						if(addTo)
							list.addAll(hotExtensions);
						else
							list.removeAll(hotExtensions);
						String newline = createListLine("introscope.agent.extensions.bundles.load", list);
						// The comparison is textual, so reordering by the HashSet or dropped
						// spaces (e.g. "k=a, b" becoming "k=a,b") also counts as a change.
						if(!line.equals(newline)) {
							line = newline;
							fileChanged = true;
						}
						includesLineFound = true;
					}
					if(line.startsWith("introscope.agent.extensions.bundles.boot.load")) {
						Set<String> list = readList(line);
						if(addTo)
							list.addAll(coldExtensions);
						else
							list.removeAll(coldExtensions);
						String newline = createListLine("introscope.agent.extensions.bundles.boot.load", list);
						if(!line.equals(newline)) {
							line = newline;
							fileChanged = true;
						}
						bootLoadLineFound = true;
					}
					lines.add(line);
				}
				// A missing line is created only when adding; when removing, an absent list
				// already contains nothing.
				if(addTo && !includesLineFound) {
					lines.add(createListLine("introscope.agent.extensions.bundles.load", hotExtensions));
					fileChanged = true;
				}
				if(addTo && !bootLoadLineFound) {
					lines.add(createListLine("introscope.agent.extensions.bundles.boot.load", coldExtensions));
					fileChanged = true;
				}
				reader.close();
				in.close();
				// The early return still reaches the finally block, so the lock is released.
				if(!fileChanged)
					return;
				IResourceWriter resource = fExtensionProfileResource.IResource_getResourceWriter();
				// The collected lines replace the whole content at the resource's own location,
				// with platform line separators.
				OutputStream out = resource.IResourceWriter_getResource(fExtensionProfileResource.IResource_getLocation());
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out));
				Iterator<String> it = lines.iterator();
				while(it.hasNext()) {
					writer.write(it.next());
					writer.newLine();
				}
				writer.close();
				out.close();
				fFeedback.info(kModule, "Successfully updated the profile file in " + fExtensionProfileResource.IResource_getLocation());
			} catch (InvalidResourceException e) {
				fFeedback.error(kModule, "Cannot write the profile file in " + fExtensionProfileResource.IResource_getLocation() + " : " + e.getMessage());
				if(fFeedback.isDebugEnabled(kModule))
					fFeedback.debug(kModule, "Cannot write the profile file in", e);
			} catch (IOException e) {
				fFeedback.error(kModule, "Cannot write the profile file in " + fExtensionProfileResource.IResource_getLocation() + " : " + e.getMessage());
				if(fFeedback.isDebugEnabled(kModule))
					fFeedback.debug(kModule, "Cannot write the profile file in", e);
			} finally {
				// Runs on success, early return and caught errors alike, so the exclusive lock is
				// never left held.
				fManager.getProfileLock().releaseLock();
			}
		}
	}

}
