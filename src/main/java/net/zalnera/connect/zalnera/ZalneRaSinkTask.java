/*
 * Kafka Connect sink task that writes each record, whose value is expected to be a HashMap, as one
 * row in a database table named from the record's location and sensor fields. start opens one JDBC
 * connection, which put uses and stop closes, so put must run after start. For each record, put
 * creates the table if it is missing and then inserts a row keyed by the parsed timestamp, or
 * replaces the row already there. flush writes nothing.
 */
package net.zalnera.connect.zalnera;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.sink.SinkRecord;
import org.apache.kafka.connect.sink.SinkTask;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZalneRaSinkTask extends SinkTask {
    class CasasRow {
		String datetime, sensor, translate01, translate02, message, sensoraction;
    }

    private static final Logger log = LoggerFactory.getLogger(ZalneRaSinkTask.class);

    Connection con;
    /**
     * Set in start and used by put to parse the datetime field, e.g. "2020-01-05 08:03:12.500".
     */
    SimpleDateFormat fmt;

    public String version() {
        return new ZalneRaSinkConnector().version();
    }

    public void start(Map<String, String> props) {
        System.out.println("Starting Task....");
        Properties gsprops = new Properties();
        gsprops.setProperty("applicationName", "ZALNERA_KAFKA");
        // Properties rejects null values, so a missing user or password key throws
        // NullPointerException here.
        gsprops.setProperty("user", props.get("user"));
        gsprops.setProperty("password", props.get("password"));
        fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

        try {
            // Any connection failure becomes a ConnectException, so the task fails at startup
            // rather than on its first put.
            con =  DriverManager.getConnection(props.get("jdbcurl"), gsprops);
        } catch (Exception ex) {
            throw new ConnectException("Failed to connect to jdbc", ex);
        }

    }



    public void put(Collection<SinkRecord> sinkRecords) {
        System.out.println("Processing " + sinkRecords.size() + " records...");

        boolean first = true;

        try {
            Statement stmt = con.createStatement();
            PreparedStatement pstmt = null;

            for (SinkRecord record : sinkRecords) {
                try {
                    HashMap map = (HashMap) record.value();
                    // With location "kitchen" and sensor "M01" the table is "kitchen_M01", quoted.
                    // A missing field concatenates as "null".
                    String table = quoteIdentifier(map.get("location") + "_" + map.get("sensor"));
                    // dt is the primary key, so a later record with the same timestamp replaces
                    // the earlier row.
                    stmt.executeUpdate("CREATE TABLE IF NOT EXISTS " + table
                        + " ( dt timestamp primary key, sensor text, translate01 text, translate02 text, "
                        + "message text, sensoractivity text)");
                    pstmt = con.prepareStatement("INSERT OR REPLACE INTO " + table +
                        " VALUES (?, ?, ?, ?, ?, ?)");
                    // A datetime that does not match fmt throws ParseException, which the inner
                    // catch handles, so only that record is skipped.
                    pstmt.setTimestamp(1, new Timestamp(fmt.parse((String)map.get("datetime")).getTime()));
                    pstmt.setString(2, (String)map.get("sensor"));
                    pstmt.setString(3, (String)map.get("translate01"));
                    pstmt.setString(4, (String)map.get("translate02"));
                    pstmt.setString(5, (String)map.get("message"));
                    pstmt.setString(6, (String)map.get("sensoraction"));
                    pstmt.execute();
                    pstmt.close();
                    if (first) {
                        System.out.println("Wrote " + map);
                        first = false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (pstmt != null) {
                        pstmt.close();
                    }
                }
            }
            stmt.close();

        } catch (Exception e) {
            throw new ConnectException("Failed to write records", e);
        }
    }

    /**
     * Embedded quotes are doubled, so a"b becomes "a""b".
     */
    private static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * Rows are executed during put, so no buffered data remains here.
     */
    public void flush(Map<TopicPartition, OffsetAndMetadata> offsets) {
        log.trace("Flushing output stream");
    }

    public void stop() {
        try {
            // con stays null if start failed to connect.
            if (con != null) {
                con.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
