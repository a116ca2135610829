/*
 * Runs the /team subcommands as typed by players and the console and checks the printed replies,
 * persistence across restarts and tab completion. Most cases start from redTeam, a five-player
 * setup, and check stored ranks, tags and memberships by restarting and rejoining everyone.
 * Permission rules are exercised by rank (Member, Officer, Co-Leader, Leader) and by granted
 * permission nodes.
 */
package org.brisaTor.aceTeams;

import static org.brisaTor.aceTeams.TestServer.assertNotPrinted;
import static org.brisaTor.aceTeams.TestServer.assertPrinted;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The /team command jobs, typed by players (and the console) on the stand-in server. */
class TeamCommandTest {
    /**
     * JUnit injects a fresh empty folder for each test method, so every server starts with no
     * stored teams.
     */
    @TempDir
    Path folder;

    /** Alice leads Red with Bob, Carol and Dave as members; Erin is online without a team. */
    private TestServer redTeam(String... configReplacements) throws Exception {
        // Config replacements are passed through as pairs of old and new text, so each test can
        // change one setting.
        TestServer server = new TestServer(folder, configReplacements);
        server.run("join Alice", "join Bob", "join Carol", "join Dave", "join Erin", "Alice /team create Red");
        for (String name : new String[] { "Bob", "Carol", "Dave" }) {
            // Each invite is accepted before the next one is sent, leaving Alice as Leader and
            // Bob, Carol and Dave as Members.
            server.run("Alice /team invite " + name, name + " /team accept Red");
        }
        return server;
    }

    private static String rejoinAll(TestServer server) throws Exception {
        // The restart drops everything in memory; rejoining all five makes their replies and
        // online status show again, and the returned text holds the join output.
        server.restart();
        return server.run("join Alice", "join Bob", "join Carol", "join Dave", "join Erin");
    }

    @Test
    void helpListsCommandsByPermissionAndTheConsoleGetsItForBareTeam() throws Exception {
        TestServer server = new TestServer(folder);
        String player = server.run("join Bob", "Bob /team help");
        assertPrinted(player, "[to Bob] /team create <name> - Create a new team", "[to Bob] /team vault - Open");
        // Bob is not op, so the reload and admin lines must be absent from his help.
        assertNotPrinted(player, "/team reload", "/team admin");

        // A bare /team from the console prints the help list, and a bare /team admin prints the
        // admin help.
        String op = server.run("join Alice op", "Alice /team help", "console /team", "console /team admin");
        assertPrinted(op, "[to Alice] /team reload - Reload the configuration",
                "[to Alice] /team admin - Administrative", "[to CONSOLE] AceTeams Help Commands List:",
                "[to CONSOLE] AceTeams Admin Help Admin Command List:", "[to CONSOLE] /team admin openvault <team>");
        server.stop();
    }

    @Test
    void withTheVaultDisabledHelpAndTabLeaveItOut() throws Exception {
        // The first pair turns the vault off in config.yml before the server starts.
        TestServer server = new TestServer(folder, "vault-enabled: true", "vault-enabled: false");
        String out = server.run("join Alice op", "Alice /team help", "Alice /team admin help", "tab Alice /team ");
        assertNotPrinted(out, "/team vault", "openvault", "vaulthistory");
        assertPrinted(out, "[tab] help, create");
        server.stop();
    }

    @Test
    void createMakesTheCreatorLeader() throws Exception {
        TestServer server = new TestServer(folder);
        // Underscores, hyphens and digits are accepted in a 10-character name.
        String out = server.run("join Alice", "Alice /team create Red_Team-1", "Alice /team info");
        assertPrinted(out, "[to Alice] [AceTeams] Team Red_Team-1 created.", "[to Alice] [Leader] Alice Online");
        server.stop();
    }

