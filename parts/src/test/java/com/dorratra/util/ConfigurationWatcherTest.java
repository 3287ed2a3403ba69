/*
 * Writes two profile files and hands them, in order, to a ConfigurationWatcher driven by a started
 * IntervalHeartbeat. Each property set sent to the listener goes into a blocking queue. The first
 * set shows the merge: the extension extends the core's x and each key records the profile it came
 * from. After the core file is rewritten with a later modification time, checkForChangeNow brings
 * a second merged set. The heartbeat is torn down in finally so its thread does not outlive the
 * test.
 */
package com.dorratra.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorratra.util.feedback.SystemOutFeedbackChannel;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.resource.FileBasedResource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The profile watch job: two profiles are merged in order, the later one able to extend a value
 * with {value}, and an edited profile reaches the listeners on the heartbeat.
 */
public class ConfigurationWatcherTest
{
	@Rule
	public TemporaryFolder fFolder = new TemporaryFolder();

	/**
	 * The heartbeat's thread fills this queue and the test thread drains it with timed polls.
	 */
	private final LinkedBlockingQueue<IndexedProperties> fChanges = new LinkedBlockingQueue<IndexedProperties>();

	/** Held here because the watcher keeps its listeners only weakly. */
	private final IConfigurationListener fListener = new IConfigurationListener()
	{
		public void onChange(IndexedProperties newProperties)
		{
			fChanges.add(newProperties);
		}
	};

	@Test
	public void mergesProfilesAndReportsAnEdit() throws Exception
	{
		File core = write("core.profile", "x=1\ny=core\n");
		File extension = write("extension.profile", "x={value},2\n");
		// LinkedHashMap keeps insertion order, and that order is the merge order: core first,
		// extension second.
		Map<String, FileBasedResource> resources = new LinkedHashMap<String, FileBasedResource>();
		resources.put("coreProfile", new FileBasedResource(core.getPath()));
		resources.put("extensionProfile", new FileBasedResource(extension.getPath()));

		IntervalHeartbeat heartbeat = new IntervalHeartbeat("config watch", null, null);
		heartbeat.start();
		try
		{
			ConfigurationWatcher watcher = new ConfigurationWatcher(heartbeat, resources, new SystemOutFeedbackChannel("test"));
			watcher.addConfigurationListener(fListener);

			// A watcher that never reports leaves first null after five seconds instead of hanging
			// the test.
			IndexedProperties first = fChanges.poll(5, TimeUnit.SECONDS);
			// In the extension, {value} takes the core's 1, giving 1,2.
			assertEquals("1,2", first.getProperty("x"));
			assertEquals("extensionProfile", first.getPropertySource("x"));
			assertEquals("coreProfile", first.getPropertySource("y"));

			Files.write(core.toPath(), "x=5\ny=core\n".getBytes(StandardCharsets.ISO_8859_1));
			// The assertion confirms that the file system accepted the later timestamp, so the
			// watcher sees a newer file.
			assertTrue(core.setLastModified(core.lastModified() + 5000));
			watcher.checkForChangeNow();

			IndexedProperties second = fChanges.poll(5, TimeUnit.SECONDS);
			// The new core value 5 fills {value} this time, giving 5,2.
			assertEquals("5,2", second.getProperty("x"));
		}
		finally
		{
			heartbeat.tearDownIntervalHeartbeat();
		}
	}

	private File write(String name, String text) throws Exception
	{
		File file = fFolder.newFile(name);
		Files.write(file.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
		// Back-dating by a minute gives the later rewrite a clearly newer time than the first load
		// saw.
		file.setLastModified(System.currentTimeMillis() - 60000);
		return file;
	}
}
