package MidaZo;

import java.io.IOException;

import org.gearman.common.GearmanNIOJobServerConnection;
import org.gearman.common.GearmanPacket;

/**
 * A GearmanNIOJobServerConnection that works on Java 11 and later: the library never clears its
 * selector's selected-key set, and since Java 11 a key left in that set keeps its old readiness,
 * so canRead() stays true and the session loop never ends. Each call clears the set first.
 */
public class GearmanNIOConnection extends GearmanNIOJobServerConnection {

	public GearmanNIOConnection(String host, int port) {
		super(host, port);
	}

	private void clearSelectedKeys() {
		if (getSelector() != null && getSelector().isOpen()) getSelector().selectedKeys().clear();
	}

	@Override
	public boolean canRead() {
		clearSelectedKeys();
		return super.canRead();
	}

	@Override
	public boolean canWrite() {
		clearSelectedKeys();
		return super.canWrite();
	}

	@Override
	public GearmanPacket read() throws IOException {
		clearSelectedKeys();
		return super.read();
	}

	@Override
	public void write(GearmanPacket packet) throws IOException {
		clearSelectedKeys();
		super.write(packet);
	}

}
