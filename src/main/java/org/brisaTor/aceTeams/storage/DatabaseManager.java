/*
 * Persists teams, their members and vault history to SQLite or MySQL, chosen from the plugin
 * config. initialize must run first: it builds the JDBC URL, creates the pool and creates or
 * migrates the tables, and getConnection throws until it has run. loadAllTeams and
 * saveAllTeamsSync run on the calling thread. The other writes and the history read run on
 * Bukkit's async scheduler behind CompletableFutures. SQL errors are logged rather than
 * propagated, so those futures still complete normally when a query fails. Every method borrows a
 * proxied connection, so its try-with-resources returns the connection to the pool instead of
 * closing it.
 */
package org.brisaTor.aceTeams.storage;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.inventory.Inventory;
import org.brisaTor.aceTeams.AceTeams;
import org.brisaTor.aceTeams.model.Team;
import org.brisaTor.aceTeams.model.TeamPlayer;
import org.brisaTor.aceTeams.model.TeamRank;
import org.brisaTor.aceTeams.utils.InventoryUtils;

public class DatabaseManager {
    private final AceTeams plugin;
    private CustomConnectionPool connectionPool;
    /**
     * True only when storage.type equals "MySQL", ignoring case. Any other value selects SQLite.
     * Every query reads this flag to pick its dialect.
     */
    private boolean isMySQL;

    public DatabaseManager(AceTeams plugin) {
        this.plugin = plugin;
    }

    public void initialize() {
        String type = plugin.getPluginConfig().getConfig().getString("storage.type", "SQLite");
        isMySQL = type.equalsIgnoreCase("MySQL");

        String jdbcDriver;
        String jdbcUrl;
        String username = null;
        String password = null;

        if (isMySQL) {
            plugin.getLogger().info("Initializing MySQL Database connection...");
            String host = plugin.getPluginConfig().getConfig().getString("storage.mysql.host", "localhost");
            int port = plugin.getPluginConfig().getConfig().getInt("storage.mysql.port", 3306);
            String database = plugin.getPluginConfig().getConfig().getString("storage.mysql.database", "aceteams");
            username = plugin.getPluginConfig().getConfig().getString("storage.mysql.username", "root");
            password = plugin.getPluginConfig().getConfig().getString("storage.mysql.password", "");
            String properties = plugin.getPluginConfig().getConfig().getString("storage.mysql.properties", "?useSSL=false&serverTimezone=UTC");

            try {
                // Prefers the current Connector/J class name and falls back to the older name when
                // it is not on the classpath. The fallback is not checked here; the pool
                // constructor just prints the error if it is missing.
                Class.forName("com.mysql.cj.jdbc.Driver");
                jdbcDriver = "com.mysql.cj.jdbc.Driver";
            } catch (ClassNotFoundException e) {
                jdbcDriver = "com.mysql.jdbc.Driver";
            }
            jdbcUrl = "jdbc:mysql://" + host + ":" + port + "/" + database + properties;
        } else {
            plugin.getLogger().info("Initializing SQLite Database connection...");
            String fileName = plugin.getPluginConfig().getConfig().getString("storage.sqlite.file-name", "teams.db");
            File file = new File(plugin.getDataFolder(), fileName);
            // Creates the plugin data folder so the database file can be created inside it on
            // first run.
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            jdbcDriver = "org.sqlite.JDBC";
            jdbcUrl = "jdbc:sqlite:" + file.getAbsolutePath();
        }

        // username and password stay null for SQLite, so the pool uses the URL-only connect.
        // Passing !isMySQL switches the pool to single-connection mode.
        connectionPool = new CustomConnectionPool(jdbcDriver, jdbcUrl, username, password, !isMySQL);
        // Runs synchronously inside initialize, so the tables exist before any load or save.
        createTables();
    }

    public void close() {
        if (connectionPool != null) {
            connectionPool.close();
            plugin.getLogger().info("Database connection pool closed.");
        }
    }

    /**
     * Each call borrows one underlying connection from the pool and wraps it in a proxy.
     */
    private Connection getConnection() throws SQLException {
        if (connectionPool == null) {
            throw new SQLException("Database connection pool is not initialized!");
        }
        final Connection realConn = connectionPool.getConnection();
        // Wraps the pooled connection so that close() hands it back to the pool instead of closing it
        return (Connection) java.lang.reflect.Proxy.newProxyInstance(
                Connection.class.getClassLoader(),
                new Class<?>[]{Connection.class},
                (proxy, method, args) -> {
                    // Only close is intercepted, matched by name. Every other call, including
                    // isClosed, reaches the real connection, so closing the proxy never closes it.
                    // In SQLite mode the release is a no-op.
                    if (method.getName().equals("close")) {
                        connectionPool.releaseConnection(realConn);
                        return null;
                    } else {
                        try {
                            return method.invoke(realConn, args);
                        } catch (java.lang.reflect.InvocationTargetException e) {
                            // Unwraps the reflection wrapper so callers see the original
                            // SQLException rather than an InvocationTargetException.
                            throw e.getCause();
                        }
                    }
                }
        );
    }

