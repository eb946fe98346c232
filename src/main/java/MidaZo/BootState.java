/*
 * Tracks one boot event: its name, target OS, force flag and client list, plus finished and error
 * flags whose combination gives the outcome. finish() and error() may be called in either order,
 * and the outcome is read only through isFinished and isFinishedWithErrors.
 */
package MidaZo;

import java.util.Vector;

public class BootState {

	private String eventName;
	private Boolean force;
	private String bootOS;

	private Vector<Client> clients;

	private Boolean finished;
	private Boolean error;



	public BootState(String eventName, Boolean force, Vector<Client> clients, String bootOS) {
		super();
		this.eventName = eventName;
		this.force = force;
		this.clients = clients;
		this.bootOS = bootOS;
		finished = false;
		error = false;
	}

	/**
	 * True only once finish() has run and error() has not; with both flags still false, both
	 * queries return false and the event is still in progress.
	 */
	public Boolean isFinished() {
		if (finished && !error)
			return true;
		else return false;
	}

	public Boolean isFinishedWithErrors() {
		if (finished && error)
			return true;
		else return false;
	}

	public Vector<Client> getClients() {
		return clients;
	}

	public String getEventName() {
		return eventName;
	}

	public String getBootOS() {
		return bootOS;
	}

	public Boolean getForce() {
		return force;
	}

	public void setForce(Boolean force) {
		this.force = force;
	}

	public void finish() {
		finished = true;
	}

	public void error() {
		error = true;
	}

	/**
	 * Updates only the first client whose id matches, then stops; an id not in the list changes
	 * nothing.
	 */
	public void setClientState(int clientID, ClientState newClientState) {
		for (Client client : clients) {
			if (client.getId() == clientID) {
				client.setState(newClientState);
				break;
			}
		}
	}


	public void setClientError(int clientID, String error) {
		for (Client client : clients) {
			if (client.getId() == clientID) {
				client.setError(error);
				break;
			}
		}
	}

}
