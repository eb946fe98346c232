/*
 * Keeps each event's boot and shutdown state in two static maps keyed by event name, and
 * dispatches each status job on its type field. A create type builds and stores a state. An update
 * copies client states and errors into the stored state and marks error or finish. A get returns
 * the state as JSON. Boot and Shutdown threads send the update jobs from sendStatus. A job with
 * any other type, or for an event with no stored state, gets the reply "Unknown event".
 */
package MidaZo;

import java.util.LinkedHashMap;
import java.util.Vector;
import java.util.function.BiConsumer;

import org.gearman.client.GearmanJobResult;
import org.gearman.client.GearmanJobResultImpl;
import org.gearman.util.ByteUtils;
import org.gearman.worker.AbstractGearmanFunction;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Gearman function registered as "status": it keeps the state of each boot and shutdown event,
 * updates it from Boot and Shutdown and answers it to the web application.
 */
public class StatusWorker extends AbstractGearmanFunction {

	// Static: the library makes a new function object for each job.
	private static LinkedHashMap<String, BootState> bootStates = new LinkedHashMap<String, BootState>();
	private static LinkedHashMap<String, ShutdownState> shutdownStates = new LinkedHashMap<String, ShutdownState>();

	@Override
	public String getName() {
		return "status";
	}

	@Override
	public GearmanJobResult executeFunction() {
		JSONObject jsonObject = (JSONObject) JSONValue.parse(ByteUtils.fromUTF8Bytes((byte[]) this.data));
		String type = String.valueOf(jsonObject.get("type"));
		String event = String.valueOf(jsonObject.get("eventName"));
		// A missing force becomes the string "null", so Boolean.valueOf gives false; both true and
		// "true" give true.
		Boolean force = Boolean.valueOf(String.valueOf(jsonObject.get("force")));
		JSONArray jsonClients = new JSONArray();
		// Without a clients array, a create stores a state with no clients and an update changes
		// nothing.
		if(jsonObject.get("clients") != null) jsonClients = (JSONArray) jsonObject.get("clients");
		// Only JSON booleans count here: a string "true" leaves finished or error false.
		boolean finished = Boolean.TRUE.equals(jsonObject.get("finished"));
		boolean error = Boolean.TRUE.equals(jsonObject.get("error"));

		// Both lookups run before dispatch; the create branches ignore them.
		BootState bootState = bootStates.get(event);
		ShutdownState shutdownState = shutdownStates.get(event);
		LinkedHashMap<String, Object> jsonData = new LinkedHashMap<String, Object>();
		String res = "Unknown event";

		if (type.equals("createBootState")) {
			// A second create for the same event name replaces the earlier state with its clients.
			// A missing eventOS is stored as the string "null".
			bootStates.put(event, new BootState(event, force, toClients(jsonClients, "boot", event), String.valueOf(jsonObject.get("eventOS"))));
			res = "Boot state created";
		} else if (type.equals("createShutdownState")) {
			shutdownStates.put(event, new ShutdownState(event, force, toClients(jsonClients, "shutdown", event)));
			res = "Shutdown state created";
		} else if (type.equals("updateBootState") && bootState != null) {
			update(jsonClients, bootState::setClientState, bootState::setClientError);
			// sendStatus sets error on any round in which a client has an error, so a state can be
			// marked with errors while its event still runs.
			if (error) bootState.error();
			if (finished) bootState.finish();
			res = "Boot state updated";
		} else if (type.equals("updateShutdownState") && shutdownState != null) {
			update(jsonClients, shutdownState::setClientState, shutdownState::setClientError);
			if (error) shutdownState.error();
			if (finished) shutdownState.finish();
			res = "Shutdown state updated";
		} else if (type.equals("getBootState") && bootState != null) {
			jsonData.put("eventName", event);
			jsonData.put("force", bootState.getForce());
			jsonData.put("eventOS", bootState.getBootOS());
			jsonData.put("finished", bootState.isFinished());
			jsonData.put("finishedWithErrors", bootState.isFinishedWithErrors());
			jsonData.put("clients", bootState.getClients());
			res = JSONValue.toJSONString(jsonData);
		} else if (type.equals("getShutdownState") && shutdownState != null) {
			jsonData.put("eventName", event);
			jsonData.put("force", shutdownState.getForce());
			jsonData.put("finished", shutdownState.isFinished());
			jsonData.put("finishedWithErrors", shutdownState.isFinishedWithErrors());
			jsonData.put("clients", shutdownState.getClients());
			res = JSONValue.toJSONString(jsonData);
		}

		// The job always reports success, as BootWorker's does; the outcome is only in the reply.
		return new GearmanJobResultImpl(this.jobHandle, true, res.getBytes(), new byte[] {}, new byte[] {}, 0, 0);
	}

	/**
	 * Each entry must be a JSON object; the type gives each client its first state, BOOT_BEGIN for
	 * "boot" and SHUTDOWN_BEGIN otherwise.
	 */
	private static Vector<Client> toClients(JSONArray jsonClients, String type, String event) {
		Vector<Client> clients = new Vector<Client>();
		for (Object clientObj : jsonClients) {
			clients.add(new Client((JSONObject) clientObj, type, event));
		}
		return clients;
	}

	/**
	 * Hands each client's state, and its error where it has one, to the event's state.
	 */
	private static void update(JSONArray jsonClients, BiConsumer<Integer, ClientState> setClientState, BiConsumer<Integer, String> setClientError) {
		for (Object clientObj : jsonClients) {
			JSONObject clientJsonObj = (JSONObject) clientObj;
			// The id is parsed from its text, so 3 and "3" both give 3. The state must be an exact
			// ClientState name, or valueOf throws IllegalArgumentException.
			int id = Integer.parseInt(clientJsonObj.get("id").toString());
			setClientState.accept(id, ClientState.valueOf(clientJsonObj.get("state").toString()));
			if (clientJsonObj.get("error") != null) setClientError.accept(id, clientJsonObj.get("error").toString());
		}
	}

}
