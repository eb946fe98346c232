package MidaZo;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.gearman.client.GearmanClient;
import org.gearman.client.GearmanClientImpl;
import org.gearman.client.GearmanJob;
import org.gearman.client.GearmanJobImpl;
import org.json.simple.JSONValue;

/**
 * Works an event's clients in rounds, every updateRate seconds, until each client is done or
 * waitTime seconds have passed, and reports each round and the end to the "status" function.
 * Boot and Shutdown say what a round does to a client.
 */
public abstract class EventThread extends Thread {

	private static final Logger logger = MidaZoMain.getLogger();

	private String event;
	private Boolean force;
	private Vector<Client> clients;
	private String statusType;
	private int updateRate;
	private long waitTime;
	private long scsavTime;
	private Vector<String> psWhitelist;
	private Vector<String> psBlacklist;
	private String gearmanServerHost;
	private int gearmanServerPort;

	public EventThread(String event, Boolean force, Vector<Client> clients, String statusType, int updateRate, long waitTime, long scsavTime, Vector<String> psWhitelist, Vector<String> psBlacklist, String gearmanServerHost, int gearmanServerPort) {
		this.event = event;
		this.force = force;
		this.clients = clients;
		this.statusType = statusType;
		this.updateRate = updateRate;
		this.waitTime = waitTime;
		this.scsavTime = scsavTime;
		this.psWhitelist = psWhitelist;
		this.psBlacklist = psBlacklist;
		this.gearmanServerHost = gearmanServerHost;
		this.gearmanServerPort = gearmanServerPort;
	}

	/**
	 * One round's work on a client that is not done yet; returns true once it is done.
	 */
	protected abstract boolean work(Client client);

	/**
	 * Without force, a client in use gets the error "Client in use".
	 */
	protected boolean refuseInUse(Client client) {
		if (force || !client.isInUse(psWhitelist, psBlacklist, scsavTime)) return false;
		client.setError("Client in use");
		return true;
	}

	@Override
	public void run() {
		GearmanClient gearmanClient = new GearmanClientImpl();
		gearmanClient.addJobServer(new GearmanNIOConnection(gearmanServerHost, gearmanServerPort));

		Vector<Client> pending = new Vector<Client>(clients);
		long endTime = System.currentTimeMillis() + waitTime * 1000L;
		while (!pending.isEmpty() && System.currentTimeMillis() < endTime) {
			for (Iterator<Client> it = pending.iterator(); it.hasNext();) {
				if (work(it.next())) it.remove();
			}
			sendStatus(gearmanClient, false);
			if (!pending.isEmpty()) {
				try {
					sleep(updateRate * 1000L);
				} catch (InterruptedException e) {
					break;
				}
			}
		}
		for (Client client : pending) client.setError("Timeout");
		sendStatus(gearmanClient, true);
		gearmanClient.shutdownNow();
		logger.info(getClass().getSimpleName() + " of " + event + " ended");
	}

	/**
	 * Sends the clients' states as a status job and waits for its result, so that the updates
	 * arrive in order.
	 */
	private void sendStatus(GearmanClient gearmanClient, boolean finished) {
		boolean error = false;
		for (Client client : clients) {
			if (client.getError() != null) error = true;
		}
		LinkedHashMap<String, Object> jsonData = new LinkedHashMap<String, Object>();
		jsonData.put("eventName", event);
		jsonData.put("type", statusType);
		jsonData.put("clients", clients);
		jsonData.put("finished", finished);
		jsonData.put("error", error);
		String dataString = JSONValue.toJSONString(jsonData);

		// No unique key: gearmand would merge it with a queued job under "status"+event.
		GearmanJob job = GearmanJobImpl.createJob("status", dataString.getBytes(), null);
		try {
			gearmanClient.submit(job).get();
		} catch (Exception e) {
			logger.error(e.toString());
		}
	}

}