    private void createTables() {
        // Teams are created before members and vault history because both of those tables
        // reference aceteams_teams(id).
        String createTeamsTable = "CREATE TABLE IF NOT EXISTS aceteams_teams (" +
                "id VARCHAR(36) PRIMARY KEY," +
                "name VARCHAR(64) NOT NULL UNIQUE," +
                "tag VARCHAR(64)," +
                "elo INT NOT NULL," +
                "kills INT NOT NULL," +
                "deaths INT NOT NULL," +
                "friendly_fire TINYINT DEFAULT 0," +
                "vault_data TEXT" +
                ")";

        // Backticks keep the column name rank from being read as the MySQL RANK keyword. Every
        // query against this column quotes it the same way.
        String createMembersTable = "CREATE TABLE IF NOT EXISTS aceteams_members (" +
                "uuid VARCHAR(36) PRIMARY KEY," +
                "name VARCHAR(16) NOT NULL," +
                "team_id VARCHAR(36) NOT NULL," +
                "`rank` VARCHAR(32) NOT NULL," +
                "FOREIGN KEY (team_id) REFERENCES aceteams_teams(id) ON DELETE CASCADE" +
                ")";

        try (Connection conn = getConnection();
             PreparedStatement stmt1 = conn.prepareStatement(createTeamsTable);
             PreparedStatement stmt2 = conn.prepareStatement(createMembersTable)) {
            stmt1.execute();
            stmt2.execute();
            
            // Adds columns to tables created before those columns existed. When a column is
            // already there, the ALTER fails and the exception is ignored, so this step can run on
            // every start.
            try (PreparedStatement stmt3 = conn.prepareStatement("ALTER TABLE aceteams_teams ADD COLUMN friendly_fire TINYINT DEFAULT 0")) {
                stmt3.execute();
            } catch (SQLException ignored) {
            }
            
            try (PreparedStatement stmt4 = conn.prepareStatement("ALTER TABLE aceteams_teams ADD COLUMN vault_data TEXT")) {
                stmt4.execute();
            } catch (SQLException ignored) {
            }
            
            // The auto-increment syntax differs by dialect: MySQL uses AUTO_INCREMENT, and SQLite
            // uses INTEGER PRIMARY KEY AUTOINCREMENT.
            String createVaultHistoryTable = "CREATE TABLE IF NOT EXISTS aceteams_vault_history (" +
                    (isMySQL ? "id INT AUTO_INCREMENT PRIMARY KEY," : "id INTEGER PRIMARY KEY AUTOINCREMENT,") +
                    "team_id VARCHAR(36) NOT NULL," +
                    "player_name VARCHAR(16) NOT NULL," +
                    "action VARCHAR(16) NOT NULL," +
                    "item VARCHAR(255) NOT NULL," +
                    "timestamp BIGINT NOT NULL," +
                    "FOREIGN KEY (team_id) REFERENCES aceteams_teams(id) ON DELETE CASCADE" +
                    ")";
            try (PreparedStatement stmt5 = conn.prepareStatement(createVaultHistoryTable)) {
                stmt5.execute();
            }
            plugin.getLogger().info("Database tables initialized successfully.");
        } catch (SQLException e) {
            // Failure is only logged. initialize still finishes, and each later query fails on its
            // own.
            plugin.getLogger().log(Level.SEVERE, "Failed to create database tables", e);
        }
    }

