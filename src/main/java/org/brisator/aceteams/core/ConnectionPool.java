/*
 * Hands out JDBC connections in one of two modes fixed at construction. In single mode, every
 * caller gets the same shared connection. In pooled mode, callers take connections from a
 * lock-free idle queue and give them back to it. getConnection opens new connections lazily when
 * the queue is empty or its head is dead, and releaseConnection puts live ones back. closeAll
 * closes whatever is idle or shared. In single mode, releasing does nothing, because the shared
 * connection stays open until closeAll.
 */
package org.brisator.aceteams.core;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ConnectionPool {
    private final String url;
    private final String user;
    private final String password;
    private final ConcurrentLinkedQueue<Connection> idleConnections = new ConcurrentLinkedQueue<>();
    private final boolean singleConnection;
    /**
     * Used only in single-connection mode; getConnection reopens it whenever it is null or closed.
     */
    private Connection sharedConnection;

    public ConnectionPool(String driverName, String url, String user, String password, boolean singleConnection) {
        this.url = url;
        this.user = user;
        this.password = password;
        this.singleConnection = singleConnection;
        try {
            // Loads the driver class so DriverManager can find it. A missing driver is only
            // printed, so the failure shows up later as an SQLException from getConnection.
            Class.forName(driverName);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized so that two callers in single mode cannot both see a closed shared connection
     * and each open a new one.
     */
    public synchronized Connection getConnection() throws SQLException {
        if (singleConnection) {
            if (sharedConnection == null || sharedConnection.isClosed()) {
                sharedConnection = DriverManager.getConnection(url);
                // SQLite tuning; failures are ignored
                try (Statement stmt = sharedConnection.createStatement()) {
                    stmt.execute("PRAGMA busy_timeout = 5000");
                    stmt.execute("PRAGMA journal_mode = WAL");
                } catch (SQLException ignored) {
                }
            }
            return sharedConnection;
        }

        Connection conn = idleConnections.poll();
        // A polled connection is reused only if it is open and answers a validity check within one
        // second; otherwise it is closed quietly and replaced with a fresh one.
        if (conn == null || conn.isClosed() || !conn.isValid(1)) {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException ignored) {
                }
            }
            // Credentials are passed only when a non-empty user is configured; otherwise the URL
            // alone is used.
            if (user != null && !user.isEmpty()) {
                conn = DriverManager.getConnection(url, user, password);
            } else {
                conn = DriverManager.getConnection(url);
            }
        }
        return conn;
    }

    /**
     * Null or closed connections are dropped rather than queued, so the idle queue only holds
     * connections that were open when released.
     */
    public void releaseConnection(Connection conn) {
        if (singleConnection)
            return;
        try {
            if (conn != null && !conn.isClosed()) {
                idleConnections.offer(conn);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Connections still handed out are not in the idle queue, so only idle or shared ones are
     * closed here.
     */
    public void closeAll() {
        if (singleConnection) {
            if (sharedConnection != null) {
                try {
                    sharedConnection.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            return;
        }
        Connection conn;
        while ((conn = idleConnections.poll()) != null) {
            try {
                conn.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }
}