    @Test
    void createRefusesBadNamesTakenNamesAndPlayersInATeam() throws Exception {
        TestServer server = new TestServer(folder);
        // "ab" has 2 characters and "Seventeen_chars_x" 17, both outside 3-16; "Red!" has a
        // refused character; Alice is already in Red when she tries Blue; Bob's "rED" clashes with
        // Red ignoring case.
        String out = server.run("join Alice", "join Bob", "Alice /team create ab", "Alice /team create Seventeen_chars_x",
                "Alice /team create Red!", "Alice /team create Red", "Alice /team create Blue", "Bob /team create rED");
        assertPrinted(out, "[to Alice] Team name must be 3-16 characters", "[to Alice] [AceTeams] Team Red created.",
                "[to Alice] [AceTeams] You are already in a team.", "[to Bob] [AceTeams] A team named rED already exists.");
        assertNotPrinted(out, "Team ab created", "Seventeen_chars_x created", "Red! created");
        server.stop();
    }

    @Test
    void anInvitedPlayerJoinsAsMemberAndStaysAfterARestart() throws Exception {
        TestServer server = new TestServer(folder);
        String out = server.run("join Alice", "join Bob", "Alice /team create Red", "Alice /team invite Bob",
                "Bob /team accept Red");
        assertPrinted(out, "[to Alice] [AceTeams] Invitation sent to Bob.",
                "[to Bob] [AceTeams] Alice invited you to Red. Type /team accept Red within 60 seconds.",
                "[to Alice] [AceTeams] Bob joined the team.", "[to Bob] [AceTeams] You joined Red.");
        rejoinAll(server);
        assertPrinted(server.run("Bob /team info"), "[to Bob] [Member] Bob Online");
        server.stop();
    }

    @Test
    void invitationsNeedAnOfficerAFreeOnlinePlayerAndRoomAndTheyExpire() throws Exception {
        // Caps teams at 5 members and lets invitations expire after 1 second.
        TestServer server = redTeam("max-members: 10", "max-members: 5", "invite-timeout: 60", "invite-timeout: 1");
        // In order: a Member may not invite, Zed never joined, Bob is already in a team, Erin's
        // first invite is sent, the second is a duplicate, she denies it, accepting after the deny
        // finds nothing, and a new invite is sent that is left to expire.
        String out = server.run("Bob /team invite Erin", "Alice /team invite Zed", "Alice /team invite Bob",
                "Alice /team invite Erin", "Alice /team invite Erin", "Erin /team deny Red", "Erin /team accept Red",
                "Alice /team invite Erin");
        assertPrinted(out, "[to Bob] [AceTeams] You do not have permission to do that.",
                "[to Alice] [AceTeams] Player Zed was not found.", "[to Alice] That player is already in a team.",
                "[to Alice] [AceTeams] That player already has an invitation from your team.",
                "[to Erin] [AceTeams] You declined the invitation from Red.",
                "[to Erin] [AceTeams] You have no invitation from Red.");
        // 1100 ms passes the 1-second timeout, so the open invitation must be gone.
        Thread.sleep(1100);
        assertPrinted(server.run("Erin /team accept Red"), "[to Erin] [AceTeams] You have no invitation from Red.");

        // Finn's invite is sent while Red has 4 members, but Erin accepts first and fills Red to
        // 5, so Finn's accept is refused and a new invite to him is refused too.
        out = server.run("join Finn", "Alice /team invite Erin", "Alice /team invite Finn", "Erin /team accept Red",
                "Finn /team accept Red", "Alice /team invite Finn");
        assertPrinted(out, "[to Erin] [AceTeams] You joined Red.", "[to Finn] [AceTeams] The team is full (5 members).",
                "[to Alice] [AceTeams] The team is full (5 members).");
        server.stop();
    }

    @Test
    void kickRemovesALowerRankForGood() throws Exception {
        TestServer server = redTeam();
        // The lowercase name still finds Bob, so the name lookup ignores case.
        String out = server.run("Alice /team kick bob");
        assertPrinted(out, "[to Bob] [AceTeams] You were kicked from Red by Alice.",
                "[to Carol] [AceTeams] Bob was kicked from the team.");
        rejoinAll(server);
        assertPrinted(server.run("Bob /team info"), "[to Bob] [AceTeams] You are not in a team.");
        server.stop();
    }

