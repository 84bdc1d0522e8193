/*
 * Command-line tool that writes a randomly generated process trace as an XML simulation file. main
 * parses the options into a SimulationParameters object, turning each "min-max" option into an
 * ordered Interval, then hands the parameters and output file to generateSimulation.
 * generateSimulation stores them in the simParameters field before building the tree, because the
 * element builders read that field rather than taking parameters. The root holds the description,
 * a config element repeating the ranges, and a trace of processes whose cycles get random burst
 * and wait values.
 */
package generator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.jdom.DocType;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

import simulator.SimulationParameters;

public class Generator {

	/**
	 * Set by generateSimulation; null until then, so the element builders only work when called
	 * through it.
	 */
	private SimulationParameters simParameters;

	/**
	 * Holds a range with min never above max: "10-5" gives min 5, max 10.
	 */
	private static class Interval {

		int min;
		int max;
		
		Interval(int min, int max) {
			if (min > max) {
				this.min = max;
				this.max = min;
			} else {
				this.min = min;
				this.max = max;
			}
		}

	}

	public static void main(String[] args) {
		Options options = getOptions();
		CommandLineParser parser = new BasicParser();

		SimulationParameters simParameters = new SimulationParameters();
		String fileName = "";
		try {
			// A missing -f also lands in the ParseException branch, since the option is marked
			// required.
			CommandLine cmd = parser.parse(options, args);
			if (cmd.hasOption('n')) {
				simParameters.simName = cmd.getOptionValue('n');
			}
			if (cmd.hasOption('d')) {
				simParameters.simDescription = cmd.getOptionValue('d');
			}
			if (cmd.hasOption('c')) {
				// A non-numeric count throws NumberFormatException, which the ParseException catch
				// does not handle.
				simParameters.processCount = Integer.parseInt(cmd.getOptionValue('c'));
			}
			if (cmd.hasOption('a')) {
				Interval interval = getInterval(cmd.getOptionValue('a'));
				simParameters.minArrivalTime = interval.min;
				simParameters.maxArrivalTime = interval.max;
			}
			if (cmd.hasOption('l')) {
				Interval interval = getInterval(cmd.getOptionValue('l'));
				simParameters.minLength = interval.min;
				simParameters.maxLength = interval.max;
			}
			if (cmd.hasOption('b')) {
				Interval interval = getInterval(cmd.getOptionValue('b'));
				simParameters.minBurstTime = interval.min;
				simParameters.maxBurstTime = interval.max;
			}
			if (cmd.hasOption('w')) {
				Interval interval = getInterval(cmd.getOptionValue('w'));
				simParameters.minWaitTime = interval.min;
				simParameters.maxWaitTime = interval.max;
			}
			if (cmd.hasOption('f')) {
				fileName = cmd.getOptionValue('f');
			}
		} catch (ParseException e) {
			usage(options);
			return;
		}
		Generator generator = new Generator();
		// fileName is never left empty here, because parsing fails without -f.
		generator.generateSimulation(simParameters, new File(fileName));
	}
	
	private static Interval getInterval(String interval) throws ParseException {
		// Splitting on every hyphen means a negative bound such as "-3-5" yields three parts and
		// is rejected below.
		String[] values = interval.split("-");
		if (values.length != 2) {
			throw new ParseException("Incorrect interval: " + interval);
		}
		return new Interval(Integer.parseInt(values[0]), Integer.parseInt(values[1]));
	}

	private static Options getOptions() {
		Options options = new Options();
		options.addOption("n", "name", true, "Simulation name");
		options.addOption("d", "description", true, "Short simulation description");
		options.addOption("c", "count", true, "Process count");
		options.addOption("a", "arrival", true, "Process arrival time interval");
		options.addOption("l", "length", true, "Process cycle count interval");
		options.addOption("b", "burst", true, "Process burst time interval");
		options.addOption("w", "wait", true, "Process IO wait time interval");
		
		Option file = new Option("f", "file", true, "Output file name");
		file.setRequired(true);
		options.addOption(file);
		return options;
	}

	private static void usage(Options options) {
		HelpFormatter formatter = new HelpFormatter();
		// The usage line spells out the interval syntax, which the option descriptions alone do
		// not show.
		formatter.printHelp(" -f <output file name> [-n <simualtion name>] [-d <simulation description>] " +
						   "[-c <process count>] [-a <min-max>] [-l <min-max>] [-b <min-max>] [-w <min-max>]",
						   options);
	}

