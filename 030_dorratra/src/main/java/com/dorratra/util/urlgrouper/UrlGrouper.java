package com.dorratra.util.urlgrouper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Suggests URL groups for a set of URL paths: one group for each first directory of the paths
 * ("/petstore/cart.do" goes to the group of "/petstore/*", whose URLs report as "/petstore"), the
 * directories with the most paths first, then a group "default" for every other URL. No paths give no groups.
 */
public class UrlGrouper
{
	private static final String kDefaultKey = "default";

	private final UrlGroup[] fGroups;

	public UrlGrouper(String[] paths)
	{
		// paths counted by first directory, in name order
		Map<String, Integer> counts = new TreeMap<String, Integer>();
		for (int i = 0; i < paths.length; i++)
		{
			int end = paths[i].indexOf('/', 1);
			if (paths[i].startsWith("/") && end > 1)
			{
				String directory = paths[i].substring(1, end);
				Integer count = counts.get(directory);
				counts.put(directory, count == null ? 1 : count + 1);
			}
		}

		List<Map.Entry<String, Integer>> directories = new ArrayList<Map.Entry<String, Integer>>(counts.entrySet());
		// stable, so equal counts stay in name order
		directories.sort((a, b) -> b.getValue() - a.getValue());

		List<UrlGroup> groups = new ArrayList<UrlGroup>();
		Set<String> keys = new HashSet<String>();
		keys.add(kDefaultKey);
		for (Map.Entry<String, Integer> directory : directories)
		{
			String name = directory.getKey();
			String key = name.replaceAll("[^A-Za-z0-9_-]", "_");
			for (int n = 2; !keys.add(key); n++)
			{
				key = name.replaceAll("[^A-Za-z0-9_-]", "_") + "_" + n;
			}
			groups.add(new UrlGroup(key, "/" + name + "/*", "/" + name));
		}
		if (paths.length > 0)
		{
			groups.add(new UrlGroup(kDefaultKey, "*", "Default"));
		}
		fGroups = groups.toArray(new UrlGroup[groups.size()]);
	}

	public UrlGroup[] getGroups()
	{
		return fGroups;
	}
}