    @Test
    void kickNeedsCoLeaderAndALowerRankAndNotOneself() throws Exception {
        TestServer server = redTeam();
        // Two promotions each make Bob and Carol Co-Leaders, equal in rank to one another.
        server.run("Alice /team promote Bob", "Alice /team promote Bob", "Alice /team promote Carol",
                "Alice /team promote Carol");
        // Dave is a Member and lacks kick rights; Bob cannot kick an equal (Carol), a higher rank
        // (Alice), himself, or Erin, who is in no team.
        String out = server.run("Dave /team kick Erin", "Dave /team kick Alice", "Bob /team kick Carol",
                "Bob /team kick Alice", "Bob /team kick Bob", "Bob /team kick Erin");
        assertPrinted(out, "[to Dave] [AceTeams] You do not have permission to do that.",
                "[to Bob] [AceTeams] You cannot kick Carol: their rank is not below yours.",
                "[to Bob] [AceTeams] You cannot kick Alice: their rank is not below yours.",
                "[to Bob] [AceTeams] You cannot kick yourself.", "[to Bob] [AceTeams] That player is not in your team.");
        assertNotPrinted(out, "was kicked");
        server.stop();
    }

    @Test
    void promoteAndDemoteMoveOneRankAndTheRankIsStored() throws Exception {
        TestServer server = redTeam();
        String out = server.run("Alice /team promote Bob", "Alice /team promote Bob", "Alice /team promote Carol",
                "Alice /team demote Bob");
        // The replies go to Dave as well, so rank changes are announced to the whole team.
        assertPrinted(out, "[to Dave] [AceTeams] Bob is now Officer.", "[to Dave] [AceTeams] Bob is now Co-Leader.",
                "[to Dave] [AceTeams] Carol is now Officer.", "[to Dave] [AceTeams] Bob is now Officer.");
        rejoinAll(server);
        assertPrinted(server.run("Alice /team info"), "[to Alice] [Officer] Bob Online", "[to Alice] [Officer] Carol Online",
                "[to Alice] [Member] Dave Online");
        server.stop();
    }

    @Test
    void promoteAndDemoteStayWithinTheRanksAndTheLeadersRights() throws Exception {
        TestServer server = redTeam();
        // Bob becomes Co-Leader and Carol Officer.
        server.run("Alice /team promote Bob", "Alice /team promote Bob", "Alice /team promote Carol");
        // Carol as Officer may neither promote nor demote; one of Bob's tries is refused with the
        // permission message; Alice cannot raise a Co-Leader to Leader, lower a Member or promote
        // herself.
        String out = server.run("Carol /team promote Dave", "Carol /team demote Dave", "Bob /team promote Carol",
                "Alice /team promote Bob", "Bob /team demote Alice", "Alice /team demote Dave", "Alice /team promote Alice");
        assertPrinted(out, "[to Carol] [AceTeams] You must be a Co-Leader or Leader to promote.",
                "[to Carol] [AceTeams] You must be a Co-Leader or Leader to demote.",
                "[to Bob] [AceTeams] You do not have permission to do that.",
                "[to Alice] You cannot promote a player to Leader.", "[to Alice] [AceTeams] Dave already has the lowest rank.",
                "[to Alice] You cannot promote yourself.");
        // None of the attempts above may change a rank.
        assertNotPrinted(out, "is now");
        server.stop();
    }

    @Test
    void transferHandsTheLeadToACoLeader() throws Exception {
        TestServer server = redTeam();
        server.run("Alice /team promote Bob", "Alice /team promote Bob");
        // Carol is only a Member; Bob is not the Leader; only the handover to Co-Leader Bob
        // succeeds.
        String out = server.run("Alice /team transfer Carol", "Bob /team transfer Alice", "Alice /team transfer Bob");
        assertPrinted(out, "[to Alice] You can only transfer leadership to a Co-Leader.",
                "[to Bob] [AceTeams] You do not have permission to do that.", "[to Carol] [AceTeams] Bob is now Leader.");
        rejoinAll(server);
        // The old Leader takes the Co-Leader rank, and both ranks are stored.
        assertPrinted(server.run("Bob /team info"), "[to Bob] [Leader] Bob Online", "[to Bob] [Co-Leader] Alice Online");
        server.stop();
    }

