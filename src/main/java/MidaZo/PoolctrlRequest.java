/*
 * Runs as a thread that first starts a Worker if it is not already running, then repeatedly calls
 * update() forever. Each update() fetches a run URL and then a report URL from the pool controller
 * over HTTP and logs both responses. Both URLs are built once in the constructor from config
 * values. The loop sleeps so that each update starts about one event.updatePeriod after the
 * previous one.
 */
package MidaZo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.log4j.Logger;

public class PoolctrlRequest extends Thread {
	private Logger logger;
	private URL runURL;
	private URL reportURL;

	// Time between two updates in nanoseconds
	private final long updatePeriod;

	private Worker worker = new Worker();

	public PoolctrlRequest() {
		logger = MidaZoMain.getLogger();
		// The config value is in minutes; for example, 5 becomes 5 × 60 × 10^9 = 300,000,000,000
		// ns.
		updatePeriod = Long.parseLong(MidaZoMain.getApplication_ini().getString("event.updatePeriod")) * 60L * 1000000000L;

		// A failure while building either URL is only logged; the constructor still completes.
		try {
			
		// Build the URLs 
		runURL = new URL("http://" + MidaZoMain.getApplication_ini().getString("poolctrl.host") + MidaZoMain.getApplication_ini().getString("poolctrl.runevent") + MidaZoMain.getApplication_ini().getString("poolctrl.apikey"));
		reportURL = new URL("http://" + MidaZoMain.getApplication_ini().getString("poolctrl.host") + MidaZoMain.getApplication_ini().getString("poolctrl.reportevent") + MidaZoMain.getApplication_ini().getString("poolctrl.apikey"));
		
		} catch (Exception e) {
			logger.error(e.toString());
		}

	}

	@Override
	public void run() {
		workerLoop();	
	}

	public void workerLoop() {
		// Start worker
		if (!worker.isRunning()) {
			worker.start();
		}
		
		while (true) {
			// Send event/run to the pool controller
			try {
				long beginTime = System.nanoTime();
				update();
				long timeTaken = System.nanoTime() - beginTime;
				// Subtracts the update's duration and converts ns to ms; for example, a 300 s
				// period with a 2 s update sleeps 298,000 ms. At least 10 ms is always slept.
				long timeLeft = (updatePeriod - timeTaken) / 1000000;
				if (timeLeft < 10) timeLeft = 10;
				sleep(timeLeft);
			} catch (Exception e) {
				// Logging without rethrowing keeps the loop running after an interrupted sleep or
				// any other failure.
				logger.error(e.toString());
			}
		}

	}

	public void update() {

		// HTTPClient
		HttpURLConnection connection = null;
		BufferedReader rd = null;
		StringBuilder sb = null;
		String line = null;

		try {
			connection = (HttpURLConnection) runURL.openConnection();
			connection.setRequestMethod("GET");		
            connection.setDoOutput(true);
			// Get Response  
			connection.connect();	
			rd = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			sb = new StringBuilder();
			while ((line = rd.readLine()) != null) {
				sb.append(line + '\n');
			}  
			rd.close();
			logger.info(sb.toString());  
			
			// The report request is sent only if the run request succeeded; any exception skips
			// the rest of update() and is logged.
			connection = (HttpURLConnection) reportURL.openConnection();
			connection.setRequestMethod("GET");		
            connection.setDoOutput(true);
			// Get Response  
			connection.connect();	
			rd = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			sb = new StringBuilder();
			while ((line = rd.readLine()) != null) {
				sb.append(line + '\n');
			}  
			rd.close();
			logger.info(sb.toString());

        } catch (Exception e) {
        	logger.error(e.toString());
    }
		
		
        	

	}
	
}