    /**
     * Works in two passes over one connection. All teams are loaded first into a map keyed by id,
     * then each member is attached to its team by team_id. Members whose team is missing from the
     * map are skipped. On an SQLException the map is returned with whatever had loaded by then. A
     * malformed UUID or an unknown rank string throws IllegalArgumentException, which is not
     * caught here.
     */
    public Map<UUID, Team> loadAllTeams() {
        Map<UUID, Team> teams = new HashMap<>();
        String selectTeams = "SELECT * FROM aceteams_teams";
        String selectMembers = "SELECT * FROM aceteams_members";

        try (Connection conn = getConnection();
             PreparedStatement stmtTeams = conn.prepareStatement(selectTeams);
             ResultSet rsTeams = stmtTeams.executeQuery()) {
            while (rsTeams.next()) {
                UUID teamId = UUID.fromString(rsTeams.getString("id"));
                String name = rsTeams.getString("name");
                String tag = rsTeams.getString("tag");
                int elo = rsTeams.getInt("elo");
                int kills = rsTeams.getInt("kills");
                int deaths = rsTeams.getInt("deaths");
                // Reads the TINYINT 0/1 column as a boolean.
                boolean friendlyFire = rsTeams.getBoolean("friendly_fire");
                String vaultData = rsTeams.getString("vault_data");
                        
                        Team team = new Team(teamId, name, tag, elo, kills, deaths, friendlyFire);
                        
                        // Every vault inventory gets the configured size, 27 by default. Bukkit
                        // requires chest inventory sizes to be a multiple of 9.
                        int vaultSlots = plugin.getPluginConfig().getConfig().getInt("settings.vault-slots", 27);
                        Inventory vault = Bukkit.createInventory(null, vaultSlots, net.kyori.adventure.text.Component.text(name + " Vault"));
                        
                        // Null or empty vault data leaves the new inventory empty. saveTeamAsync
                        // writes "" when a team has no vault.
                        if (vaultData != null && !vaultData.isEmpty()) {
                            InventoryUtils.fromBase64(vaultData, vault);
                        }
                        team.setVault(vault);
                        teams.put(teamId, team);
                    }
                    try (PreparedStatement stmtMembers = conn.prepareStatement(selectMembers);
                         ResultSet rsMembers = stmtMembers.executeQuery()) {
                        while (rsMembers.next()) {
                            UUID playerUuid = UUID.fromString(rsMembers.getString("uuid"));
                            String playerName = rsMembers.getString("name");
                            UUID teamId = UUID.fromString(rsMembers.getString("team_id"));
                            // valueOf needs the exact enum constant name, which the save methods
                            // write with name().
                            TeamRank rank = TeamRank.valueOf(rsMembers.getString("rank"));

                            Team team = teams.get(teamId);
                            if (team != null) {
                                TeamPlayer teamPlayer = new TeamPlayer(playerUuid, playerName, teamId, rank);
                                team.addMember(teamPlayer);
                            }
                        }
                    }
                    } catch (SQLException e) {
                        plugin.getLogger().log(Level.SEVERE, "Failed to load teams from database", e);
        }
        return teams;
    }

    /**
     * Writes the full team row, including friendly_fire and the serialized vault, as a single
     * upsert. The vault is serialized inside the task, on a Bukkit async scheduler thread.
     */
    public CompletableFuture<Void> saveTeamAsync(Team team) {
        return CompletableFuture.runAsync(() -> {
            String vaultData = "";
            if (team.getVault() != null) {
                vaultData = InventoryUtils.toBase64(team.getVault());
            }

            String query = "INSERT INTO aceteams_teams (id, name, tag, elo, kills, deaths, friendly_fire, vault_data) VALUES (?, ?, ?, ?, ?, ?, ?, ?) " +
                    "ON DUPLICATE KEY UPDATE name = VALUES(name), tag = VALUES(tag), elo = VALUES(elo), kills = VALUES(kills), deaths = VALUES(deaths), friendly_fire = VALUES(friendly_fire), vault_data = VALUES(vault_data)";
            if (!isMySQL) {
                // The SQLite form replaces the whole row when the primary key id or the unique
                // name already exists.
                query = "INSERT OR REPLACE INTO aceteams_teams (id, name, tag, elo, kills, deaths, friendly_fire, vault_data) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
            }

            try (Connection conn = getConnection();
                 PreparedStatement stmt = conn.prepareStatement(query)) {
                stmt.setString(1, team.getId().toString());
                stmt.setString(2, team.getName());
                stmt.setString(3, team.getTag());
                stmt.setInt(4, team.getElo());
                stmt.setInt(5, team.getKills());
                stmt.setInt(6, team.getDeaths());
                stmt.setBoolean(7, team.isFriendlyFire());
                stmt.setString(8, vaultData);
                stmt.executeUpdate();
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Failed to save team " + team.getName() + " to database", e);
            }
        }, runnable -> Bukkit.getScheduler().runTaskAsynchronously(plugin, runnable));
    }

