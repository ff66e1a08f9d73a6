/*
 * Checks that the msg_mobileappconfig form copies accrediturl and pubaccapiurl from the JSON
 * string passed as the mobileappconfig open parameter, and that accrediturl is an empty string
 * when no parameters are given.
 */
package kd.bos.message.config.formplugin;

import static org.junit.Assert.assertEquals;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.bos.standin.FormView;
import kd.bos.standin.Forms;
import kd.bos.standin.Platform;

public class MobileAppConfigPluginTest {

    @Before
    public void setUp() {
        Platform.reset();
    }

    @Test
    public void fillsUrlsFromConfig() {
        FormView v = Forms.openNew("msg_mobileappconfig", Collections.<String, Object>singletonMap("mobileappconfig",
                "{\"accrediturl\":\"http://a\",\"pubaccapiurl\":\"http://b\"}"));
        assertEquals("http://a", v.getValue("accrediturl"));
        assertEquals("http://b", v.getValue("pubaccapiurl"));
        assertEquals("", Forms.openNew("msg_mobileappconfig", null).getValue("accrediturl"));
    }
}