    @Test
    void tagIsSetByACoLeaderAndStored() throws Exception {
        TestServer server = redTeam();
        String out = server.run("Alice /team tag RED");
        assertPrinted(out, "[to Dave] [AceTeams] The team tag is now [RED].",
                "[to Alice] [AceTeams] The tag shows in /team info and in placeholders.");
        rejoinAll(server);
        assertPrinted(server.run("Dave /team info"), "[to Dave] Tag: [RED]");
        server.stop();
    }

    @Test
    void tagNeedsRankPermissionsForStylesAndALengthWithinBounds() throws Exception {
        TestServer server = redTeam();
        // Bob as Member cannot set tags; "R" has 1 character and "NINECHARS" 9, outside 2-8;
        // styling needs aceteams.tag.colors, and legacy "&c" counts as styling too. After that
        // grant, rainbow still needs the gradient permission, a click tag is not a style, and
        // "<red>RD</red>" passes because its length is counted on the plain text "RD".
        String out = server.run("Bob /team tag RED", "Alice /team tag R", "Alice /team tag NINECHARS",
                "Alice /team tag <red>RED", "Alice /team tag &cRED", "perm Alice aceteams.tag.colors",
                "Alice /team tag <rainbow>RED", "Alice /team tag <click:run_command:/op>RED</click>",
                "Alice /team tag <red>RD</red>");
        assertPrinted(out, "[to Bob] [AceTeams] You do not have permission to do that.",
                "[to Alice] [AceTeams] The tag must be 2 to 8 characters long.",
                "[to Alice] You do not have permission to use colors or styling tags in your team tag.",
                "[to Alice] You do not have permission to use gradients or rainbows in your team tag.",
                "[to Alice] Only colors and styling tags can be used in your team tag.",
                "[to Alice] [AceTeams] The team tag is now [RD].");
        assertNotPrinted(out, "tag is now [R]", "[NINECHARS]", "[RED]");
        // Granting aceteams.tag.gradients lets a gradient tag through.
        assertPrinted(server.run("perm Alice aceteams.tag.gradients", "Alice /team tag <gradient:red:blue>RED</gradient>"),
                "[to Alice] [AceTeams] The team tag is now [RED].");
        server.stop();
    }

    @Test
    void infoShowsATeamByNameOrMemberWithMembersByRankAndStatus() throws Exception {
        TestServer server = redTeam();
        // Carol becomes Officer and Dave goes offline, so 3 of 4 members are online.
        server.run("Alice /team promote Carol", "quit Dave");
        // A member's name in lowercase finds the team, so info also looks teams up through their
        // members.
        String out = server.run("console /team info dave");
        assertPrinted(out, "[to CONSOLE] ----- Red -----\n[to CONSOLE] Tag: None\n[to CONSOLE] ELO: 1000 Kills: 0 Deaths: 0\n"
                + "[to CONSOLE] Members (3 online / 4):\n[to CONSOLE] [Leader] Alice Online\n"
                + "[to CONSOLE] [Officer] Carol Online\n");
        assertPrinted(out, "[to CONSOLE] [Member] Dave Offline", "[to CONSOLE] ------------------------");
        assertPrinted(server.run("console /team info", "console /team info Nobody", "Erin /team info"),
                "[to CONSOLE] Console must specify team name or player.",
                "[to CONSOLE] [AceTeams] No team or player named Nobody was found.",
                "[to Erin] [AceTeams] You are not in a team.");
        server.stop();
    }

