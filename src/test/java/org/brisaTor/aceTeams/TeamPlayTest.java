/*
 * Plays team chat, friendly fire, ELO after kills, the shared vault, the menus, placeholders and
 * renamed members, checking printed output and rows in the plugin's SQLite file. Most cases start
 * from twoTeams, with Red (Alice, Bob), Blue (Carol) and teamless Dan. The sql helper opens the
 * same teams.db the plugin writes, so a test can read rows while the server runs, or change them
 * between a stop and a start.
 */
package org.brisaTor.aceTeams;

import static org.brisaTor.aceTeams.TestServer.assertNotPrinted;
import static org.brisaTor.aceTeams.TestServer.assertPrinted;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Chat, friendly fire, ELO, vault, menus, placeholders and name refresh, played on the stand-in server. */
class TeamPlayTest {
    @TempDir
    Path folder;

    /** Red: Alice (leader) and Bob; Blue: Carol (leader); Dan has no team. */
    private TestServer twoTeams(String... configReplacements) throws Exception {
        TestServer server = new TestServer(folder, configReplacements);
        server.run("join Alice", "join Bob", "join Carol", "join Dan", "Alice /team create Red", "Alice /team invite Bob",
                "Bob /team accept Red", "Carol /team create Blue");
        return server;
    }

