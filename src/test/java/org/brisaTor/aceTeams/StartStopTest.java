/*
 * Checks that a created team and its leader are read back from the SQLite file after the server
 * restarts.
 */
package org.brisaTor.aceTeams;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartStopTest {

    @Test
    void teamAndLeaderComeBackFromTheSqliteFileAfterARestart(@TempDir Path folder) throws Exception {
        TestServer server = new TestServer(folder);
        String created = server.run("join Alice", "Alice /team create Red");
        assertTrue(created.contains("[to Alice] [AceTeams] Team Red created."), created);

        // After the restart the team can only come from what was stored, not from memory.
        server.restart();
        String info = server.run("join Alice", "Alice /team info");
        server.stop();

        assertTrue(info.contains("[to Alice] ----- Red -----"), info);
        assertTrue(info.contains("[to Alice] [Leader] Alice Online"), info);
    }
}
