/*
 * Checks that teams, members, tags, ELO, kill counts and the vault with its history come back from
 * MySQL after a restart, including writes made after another team was disbanded. The plugin's
 * three tables are dropped first so each run starts empty. The config is switched from SQLite to
 * the local database by text replacements, a session is played, the server restarts and everything
 * is read back through commands and the vault view.
 */
package org.brisaTor.aceTeams;

import static org.brisaTor.aceTeams.TestServer.assertNotPrinted;
import static org.brisaTor.aceTeams.TestServer.assertPrinted;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Storage in MySQL: needs a MySQL-protocol server on localhost with the database aceteams_test and the user
 * aceteams/aceteams (.ci/run starts MariaDB and creates them).
 */
class MySqlStorageTest {

    @Test
    void teamsMembersAndTheVaultComeBackFromMySqlWithTheWritesAfterADisband(@TempDir Path folder) throws Exception {
        try (Connection connection = DriverManager.getConnection("jdbc:mysql://localhost:3306/aceteams_test",
                "aceteams", "aceteams"); Statement statement = connection.createStatement()) {
            // Removes rows from any earlier run, which would otherwise change the ELO, member
            // lists and vault contents asserted below.
            statement.execute("DROP TABLE IF EXISTS aceteams_vault_history, aceteams_members, aceteams_teams");
        }
        // The strings after the folder come in pairs of config text and its replacement, here
        // switching the storage type, database, user and password.
        TestServer server = new TestServer(folder, "type: SQLite", "type: MySQL", "database: aceteams\n",
                "database: aceteams_test\n", "username: root", "username: aceteams", "password: \"\"", "password: aceteams");
        server.run("join Alice", "join Bob", "join Carol", "join Dan", "Alice /team create Red", "Carol /team create Blue",
                "Alice /team invite Bob", "Bob /team accept Red", "Alice /team promote Bob", "Alice /team promote Bob",
                "Alice /team tag RD",
                "kill Alice Carol", "give Alice EMERALD 7", "Alice /team vault", "click Alice bottom 0", "click Alice top 2",
                "close Alice", "Dan /team create Green", "Dan /team disband");
        String afterDisband = server.run("Carol /team tag BLU", "Carol /team invite Dan", "Dan /team accept Blue",
                "give Bob BOOK 2", "Bob /team vault", "click Bob bottom 0 shift", "close Bob");
        // A SEVERE log line here would mean a write after the disband failed.
        assertNotPrinted(afterDisband, "SEVERE");

        server.restart();
        String out = server.run("join Bob", "console /team info Red", "console /team info Blue", "console /team info Green",
                "Bob /team vault", "view Bob", "Bob /team vaulthistory");
        // One kill between two teams at 1000 moves 16 points each way, giving 1016 and 984. The
        // vault has Alice's 7 emeralds in top slot 2 and Bob's shift-clicked books in the first
        // free slot, top 0.
        assertPrinted(out, "[to CONSOLE] Tag: [RD]\n[to CONSOLE] ELO: 1016 Kills: 1 Deaths: 0",
                "[to CONSOLE] [Co-Leader] Bob Online", "[to CONSOLE] Tag: [BLU]\n[to CONSOLE] ELO: 984 Kills: 0 Deaths: 1",
                "[to CONSOLE] [Member] Dan Offline", "[to CONSOLE] [AceTeams] No team or player named Green was found.",
                "[view Bob] Red Vault\n  top 0: 2x BOOK\n  top 2: 7x EMERALD\n", "Bob PUT 2x BOOK", "Alice PUT 7x EMERALD");
        server.stop();
    }
}
