/*
 * Tests run Generator.main end to end, the way a user would. Each test passes a command line,
 * captures what main prints, and reads the XML it writes back through a validating parser. The
 * tests check that given options and defaults reach the config element, that generated processes
 * stay inside those ranges, that bad input prints usage and writes nothing, and that a missing
 * folder is reported as a message.
 */
package generator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import simulator.SimulationParameters;

public class GeneratorTest {

	/**
	 * Each test gets a fresh, empty folder, so the file.exists() checks start from nothing.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	// Runs main as a user does; returns what it printed on stdout and stderr
	private String run(String... args) {
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream out = System.out, err = System.err;
		// Both streams go into one buffer, so callers can match text whichever stream Generator
		// writes to.
		System.setOut(new PrintStream(printed, true));
		System.setErr(new PrintStream(printed, true));
		try {
			Generator.main(args);
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		return printed.toString();
	}

	// Reads a written file back, validated against simulation.dtd copied beside it
	private Element read(File file) throws Exception {
		// Files.copy throws if the DTD is already there, so read can be called only once per
		// folder.
		Files.copy(Paths.get("simulation.dtd"), new File(file.getParentFile(), "simulation.dtd").toPath());
		// Passing true makes the parser validate, so build throws when the file breaks the DTD.
		return new SAXBuilder(true).build(file).getRootElement();
	}

	private static void assertRange(Element config, String name, int min, int max) {
		Element range = config.getChild(name);
		assertEquals(String.valueOf(min), range.getAttributeValue("min"));
		assertEquals(String.valueOf(max), range.getAttributeValue("max"));
	}

	private static void assertIn(String value, int min, int max) {
		int v = Integer.parseInt(value);
		assertTrue(value + " not in " + min + "-" + max, v >= min && v <= max);
	}

	@SuppressWarnings("unchecked")
	private static List<Element> processes(Element simulation) {
		return simulation.getChild("trace").getChildren("process");
	}

	@Test
	public void everyOptionGivenIsWritten() throws Exception {
		File file = new File(folder.getRoot(), "out.xml");
		// Length is given as 9-2 on purpose; the check below expects 2-9, so the reversed pair
		// must come out ordered.
		run("-f", file.getPath(), "-n", "demo", "-d", "a test", "-c", "7",
			"-a", "10-20", "-l", "9-2", "-b", "3-5", "-w", "1-4");
		Element simulation = read(file);
		assertEquals("demo", simulation.getAttributeValue("name"));
		assertEquals("a test", simulation.getChildText("description"));
		Element config = simulation.getChild("config");
		assertRange(config, "arrival", 10, 20);
		assertRange(config, "length", 2, 9);
		assertRange(config, "burst", 3, 5);
		assertRange(config, "wait", 1, 4);
		List<Element> processes = processes(simulation);
		assertEquals(7, processes.size());
		for (int i = 0; i < processes.size(); i++) {
			Element process = processes.get(i);
			assertEquals(String.valueOf(i), process.getAttributeValue("id"));
			assertIn(process.getAttributeValue("arrival"), 10, 20);
			// JDOM's getChildren returns a raw List, hence the unchecked cast.
			@SuppressWarnings("unchecked")
			List<Element> cycles = process.getChildren("cycle");
			assertIn(String.valueOf(cycles.size()), 2, 9);
			for (int c = 0; c < cycles.size(); c++) {
				assertIn(cycles.get(c).getAttributeValue("burst"), 3, 5);
				String wait = cycles.get(c).getAttributeValue("wait");
				// The last cycle must have no wait attribute; getAttributeValue returns null when
				// it is absent.
				if (c == cycles.size() - 1) {
					assertNull(wait);
				} else {
					assertIn(wait, 1, 4);
				}
			}
		}
	}

	@Test
	public void fileAloneKeepsTheDefaults() throws Exception {
		File file = new File(folder.getRoot(), "out.xml");
		run("-f", file.getPath());
		SimulationParameters defaults = new SimulationParameters();
		Element simulation = read(file);
		assertEquals(defaults.simName, simulation.getAttributeValue("name"));
		assertEquals(defaults.simDescription, simulation.getChildText("description"));
		Element config = simulation.getChild("config");
		assertRange(config, "arrival", defaults.minArrivalTime, defaults.maxArrivalTime);
		assertRange(config, "length", defaults.minLength, defaults.maxLength);
		assertRange(config, "burst", defaults.minBurstTime, defaults.maxBurstTime);
		assertRange(config, "wait", defaults.minWaitTime, defaults.maxWaitTime);
		assertEquals(defaults.processCount, processes(simulation).size());
	}

	@Test
	public void badCommandLinePrintsUsageAndWritesNothing() {
		File file = new File(folder.getRoot(), "out.xml");
		// The three lines fail in different ways: no -f, a range without a dash, and a negative
		// minimum.
		String[][] commandLines = {
			{ "-n", "no file" },
			{ "-f", file.getPath(), "-a", "5" },
			{ "-f", file.getPath(), "-b", "-3-5" },
		};
		for (String[] args : commandLines) {
			assertTrue(run(args).startsWith("usage:"));
			// The file is never created by any of the runs, so checking it after each one is
			// meaningful.
			assertFalse(file.exists());
		}
	}

	@Test
	public void missingFolderIsReportedNotThrown() {
		File file = new File(folder.getRoot(), "missing/out.xml");
		String printed = run("-f", file.getPath());
		// The message carries the absolute path, and trim drops the trailing newline.
		assertEquals(String.format("Could not create output file \"%s\"", file.getAbsoluteFile()), printed.trim());
	}

	@Test
	public void lengthOfZeroOrLessStillGivesOneCycle() throws Exception {
		File file = new File(folder.getRoot(), "out.xml");
		// A 0-0 length must still give each of the 5 processes exactly one cycle.
		run("-f", file.getPath(), "-c", "5", "-l", "0-0");
		for (Element process : processes(read(file))) {
			assertEquals(1, process.getChildren("cycle").size());
		}
	}

}
