/*
 * Checks how LogLevel.toLevel maps integers and names to level constants, falling back to a
 * default, and that a serialized level reads back as the same constant instance.
 */
package app.logging;

import static org.junit.Assert.assertSame;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class LogLevelTest {

    @Test
    public void toLevelMatchesExactValuesAndNamesElseDefault() {
        // An int matches only a level's exact value; 15000 lies between values, so it gives the
        // default: debugLevel, or the default passed in.
        assertSame(LogLevel.infoLevel, LogLevel.toLevel(20000));
        assertSame(LogLevel.offLevel, LogLevel.toLevel(Integer.MAX_VALUE));
        assertSame(LogLevel.debugLevel, LogLevel.toLevel(15000));
        assertSame(LogLevel.warnLevel, LogLevel.toLevel(15000, LogLevel.warnLevel));

        // Names match regardless of case but not with surrounding spaces, so " WARN" gives the
        // default debugLevel.
        assertSame(LogLevel.warnLevel, LogLevel.toLevel("warn"));
        assertSame(LogLevel.allLevel, LogLevel.toLevel("All"));
        assertSame(LogLevel.debugLevel, LogLevel.toLevel(" WARN"));
        assertSame(LogLevel.errorLevel, LogLevel.toLevel((String) null, LogLevel.errorLevel));
        assertSame(LogLevel.traceLevel, LogLevel.toLevel(LogLevel.traceLevel.toString()));
    }

    @Test
    public void deserializedLevelIsTheConstant() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(LogLevel.errorLevel);
        }
        Object read = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        // assertSame requires deserialization to resolve to the existing constant, so comparing
        // levels with == still holds after a round trip.
        assertSame(LogLevel.errorLevel, read);
    }
}
