/*
 * Runs a Debezium engine configured from the properties file named by the first argument, printing
 * each change event's JSON value.
 */
package telvalin.kafka.connect.util;

import io.debezium.engine.DebeziumEngine;
import io.debezium.engine.format.Json;

import java.io.FileReader;
import java.util.Properties;

public class OptionalConverterExample {
    public static void main(String[] args) throws Exception {
        Properties props = new Properties();
        try (FileReader reader = new FileReader(args[0])) {
            props.load(reader);
        }
        DebeziumEngine.create(Json.class).using(props)
                .notifying(event -> System.out.println(event.value()))
                .using((success, message, error) -> {
                    // Completion prints its message only when the engine stopped with an error.
                    if (error != null) {
                        System.out.println(message);
                    }
                }).build().run();
    }
}
