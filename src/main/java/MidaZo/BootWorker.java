/*
 * Handles the Gearman function "boot". It reads a JSON request with eventName, eventOS, clients
 * and an optional force flag. When the three required values are present, it wraps each client
 * entry in a Client and builds a Boot from those clients and settings read from the application
 * config. It then announces the event to the "status" function as a background job and starts the
 * boot. The reply text says whether booting started or the parameters were incomplete, and the
 * result flag passed is true in both branches.
 */
package MidaZo;

import java.util.LinkedHashMap;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.gearman.client.GearmanClient;
import org.gearman.client.GearmanClientImpl;
import org.gearman.client.GearmanJob;
import org.gearman.client.GearmanJobImpl;
import org.gearman.client.GearmanJobResult;
import org.gearman.client.GearmanJobResultImpl;
import org.gearman.common.GearmanJobServerConnection;
import org.gearman.util.ByteUtils;
import org.gearman.worker.AbstractGearmanFunction;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class BootWorker extends AbstractGearmanFunction {

	private static final Logger logger = MidaZoMain.getLogger();

	/**
	 * Gearman function name this handler answers to.
	 */
	@Override
	public String getName() {
		return "boot";
	}

	@Override
	public GearmanJobResult executeFunction() {
		// The job payload is the raw bytes of a UTF-8 JSON object.
		String data = ByteUtils.fromUTF8Bytes((byte[]) this.data);

		String res;
		Vector<Client> clients = new Vector<Client>();

		// Fetch data
		JSONObject jsonObject = (JSONObject) JSONValue.parse(data);
		// Missing keys fall back to empty values, so an absent field leads to the "Parameters
		// incomplete" reply instead of a null dereference.
		String event = "";
		if(jsonObject.get("eventName") != null) event = jsonObject.get("eventName").toString();
		String eventOS = "";
		if(jsonObject.get("eventOS") != null) eventOS = jsonObject.get("eventOS").toString();
		JSONArray jsonClients = new JSONArray();
		if(jsonObject.get("clients") != null) jsonClients = (JSONArray) jsonObject.get("clients");
		Boolean force = false;
		// Any force value other than the text "true", ignoring case, gives false; for example
		// "yes" or 1 both become false.
		if(jsonObject.get("force") != null) force = Boolean.valueOf(jsonObject.get("force").toString());

		// Event name, OS and a non-empty client list are all required, while force is optional.
		if (!event.isEmpty() && !eventOS.isEmpty() && !jsonClients.isEmpty()) {
			// Set variables
			for (Object clientObj : jsonClients) {
				JSONObject clientJsonObj = (JSONObject) clientObj;
				Client client = new Client(clientJsonObj, "boot", event);
				clients.add(client);
			}
			
			// Server Data
			String gearmanServerHost = MidaZoMain.getApplication_ini().getString("gearman.server.host");
			int gearmanServerPort = Integer.parseInt(MidaZoMain.getApplication_ini().getString("gearman.server.port"));
			
			// Workers config variables
			long waitTime = Long.parseLong(MidaZoMain.getApplication_ini().getString("gearman.worker.waitTime"));
			// Parsed as an int and then widened to long, so the configured value must fit in an
			// int.
			long scsavTime = Integer.parseInt(MidaZoMain.getApplication_ini().getString("gearman.worker.scsavTime"));
			int updateRate = Integer.parseInt(MidaZoMain.getApplication_ini().getString("gearman.worker.updateRate"));
			
			String blacklist = MidaZoMain.getApplication_ini().getString("gearman.worker.ps.blacklist");
			// Both lists are split on commas and spaces, so "a, b,c" yields a, b and c; empty
			// tokens are dropped.
			StringTokenizer blacklistTokenizer = new StringTokenizer(blacklist,", ");
			String whitelist = MidaZoMain.getApplication_ini().getString("gearman.worker.ps.whitelist");
			StringTokenizer whitelistTokenizer = new StringTokenizer(whitelist,", ");
			
			Vector<String> psWhitelist = new Vector<String>();
			Vector<String> psBlacklist = new Vector<String>();
			
        	while (whitelistTokenizer.hasMoreTokens()) {
        		psWhitelist.add(whitelistTokenizer.nextToken());
        	}

        	while (blacklistTokenizer.hasMoreTokens()) {
        		psBlacklist.add(blacklistTokenizer.nextToken());
        	}

			// Create boot event

			Boot boot = new Boot(event, force, clients, eventOS, updateRate, waitTime, scsavTime, psWhitelist, psBlacklist, gearmanServerHost, gearmanServerPort);

			// Build gearman client and send status message
			GearmanJobServerConnection gearmanConnection = new GearmanNIOConnection(gearmanServerHost, gearmanServerPort);
			GearmanClient gearmanClient = new GearmanClientImpl();
			gearmanClient.addJobServer(gearmanConnection);

			// LinkedHashMap keeps the keys in insertion order in the JSON text, and the clients
			// array is forwarded exactly as it was received.
			LinkedHashMap<String, Object> jsonData = new LinkedHashMap<String, Object>();
			jsonData.put("eventName", event);
			jsonData.put("force", force);
			jsonData.put("type", "createBootState");
			jsonData.put("eventOS", eventOS);
			jsonData.put("clients", jsonClients);
			String dataString = JSONValue.toJSONString(jsonData);
			
			// The unique key "status"+event ties this status job to the event. It runs in the
			// background, so it stays queued when the client is shut down after submitting it.
			GearmanJob job = GearmanJobImpl.createBackgroundJob("status", dataString.getBytes(),"status"+event);
	
			// Submitting the status job before boot.start() is called queues the createBootState
			// message before any boot work begins.
			gearmanClient.submit(job);
			gearmanClient.shutdownNow();

			// Start boot process
			boot.start();

			logger.info("Booting of " + event + " started");
			res = "Booting started";

		} else {
			res = "Parameters incomplete";
		}

		// Warnings, exceptions and a 0/0 progress carry nothing, so the reply text alone tells the
		// caller the outcome.
		byte[] warnings = new byte[] {};
		byte[] exceptions = new byte[] {};
		int numerator = 0;
		int denominator = 0;
		return new GearmanJobResultImpl(this.jobHandle, true, res.getBytes(), warnings, exceptions, numerator, denominator);
	}

}
