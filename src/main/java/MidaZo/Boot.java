package MidaZo;

import java.util.Vector;

/**
 * Boots an event's clients into its OS: wakes those that are off and reboots those that run
 * another OS.
 */
public class Boot extends EventThread {

	private String eventOS;

	public Boot(String event, Boolean force, Vector<Client> clients, String eventOS, int updateRate, long waitTime, long scsavTime, Vector<String> psWhitelist, Vector<String> psBlacklist, String gearmanServerHost, int gearmanServerPort) {
		super(event, force, clients, "updateBootState", updateRate, waitTime, scsavTime, psWhitelist, psBlacklist, gearmanServerHost, gearmanServerPort);
		this.eventOS = eventOS;
	}

	@Override
	protected boolean work(Client client) {
		if (!client.isOnline()) {
			// Woken once; after that it is waited for.
			if (client.getState() == ClientState.BOOT_BEGIN) {
				client.wakeOnLan();
				client.setState(ClientState.WAKE_ON_LAN);
			}
			return false;
		}
		String os = client.execute("uname -s");
		if (os != null && os.trim().equalsIgnoreCase(eventOS)) {
			client.setState(ClientState.BOOT_FINISHED);
			return true;
		}
		if (client.getState() != ClientState.REBOOT) {
			if (refuseInUse(client)) return true;
			client.execute("grub-reboot " + eventOS + " && reboot");
			client.setState(ClientState.REBOOT);
		}
		return false;
	}

}