	public void generateSimulation(SimulationParameters parameters, File output) {
		simParameters = parameters;
		Document xmlDocument = new Document();
		// The root is built first, while simParameters is already set; the DOCTYPE names the root
		// element "simulation" to match.
		xmlDocument.setRootElement(generateSimulationRoot());
		xmlDocument.setDocType(new DocType("simulation", "simulation.dtd"));
		XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat());
		// Try-with-resources closes the stream even if serialization fails; both failures are only
		// printed, not rethrown.
		try (OutputStream oStream = new FileOutputStream(output)) {
			outputter.output(xmlDocument, oStream);
		} catch (FileNotFoundException e) {
			System.err.println(String.format("Could not create output file \"%s\"", output.getAbsoluteFile()));
		} catch (IOException e) {
			System.err.println("Could not serialize xml document");
		}
	}

	// Random integer in the range [min, max]
	private int getRandomValue(int min, int max) {
		// Rounding a uniform double makes the ends half as likely: for 1..3, values in [1,1.5)
		// give 1, [1.5,2.5) give 2, [2.5,3) give 3.
		return (int) Math.round(Math.random() * (max - min) + min);
	}

	/**
	 * Echoes the four generation ranges into the file alongside the trace they produced.
	 */
	private Element getConfiguration() {
		Element eConfig = new Element("config");

		Element eArrival = new Element("arrival");
		eArrival.setAttribute("max", String.valueOf(simParameters.maxArrivalTime));
		eArrival.setAttribute("min", String.valueOf(simParameters.minArrivalTime));

		Element eLength = new Element("length");
		eLength.setAttribute("max", String.valueOf(simParameters.maxLength));
		eLength.setAttribute("min", String.valueOf(simParameters.minLength));

		Element eBurst = new Element("burst");
		eBurst.setAttribute("max", String.valueOf(simParameters.maxBurstTime));
		eBurst.setAttribute("min", String.valueOf(simParameters.minBurstTime));

		Element eWait = new Element("wait");
		eWait.setAttribute("max", String.valueOf(simParameters.maxWaitTime));
		eWait.setAttribute("min", String.valueOf(simParameters.minWaitTime));

		eConfig.addContent(eArrival);
		eConfig.addContent(eLength);
		eConfig.addContent(eBurst);
		eConfig.addContent(eWait);

		return eConfig;
	}

	/**
	 * Process ids run from 0 to processCount - 1; a count of zero or less gives an empty trace.
	 */
	private Element generateTrace() {
		Element eTrace = new Element("trace");

		for (int i = 0; i < simParameters.processCount; i++) {
			eTrace.addContent(generateProcess(i));
		}
		return eTrace;
	}

	private Element generateProcess(int id) {
		// Values of zero or below are raised to one, so every process has at least one cycle.
		int length = getRandomValue(simParameters.minLength, simParameters.maxLength);
		if (length <= 0) {
			length = 1;
		}
		Element eProcess = new Element("process");
		for (int i = 0; i < length; i++) {
			Element eCycle = new Element("cycle");
			eCycle.setAttribute("burst", String.valueOf(getRandomValue(simParameters.minBurstTime, simParameters.maxBurstTime)));
			// The last cycle has no IO wait after it
			if (i < length - 1) {
				// With length 3, cycles 0 and 1 carry a wait attribute and cycle 2 does not.
				eCycle.setAttribute("wait", String.valueOf(getRandomValue(simParameters.minWaitTime, simParameters.maxWaitTime)));
			}
			eProcess.addContent(eCycle);
		}
		eProcess.setAttribute("id", String.valueOf(id));
		// Each arrival is drawn on its own, so processes appear in id order, not arrival order.
		int arrival = getRandomValue(simParameters.minArrivalTime, simParameters.maxArrivalTime);
		eProcess.setAttribute("arrival", String.valueOf(arrival));
		return eProcess;
	}

	private Element generateSimulationRoot() {
		Element eSimulation = new Element("simulation");
		eSimulation.setAttribute("name", simParameters.simName);

		// setText returns the element itself, which allows building and filling it in one
		// expression.
		Element eDescription = new Element("description").setText(simParameters.simDescription);

		eSimulation.addContent(eDescription);
		eSimulation.addContent(getConfiguration());
		// Children are added in this order, so the output lists description, then config, then
		// trace.
		eSimulation.addContent(generateTrace());

		return eSimulation;
	}

}