    @Test
    void aLeavingLeaderHandsOverToCoLeaderThenOfficerThenMemberAndALoneLeaderDisbands() throws Exception {
        TestServer server = redTeam();
        // Bob becomes Officer and Carol Co-Leader.
        server.run("Alice /team promote Bob", "Alice /team promote Carol", "Alice /team promote Carol");
        // The Leader leaving hands the lead to the highest rank left: first Co-Leader Carol, then
        // Officer Bob, then Member Dave; Dave then leaves as the only member, which disbands Red.
        String out = server.run("Alice /team leave");
        assertPrinted(out, "[to Bob] [AceTeams] Carol is now Leader.", "[to Bob] [AceTeams] Alice left the team.",
                "[to Alice] [AceTeams] You left your team.");
        assertPrinted(server.run("Carol /team leave"), "[to Dave] [AceTeams] Bob is now Leader.");
        assertPrinted(server.run("Bob /team leave"), "[to Dave] [AceTeams] Dave is now Leader.");
        assertPrinted(server.run("Dave /team leave", "console /team info Red"),
                "[to Dave] [AceTeams] Team Red was disbanded (leader: Dave).", "[to Dave] [AceTeams] You left your team.",
                "[to CONSOLE] [AceTeams] No team or player named Red was found.");
        server.stop();
    }

    @Test
    void onlyTheLeaderDisbandsAndTheTeamIsGoneAfterARestart() throws Exception {
        TestServer server = redTeam();
        assertPrinted(server.run("Bob /team disband"), "[to Bob] [AceTeams] You do not have permission to do that.");
        String out = server.run("Alice /team disband");
        assertPrinted(out, "[to Bob] [AceTeams] Team Red was disbanded (leader: Alice).",
                "[to Alice] [AceTeams] Your team has been disbanded.");
        rejoinAll(server);
        assertPrinted(server.run("console /team info Red", "Bob /team info"),
                "[to CONSOLE] [AceTeams] No team or player named Red was found.", "[to Bob] [AceTeams] You are not in a team.");
        server.stop();
    }

    @Test
    void reloadRereadsTheConfigAndKeepsWhatWasStoredAfterADisband() throws Exception {
        TestServer server = redTeam();
        // A team made and disbanded before, and Bob kicked so he has no team, so his /team leave
        // prints the not-in-team message.
        server.run("Erin /team create Green", "Erin /team disband", "Alice /team kick Bob");
        assertPrinted(server.run("Bob /team reload"), "[to Bob] [AceTeams] You do not have permission to do that.");
        // Edits the file on disk, which only takes effect once reload runs.
        TestServer.replaceInConfig(server.configFile(), "<red>You are not in a team.</red>", "<red>No team yet.</red>");
        // The permission node alone lets a non-op reload; Erin's new team is created after the
        // disband and must survive the restart.
        String out = server.run("perm Bob aceteams.admin.reload", "Bob /team reload", "Bob /team leave",
                "Erin /team create Blue");
        assertPrinted(out, "[to Bob] [AceTeams] Configuration reloaded.", "[to Bob] [AceTeams] No team yet.",
                "[to Erin] [AceTeams] Team Blue created.");
        rejoinAll(server);
        assertPrinted(server.run("Bob /team info", "Erin /team info"), "[to Bob] [AceTeams] No team yet.",
                "[to Erin] ----- Blue -----");
        server.stop();
    }