    public CompletableFuture<Void> logVaultActionAsync(UUID teamId, String playerName, String action, String item) {
        return CompletableFuture.runAsync(() -> {
            String query = "INSERT INTO aceteams_vault_history (team_id, player_name, action, item, timestamp) VALUES (?, ?, ?, ?, ?)";
            try (Connection conn = getConnection();
                 PreparedStatement stmt = conn.prepareStatement(query)) {
                stmt.setString(1, teamId.toString());
                stmt.setString(2, playerName);
                stmt.setString(3, action);
                stmt.setString(4, item);
                // Stores epoch milliseconds from the server clock. getVaultHistoryAsync sorts on
                // this value.
                stmt.setLong(5, System.currentTimeMillis());
                stmt.executeUpdate();
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Failed to log vault action for team " + teamId, e);
            }
        }, runnable -> Bukkit.getScheduler().runTaskAsynchronously(plugin, runnable));
    }

    public CompletableFuture<List<String>> getVaultHistoryAsync(UUID teamId) {
        return CompletableFuture.supplyAsync(() -> {
            List<String> history = new ArrayList<>();
            // Returns only the 15 newest entries for the team, newest first.
            String query = "SELECT player_name, action, item, timestamp FROM aceteams_vault_history WHERE team_id = ? ORDER BY timestamp DESC LIMIT 15";
            try (Connection conn = getConnection();
                 PreparedStatement stmt = conn.prepareStatement(query)) {
                stmt.setString(1, teamId.toString());
                try (ResultSet rs = stmt.executeQuery()) {
                    while (rs.next()) {
                        String player = rs.getString("player_name");
                        String action = rs.getString("action");
                        String item = rs.getString("item");
                        long timestamp = rs.getLong("timestamp");
                        
                        // Uses the server's default time zone. For example, 5 March at 14:07 shows
                        // as "05/03 14:07".
                        java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("dd/MM HH:mm");
                        String date = sdf.format(new java.util.Date(timestamp));
                        
                        // Wraps each field in color tags, giving one display line per entry.
                        history.add("<gray>[" + date + "]</gray> <yellow>" + player + "</yellow> <white>" + action + "</white> <gold>" + item + "</gold>");
                    }
                }
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Failed to get vault history for team " + teamId, e);
            }
            // The list is empty when there are no rows or the query failed.
            return history;
        }, supplier -> Bukkit.getScheduler().runTaskAsynchronously(plugin, supplier));
    }

    /**
     * Deletes the members explicitly, then the team, inside one transaction, so the delete does
     * not depend on the cascade being enforced. If either statement fails, both are rolled back.
     */
    public CompletableFuture<Void> deleteTeamAsync(UUID teamId) {
        return CompletableFuture.runAsync(() -> {
            String deleteMembers = "DELETE FROM aceteams_members WHERE team_id = ?";
            String deleteTeam = "DELETE FROM aceteams_teams WHERE id = ?";

            try (Connection conn = getConnection()) {
                conn.setAutoCommit(false);
                try (PreparedStatement stmtMembers = conn.prepareStatement(deleteMembers);
                     PreparedStatement stmtTeam = conn.prepareStatement(deleteTeam)) {
                    stmtMembers.setString(1, teamId.toString());
                    stmtMembers.executeUpdate();

                    stmtTeam.setString(1, teamId.toString());
                    stmtTeam.executeUpdate();
                    conn.commit();
                } catch (SQLException e) {
                    // Undoes the member delete if the team delete failed, then rethrows so the
                    // outer catch logs the error.
                    conn.rollback();
                    throw e;
                } finally {
                    // The connection is shared/pooled, so later statements must auto-commit again
                    conn.setAutoCommit(true);
                }
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Failed to delete team " + teamId + " from database", e);
            }
        }, runnable -> Bukkit.getScheduler().runTaskAsynchronously(plugin, runnable));
    }

    /**
     * Upserts the member row keyed by uuid. Saving a player who already has a row overwrites
     * team_id and rank, which moves the player between teams. getTeamId() must not be null, or
     * toString throws.
     */
    public CompletableFuture<Void> savePlayerAsync(TeamPlayer player) {
        return CompletableFuture.runAsync(() -> {
            String query = "INSERT INTO aceteams_members (uuid, name, team_id, `rank`) VALUES (?, ?, ?, ?) " +
                    "ON DUPLICATE KEY UPDATE name = VALUES(name), team_id = VALUES(team_id), `rank` = VALUES(`rank`)";
            if (!isMySQL) {
                query = "INSERT OR REPLACE INTO aceteams_members (uuid, name, team_id, `rank`) VALUES (?, ?, ?, ?)";
            }

            try (Connection conn = getConnection();
                 PreparedStatement stmt = conn.prepareStatement(query)) {
                stmt.setString(1, player.getUuid().toString());
                stmt.setString(2, player.getName());
                stmt.setString(3, player.getTeamId().toString());
                stmt.setString(4, player.getRank().name());
                stmt.executeUpdate();
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Failed to save player " + player.getName() + " to database", e);
            }
        }, runnable -> Bukkit.getScheduler().runTaskAsynchronously(plugin, runnable));
    }

