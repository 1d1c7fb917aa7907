/*
 * Two checks: the DNS module's sampleMethod echoes its arguments through its callback, and the
 * Dimen ids rise strictly in field-name order.
 */
package cn.valnevel.saas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import app.res.dimens.Dimen;

import com.facebook.react.bridge.CatalystInstance.Reply;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.TreeMap;

public class AppTest extends AppTestCase {
    @Test
    public void httpDnsSampleMethodEchoesItsArguments() throws Exception {
        Reply reply = host.call("AliyunHttpDns", "sampleMethod", "hello", 42);
        // The number comes before the string in the message, whatever the order of the call's
        // arguments.
        assertArrayEquals(new Object[] {"Received numberArgument: 42 stringArgument: hello"}, reply.callbackArgs);
    }

    @Test
    public void dimenIdsAreDistinctAndRiseWithTheNames() throws Exception {
        // TreeMap orders the public static fields by name.
        Map<String, Integer> byName = new TreeMap<>();
        for (Field field : Dimen.class.getFields()) {
            byName.put(field.getName(), field.getInt(null));
        }
        assertTrue(byName.size() > 300);
        // Starting from 0 also requires every id to be positive. A strict rise makes the ids
        // distinct as well.
        int previous = 0;
        for (Map.Entry<String, Integer> entry : byName.entrySet()) {
            assertTrue(entry.getKey(), entry.getValue() > previous);
            previous = entry.getValue();
        }
    }
}
