/*
 * Contract for adding elapsed time measured from a start timestamp, reading a snapshot of it, and
 * clearing it.
 */
package cl.mivavel.lib.server;

import cl.mivavel.lib.dto.ExecStats;

public interface ExecutionStats {
	void updateStats(long startNS);
	ExecStats getExecStats();
	void clear();
}
