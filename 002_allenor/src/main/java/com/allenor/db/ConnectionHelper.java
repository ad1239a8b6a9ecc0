/*
 * Keeps a static registry of Druid connection pools keyed by id and hands out connections from
 * them. The static initializer first builds pools from a db.json classpath resource, then reads
 * more pool settings from rows of the data_base table in the ENV_BUBU.SERVICE_DB database and adds
 * those. getConnection returns the raw JDBC connection inside a pooled wrapper and records the
 * pair in connectionMap, so close(Connection) can find and close the wrapper. The other close
 * overloads close result sets and statements and print any SQLException instead of throwing it.
 */
package com.allenor.db;

import com.alibaba.druid.pool.DruidDataSource;
import com.alibaba.druid.pool.DruidPooledConnection;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.allenor.ENV_BUBU;
import com.allenor.dao.CommonDAO;
import com.allenor.fw.exception.DataAccessException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class ConnectionHelper {

    /**
     * Pools by id. db.json entries use their id field and table rows use DB_NAME; put replaces, so
     * a later entry with an id already present takes over that slot.
     */
    private static ConcurrentHashMap<String, DruidDataSource> dataSourceMap = new ConcurrentHashMap<String, DruidDataSource>();
    /**
     * Links each raw connection returned by getConnection to the Druid wrapper it came from. An
     * entry stays until close(Connection) removes it.
     */
    private static ConcurrentHashMap<Connection, DruidPooledConnection> connectionMap = new ConcurrentHashMap<Connection, DruidPooledConnection>();

    static {

        // Order matters: the db.json pools are registered before initCloudDB issues its query
        // through CommonDAO.
        initDefaultDB();
        initCloudDB();

    }

    /**
     * 读取本地 db.json
     */
    private static void initDefaultDB() {

        // db.json must be a JSON object whose databaseConfig array holds one object per pool.
        JSONObject jsonConfig = loadConfig();
        JSONArray jsonArray = jsonConfig.getJSONArray("databaseConfig");

        for (int i = 0; i < jsonArray.size(); i++) {

            JSONObject json = jsonArray.getJSONObject(i);

            DruidDataSource druidDataSource = new DruidDataSource();

            // An entry is used only if it has url, name, username and password, checked in that
            // order; if any is missing the entry is skipped without a message. Other settings fall
            // back to the defaults below, except initialSize and maxActive, which keep Druid's own
            // defaults when absent.
            if (json.containsKey("url")) {

                druidDataSource.setUrl(json.getString("url"));

                if (json.containsKey("name")) {

                    druidDataSource.setName(json.getString("name"));

                    if (json.containsKey("username")) {

                        druidDataSource.setUsername(json.getString("username"));

                        if (json.containsKey("password")) {

                            druidDataSource.setPassword(json.getString("password"));

                            if (json.containsKey("initialSize")) {

                                druidDataSource.setInitialSize(json.getInteger("initialSize"));
                            }

                            if (json.containsKey("minIdle")) {
                                druidDataSource.setMinIdle(json.getInteger("minIdle"));
                            } else {
                                druidDataSource.setMinIdle(1);
                            }


                            if (json.containsKey("maxActive")) {

                                druidDataSource.setMaxActive(json.getInteger("maxActive"));
                            }

                            // Default times are in milliseconds: a borrow waits up to 60000 (one
                            // minute), eviction runs every 60000, and an idle connection becomes
                            // evictable after 300000 (five minutes).
                            if (json.containsKey("maxWait")) {

                                druidDataSource.setMaxWait(json.getInteger("maxWait"));
                            } else {
                                druidDataSource.setMaxWait(60000);
                            }


                            if (json.containsKey("timeBetweenEvictionRunsMillis")) {

                                druidDataSource.setTimeBetweenEvictionRunsMillis(json.getInteger("timeBetweenEvictionRunsMillis"));
                            } else {
                                druidDataSource.setTimeBetweenEvictionRunsMillis(60000);
                            }

                            if (json.containsKey("minEvictableIdleTimeMillis")) {

                                druidDataSource.setMinEvictableIdleTimeMillis(json.getInteger("minEvictableIdleTimeMillis"));
                            } else {
                                druidDataSource.setMinEvictableIdleTimeMillis(300000);
                            }


                            // With no validationQuery the pool uses select 1;, which
                            // testWhileIdle, on by default, runs against idle connections. Checks
                            // on borrow and on return stay off unless the entry enables them.
                            if (json.containsKey("validationQuery")) {

                                druidDataSource.setValidationQuery(json.getString("validationQuery"));
                            } else {
                                druidDataSource.setValidationQuery("select 1;");
                            }

                            if (json.containsKey("testWhileIdle")) {

                                druidDataSource.setTestWhileIdle(json.getBoolean("testWhileIdle"));
                            } else {
                                druidDataSource.setTestWhileIdle(true);
                            }

                            if (json.containsKey("testOnBorrow")) {

                                druidDataSource.setTestOnBorrow(json.getBoolean("testOnBorrow"));
                            } else {
                                druidDataSource.setTestOnBorrow(false);
                            }

                            if (json.containsKey("testOnReturn")) {

                                druidDataSource.setTestOnReturn(json.getBoolean("testOnReturn"));
                            } else {
                                druidDataSource.setTestOnReturn(false);
                            }

                            if (json.containsKey("poolPreparedStatements")) {

                                druidDataSource.setPoolPreparedStatements(json.getBoolean("poolPreparedStatements"));
                            } else {
                                druidDataSource.setPoolPreparedStatements(false);
                            }

                            if (json.containsKey("maxPoolPreparedStatementPerConnectionSize")) {

                                druidDataSource.setMaxPoolPreparedStatementPerConnectionSize(json.getInteger("maxPoolPreparedStatementPerConnectionSize"));
                            } else {
                                druidDataSource.setMaxPoolPreparedStatementPerConnectionSize(20);
                            }

                            try {

                                // If init throws SQLException the error is only printed and the
                                // pool is not registered, so getConnection with that id returns
                                // null.
                                druidDataSource.init();
                                String id = json.getString("id");
                                dataSourceMap.put(id, druidDataSource);

                            } catch (SQLException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * 云配置中心
     */
    private static void initCloudDB() {

        // Each row of data_base describes one more pool; its column values are read under keys
        // prefixed with DATA_BASE.
        String sql = "SELECT * FROM data_base";

        try {

            // A DataAccessException from this query is printed and leaves only the db.json pools
            // in the map.
            List<JSONObject> resultList = new CommonDAO(ENV_BUBU.SERVICE_DB).select(sql);

            for (int i = 0; i < resultList.size(); i++) {

                JSONObject json = resultList.get(i);

                DruidDataSource druidDataSource = new DruidDataSource();

                if (json.containsKey("DATA_BASE.DB_IP") && json.containsKey("DATA_BASE.DB_PORT") && json.containsKey("DATA_BASE.DB_NAME")) {

                    druidDataSource.setUrl("jdbc:mysql://" + json.getString("DATA_BASE.DB_IP") + ":" + json.getString("DATA_BASE.DB_PORT") + "/" + json.getString("DATA_BASE.DB_NAME"));

                    if (json.containsKey("DATA_BASE.DB_NAME")) {

                        druidDataSource.setName(json.getString("DATA_BASE.DB_NAME"));

                        if (json.containsKey("DATA_BASE.USER_NAME")) {

                            druidDataSource.setUsername(json.getString("DATA_BASE.USER_NAME"));

                            if (json.containsKey("DATA_BASE.USER_PWD")) {

                                druidDataSource.setPassword(json.getString("DATA_BASE.USER_PWD"));

                                if (json.containsKey("DATA_BASE.DB_INITIAL_SIZE")) {

                                    druidDataSource.setInitialSize(json.getInteger("DATA_BASE.DB_INITIAL_SIZE"));
                                } else {
                                    // Unlike db.json entries, a row without DB_INITIAL_SIZE starts
                                    // its pool with one connection.
                                    druidDataSource.setInitialSize(1);
                                }

                                if (json.containsKey("DATA_BASE.DB_MINIDLE")) {
                                    druidDataSource.setMinIdle(json.getInteger("DATA_BASE.DB_MINIDLE"));
                                } else {
                                    druidDataSource.setMinIdle(1);
                                }


                                // Without DB_MAX_CONN, Druid's own maxActive applies. The other
                                // defaults match initDefaultDB: wait 60000, eviction runs 60000,
                                // evictable idle 300000 ms, validation query select 1;, and a
                                // prepared-statement limit of 20.
                                if (json.containsKey("DATA_BASE.DB_MAX_CONN")) {

                                    druidDataSource.setMaxActive(json.getInteger("DATA_BASE.DB_MAX_CONN"));
                                }

                                if (json.containsKey("DATA_BASE.DB_MAX_WAIT")) {

                                    druidDataSource.setMaxWait(json.getInteger("DATA_BASE.DB_MAX_WAIT"));
                                } else {
                                    druidDataSource.setMaxWait(60000);
                                }


                                if (json.containsKey("DATA_BASE.DB_TBERM")) {

                                    druidDataSource.setTimeBetweenEvictionRunsMillis(json.getInteger("DATA_BASE.DB_TBERM"));
                                } else {
                                    druidDataSource.setTimeBetweenEvictionRunsMillis(60000);
                                }

                                if (json.containsKey("DATA_BASE.DB_MEIT")) {

                                    druidDataSource.setMinEvictableIdleTimeMillis(json.getInteger("DATA_BASE.DB_MEIT"));
                                } else {
                                    druidDataSource.setMinEvictableIdleTimeMillis(300000);
                                }


                                if (json.containsKey("DATA_BASE.DB_VALIDATION_QUERY")) {

                                    druidDataSource.setValidationQuery(json.getString("DATA_BASE.DB_VALIDATION_QUERY"));
                                } else {
                                    druidDataSource.setValidationQuery("select 1;");
                                }

                                if (json.containsKey("DATA_BASE.DB_TSETWHILEIDLE")) {

                                    // Flags are stored as integers. testWhileIdle is on when
                                    // DB_TSETWHILEIDLE is 1, but the three flags below are on only
                                    // when their column is -1; e.g. DB_TSETONBORROW = 1 leaves
                                    // testOnBorrow false.
                                    druidDataSource.setTestWhileIdle(json.getInteger("DATA_BASE.DB_TSETWHILEIDLE") == 1);
                                } else {
                                    druidDataSource.setTestWhileIdle(true);
                                }

                                if (json.containsKey("DATA_BASE.DB_TSETONBORROW")) {

                                    druidDataSource.setTestOnBorrow(json.getInteger("DATA_BASE.DB_TSETONBORROW") == -1);
                                } else {
                                    druidDataSource.setTestOnBorrow(false);
                                }

                                if (json.containsKey("DATA_BASE.DB_TSETONRETURN")) {

                                    druidDataSource.setTestOnReturn(json.getInteger("DATA_BASE.DB_TSETONRETURN") == -1);
                                } else {
                                    druidDataSource.setTestOnReturn(false);
                                }

                                if (json.containsKey("DATA_BASE.DB_POOLPRESTATE")) {

                                    druidDataSource.setPoolPreparedStatements(json.getInteger("DATA_BASE.DB_POOLPRESTATE") == -1);
                                } else {
                                    druidDataSource.setPoolPreparedStatements(false);
                                }

                                if (json.containsKey("DATA_BASE.DB_MAXPOOLPRESTATECONNSIZE")) {

                                    druidDataSource.setMaxPoolPreparedStatementPerConnectionSize(json.getInteger("DATA_BASE.DB_MAXPOOLPRESTATECONNSIZE"));
                                } else {
                                    druidDataSource.setMaxPoolPreparedStatementPerConnectionSize(20);
                                }

                                try {

                                    druidDataSource.init();
                                    // Registered under the database name, so a row whose name
                                    // equals a db.json id replaces that pool in the map.
                                    String id = json.getString("DATA_BASE.DB_NAME");
                                    dataSourceMap.put(id, druidDataSource);

                                } catch (SQLException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }
        } catch (DataAccessException e) {

            e.printStackTrace();

        }
    }

    /**
     * Parses all of db.json as one JSON object. readConfigFile returns an empty string when
     * reading fails.
     */
    private static JSONObject loadConfig() {

        String jsonContext = readConfigFile();

        JSONObject jsonObject = JSONObject.parseObject(jsonContext);

        return jsonObject;
    }

    /**
     * Returns the physical JDBC connection from the pool named configId, or null when no such pool
     * exists or borrowing fails. Give it back through close(Connection), which needs the entry
     * recorded below to reach the pooled wrapper.
     */
    public static Connection getConnection(String configId) {

        DruidDataSource druid = dataSourceMap.get(configId);

        if (null != druid) {

            try {

                DruidPooledConnection pooledConnection = druid.getConnection();
                Connection connection = pooledConnection.getConnection();
                // Keyed by the raw connection because that is the object the caller holds and
                // later passes to close.
                connectionMap.put(connection, pooledConnection);

                return connection;

            } catch (SQLException e) {

                e.printStackTrace();
            }

        }

        return null;

    }

    /* 关闭连接 */
    public static void close(Connection connection) {

        try {

            if (null != connection) {

                // Removes the mapping and closes the Druid wrapper, which hands the connection
                // back to its pool rather than ending it. Only connections returned by
                // getConnection have an entry here.
                connectionMap.remove(connection).close();
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    /**
     * Accepts null; a SQLException on close is printed, not rethrown, so callers can call this
     * from a finally block.
     */
    public static void close(ResultSet resultSet) {

        try {
            if (null != resultSet) {

                resultSet.close();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    /**
     * Same handling as the ResultSet overload: null is ignored and errors are printed.
     */
    public static void close(Statement statement) {

        try {

            if (null != statement) {

                statement.close();
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /* 读取配置文件 */
    private static String readConfigFile() {

        BufferedReader reader = null;
        String laststr = "";

        try {

            // A relative name, so the resource is looked up beside this class, in the
            // com/allenor/db package of the classpath.
            InputStream is = ConnectionHelper.class.getResourceAsStream("db.json");
            // Decoded as UTF-8 whatever the platform default charset is.
            InputStreamReader inputStreamReader = new InputStreamReader(is, "UTF-8");

            reader = new BufferedReader(inputStreamReader);

            String tempString = null;
            // Lines are joined with no separator, which JSON tolerates because line breaks between
            // tokens carry no meaning.
            while ((tempString = reader.readLine()) != null) {
                laststr += tempString;
            }

            reader.close();

        } catch (IOException e) {

            // Any read failure yields an empty string, not partial content.
            laststr = "";
            e.printStackTrace();

        } finally {

            // Closing again covers the exception path; closing a BufferedReader that is already
            // closed has no effect.
            if (reader != null) {

                try {
                    reader.close();

                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
        return laststr;
    }
}
