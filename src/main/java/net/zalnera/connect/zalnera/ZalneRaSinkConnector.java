/*
 * Kafka Connect sink connector that declares three settings (JDBC URL, user and password), keeps
 * the properties given to start and hands that same map to every task, so all ZalneRaSinkTask
 * instances run with identical settings.
 */
package net.zalnera.connect.zalnera;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.connect.connector.Task;
import org.apache.kafka.connect.sink.SinkConnector;

public class ZalneRaSinkConnector extends SinkConnector {
    private static final ConfigDef CONFIG_DEF = new ConfigDef()
        .define("jdbcurl", ConfigDef.Type.STRING, ConfigDef.Importance.HIGH, "JDBC URL of the database")
        .define("user", ConfigDef.Type.STRING, ConfigDef.Importance.HIGH, "Database user")
        .define("password", ConfigDef.Type.PASSWORD, ConfigDef.Importance.HIGH, "Database password");

    Map<String, String> props;

    public String version() {
        return "1.0";
    }

    public void start(Map<String, String> props) {
        this.props = props;
    }

    public Class<? extends Task> taskClass() {
        return ZalneRaSinkTask.class;
    }

    public List<Map<String, String>> taskConfigs(int maxTasks) {
        // Each task gets the same map, so tasks differ only in the records Kafka assigns them;
        // maxTasks of zero gives an empty list.
        return Collections.nCopies(maxTasks, props);
    }

    public ConfigDef config() {
        return CONFIG_DEF;
    }

    public void stop() {
    }
}
