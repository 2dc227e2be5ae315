/*
 * Registers Debezium custom converters that give nullable columns of the listed text, integer and
 * floating-point types a Kafka Connect schema and a value conversion. configure reads the debug
 * flag from the properties, and converterFor must run after it, because it unboxes that flag. For
 * each optional column whose lowercased type name is in one of the lists, a lambda is registered.
 * When the raw value is null, the lambda substitutes the column default, parsed from its text.
 * Otherwise it parses the raw value's text into the matching Java type.
 */
package telvalin.kafka.connect.util;

import io.debezium.spi.converter.CustomConverter;
import io.debezium.spi.converter.RelationalColumn;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;

import org.apache.kafka.connect.data.SchemaBuilder;

public class OptionalConverter implements CustomConverter<SchemaBuilder, RelationalColumn> {
    /**
     * Set only by configure and null until then, so an earlier call to converterFor would fail
     * when it unboxes this field.
     */
    public Boolean debug;

    /**
     * Type names are compared in lower case, so a column typed VARCHAR2 matches varchar2.
     */
    public static final List<String> STRING_TYPES = List.of(
            "char", "nchar",
            "nvarchar2", "varchar", "varchar2"
    );

    public static final List<String> INT8_TYPES = List.of(
            "tinyint"
    );
    public static final List<String> INT16_TYPES = List.of(
            "smallint"
    );
    public static final List<String> INT32_TYPES = List.of(
            "int", "integer"
    );
    public static final List<String> INT64_TYPES = List.of(
            "bigint"
    );
    public static final List<String> FLOAT32_TYPES = List.of(
            "real"
    );
    public static final List<String> FLOAT64_TYPES = List.of(
            "float", "double"
    );

    @Override
    public void configure(Properties props) {
        // A missing debug property gives false, and parseBoolean ignores case, so TRUE also turns
        // logging on.
        this.debug = Boolean.parseBoolean(props.getProperty("debug", "false"));
        if (this.debug) {
            System.out.println("[OptionalConverter.configure] Finished configuring OptionalConverter");
        }
    }

    @Override
    public void converterFor(RelationalColumn column, ConverterRegistration<SchemaBuilder> registration) {
        if (this.debug) {
            System.out.printf("[OptionalConverter.converterFor] Registering column. name: %s, typeName: %s, isOptional: %s%n", column.name(), column.typeName(), column.isOptional());
        }

        // Required columns get no registration and so keep the connector's own handling, and so do
        // types that are in no list.
        if (!column.isOptional()) {
            return;
        }

        if (STRING_TYPES.contains(column.typeName().toLowerCase())) {
            registration.register(SchemaBuilder.string(), rawValue -> {
                // The default is used only when the raw value is null, and a null with no default
                // passes through as null.
                if (rawValue == null && column.hasDefaultValue()) {
                    return column.defaultValue().toString();
                }
                // The connector hands CHAR and VARCHAR values over as UTF-8 bytes.
                return rawValue instanceof byte[] ? new String((byte[]) rawValue, StandardCharsets.UTF_8) : rawValue;
            });
        } else if (INT8_TYPES.contains(column.typeName().toLowerCase())) {
            registration.register(SchemaBuilder.int8(), rawValue -> {
                if (rawValue == null && column.hasDefaultValue()) {
                    // Defaults and raw values both go through their text, so a default of 7
                    // becomes Byte 7, while text outside byte range, such as 300, makes valueOf
                    // throw NumberFormatException.
                    return Byte.valueOf(column.defaultValue().toString());
                }
                return rawValue == null ? null : Byte.valueOf(rawValue.toString());
            });
        } else if (INT16_TYPES.contains(column.typeName().toLowerCase())) {
            registration.register(SchemaBuilder.int16(), rawValue -> {
                if (rawValue == null && column.hasDefaultValue()) {
                    return Short.valueOf(column.defaultValue().toString());
                }
                return rawValue == null ? null : Short.valueOf(rawValue.toString());
            });
        } else if (INT32_TYPES.contains(column.typeName().toLowerCase())) {
            registration.register(SchemaBuilder.int32(), rawValue -> {
                if (rawValue == null && column.hasDefaultValue()) {
                    return Integer.valueOf(column.defaultValue().toString());
                }
                // A raw value whose text is not a plain integer, such as 12.5, makes
                // Integer.valueOf throw.
                return rawValue == null ? null : Integer.valueOf(rawValue.toString());
            });
        } else if (INT64_TYPES.contains(column.typeName().toLowerCase())) {
            registration.register(SchemaBuilder.int64(), rawValue -> {
                if (rawValue == null && column.hasDefaultValue()) {
                    return Long.valueOf(column.defaultValue().toString());
                }
                return rawValue == null ? null : Long.valueOf(rawValue.toString());
            });
        } else if (FLOAT32_TYPES.contains(column.typeName().toLowerCase())) {
            registration.register(SchemaBuilder.float32(), rawValue -> {
                if (rawValue == null && column.hasDefaultValue()) {
                    return Float.valueOf(column.defaultValue().toString());
                }
                // Float.valueOf accepts decimal and exponent text, so 1.5e2 yields 150.0f.
                return rawValue == null ? null : Float.valueOf(rawValue.toString());
            });
        } else if (FLOAT64_TYPES.contains(column.typeName().toLowerCase())) {
            registration.register(SchemaBuilder.float64(), rawValue -> {
                if (rawValue == null && column.hasDefaultValue()) {
                    return Double.valueOf(column.defaultValue().toString());
                }
                // The same pattern at double precision, so text like 0.1 becomes the nearest
                // double.
                return rawValue == null ? null : Double.valueOf(rawValue.toString());
            });
        }
    }
}
