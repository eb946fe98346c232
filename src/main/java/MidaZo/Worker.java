/*
 * Runs the gearman worker on its own thread: it reads host and port from the settings, connects
 * through GearmanNIOConnection, registers the boot, shutdown and status functions, then blocks in
 * work().
 */
package MidaZo;

import org.apache.log4j.Logger;
import org.gearman.worker.GearmanWorkerImpl;

/**
 * Thread of the gearman worker: serves the functions boot, shutdown and status.
 */
public class Worker extends Thread {

	private static final Logger logger = MidaZoMain.getLogger();

	private GearmanWorkerImpl worker = new GearmanWorkerImpl();

	public boolean isRunning() {
		return worker.isRunning();
	}

	@Override
	public void run() {
		String gearmanServerHost = MidaZoMain.getApplication_ini().getString("gearman.server.host");
		int gearmanServerPort = Integer.parseInt(MidaZoMain.getApplication_ini().getString("gearman.server.port"));

		// A failed addServer is only logged; registration and work() still go on.
		if (!worker.addServer(new GearmanNIOConnection(gearmanServerHost, gearmanServerPort))) {
			logger.error("No gearman server at " + gearmanServerHost + ":" + gearmanServerPort);
		}
		worker.registerFunction(BootWorker.class);
		worker.registerFunction(ShutdownWorker.class);
		worker.registerFunction(StatusWorker.class);
		worker.work();
	}

}
