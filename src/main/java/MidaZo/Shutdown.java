/*
 * Each round, a client that no longer answers ping is finished. A client still in SHUTDOWN_BEGIN
 * is checked for use and sent a shutdown over ssh, then waits in SHUTDOWN until it goes offline or
 * the event times out.
 */
package MidaZo;

import java.util.Vector;

/**
 * Shuts an event's clients down.
 */
public class Shutdown extends EventThread {

	public Shutdown(String event, Boolean force, Vector<Client> clients, int updateRate, long waitTime, long scsavTime, Vector<String> psWhitelist, Vector<String> psBlacklist, String gearmanServerHost, int gearmanServerPort) {
		super(event, force, clients, "updateShutdownState", updateRate, waitTime, scsavTime, psWhitelist, psBlacklist, gearmanServerHost, gearmanServerPort);
	}

	@Override
	protected boolean work(Client client) {
		if (!client.isOnline()) {
			client.setState(ClientState.SHUTDOWN_FINISHED);
			return true;
		}
		if (client.getState() == ClientState.SHUTDOWN_BEGIN) {
			// A refused client leaves the rounds in SHUTDOWN_BEGIN with its error.
			if (refuseInUse(client)) return true;
			client.execute("shutdown -h now");
			client.setState(ClientState.SHUTDOWN);
		}
		return false;
	}

}
