/*
 * Starts the back end once through MidaZoMain with test.ini, next to an HTTP server that records
 * each request path. The tests then drive the back end with the gearman and gearadmin command-line
 * tools on port 4731. Each PC is a folder under $POOL named by its IP, with the files mac, os, ps
 * and on written by pc(). The ps file holds lines of elapsed seconds and command, as isInUse
 * parses them. Tests use distinct IPs and event names, so they share the running back end without
 * clashing.
 */
package MidaZo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Vector;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Runs the back end as MidaZoMain starts it, with test.ini (gearmand on port 4731), the stand-in
 * pool of PCs ($POOL and stubs/bin on PATH, set by the pom) and a web application in the test.
 */
public class BackendTest {

	private static final Vector<String> requests = new Vector<String>();

	@BeforeClass
	public static void start() throws Exception {
		HttpServer poolctrl = HttpServer.create(new InetSocketAddress("127.0.0.1", 18088), 0);
		// Each request's path and query are kept in order; -1 sends the 200 with no body.
		poolctrl.createContext("/", exchange -> {
			requests.add(exchange.getRequestURI().toString());
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		poolctrl.start();
		// main returns once the PoolctrlRequest thread has started, so the back end keeps running
		// in the background for every test.
		MidaZoMain.main(new String[] {"src/test/resources/test.ini"});
	}

	private static void pc(String ip, String os, String ps, boolean on) throws Exception {
		Path pc = Path.of(System.getenv("POOL"), ip);
		Files.createDirectories(pc);
		Files.writeString(pc.resolve("mac"), ip);
		Files.writeString(pc.resolve("os"), os);
		Files.writeString(pc.resolve("ps"), ps);
		// Without the on file the PC is off. pc() may rewrite an existing folder, as the
		// screen-saver test does between its checks.
		if (on) Files.writeString(pc.resolve("on"), "");
		else Files.deleteIfExists(pc.resolve("on"));
	}

	private static String clients(String... ips) {
		Vector<String> clients = new Vector<String>();
		// The id is the entry's index as a string, which exercises Client's string-id parsing. For
		// example, clients("a", "b") gives ids "0" and "1", and each mac equals its IP.
		for (String ip : ips) clients.add("{\"id\":\"" + clients.size() + "\",\"name\":\"pc\",\"ip\":\"" + ip + "\",\"mac\":\"" + ip + "\"}");
		return clients.toString();
	}

	private static String gearman(String function, String json) throws Exception {
		Process process = new ProcessBuilder("gearman", "-p", "4731", "-f", function, json).start();
		// Only standard output is read, and the reply is trimmed.
		return new String(process.getInputStream().readAllBytes()).trim();
	}

	/** Counts gearmand's connections once those that are closing have closed. */
	private static int connections() throws Exception {
		// Counting before and after an event checks that the event thread's gearman client has
		// closed its connection.
		Thread.sleep(1000);
		Process process = new ProcessBuilder("gearadmin", "-p", "4731", "--workers").start();
		return new String(process.getInputStream().readAllBytes()).split("\n").length;
	}

	/** Asks the status function until the event has finished, with or without errors. */
	private static JSONArray finalState(String type, String event, boolean withErrors) throws Exception {
		// Polls up to 60 times, every 500 ms, so an event gets about 30 seconds.
		for (int i = 0; i < 60; i++) {
			JSONObject state = (JSONObject) JSONValue.parse(gearman("status", "{\"type\":\"" + type + "\",\"eventName\":\"" + event + "\"}"));
			if (Boolean.TRUE.equals(state.get(withErrors ? "finishedWithErrors" : "finished"))) return (JSONArray) state.get("clients");
			Thread.sleep(500);
		}
		throw new AssertionError(event + " did not finish");
	}

	private static void assertClient(JSONArray clients, int index, String state, String error) {
		assertEquals(state, ((JSONObject) clients.get(index)).get("state"));
		assertEquals(error, ((JSONObject) clients.get(index)).get("error"));
	}

	@Test
	public void updateCallsRunThenReportWithApiKey() throws Exception {
		// Waits up to 50 × 200 ms for two requests, then expects exactly run and then report, both
		// with test.ini's apikey.
		for (int i = 0; i < 50 && requests.size() < 2; i++) Thread.sleep(200);
		assertEquals(Arrays.asList("/event/run?apikey=testkey", "/event/report?apikey=testkey"), requests);
	}

	@Test
	public void bootWakesRebootsAndRefusesClientInUse() throws Exception {
		// The eventOS "linux" matches "Linux" because the comparison ignores case. So .21 is
		// woken, .22 is rebooted, and .23 is refused, which means test.ini must count firefox as
		// in use and explorer not.
		pc("127.0.0.21", "Linux", "500 bash", false);
		pc("127.0.0.22", "Windows", "500 explorer", true);
		pc("127.0.0.23", "Windows", "500 firefox", true);
		String clients = clients("127.0.0.21", "127.0.0.22", "127.0.0.23");
		int connections = connections();

		// Without eventOS the boot function answers "Parameters incomplete" and starts nothing.
		assertEquals("Parameters incomplete", gearman("boot", "{\"eventName\":\"noOS\",\"clients\":" + clients + "}"));
		assertEquals("Booting started", gearman("boot", "{\"eventName\":\"lab\",\"eventOS\":\"linux\",\"clients\":" + clients + "}"));

		JSONArray states = finalState("getBootState", "lab", true);
		assertClient(states, 0, "BOOT_FINISHED", null);
		assertClient(states, 1, "BOOT_FINISHED", null);
		assertClient(states, 2, "BOOT_BEGIN", "Client in use");
		assertEquals(connections, connections());
	}

	@Test
	public void shutdownWithForceStopsEveryClient() throws Exception {
		// With force, .33 is shut down despite its process list, and .32, already off, finishes in
		// the first round.
		pc("127.0.0.31", "Linux", "500 bash", true);
		pc("127.0.0.32", "Linux", "", false);
		pc("127.0.0.33", "Linux", "500 Xorg", true);
		int connections = connections();

		assertEquals("Shutdown started", gearman("shutdown", "{\"eventName\":\"exam\",\"force\":true,\"clients\":" + clients("127.0.0.31", "127.0.0.32", "127.0.0.33") + "}"));

		JSONArray states = finalState("getShutdownState", "exam", false);
		for (int i = 0; i < 3; i++) assertClient(states, i, "SHUTDOWN_FINISHED", null);
		assertEquals(connections, connections());
	}

	@Test
	public void inUseWhileBlacklistedUnlessScreenSaverRanLongEnough() throws Exception {
		Client client = new Client((JSONObject) ((JSONArray) JSONValue.parse(clients("127.0.0.41"))).get(0), "boot", "inUse");
		Vector<String> whitelist = new Vector<String>(Arrays.asList("xscreensaver"));
		Vector<String> blacklist = new Vector<String>(Arrays.asList("firefox"));

		// With scsavTime 300, the screen saver at 400 s ≥ 300 clears the use, 200 s does not, and
		// without firefox nothing is in use.
		pc("127.0.0.41", "Linux", "100 firefox", true);
		assertTrue(client.isInUse(whitelist, blacklist, 300));
		pc("127.0.0.41", "Linux", "100 firefox\n 400 xscreensaver", true);
		assertFalse(client.isInUse(whitelist, blacklist, 300));
		pc("127.0.0.41", "Linux", "100 firefox\n 200 xscreensaver", true);
		assertTrue(client.isInUse(whitelist, blacklist, 300));
		pc("127.0.0.41", "Linux", "100 bash", true);
		assertFalse(client.isInUse(whitelist, blacklist, 300));
	}

	@Test
	public void statesFinishWithOrWithoutErrorsAndIgnoreUnknownClients() {
		Vector<Client> clients = new Vector<Client>();
		clients.add(new Client((JSONObject) ((JSONArray) JSONValue.parse(clients("127.0.0.51"))).get(0), "boot", "rules"));
		BootState bootState = new BootState("rules", false, clients, "Linux");
		// Id 9 matches no client, so client 0 keeps BOOT_BEGIN and a null error, in the key order
		// toJSONString gives.
		bootState.setClientState(9, ClientState.REBOOT);
		bootState.setClientError(9, "Timeout");
		assertEquals("{\"id\":0,\"name\":\"pc\",\"ip\":\"127.0.0.51\",\"mac\":\"127.0.0.51\",\"state\":\"BOOT_BEGIN\",\"error\":null}", clients.get(0).toJSONString());
		bootState.finish();
		assertTrue(bootState.isFinished());
		// Errors marked after finish turn finished into finishedWithErrors. For shutdown, errors
		// alone do not finish the state until finish is called.
		bootState.error();
		assertFalse(bootState.isFinished());
		assertTrue(bootState.isFinishedWithErrors());

		ShutdownState shutdownState = new ShutdownState("rules", false, clients);
		shutdownState.error();
		assertFalse(shutdownState.isFinishedWithErrors());
		shutdownState.finish();
		assertTrue(shutdownState.isFinishedWithErrors());
	}

}