    @Test
    void adminCommandsActOnTheNamedTeamFromTheConsoleOrAnAdminPlayer() throws Exception {
        TestServer server = redTeam();
        server.run("join Olga", "perm Olga aceteams.admin");
        // ELO goes 1500, then 1520; takeelo 5000 only takes the 1520 there is, leaving 0. The
        // admin sets a styled tag without tag permissions, makes Carol Leader, then kicks her,
        // which passes the lead back to Alice.
        String out = server.run("console /team admin setelo Red 1500", "Olga /team admin addelo red 20",
                "console /team admin takeelo Red 5000", "Olga /team admin tag Red <blue>RD",
                "console /team admin transfer Red Carol", "Olga /team admin kick Carol");
        assertPrinted(out, "[to CONSOLE] [AceTeams] ELO of Red set to 1500.", "[to Olga] [AceTeams] Added 20 ELO to Red.",
                "[to Dave] An administrator has added +20 ELO to your team (New ELO: 1520 ELO).",
                "[to CONSOLE] [AceTeams] Took 1520 ELO from Red.", "[to Olga] [AceTeams] Tag of Red set to [RD].",
                "[to CONSOLE] [AceTeams] Carol now leads Red.", "[to Carol] [AceTeams] You were kicked from Red by Olga.",
                "[to Dave] [AceTeams] Alice is now Leader.", "[to Olga] [AceTeams] Carol was kicked from Red.");
        rejoinAll(server);
        // The ELO of 0, the tag and the ranks after the admin kick are all stored.
        assertPrinted(server.run("console /team info Red"), "[to CONSOLE] Tag: [RD]", "[to CONSOLE] ELO: 0 Kills",
                "[to CONSOLE] [Leader] Alice Online", "[to CONSOLE] [Member] Bob Online");
        out = server.run("console /team admin disband Red", "console /team info Red");
        assertPrinted(out, "[to Bob] [AceTeams] Team Red was disbanded (leader: Alice).",
                "[to CONSOLE] [AceTeams] Team Red disbanded.", "[to CONSOLE] [AceTeams] No team or player named Red was found.");
        server.stop();
    }

    @Test
    void adminCommandsNeedThePermissionAndCheckTheirArguments() throws Exception {
        TestServer server = redTeam();
        // Each command fails one check: no admin permission for Alice, -1 below the minimum ELO of
        // 0, a non-integer, a zero amount, an unknown team, a player outside Red, a player in no
        // team, a missing amount, a vault opened by the console and an unknown subcommand.
        String out = server.run("Alice /team admin setelo Red 5", "console /team admin setelo Red -1",
                "console /team admin addelo Red x", "console /team admin takeelo Red 0", "console /team admin tag Blue X",
                "console /team admin transfer Red Erin", "console /team admin kick Erin", "console /team admin setelo Red",
                "console /team admin openvault Red", "console /team admin jump");
        assertPrinted(out, "[to Alice] [AceTeams] You do not have permission to do that.",
                "[to CONSOLE] Amount cannot be lower than the minimum ELO config limit (0).",
                "[to CONSOLE] Amount must be an integer.", "[to CONSOLE] Amount must be positive.",
                "[to CONSOLE] [AceTeams] No team or player named Blue was found.",
                "[to CONSOLE] [AceTeams] Erin is not in Red.", "[to CONSOLE] [AceTeams] Player Erin was not found.",
                "[to CONSOLE] Usage: /team admin setelo <team> <amount>", "[to CONSOLE] [AceTeams] Only players can use this command.",
                "[to CONSOLE] Unknown admin subcommand.");
        // None of the failed commands may change Red's ELO.
        assertPrinted(server.run("console /team info Red"), "[to CONSOLE] ELO: 1000 Kills");
        server.stop();
    }

    @Test
    void tabCompletesSubCommandsByPermissionThenNames() throws Exception {
        TestServer server = redTeam();
        // Bob becomes Officer; Olga, an op, leads Blue and invites Erin.
        server.run("Alice /team promote Bob", "join Olga op", "Olga /team create Blue", "Olga /team invite Erin");
        // Dave as Member gets the player subcommands without reload or admin; Olga's prefixes
        // filter subcommands; Erin is offered only the team that invited her; Alice only teamless
        // online players; Bob, an Officer, gets nothing for kick; names are offered after a team
        // name; info offers teams and players alike.
        String out = server.run("tab Dave /team ", "tab Olga /team a", "tab Olga /team admin t", "tab Erin /team accept ",
                "tab Alice /team invite ", "tab Bob /team kick ", "tab Olga /team admin transfer Red D",
                "tab Dave /team info B");
        assertPrinted(out, "[tab] help, create, invite, accept, deny, kick, promote, demote, transfer, tag, info, leave, "
                + "disband, chat, friendlyfire, vault, vaulthistory\n", "[tab] accept, admin\n", "[tab] transfer, takeelo, tag\n",
                "[tab] Blue\n", "[tab] Erin\n", "[tab] \n", "[tab] Dave\n", "[tab] Blue, Bob\n");
        server.stop();
    }
}
