/*
 * Tests the sink task end to end against a temporary SQLite file: startTask builds and starts the
 * task through the connector as Connect would, put receives hand-made records, and messages reads
 * a table back in dt order. The tests expect one table per location and sensor pair, a repeated
 * datetime to replace the row, malformed records to be skipped, quoted names to be escaped, and
 * database failures to surface as ConnectException.
 */
package net.zalnera.connect.zalnera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.sink.SinkRecord;
import org.apache.kafka.connect.sink.SinkTask;
import org.junit.Test;

public class ZalneRaSinkTaskTest {
    String url;

    SinkTask startTask() throws Exception {
        // A fresh file per call keeps each test's tables apart; url is kept in the field so
        // messages opens the same database.
        url = "jdbc:sqlite:" + File.createTempFile("zalnera", ".db");
        ZalneRaSinkConnector connector = new ZalneRaSinkConnector();
        connector.start(Map.of("jdbcurl", url, "user", "u", "password", "p"));
        SinkTask task = (SinkTask) connector.taskClass().getDeclaredConstructor().newInstance();
        task.start(connector.taskConfigs(1).get(0));
        return task;
    }

    static SinkRecord record(Object value) {
        // Topic sensors, partition 0, no key or schemas, offset 0; only the value matters to these
        // tests.
        return new SinkRecord("sensors", 0, null, null, null, value, 0);
    }

    static SinkRecord record(String location, String sensor, String datetime, String message) {
        // The HashMap copy makes the value mutable, unlike Map.of; translate01, translate02 and
        // sensoraction are fixed for every record.
        return record(new HashMap<>(Map.of("location", location, "sensor", sensor, "datetime", datetime,
            "translate01", "Kitchen", "translate02", "Ignore", "message", message, "sensoraction", "Control4-Motion")));
    }

    String messages(String table) throws Exception {
        try (Connection con = DriverManager.getConnection(url);
             ResultSet rs = con.createStatement().executeQuery("SELECT * FROM " + table + " ORDER BY dt")) {
            String out = "";
            while (rs.next()) {
                // The record's sensoraction field is expected back in the sensoractivity column.
                out += rs.getString("sensor") + ":" + rs.getString("message") + ":" + rs.getString("sensoractivity") + " ";
            }
            return out.trim();
        }
    }

    @Test
    public void putWritesEachRecordIntoTheTableOfItsLocationAndSensor() throws Exception {
        SinkTask task = startTask();
        task.put(List.of(record("home1", "M001", "2011-06-15 03:42:00.123", "ON"),
            record("home2", "T002", "2011-06-15 03:43:00.000", "21.5"),
            record("home1", "M001", "2011-06-15 03:44:00.000", "OFF")));
        // Both home1 records land in one table in dt order, while home2 gets its own table.
        assertEquals("M001:ON:Control4-Motion M001:OFF:Control4-Motion", messages("home1_M001"));
        assertEquals("T002:21.5:Control4-Motion", messages("home2_T002"));
    }

    @Test
    public void sameDatetimeReplacesAndBadRecordsAreSkipped() throws Exception {
        SinkTask task = startTask();
        task.put(List.of(record("home1", "M001", "2011-06-15 03:42:00.123", "ON"),
            record("not a map"),
            record("home1", "M001", "yesterday", "LOST"),
            record("home1", "M001", "2011-06-15 03:42:00.123", "OFF"),
            record("my \"home\"", "M001", "2011-06-15 03:42:00.123", "QUOTED")));
        // ON at 03:42:00.123 is replaced by OFF with the same datetime; the non-map value and the
        // unparsable "yesterday" record leave no row.
        assertEquals("M001:OFF:Control4-Motion", messages("home1_M001"));
        // The location my "home" becomes a quoted identifier with each inner quote doubled, as
        // standard SQL requires.
        assertEquals("M001:QUOTED:Control4-Motion", messages("\"my \"\"home\"\"_M001\""));
    }

    @Test
    public void aDatabaseThatCannotBeReachedFailsTheTask() throws Exception {
        ZalneRaSinkTask task = (ZalneRaSinkTask) startTask();
        // Restarting with a path in a missing directory must fail with ConnectException rather
        // than leave the task half started.
        assertThrows(ConnectException.class,
            () -> task.start(Map.of("jdbcurl", "jdbc:sqlite:/no/such/dir/zalnera.db", "user", "u", "password", "p")));
        // With the connection closed, the next write fails, and put is expected to report that as
        // ConnectException.
        task.con.close();
        assertThrows(ConnectException.class, () -> task.put(List.of(record("home1", "M001", "2011-06-15 03:42:00.123", "ON"))));
    }
}
