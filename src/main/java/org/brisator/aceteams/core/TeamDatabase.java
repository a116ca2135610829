/*
 * Persists teams, their members and a vault action log to SQLite or MySQL through a connection
 * pool. initialize must run first: it reads the storage settings, builds the pool and creates or
 * migrates the tables. Every other method borrows a connection through openConnection, which
 * throws if the pool is missing. The mysql flag set there chooses the SQL dialect of each upsert.
 * Async methods run on the Bukkit async scheduler, and most database errors are logged rather than
 * rethrown. shutdown releases the pool.
 */
package org.brisator.aceteams.core;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.brisaTor.aceTeams.AceTeams;
import org.brisaTor.aceTeams.model.TeamRank;

/**
 * Handles asynchronous database operations for team persistence.
 */
public class TeamDatabase {

    private final AceTeams plugin;
    /**
     * Stays null until initialize runs; openConnection refuses to hand out connections while it is
     * null.
     */
    private ConnectionPool pool;
    /**
     * Set once by initialize and read by every statement builder to choose between MySQL and
     * SQLite syntax.
     */
    private boolean mysql;

    public TeamDatabase(AceTeams plugin) {
        this.plugin = plugin;
    }

    /**
     * Initializes database connection and initializes table structures.
     */
    public void initialize() {
        String storageType = plugin.getPluginConfig().getConfig().getString("storage.type", "SQLite");
        // Any value other than "MySQL", compared without case, falls back to SQLite.
        this.mysql = storageType.equalsIgnoreCase("MySQL");

        String url;
        String driverClass;
        String username = null;
        String password = null;

        if (mysql) {
            plugin.getLogger().info("Initializing MySQL Database connection...");
            String host = plugin.getPluginConfig().getConfig().getString("storage.mysql.host", "localhost");
            int port = plugin.getPluginConfig().getConfig().getInt("storage.mysql.port", 3306);
            String dbName = plugin.getPluginConfig().getConfig().getString("storage.mysql.database", "aceteams");
            username = plugin.getPluginConfig().getConfig().getString("storage.mysql.username", "root");
            password = plugin.getPluginConfig().getConfig().getString("storage.mysql.password", "");
            String props = plugin.getPluginConfig().getConfig().getString("storage.mysql.properties", "?useSSL=false&serverTimezone=UTC");

            // Check for new or legacy driver class
            try {
                // Class.forName probes whether the newer driver is on the classpath; if it is not,
                // the legacy class name is used without a further check.
                Class.forName("com.mysql.cj.jdbc.Driver");
                driverClass = "com.mysql.cj.jdbc.Driver";
            } catch (ClassNotFoundException e) {
                driverClass = "com.mysql.jdbc.Driver";
            }

            // props is appended directly after the database name, so it has to begin with '?' to
            // form a valid query string, as the default does.
            url = "jdbc:mysql://" + host + ":" + port + "/" + dbName + props;
        } else {
            plugin.getLogger().info("Initializing SQLite Database connection...");
            String dbFile = plugin.getPluginConfig().getConfig().getString("storage.sqlite.file-name", "teams.db");

            File file = new File(plugin.getDataFolder(), dbFile);
            // Creates the data folder when absent so the SQLite driver has a directory to create
            // the database file in.
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            driverClass = "org.sqlite.JDBC";
            url = "jdbc:sqlite:" + file.getAbsolutePath();
        }

        // The final flag is true only for SQLite.
        this.pool = new ConnectionPool(driverClass, url, username, password, !mysql);
        // Runs after the pool is assigned, because createTables borrows its connection from it.
        createTables();
    }

    /**
     * Closes all pooled connections.
     */
    public void shutdown() {
        if (pool != null) {
            pool.closeAll();
            plugin.getLogger().info("Database connection pool closed.");
        }
    }

