/*
 * Hands out JDBC connections in one of two modes. In SQLite mode a single connection is opened
 * lazily and the same object goes to every caller; otherwise idle connections wait in a lock-free
 * queue and are checked before reuse. Callers take a connection with getConnection and return it
 * with releaseConnection, and close shuts down whatever the pool currently holds. The pool has no
 * upper bound: when the queue is empty a new connection is opened.
 */
package org.brisaTor.aceTeams.storage;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.concurrent.ConcurrentLinkedQueue;

public class CustomConnectionPool {

    private final String url;
    private final String username;
    private final String password;
    /**
     * Holds idle non-SQLite connections. Only releaseConnection fills it, so it holds exactly the
     * connections handed back and not yet taken again.
     */
    private final ConcurrentLinkedQueue<Connection> pool = new ConcurrentLinkedQueue<>();
    private final boolean isSQLite;
    /**
     * Opened on first use and replaced whenever it is found null or closed.
     */
    private Connection sqliteConnection;

    public CustomConnectionPool(String driverClassName, String url, String username, String password, boolean isSQLite) {
        this.url = url;
        this.username = username;
        this.password = password;
        this.isSQLite = isSQLite;
        
        try {
            // Loads the driver class so it can register with DriverManager. A failure is only
            // printed, and construction goes on.
            Class.forName(driverClassName);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized so that checking, discarding and opening connections happen one caller at a
     * time.
     */
    public synchronized Connection getConnection() throws SQLException {
        if (isSQLite) {
            if (sqliteConnection == null || sqliteConnection.isClosed()) {
                sqliteConnection = DriverManager.getConnection(url);
            }
            return sqliteConnection;
        }

        Connection conn = pool.poll();
        
        // isValid(1) pings the server with a one-second timeout. A stale connection is closed
        // quietly and a fresh one is opened in its place.
        if (conn == null || conn.isClosed() || !conn.isValid(1)) {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException ignored) {
                }
            }
            // A null or empty username selects the URL-only overload.
            if (username != null && !username.isEmpty()) {
                conn = DriverManager.getConnection(url, username, password);
            } else {
                conn = DriverManager.getConnection(url);
            }
        }
        
        return conn;
    }

    public void releaseConnection(Connection conn) {
        // In SQLite mode the shared connection stays open until close(), so there is nothing to
        // hand back.
        if (isSQLite) {
            return;
        }
        try {
            if (conn != null && !conn.isClosed()) {
                pool.offer(conn);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void close() {
        if (isSQLite) {
            if (sqliteConnection != null) {
                try {
                    sqliteConnection.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            return;
        }
        
        Connection conn;
        // Drains only the idle queue. Connections that callers still hold are not closed here.
        while ((conn = pool.poll()) != null) {
            try {
                conn.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }
}