    /**
     * Deleting a uuid that has no row affects zero rows and raises no error.
     */
    public CompletableFuture<Void> removePlayerAsync(UUID playerUuid) {
        return CompletableFuture.runAsync(() -> {
            String query = "DELETE FROM aceteams_members WHERE uuid = ?";
            try (Connection conn = getConnection();
                 PreparedStatement stmt = conn.prepareStatement(query)) {
                stmt.setString(1, playerUuid.toString());
                stmt.executeUpdate();
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Failed to remove player " + playerUuid + " from database", e);
            }
        }, runnable -> Bukkit.getScheduler().runTaskAsynchronously(plugin, runnable));
    }

    /**
     * Does the same work as saveAllTeamsSync, but on a Bukkit async scheduler thread.
     */
    public CompletableFuture<Void> saveAllTeamsAsync(Collection<Team> teams) {
        return CompletableFuture.runAsync(() -> {
            saveAllTeamsSync(teams);
        }, runnable -> Bukkit.getScheduler().runTaskAsynchronously(plugin, runnable));
    }

    /**
     * Saves all teams and their members in one transaction as two batches. An empty collection
     * returns before any connection is taken.
     */
    public void saveAllTeamsSync(Collection<Team> teams) {
        if (teams.isEmpty()) return;

        // Upsert only the listed columns so friendly_fire and vault_data are kept
        String teamQuery = isMySQL ?
                "INSERT INTO aceteams_teams (id, name, tag, elo, kills, deaths) VALUES (?, ?, ?, ?, ?, ?) " +
                        "ON DUPLICATE KEY UPDATE name = VALUES(name), tag = VALUES(tag), elo = VALUES(elo), kills = VALUES(kills), deaths = VALUES(deaths)" :
                "INSERT INTO aceteams_teams (id, name, tag, elo, kills, deaths) VALUES (?, ?, ?, ?, ?, ?) " +
                        "ON CONFLICT(id) DO UPDATE SET name = excluded.name, tag = excluded.tag, elo = excluded.elo, kills = excluded.kills, deaths = excluded.deaths";

        // Member upsert keyed by uuid, written the same way as savePlayerAsync.
        String playerQuery = isMySQL ?
                "INSERT INTO aceteams_members (uuid, name, team_id, `rank`) VALUES (?, ?, ?, ?) " +
                        "ON DUPLICATE KEY UPDATE name = VALUES(name), team_id = VALUES(team_id), `rank` = VALUES(`rank`)" :
                "INSERT OR REPLACE INTO aceteams_members (uuid, name, team_id, `rank`) VALUES (?, ?, ?, ?)";

        try (Connection conn = getConnection()) {
            conn.setAutoCommit(false);
            try (PreparedStatement stmtTeam = conn.prepareStatement(teamQuery);
                 PreparedStatement stmtPlayer = conn.prepareStatement(playerQuery)) {
                // Queues one team row per team and one member row per member. For example, 3 teams
                // with 4 members each give batches of 3 and 12 rows.
                for (Team team : teams) {
                    stmtTeam.setString(1, team.getId().toString());
                    stmtTeam.setString(2, team.getName());
                    stmtTeam.setString(3, team.getTag());
                    stmtTeam.setInt(4, team.getElo());
                    stmtTeam.setInt(5, team.getKills());
                    stmtTeam.setInt(6, team.getDeaths());
                    stmtTeam.addBatch();

                    for (TeamPlayer player : team.getMembers()) {
                        stmtPlayer.setString(1, player.getUuid().toString());
                        stmtPlayer.setString(2, player.getName());
                        stmtPlayer.setString(3, player.getTeamId().toString());
                        stmtPlayer.setString(4, player.getRank().name());
                        stmtPlayer.addBatch();
                    }
                }
                // The team batch runs before the member batch so the team rows exist before the
                // member rows that reference them.
                stmtTeam.executeBatch();
                stmtPlayer.executeBatch();
                conn.commit();
            } catch (SQLException e) {
                // Rolls back both batches. A failure in the member batch also discards the team
                // updates already executed.
                conn.rollback();
                throw e;
            } finally {
                // The connection is shared/pooled, so later statements must auto-commit again
                conn.setAutoCommit(true);
            }
        } catch (SQLException e) {
            // Only logged; the caller is not told that the save failed.
            plugin.getLogger().log(Level.SEVERE, "Failed to perform bulk database save", e);
        }
    }
}
