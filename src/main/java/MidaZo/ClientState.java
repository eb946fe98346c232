package MidaZo;

/**
 * States of a client during a boot (BOOT_*, WAKE_ON_LAN, REBOOT) or a shutdown (SHUTDOWN_*).
 */
public enum ClientState {
	BOOT_BEGIN, WAKE_ON_LAN, REBOOT, BOOT_FINISHED, SHUTDOWN_BEGIN, SHUTDOWN, SHUTDOWN_FINISHED
}
