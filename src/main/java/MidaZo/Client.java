package MidaZo;

import java.util.LinkedHashMap;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.json.simple.JSONAware;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * One PC of an event, with its state and error. It is the one place that talks to the PC, through
 * the host's commands ping, wakeonlan and ssh.
 */
public class Client implements JSONAware {

	private static final Logger logger = MidaZoMain.getLogger();

	private int id;
	private String name;
	private String ip;
	private String mac;
	private String type;
	private String event;

	private ClientState state;
	private String error;

	/**
	 * Built from one entry of a request's clients array; the type, "boot" or "shutdown", gives the
	 * first state.
	 */
	public Client(JSONObject clientJsonObj, String type, String event) {
		// The id comes as a number or as a string.
		id = Integer.parseInt(clientJsonObj.get("id").toString());
		name = (String) clientJsonObj.get("name");
		ip = (String) clientJsonObj.get("ip");
		mac = (String) clientJsonObj.get("mac");
		this.type = type;
		this.event = event;
		state = type.equals("boot") ? ClientState.BOOT_BEGIN : ClientState.SHUTDOWN_BEGIN;
	}

	public int getId() {
		return id;
	}

	public ClientState getState() {
		return state;
	}

	public void setState(ClientState state) {
		if (state != this.state) logger.info(type + " " + event + ": " + name + " is " + state);
		this.state = state;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		if (!error.equals(this.error)) logger.info(type + " " + event + ": " + name + " error " + error);
		this.error = error;
	}

	/**
	 * Runs a command on this host; returns what it prints, or null where it fails.
	 */
	private String run(String... command) {
		try {
			Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
			String output = new String(process.getInputStream().readAllBytes());
			return process.waitFor() == 0 ? output : null;
		} catch (Exception e) {
			logger.error(e.toString());
			return null;
		}
	}

	public boolean isOnline() {
		return run("ping", "-c", "1", ip) != null;
	}

	public void wakeOnLan() {
		run("wakeonlan", mac);
	}

	/**
	 * Runs the command on the PC through ssh; returns what it prints, or null where ssh fails.
	 */
	public String execute(String command) {
		return run("ssh", ip, command);
	}

	/**
	 * In use while a blacklisted process runs, unless a whitelisted one (a screen saver) has run
	 * for scsavTime seconds or longer: then its user has left.
	 */
	public boolean isInUse(Vector<String> psWhitelist, Vector<String> psBlacklist, long scsavTime) {
		String ps = execute("ps -e -o etimes=,comm=");
		if (ps == null) return false;
		boolean blacklisted = false;
		boolean screensaver = false;
		for (String line : ps.split("\n")) {
			String[] process = line.trim().split("\\s+", 2);
			if (process.length < 2) continue;
			if (psBlacklist.contains(process[1])) blacklisted = true;
			if (psWhitelist.contains(process[1]) && Long.parseLong(process[0]) >= scsavTime) screensaver = true;
		}
		return blacklisted && !screensaver;
	}

	@Override
	public String toJSONString() {
		LinkedHashMap<String, Object> jsonData = new LinkedHashMap<String, Object>();
		jsonData.put("id", id);
		jsonData.put("name", name);
		jsonData.put("ip", ip);
		jsonData.put("mac", mac);
		jsonData.put("state", state.toString());
		jsonData.put("error", error);
		return JSONValue.toJSONString(jsonData);
	}

}
