/*
 * Tracks one shutdown event: its name, force flag and client list, plus finished and error flags
 * whose combination gives the outcome. finish() and error() may be called in either order.
 */
package MidaZo;

import java.util.Vector;

public class ShutdownState {

	private String eventName;
	private Boolean force;
	
	private Vector<Client> clients;

	private Boolean finished;
	private Boolean error;



	public ShutdownState(String eventName, Boolean force, Vector<Client> clients) {
		super();
		this.eventName = eventName;
		this.force = force;
		this.clients = clients;
		finished = false;
		error = false;
	}

	/**
	 * True only after finish() without error(); with both flags false, the event is still in
	 * progress.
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

	public void setClientState(int clientID, ClientState newClientState) {
		for (Client client : clients) {
			if (client.getId() == clientID) {
				client.setState(newClientState);
				break;
			}
		}
	}


	/**
	 * Sets the error text on the first client with this id and then stops; ids not in the list are
	 * ignored.
	 */
	public void setClientError(int clientID, String error) {
		for (Client client : clients) {
			if (client.getId() == clientID) {
				client.setError(error);
				break;
			}
		}
	}

}