    /**
     * Borrows a pooled connection wrapped so that close() hands it back to the pool.
     */
    private Connection openConnection() throws SQLException {
        if (pool == null) throw new SQLException("Database connection pool is not initialized!");
        Connection raw = pool.getConnection();
        
        // The proxy turns close() into a return to the pool, so the try-with-resources blocks in
        // this class recycle connections instead of closing them. Every other call is forwarded to
        // the real connection, and InvocationTargetException is unwrapped so callers see the
        // driver's original SQLException.
        return (Connection) java.lang.reflect.Proxy.newProxyInstance(
                Connection.class.getClassLoader(),
                new Class[]{Connection.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("close")) {
                        pool.releaseConnection(raw);
                        return null;
                    }
                    try {
                        return method.invoke(raw, args);
                    } catch (java.lang.reflect.InvocationTargetException e) {
                        throw e.getCause();
                    }
                }
        );
    }

    /**
     * Sets up database table structures.
     */
    private void createTables() {
        // The members and history tables reference this table's id, so it is created first.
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

        String createMembersTable = "CREATE TABLE IF NOT EXISTS aceteams_members (" +
                "uuid VARCHAR(36) PRIMARY KEY," +
                "name VARCHAR(16) NOT NULL," +
                "team_id VARCHAR(36) NOT NULL," +
                "`rank` VARCHAR(32) NOT NULL," +
                "FOREIGN KEY (team_id) REFERENCES aceteams_teams(id) ON DELETE CASCADE" +
                ")";

        try (Connection con = openConnection();
             PreparedStatement psTeams = con.prepareStatement(createTeamsTable);
             PreparedStatement psMembers = con.prepareStatement(createMembersTable)) {
            psTeams.execute();
            psMembers.execute();
            
            // These ALTERs add columns to teams tables created before the columns existed. When a
            // column is already present the statement fails and the exception is ignored, so every
            // startup can run them.
            try (PreparedStatement psAlter1 = con.prepareStatement("ALTER TABLE aceteams_teams ADD COLUMN friendly_fire TINYINT DEFAULT 0")) {
                psAlter1.execute();
            } catch (SQLException ignored) {}
            
            try (PreparedStatement psAlter2 = con.prepareStatement("ALTER TABLE aceteams_teams ADD COLUMN vault_data TEXT")) {
                psAlter2.execute();
            } catch (SQLException ignored) {}
            
            // Only the auto-increment key differs between the two dialects; the ternary inserts
            // the matching form.
            String createHistoryTable = "CREATE TABLE IF NOT EXISTS aceteams_vault_history (" +
                "id " + (mysql ? "INT AUTO_INCREMENT PRIMARY KEY" : "INTEGER PRIMARY KEY AUTOINCREMENT") + "," +
                "team_id VARCHAR(36) NOT NULL," +
                "player_name VARCHAR(16) NOT NULL," +
                "action VARCHAR(16) NOT NULL," +
                "item VARCHAR(255) NOT NULL," +
                "timestamp BIGINT NOT NULL," +
                "FOREIGN KEY (team_id) REFERENCES aceteams_teams(id) ON DELETE CASCADE" +
                ")";
            
            try (PreparedStatement psHistory = con.prepareStatement(createHistoryTable)) {
                psHistory.execute();
            }
            plugin.getLogger().info("Database tables initialized successfully.");
        } catch (SQLException e) {
            // The error is only logged, so initialize still returns normally with the pool open.
            plugin.getLogger().log(Level.SEVERE, "Failed to create database tables", e);
        }
    }

    /**
     * Loads all teams from database.
     * @return Map of team objects.
     */
    public Map<UUID, Team> loadTeams() {
        // Teams are loaded first into a map keyed by id so the second query can attach members. A
        // member whose team_id matches no loaded team is skipped.
        Map<UUID, Team> teams = new HashMap<>();
        String querySql = "SELECT * FROM aceteams_teams";
        String memberSql = "SELECT * FROM aceteams_members";

        try (Connection con = openConnection();
             PreparedStatement psTeams = con.prepareStatement(querySql);
             ResultSet rsTeams = psTeams.executeQuery()) {

            while (rsTeams.next()) {
                UUID id = UUID.fromString(rsTeams.getString("id"));
                String name = rsTeams.getString("name");
                String tag = rsTeams.getString("tag");
                int elo = rsTeams.getInt("elo");
                int kills = rsTeams.getInt("kills");
                int deaths = rsTeams.getInt("deaths");
                // friendly_fire is stored as a TINYINT 0 or 1 and read back as a boolean.
                boolean friendlyFire = rsTeams.getBoolean("friendly_fire");
                String vaultData = rsTeams.getString("vault_data");

                Team team = new Team(id, name, tag, elo, kills, deaths, friendlyFire);
                
                // Initialize vault
                org.bukkit.inventory.Inventory vault = Bukkit.createInventory(null, plugin.getPluginConfig().getConfig().getInt("settings.vault-slots", 27), net.kyori.adventure.text.Component.text(name + " Vault"));
                if (vaultData != null && !vaultData.isEmpty()) {
                    InventorySerializer.deserializeInventory(vaultData, vault);
                }
                team.setVault(vault);
                teams.put(id, team);
            }

            try (PreparedStatement psMembers = con.prepareStatement(memberSql);
                 ResultSet rsMembers = psMembers.executeQuery()) {
                while (rsMembers.next()) {
                    UUID playerUuid = UUID.fromString(rsMembers.getString("uuid"));
                    String playerName = rsMembers.getString("name");
                    UUID teamId = UUID.fromString(rsMembers.getString("team_id"));
                    // valueOf needs the exact enum constant name written by saveMember. An unknown
                    // name throws IllegalArgumentException, which the SQLException handler below
                    // does not catch.
                    TeamRank rank = TeamRank.valueOf(rsMembers.getString("rank"));

                    Team team = teams.get(teamId);
                    if (team != null) {
                        team.addMember(new Member(playerUuid, playerName, teamId, rank));
                    }
                }
            }
        } catch (SQLException e) {
            // On a SQL error, the teams gathered so far are still returned.
            plugin.getLogger().log(Level.SEVERE, "Failed to load teams from database", e);
        }
        return teams;
    }

    /**
     * Saves team asynchronously.
     * @param team Team to save.
     * @return Completable future.
     */
    public CompletableFuture<Void> saveTeamAsync(Team team) {
        // The executor hands the task to Bukkit's async scheduler, so the future completes off the
        // calling thread.
        return CompletableFuture.runAsync(() -> saveTeam(team), runnable -> Bukkit.getScheduler().runTaskAsynchronously(plugin, runnable));
    }

    /**
     * Saves team to database synchronously.
     * @param team Team to save.
     */
    public void saveTeam(Team team) {
        // A null vault is stored as an empty string, which loadTeams treats as having no vault
        // contents.
        String serializedVault = "";
        if (team.getVault() != null) {
            serializedVault = InventorySerializer.serializeInventory(team.getVault());
        }

        // An upsert keyed on id: MySQL uses ON DUPLICATE KEY UPDATE and SQLite uses ON
        // CONFLICT(id). Both overwrite every non-key column with the new values.
        String sql = "INSERT INTO aceteams_teams (id, name, tag, elo, kills, deaths, friendly_fire, vault_data) " +
                "VALUES (?, ?, ?, ?, ?, ?, ?, ?) " +
                (mysql ? 
                "ON DUPLICATE KEY UPDATE name = VALUES(name), tag = VALUES(tag), elo = VALUES(elo), kills = VALUES(kills), deaths = VALUES(deaths), friendly_fire = VALUES(friendly_fire), vault_data = VALUES(vault_data)" :
                "ON CONFLICT(id) DO UPDATE SET name = excluded.name, tag = excluded.tag, elo = excluded.elo, kills = excluded.kills, deaths = excluded.deaths, friendly_fire = excluded.friendly_fire, vault_data = excluded.vault_data");

        try (Connection con = openConnection();
             PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, team.getId().toString());
            ps.setString(2, team.getName());
            ps.setString(3, team.getTag());
            ps.setInt(4, team.getElo());
            ps.setInt(5, team.getKills());
            ps.setInt(6, team.getDeaths());
            ps.setBoolean(7, team.getFriendlyFire());
            ps.setString(8, serializedVault);
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to save team " + team.getName() + " to database", e);
        }
    }

    /**
     * Logs an action on the team vault.
     * @param teamId Team UUID.
     * @param playerName The player's username.
     * @param action Action description.
     * @param itemStr Item details string.
     * @return Completable future.
     */
    public CompletableFuture<Void> logVaultAction(UUID teamId, String playerName, String action, String itemStr) {
        return CompletableFuture.runAsync(() -> {
            String sql = "INSERT INTO aceteams_vault_history (team_id, player_name, action, item, timestamp) VALUES (?, ?, ?, ?, ?)";
            try (Connection con = openConnection();
                 PreparedStatement ps = con.prepareStatement(sql)) {
                ps.setString(1, teamId.toString());
                ps.setString(2, playerName);
                ps.setString(3, action);
                ps.setString(4, itemStr);
                // Milliseconds since the epoch; loadVaultHistory sorts and formats on this value.
                ps.setLong(5, System.currentTimeMillis());
                ps.executeUpdate();
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Failed to log vault action for team " + teamId, e);
            }
        }, runnable -> Bukkit.getScheduler().runTaskAsynchronously(plugin, runnable));
    }

    /**
     * Fetches vault action history list.
     * @param teamId Team UUID.
     * @return Completable future list of history strings.
     */
    public CompletableFuture<java.util.List<String>> loadVaultHistory(UUID teamId) {
        return CompletableFuture.supplyAsync(() -> {
            java.util.List<String> history = new java.util.ArrayList<>();
            // Returns at most the 15 newest entries for the team, newest first.
            String sql = "SELECT player_name, action, item, timestamp FROM aceteams_vault_history WHERE team_id = ? ORDER BY timestamp DESC LIMIT 15";
            try (Connection con = openConnection();
                 PreparedStatement ps = con.prepareStatement(sql)) {
                ps.setString(1, teamId.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        String playerName = rs.getString("player_name");
                        String action = rs.getString("action");
                        String item = rs.getString("item");
                        long timestamp = rs.getLong("timestamp");
                        
                        // Formats with the JVM's default time zone and omits the year. For
                        // example, a timestamp at 14:07 on 5 March becomes "05/03 14:07".
                        java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("dd/MM HH:mm");
                        String formattedDate = sdf.format(new java.util.Date(timestamp));
                        
                        // Each entry is built as a line of colour tags around the date, player,
                        // action and item, for the caller to render.
                        history.add("<gray>[" + formattedDate + "]</gray> <yellow>" + playerName + "</yellow> <white>" + action + "</white> <gold>" + item + "</gold>");
                    }
                }
            } catch (SQLException e) {
                // On error, the entries collected so far are returned, possibly none.
                plugin.getLogger().log(Level.SEVERE, "Failed to get vault history for team " + teamId, e);
            }
            return history;
        }, runnable -> Bukkit.getScheduler().runTaskAsynchronously(plugin, runnable));
    }

    /**
     * Deletes team from database.
     * @param teamId Team UUID.
     * @return Completable future.
     */
    public CompletableFuture<Void> deleteTeamAsync(UUID teamId) {
        // Member rows and the team row are deleted in one transaction, so either both deletes
        // commit or both roll back.
        return CompletableFuture.runAsync(() -> {
            String sqlMembers = "DELETE FROM aceteams_members WHERE team_id = ?";
            String sqlTeams = "DELETE FROM aceteams_teams WHERE id = ?";

            try (Connection con = openConnection()) {
                con.setAutoCommit(false);
                try (PreparedStatement psMembers = con.prepareStatement(sqlMembers);
                     PreparedStatement psTeams = con.prepareStatement(sqlTeams)) {

                    psMembers.setString(1, teamId.toString());
                    psMembers.executeUpdate();

                    psTeams.setString(1, teamId.toString());
                    psTeams.executeUpdate();

                    con.commit();
                } catch (SQLException e) {
                    // Rolls back the partial delete, then rethrows so the outer handler logs the
                    // failure.
                    con.rollback();
                    throw e;
                } finally {
                    // Restores auto-commit before the proxy's close returns the connection to the
                    // pool, so the next borrower does not inherit transaction mode.
                    con.setAutoCommit(true);
                }
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Failed to delete team " + teamId + " from database", e);
            }
        }, runnable -> Bukkit.getScheduler().runTaskAsynchronously(plugin, runnable));
    }

    /**
     * Saves team member.
     * @param member Member to save.
     * @return Completable future.
     */
    public CompletableFuture<Void> saveMember(Member member) {
        return CompletableFuture.runAsync(() -> {
            // The MySQL upsert is built first and replaced for SQLite with INSERT OR REPLACE,
            // which removes any row with the same uuid and inserts the new one. Either way, saving
            // a member who changed teams rewrites their team_id.
            String sql = "INSERT INTO aceteams_members (uuid, name, team_id, `rank`) VALUES (?, ?, ?, ?) ON DUPLICATE KEY UPDATE name = VALUES(name), team_id = VALUES(team_id), `rank` = VALUES(`rank`)";
            if (!mysql) {
                sql = "INSERT OR REPLACE INTO aceteams_members (uuid, name, team_id, `rank`) VALUES (?, ?, ?, ?)";
            }

            try (Connection con = openConnection();
                 PreparedStatement ps = con.prepareStatement(sql)) {
                ps.setString(1, member.getPlayerId().toString());
                ps.setString(2, member.getName());
                ps.setString(3, member.getTeamId().toString());
                ps.setString(4, member.getRank().name());
                ps.executeUpdate();
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Failed to save player " + member.getName() + " to database", e);
            }
        }, runnable -> Bukkit.getScheduler().runTaskAsynchronously(plugin, runnable));
    }

    /**
     * Deletes member from database.
     * @param playerId Member UUID.
     * @return Completable future.
     */
    public CompletableFuture<Void> deleteMember(UUID playerId) {
        return CompletableFuture.runAsync(() -> {
            String sql = "DELETE FROM aceteams_members WHERE uuid = ?";
            try (Connection con = openConnection();
                 PreparedStatement ps = con.prepareStatement(sql)) {
                ps.setString(1, playerId.toString());
                ps.executeUpdate();
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Failed to remove player " + playerId + " from database", e);
            }
        }, runnable -> Bukkit.getScheduler().runTaskAsynchronously(plugin, runnable));
    }

    /**
     * Saves all teams and members synchronously.
     * @param teams Collection of teams.
     */
    public void saveAllTeams(Collection<Team> teams) {
        // With no teams, the method returns without borrowing a connection.
        if (teams.isEmpty()) return;

        String sqlTeams = "INSERT INTO aceteams_teams (id, name, tag, elo, kills, deaths, friendly_fire, vault_data) " +
                "VALUES (?, ?, ?, ?, ?, ?, ?, ?) " +
                (mysql ? 
                "ON DUPLICATE KEY UPDATE name = VALUES(name), tag = VALUES(tag), elo = VALUES(elo), kills = VALUES(kills), deaths = VALUES(deaths), friendly_fire = VALUES(friendly_fire), vault_data = VALUES(vault_data)" : 
                "ON CONFLICT(id) DO UPDATE SET name = excluded.name, tag = excluded.tag, elo = excluded.elo, kills = excluded.kills, deaths = excluded.deaths, friendly_fire = excluded.friendly_fire, vault_data = excluded.vault_data");

        String sqlMembers = mysql ? 
                "INSERT INTO aceteams_members (uuid, name, team_id, `rank`) VALUES (?, ?, ?, ?) ON DUPLICATE KEY UPDATE name = VALUES(name), team_id = VALUES(team_id), `rank` = VALUES(`rank`)" :
                "INSERT OR REPLACE INTO aceteams_members (uuid, name, team_id, `rank`) VALUES (?, ?, ?, ?)";

        try (Connection con = openConnection()) {
            con.setAutoCommit(false);
            try (PreparedStatement psTeams = con.prepareStatement(sqlTeams);
                 PreparedStatement psMembers = con.prepareStatement(sqlMembers)) {

                for (Team team : teams) {
                    psTeams.setString(1, team.getId().toString());
                    psTeams.setString(2, team.getName());
                    psTeams.setString(3, team.getTag());
                    psTeams.setInt(4, team.getElo());
                    psTeams.setInt(5, team.getKills());
                    psTeams.setInt(6, team.getDeaths());
                    psTeams.setBoolean(7, team.getFriendlyFire());
                    // Each vault is serialized here as its row is batched, so a large collection
                    // serializes every vault inside the transaction.
                    psTeams.setString(8, team.getVault() != null ? InventorySerializer.serializeInventory(team.getVault()) : "");
                    psTeams.addBatch();

                    for (Member member : team.getMembers()) {
                        psMembers.setString(1, member.getPlayerId().toString());
                        psMembers.setString(2, member.getName());
                        psMembers.setString(3, member.getTeamId().toString());
                        psMembers.setString(4, member.getRank().name());
                        psMembers.addBatch();
                    }
                }

                // The teams batch runs before the members batch so that member rows reference team
                // ids already written. The commit follows only after both batches succeed.
                psTeams.executeBatch();
                psMembers.executeBatch();
                con.commit();
            } catch (SQLException e) {
                // Any SQLException from either batch rolls back both, leaving the database as it
                // was before the bulk save, and is rethrown to be logged.
                con.rollback();
                throw e;
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to perform bulk database save", e);
        }
    }
}
