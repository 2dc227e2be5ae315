/*
 * Checks OptionalConverter by configuring it, describing one column with a dynamic proxy, and
 * converting raw values with whatever converter it registers. register stores the built schema and
 * converter in shared fields after clearing schema, so a declined column leaves schema null and
 * convert must follow register. The cases expect a null raw value to become the column default and
 * type names to match in any case.
 */
package telvalin.kafka.connect.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.debezium.spi.converter.CustomConverter;
import io.debezium.spi.converter.RelationalColumn;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.util.Properties;

import org.apache.kafka.connect.data.Schema;
import org.junit.jupiter.api.Test;

class OptionalConverterTest {
    private Schema schema;
    private CustomConverter.Converter converter;

    private void register(String typeName, boolean optional, Object defaultValue, String debug) {
        OptionalConverter optionalConverter = new OptionalConverter();
        Properties props = new Properties();
        props.setProperty("debug", debug);
        optionalConverter.configure(props);
        // The proxy answers only the four methods the converter is expected to use; every other
        // call, including name, returns "c", which is why the debug line shows name: c.
        RelationalColumn column = (RelationalColumn) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{RelationalColumn.class}, (proxy, method, args) -> switch (method.getName()) {
                    case "typeName" -> typeName;
                    case "isOptional" -> optional;
                    case "hasDefaultValue" -> defaultValue != null;
                    case "defaultValue" -> defaultValue;
                    default -> "c";
                });
        this.schema = null;
        optionalConverter.converterFor(column, (schemaBuilder, registered) -> {
            this.schema = schemaBuilder.build();
            this.converter = registered;
        });
    }

    private Object convert(String typeName, Object defaultValue, Object rawValue, Schema.Type expected) {
        // Columns are always registered as optional with debug off, since non-optional columns
        // register nothing.
        register(typeName, true, defaultValue, "false");
        assertEquals(expected, this.schema.type());
        return this.converter.convert(rawValue);
    }

    @Test
    void debugPrintsOnlyWhenTrueInAnyCase() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            register("date", false, null, "TRUE");
            assertEquals("[OptionalConverter.configure] Finished configuring OptionalConverter\n"
                    + "[OptionalConverter.converterFor] Registering column. name: c, typeName: date, isOptional: false\n",
                    printed.toString());
            printed.reset();
            // Any debug value other than true in some case, such as yes, must stay silent.
            register("varchar", true, null, "yes");
            assertEquals("", printed.toString());
        } finally {
            System.setOut(out);
        }
    }

    @Test
    void stringColumns() {
        assertEquals("unnamed", convert("varchar", "unnamed", null, Schema.Type.STRING));
        assertEquals("pen", convert("varchar", "unnamed", "pen".getBytes(), Schema.Type.STRING));
        assertNull(convert("char", null, null, Schema.Type.STRING));
    }

    @Test
    void integerColumns() {
        assertEquals((byte) 7, convert("tinyint", 7, null, Schema.Type.INT8));
        // A non-null raw value wins over the default: tinyint with default 7 and raw 1 yields the
        // byte 1.
        assertEquals((byte) 1, convert("tinyint", 7, 1, Schema.Type.INT8));
        assertEquals((short) 2, convert("smallint", 300, 2, Schema.Type.INT16));
        assertEquals(42, convert("int", 42, null, Schema.Type.INT32));
        assertEquals(4L, convert("bigint", 9000000000L, 4L, Schema.Type.INT64));
    }

    @Test
    void floatingColumns() {
        assertEquals(1.5f, convert("real", 1.5f, null, Schema.Type.FLOAT32));
        // float maps to FLOAT64, so the float default 2.5f comes back widened to the double 2.5.
        assertEquals(2.5, convert("float", 2.5f, null, Schema.Type.FLOAT64));
        assertEquals(6.5, convert("float", 2.5f, 6.5f, Schema.Type.FLOAT64));
    }

    @Test
    void notNullAndUnlistedTypesRegisterNothing() {
        register("varchar", false, "x", "false");
        assertNull(this.schema);
        register("date", true, "x", "false");
        assertNull(this.schema);
        // date and decimal are not among the handled types, so they register nothing even when
        // optional.
        register("decimal", true, "x", "false");
        assertNull(this.schema);
    }

    @Test
    void typeNamesInAnyCaseNullWithoutDefaultAndDefaultOutOfRange() {
        assertEquals("a", convert("NVarChar2", "a", null, Schema.Type.STRING));
        assertNull(convert("smallint", null, null, Schema.Type.INT16));
        // A string default is parsed for the byte column, and "300" exceeds the byte range, so the
        // expected NumberFormatException surfaces from the convert helper.
        assertThrows(NumberFormatException.class, () -> convert("tinyint", "300", null, Schema.Type.INT8));
    }
}
