/*
 * Holds one process-wide JDBC connection pool behind static methods. The static initializer builds
 * a c3p0 pool and wraps it in PoolFacade, which passes getConnection, closeConnection and shutdown
 * to whichever pool type it holds, chosen by instanceof checks; boneCPConfig builds the same
 * facade over a BoneCP pool instead. Callers take connections with getConnection and hand them
 * back with closeConnection, where closing a pooled handle returns it to its pool, and shutdown
 * closes the pool itself. Every public method reads the static pool field, so it must be set
 * before any call.
 */
package com.belnovia.db;

import com.jolbox.bonecp.BoneCP;
import com.jolbox.bonecp.BoneCPConfig;
import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.beans.PropertyVetoException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Pooled Connection Manager. This class manages the pool of database 
 * Connections.
 */
public class PooledConnectionManager 
{  
    private static ComboPooledDataSource c3p0PoolSource;
    private static BoneCP bCPPoolSource;
    private final static ConcurrentHashMap<String, StackTraceElement[]> connectionMap = new ConcurrentHashMap<>();
    private static PoolFacade pool;

    /**
     * Any failure here is rethrown unchecked, so the class fails to initialize and later uses of
     * it raise NoClassDefFoundError.
     */
    static
    {
        try
        {
            // Used for ComboPooledDataSource (c3p0) connections
            c3p0Config();
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Loads the PostgreSQL driver by name before building the pool, and replaces the shared facade
     * when called.
     */
    private static void boneCPConfig()
        throws ClassNotFoundException, SQLException
    {
        Class.forName("org.postgresql.Driver");
        // setup the connection pool
        BoneCPConfig config = new BoneCPConfig();
        config.setJdbcUrl("jdbc:postgresql://localhost:5432/wikid");
        config.setUsername("wikidadmin");
        config.setPassword("<db-password>");
        // BoneCP grows ten connections at a time and keeps between 2 and 20 connections in each
        // partition.
        config.setAcquireIncrement(10);
        config.setMaxConnectionsPerPartition(20);
        config.setMinConnectionsPerPartition(2);
        bCPPoolSource = new BoneCP(config);
        pool = new PoolFacade(bCPPoolSource);
    }
    
    /**
     * The c3p0 pool keeps at least 2 connections, opens 10 more at a time when it runs short, and
     * never exceeds 32; setDriverClass is the call that declares PropertyVetoException.
     */
    private static void c3p0Config()
        throws PropertyVetoException
    {
        c3p0PoolSource = new ComboPooledDataSource();
        c3p0PoolSource.setDriverClass("org.postgresql.Driver");
        c3p0PoolSource.setJdbcUrl("jdbc:postgresql://localhost:5432/wikid");
        c3p0PoolSource.setUser("wikidadmin");
        c3p0PoolSource.setPassword("<db-password>");
        c3p0PoolSource.setMinPoolSize(2);
        c3p0PoolSource.setAcquireIncrement(10);
        c3p0PoolSource.setMaxPoolSize(32);
        pool = new PoolFacade(c3p0PoolSource);
    }
        
    /**
     * gets a connection from the pool; no lock is held while it waits for one, so
     * closeConnection can return a connection meanwhile
        */
    public static Connection getConnection()
    {
        try
        {
            // The pool may block here until a connection frees up; any SQLException becomes
            // unchecked, so callers need no throws clause.
            return pool.getConnection();     
        }
        catch (SQLException e)
        {
            throw new RuntimeException(e);
        }    
    }

    /**
     * Locks the class, and the facade method also locks the facade, so closes run one at a time.
     */
    public synchronized static void closeConnection(Connection connection)
    {
        pool.closeConnection(connection);
    }

    public static void shutdown()
    {
        pool.shutdown();
    }
    
    /**
     * Holds either pool type as a plain Object and picks each call by its runtime type; any other
     * object makes getConnection and shutdown throw.
     */
    private static class PoolFacade
    {               
        private Object connectionPoolImpl;
    
        private PoolFacade(Object connectionPoolImpl)
        {
            this.connectionPoolImpl = connectionPoolImpl;
        }
        
        public Connection getConnection()
            throws SQLException
        {
            if (connectionPoolImpl instanceof ComboPooledDataSource)
            {
                return ((ComboPooledDataSource) connectionPoolImpl).getConnection();
            }
            if (connectionPoolImpl instanceof BoneCP)
            {
                return ((BoneCP) connectionPoolImpl).getConnection();
            }
            
            throw new RuntimeException("Connection pool error!");
        }
        
        /**
         * Null is ignored. An open connection is closed, which hands a pooled one back. One
         * already closed is left alone and the current call stack is printed to standard error, so
         * the code path that closed it twice can be traced.
         */
        public synchronized void closeConnection(Connection connection)
        {
            if (connection == null)
            {
                return;
            }

            try
            {
                if (!connection.isClosed())
                {
                    connection.close();
                }
                else
                {
                    Throwable t = new Throwable();
                    for (StackTraceElement ste : t.getStackTrace())
                    {
                        System.err.println(ste.toString());
                    }
                }
            }
            catch (SQLException e)
            {
                throw new RuntimeException(e);
            }
        }
    
        public void shutdown()
        {
            // Errors from c3p0 close are swallowed, so shutdown returns normally for that pool;
            // BoneCP shutdown is called directly.
            if (connectionPoolImpl instanceof ComboPooledDataSource)
            {
                try
                {
                    ((ComboPooledDataSource) connectionPoolImpl).close();
                }
                catch (Throwable ignore)
                {
                }
            }
            else if (connectionPoolImpl instanceof BoneCP)
            {
                ((BoneCP) connectionPoolImpl).shutdown();
            }
            else
            {
                throw new RuntimeException("Connection pool error!");
            }
        }
    }
}