    /**
     * Statements not starting with SELECT run as updates and return null; a SELECT returns the
     * first column of the first row, or null when there are no rows.
     */
    private String sql(String query) throws Exception {
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + folder.resolve("plugins/AceTeams/teams.db"));
                Statement statement = connection.createStatement()) {
            if (!query.startsWith("SELECT")) {
                statement.executeUpdate(query);
                return null;
            }
            ResultSet result = statement.executeQuery(query);
            return result.next() ? result.getString(1) : null;
        }
    }

    @Test
    void teamChatReachesTheTeamOnlyWithTheRankPrefix() throws Exception {
        TestServer server = twoTeams();
        // "/tc" is a short form of /team chat; with no text it switches team chat on, so Alice's
        // plain chat then goes to her team.
        String out = server.run("Alice /team chat hi team", "Bob /tc hi from bob", "Alice /tc", "chat Alice secret plan");
        assertPrinted(out, "[to Bob] [Team] [Leader] Alice: hi team", "[to Alice] [Team] [Member] Bob: hi from bob",
                "[to Alice] [AceTeams] Team chat enabled: your messages go to your team.",
                "[to Bob] [Team] [Leader] Alice: secret plan");
        assertNotPrinted(out, "[to Carol]", "[to Dan]");
        out = server.run("Alice /team chat", "chat Alice in public");
        assertPrinted(out, "[to Alice] [AceTeams] Team chat disabled: your messages are public.", "[to Carol] <Alice> in public");
        server.stop();
    }

    @Test
    void aToggledPlayerWithoutATeamChatsInPublicAndOutsidersCannotUseTeamChat() throws Exception {
        TestServer server = twoTeams();
        // Bob's team chat switch stays on after he is kicked, yet his chat must go public; Dan, in
        // no team, can use neither form.
        String out = server.run("Bob /tc", "Alice /team kick Bob", "chat Bob back in public", "Dan /tc hello",
                "Dan /team chat");
        assertPrinted(out, "[to Carol] <Bob> back in public", "[to Dan] [AceTeams] You are not in a team.");
        assertNotPrinted(out, "[Team] [Member] Dan");
        server.stop();
    }

    @Test
    void friendlyFireIsOffForTeamMatesUntilACoLeaderTurnsItOnAndThatIsStored() throws Exception {
        TestServer server = twoTeams();
        // Melee, arrow and TNT damage between Red mates is all cancelled, while Alice hitting
        // Carol of Blue is dealt; the output is compared whole.
        String out = server.run("hit Alice Bob melee", "hit Alice Bob arrow", "hit Bob Alice tnt", "hit Alice Carol");
        assertEquals("damage cancelled\ndamage cancelled\ndamage cancelled\ndamage dealt\n", out);
        // Only the Leader's toggle takes effect, and after the restart damage is still dealt, so
        // the setting was stored.
        out = server.run("Bob /team friendlyfire", "Alice /team friendlyfire", "hit Alice Bob arrow");
        assertPrinted(out, "[to Bob] [AceTeams] You do not have permission to do that.",
                "[to Bob] Friendly Fire has been ENABLED by Alice.", "damage dealt");
        server.restart();
        assertEquals("damage dealt\n", server.run("join Alice", "join Bob", "hit Bob Alice tnt"));
        server.stop();
    }

    @Test
    void aForcedFriendlyFireTakesTheConfigValueAndCannotBeToggled() throws Exception {
        TestServer server = twoTeams();
        TestServer.replaceInConfig(server.configFile(), "friendly-fire-forced: false", "friendly-fire-forced: true");
        TestServer.replaceInConfig(server.configFile(), "friendly-fire: false", "friendly-fire: true");
        // The reload applies the forced value true, so Alice's toggle is refused and damage
        // between mates is dealt.
        String out = server.run("join Olga op", "Olga /team reload", "Alice /team friendlyfire", "hit Alice Bob");
        assertPrinted(out, "[to Alice] Friendly fire is globally forced on this server and cannot be changed.", "damage dealt");
        server.stop();
    }

    @Test
    void aKillMovesEloByTheKFactorAndCountsAndARepeatWithinTheCooldownMovesNone() throws Exception {
        TestServer server = twoTeams();
        // Two teams at 1000 ELO move 16 points each way; teammate Bob and victim Carol get the
        // messages.
        String out = server.run("kill Alice Carol");
        assertPrinted(out, "[to Bob] [AceTeams] +16 ELO for killing Carol of Blue (now 1016).",
                "[to Carol] [AceTeams] -16 ELO: Carol was killed by Alice of Red (now 984).");
        // A repeat kill within the cooldown moves no ELO and sends Carol nothing, yet after the
        // restart both kills and both deaths are counted.
        out = server.run("kill Alice Carol");
        assertPrinted(out, "[to Alice] [AceTeams] No ELO for killing Carol of Blue again so soon (");
        assertNotPrinted(out, "[to Carol]");
        server.restart();
        assertPrinted(server.run("console /team info Red", "console /team info Blue"),
                "[to CONSOLE] ELO: 1016 Kills: 2 Deaths: 0", "[to CONSOLE] ELO: 984 Kills: 0 Deaths: 2");
        server.stop();
    }

    @Test
    void eloFollowsTheExpectedScoreStopsAtTheMinimumAndSkipsTeamMatesAndPlayersWithoutATeam() throws Exception {
        // The minimum ELO is raised to 990.
        TestServer server = twoTeams("min-elo: 0", "min-elo: 990");
        server.run("join Erin", "Erin /team create Green");
        // Carol's 1000 would drop to 984 but stops at 990, so she loses only 10 while Alice still
        // gains 16. Red at 1016 then beating Green at 1000 gains 15, as the stronger side. Kills
        // among teammates or involving Dan move nothing.
        String out = server.run("kill Alice Carol", "kill Bob Erin", "kill Alice Bob", "kill Dan Alice", "kill Alice Dan");
        assertPrinted(out, "[to Carol] [AceTeams] -10 ELO: Carol was killed by Alice of Red (now 990).",
                "[to Alice] [AceTeams] +16 ELO for killing Carol of Blue (now 1016).",
                "[to Bob] [AceTeams] +15 ELO for killing Erin of Green (now 1031).");
        assertNotPrinted(out, "killing Bob", "killing Dan", "killed by Dan");
        server.stop();
    }

    @Test
    void theVaultIsSharedLoggedAndKeptAcrossARestart() throws Exception {
        TestServer server = twoTeams();
        // Alice puts 10 emeralds in top 0, shift-clicks 3 books into the next free slot (top 1),
        // and drags 20 paper across top 3 and 4, splitting it 10 and 10.
        server.run("give Alice EMERALD 10", "give Alice BOOK 3", "give Alice PAPER 20", "Alice /team vault",
                "click Alice bottom 0", "click Alice top 0", "click Alice bottom 1 shift", "click Alice bottom 2",
                "drag Alice 3 4", "close Alice");
        // Bob takes the books into his own inventory, so the vault is shared and each move is
        // logged under its player.
        String out = server.run("Bob /team vault", "view Bob", "click Bob top 1", "click Bob bottom 9", "close Bob",
                "Alice /team vaulthistory");
        assertPrinted(out, "[view Bob] Red Vault\n  top 0: 10x EMERALD\n  top 1: 3x BOOK\n  top 3: 10x PAPER\n  top 4: 10x PAPER\n",
                "[to Alice] Red Vault History", "Bob TAKE 3x BOOK", "Alice PUT (Drag) 20x PAPER", "Alice PUT 3x BOOK",
                "Alice PUT 10x EMERALD");
        server.restart();
        assertPrinted(server.run("join Alice", "Alice /team vault", "view Alice"),
                "[view Alice] Red Vault\n  top 0: 10x EMERALD\n  top 3: 10x PAPER\n  top 4: 10x PAPER\n");
        server.stop();
    }

    @Test
    void theVaultRefusesDropsHotbarSwapsAndCollectingAndIsSavedAfterEachChange() throws Exception {
        TestServer server = twoTeams();
        // The drag splits the 10 emeralds 5 and 5 over top 0 and 1, and the saved vault data is
        // read right after it.
        server.run("give Alice EMERALD 10", "Alice /team vault", "click Alice bottom 0", "drag Alice 0 1");
        String saved = sql("SELECT vault_data FROM aceteams_teams WHERE name = 'Red'");
        // Drop, hotbar swap and double-click collect are refused; only the plain click on top 1
        // picks up its 5, leaving 5 in top 0 and 5 on the cursor.
        String out = server.run("click Alice top 0 drop", "click Alice top 0 number", "click Alice top 1",
                "click Alice top 0 double", "view Alice");
        assertPrinted(out, "  top 0: 5x EMERALD\n", "  cursor: 5x EMERALD");
        assertNotPrinted(out, "top 1:");
        // The pickup alone changed the stored vault and added the one TAKE row.
        assertNotEquals(saved, sql("SELECT vault_data FROM aceteams_teams WHERE name = 'Red'"));
        assertEquals("1", sql("SELECT COUNT(*) FROM aceteams_vault_history WHERE action = 'TAKE'"));
        // Putting the 5 back, right-click taking half of 10, and right-click placing one give
        // three more logged rows after the first two.
        server.run("click Alice top 0", "click Alice top 0 right", "click Alice top 2 right");
        assertEquals("PUT 5x EMERALD, TAKE 5x EMERALD, PUT 1x EMERALD", sql("SELECT GROUP_CONCAT(action || ' ' || item, ', ') "
                + "FROM (SELECT * FROM aceteams_vault_history WHERE id > 2 ORDER BY id)"));
        server.stop();
    }

    @Test
    void vaultHistoryIsForCoLeadersAdminsOpenAnyVaultAndADisabledVaultSaysSo() throws Exception {
        TestServer server = twoTeams();
        // Bob as Member may not read the history; Alice's is empty as nobody used the vault; the
        // op Olga opens Blue's vault and a missing team is reported.
        String out = server.run("Bob /team vaulthistory", "Alice /team vaulthistory", "join Olga op",
                "Olga /team admin openvault Blue", "view Olga", "Olga /team admin openvault Nope");
        assertPrinted(out, "[to Bob] You must be a Co-Leader or Leader to view the Vault History.",
                "[to Alice] The vault history is currently empty.", "[to Olga] Opened vault of team Blue.",
                "[view Olga] Blue Vault", "[to Olga] [AceTeams] No team or player named Nope was found.");
        server.stop();

        // A new server in the same folder with the vault switched off.
        server = new TestServer(folder, "vault-enabled: true", "vault-enabled: false");
        out = server.run("join Alice op", "Alice /team vault", "Alice /team vaulthistory", "Alice /team admin openvault Red");
        // All three vault commands must each print the disabled message once, 3 in total.
        assertEquals(3, out.split("The Team Vault feature is currently disabled.", -1).length - 1, out);
        server.stop();
    }

    @Test
    void theMenusOpenByTeamAndAnInvitationIsAcceptedByLeftAndDeclinedByRightClick() throws Exception {
        TestServer server = twoTeams();
        server.run("join Erin", "Alice /team invite Erin", "Carol /team invite Erin");
        // Erin, invited by Red and Blue, opens the main menu and its invitations page.
        String out = server.run("Erin /team", "view Erin", "click Erin top 15", "view Erin");
        assertPrinted(out, "[view Erin] AceTeams Menu\n  top 11: 1x EMERALD \"Create a Team\"\n  top 15: 1x PAPER \"View Invitations\"",
                "[view Erin] Team Invitations", "1x WHITE_BANNER \"Red\"", "1x WHITE_BANNER \"Blue\"", "top 22: 1x ARROW \"Back\"");
        // The banner order of the two invitations is not fixed, so the slot holding Blue is worked
        // out from where Red appears.
        boolean redFirst = out.contains("top 9: 1x WHITE_BANNER \"Red\"");
        // Right-clicking Blue declines it, Red then sits in slot 9 and a left-click accepts it,
        // and /team opens Red's dashboard.
        out = server.run("click Erin top " + (redFirst ? 10 : 9) + " right", "view Erin", "click Erin top 9", "Erin /team",
                "view Erin");
        assertPrinted(out, "[to Erin] [AceTeams] You declined the invitation from Blue.", "top 9: 1x WHITE_BANNER \"Red\"",
                "[to Erin] [AceTeams] You joined Red.", "[view Erin] Red\n  top 10: 1x BOOK \"Team Stats\"");
        assertPrinted(server.run("Dan /team", "click Dan top 11"),
                "[to Dan] [AceTeams] Please use /team create <name> to create your team!");
        server.stop();
    }

    @Test
    void dashboardAndMemberMenusRunTheirActions() throws Exception {
        TestServer server = twoTeams();
        // Alice uses the dashboard to switch friendly fire and team chat and open the vault, then
        // the member list, where Bob's manage menu raises him step by step to Leader.
        String out = server.run("Alice /team", "click Alice top 13", "click Alice top 16", "click Alice top 22", "view Alice",
                "Alice /team", "click Alice top 12", "view Alice", "click Alice top 11", "view Alice", "click Alice top 10",
                "click Alice top 11", "click Alice top 10", "click Alice top 11", "click Alice top 16");
        assertPrinted(out, "[to Bob] Friendly Fire has been ENABLED by Alice.",
                "[to Alice] [AceTeams] Team chat enabled: your messages go to your team.", "[view Alice] Red Vault",
                "[view Alice] Team Members\n  top 10: 1x PLAYER_HEAD \"Alice\"\n  top 11: 1x PLAYER_HEAD \"Bob\"",
                "[view Alice] Manage: Bob", "[to Bob] [AceTeams] Bob is now Officer.", "[to Bob] [AceTeams] Bob is now Co-Leader.",
                "[to Bob] [AceTeams] Bob is now Leader.");
        // Alice, no longer Leader, is pointed to the tag command; Bob then demotes her to Officer
        // and kicks her from his dashboard.
        out = server.run("click Alice top 40", "click Alice top 14", "Bob /team", "click Bob top 12", "click Bob top 11",
                "click Bob top 12", "click Bob top 11", "click Bob top 14");
        assertPrinted(out, "[to Alice] [AceTeams] Please use /team tag <tag> to change your team tag.",
                "[to Alice] [AceTeams] Alice is now Officer.", "[to Alice] [AceTeams] You were kicked from Red by Bob.");
        server.stop();
    }

    @Test
    void leaveAndDisbandAskForConfirmationAndOnlyTheLeaderDisbands() throws Exception {
        TestServer server = twoTeams();
        // A Member's disband click is refused; leave opens a confirmation, cancelling returns to
        // the dashboard, and confirming leaves.
        String out = server.run("Bob /team", "click Bob top 23", "click Bob top 21", "view Bob", "click Bob top 15",
                "view Bob", "click Bob top 21", "click Bob top 11");
        assertPrinted(out, "[to Bob] [AceTeams] You do not have permission to do that.", "[view Bob] Confirm Leave",
                "[view Bob] Red\n", "[to Bob] [AceTeams] You left your team.");
        // After the Leader confirms the disband, the view is the player's own crafting inventory
        // again.
        out = server.run("Alice /team", "click Alice top 23", "view Alice", "click Alice top 11", "view Alice");
        assertPrinted(out, "[view Alice] Confirm Disband", "[to Alice] [AceTeams] Your team has been disbanded.",
                "[view Alice] Crafting");
        server.stop();
    }

    @Test
    void menuItemsCannotBeTakenOrCovered() throws Exception {
        TestServer server = twoTeams();
        // Cursor books dragged or clicked onto the menu, shift-clicks out of it, and a
        // shift-clicked paper into it are all refused; on close the cursor stack returns to bottom
        // 0.
        String out = server.run("give Alice BOOK 2", "click Alice bottom 0", "Alice /team", "drag Alice 0 1",
                "click Alice top 10", "click Alice top 12 shift", "close Alice", "give Alice PAPER 1", "Alice /team",
                "click Alice bottom 0 shift", "view Alice");
        assertPrinted(out, "  top 10: 1x BOOK \"Team Stats\"", "  bottom 0: 2x BOOK\n  bottom 1: 1x PAPER\n");
        assertNotPrinted(out, "cursor", "top 0:", "top 1:");
        server.stop();
    }

    @Test
    void placeholdersGiveTheTeamsValues() throws Exception {
        TestServer server = twoTeams();
        // A legacy-coded tag and one kill, giving Red 1016 ELO and 1 kill.
        server.run("perm Alice aceteams.tag.colors", "Alice /team tag &cRD", "kill Alice Carol");
        String out = server.run("papi Bob %aceteams_name%|%aceteams_tag%|%aceteams_tag_legacy%|%aceteams_tag_raw%|"
                + "%aceteams_tag_plain%|%aceteams_elo%|%aceteams_kills%|%aceteams_deaths%|%aceteams_rank%|"
                + "%aceteams_rank_prefix%|%aceteams_position%", "papi Dan %aceteams_top_name_1%|%aceteams_top_tag_1%|"
                + "%aceteams_top_elo_1%|%aceteams_top_name_2%|%aceteams_top_tag_2%|%aceteams_top_elo_2%");
        // Red's tag shows in the formatted, legacy, raw and plain forms; Blue has no tag, so its
        // top-list tag falls back to the team name.
        assertPrinted(out, "[papi] Red|\u00a77[\u00a7cRD\u00a77]|\u00a77[\u00a7cRD\u00a77]|&cRD|RD|1016|1|0|Member|"
                + "\u00a77[Member]\u00a7r |1\n", "[papi] Red|\u00a7cRD|1016|Blue|Blue|984\n");
        server.stop();
    }

    @Test
    void placeholdersForAPlayerWithoutATeamOrAPositionOutOfRange() throws Exception {
        TestServer server = twoTeams();
        String out = server.run("papi Dan %aceteams_name%|%aceteams_tag%|%aceteams_elo%|%aceteams_kills%|%aceteams_rank%|"
                + "%aceteams_position%|%aceteams_other%", "papi Dan %aceteams_top_name_3%|%aceteams_top_elo_0%|"
                + "%aceteams_top_tag_x%|%aceteams_top_other%", "papi Nobody %aceteams_elo%");
        // Without a team, text values are empty, numbers 0 and the position "-"; out-of-range or
        // non-numeric top positions give "-", an unknown key gives empty text, and an unknown
        // player's ELO is 0.
        assertPrinted(out, "[papi] ||0|0||-|\n", "[papi] -|-|-|\n", "[papi] 0\n");
        server.stop();
    }

    @Test
    void aMemberJoiningUnderANewNameIsStoredUnderIt() throws Exception {
        TestServer server = twoTeams();
        // Stopped first so the rename in the database is not overwritten, and the start below
        // loads it.
        server.stop();
        sql("UPDATE aceteams_members SET name = 'OldBob' WHERE name = 'Bob'");
        server.start();
        assertPrinted(server.run("console /team info Red"), "[to CONSOLE] [Member] OldBob Offline");
        // Joining under the current name replaces the stored name and shows the member online.
        assertPrinted(server.run("join Bob", "console /team info Red"), "[to CONSOLE] [Member] Bob Online");
        server.stop();
        // Bob is the only Member, so selecting by rank finds his row whatever its name.
        assertEquals("Bob", sql("SELECT name FROM aceteams_members WHERE rank = 'MEMBER'"));
    }
}
