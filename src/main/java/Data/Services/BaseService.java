package Data.Services;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Common part of the SQLite services: the database file, its tables (created when missing, so a
 * first start makes User.db) and a new connection per operation. No connection is held, because
 * Main replaces the catalogue file after it opened a service on it.
 */
abstract class BaseService {
    private static final Logger LOGGER = LoggerFactory.getLogger(BaseService.class);
    private static final String[] SCHEMA = {
            "CREATE TABLE IF NOT EXISTS groups (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT)",
            "CREATE TABLE IF NOT EXISTS complexes (id INTEGER PRIMARY KEY AUTOINCREMENT, parent_id INTEGER,"
                    + " name TEXT, item_type INTEGER, for_one_patient INTEGER, polarity_percent_time INTEGER)",
            "CREATE TABLE IF NOT EXISTS programs (id INTEGER PRIMARY KEY AUTOINCREMENT, parent_id INTEGER,"
                    + " name TEXT, order_number INTEGER, pause INTEGER, generator_type INTEGER)",
            "CREATE TABLE IF NOT EXISTS frequencies (id INTEGER PRIMARY KEY AUTOINCREMENT, parent_id INTEGER,"
                    + " order_number INTEGER, value TEXT, first_channel_value TEXT, first_channel_duration INTEGER,"
                    + " second_channel_value TEXT, second_channel_duration INTEGER, third_channel_value TEXT,"
                    + " third_channel_duration INTEGER, output_type_second_channel INTEGER,"
                    + " output_type_third_channel INTEGER, polarity INTEGER, pause INTEGER)"
    };
    private final String dbAbsolutePath;

    /**
     * Work done on one connection.
     */
    interface SqlWork<R> {
        R run(Connection connection) throws SQLException;
    }

    /**
     * Maps the current row of a result set.
     */
    interface RowMapper<R> {
        R map(ResultSet resultSet) throws SQLException;
    }

    BaseService(String dbAbsolutePath) throws SQLException {
        this.dbAbsolutePath = dbAbsolutePath;
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + dbAbsolutePath);
             Statement statement = connection.createStatement()) {
            for (String sql : SCHEMA) {
                statement.execute(sql);
            }
        }
    }

    /**
     * Runs the work in one transaction on a new connection. A failure rolls back, is logged and
     * thrown on unchecked, since the callers take no checked exceptions.
     */
    <R> R transaction(SqlWork<R> work) {
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + dbAbsolutePath)) {
            connection.setAutoCommit(false);
            R result = work.run(connection);
            connection.commit();
            return result;
        }
        catch (SQLException e) {
            LOGGER.error("Unexpected exception", e);
            throw new IllegalStateException(e);
        }
    }

    private static PreparedStatement prepare(Connection connection, String sql, Object... values) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; i < values.length; i++) {
            statement.setObject(i + 1, values[i]);
        }
        return statement;
    }

    /**
     * Runs an insert and returns the id the database gave the row.
     */
    static int insert(Connection connection, String sql, Object... values) throws SQLException {
        try (PreparedStatement statement = prepare(connection, sql + " RETURNING id", values);
             ResultSet resultSet = statement.executeQuery()) {
            resultSet.next();
            return resultSet.getInt(1);
        }
    }

    static void update(Connection connection, String sql, Object... values) throws SQLException {
        try (PreparedStatement statement = prepare(connection, sql, values)) {
            statement.executeUpdate();
        }
    }

    static <R> List<R> query(Connection connection, String sql, RowMapper<R> mapper, Object... values) throws SQLException {
        List<R> result = new ArrayList<>();
        try (PreparedStatement statement = prepare(connection, sql, values);
             ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                result.add(mapper.map(resultSet));
            }
        }
        return result;
    }
}
