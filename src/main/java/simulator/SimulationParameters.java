package simulator;

/**
 * Parameters of a generated simulation. Generator keeps these defaults for every option left out.
 */
public class SimulationParameters {

	public String simName = "simulation";
	public String simDescription = "Randomly generated simulation";
	public int processCount = 10;

	public int minArrivalTime = 0;
	public int maxArrivalTime = 50;

	// Cycles (CPU bursts) per process
	public int minLength = 1;
	public int maxLength = 5;

	public int minBurstTime = 1;
	public int maxBurstTime = 20;

	public int minWaitTime = 1;
	public int maxWaitTime = 20;

}
