/*
 * Checks that MsgTypeEnum and TemplateSceneEnum map a number to its name, that the match is
 * case-sensitive, and that an unknown or null number gives null.
 */
package kd.bos.message.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class EnumNameTest {

    @Test
    public void namesByNumberAndNullForUnknown() {
        assertEquals("报警", MsgTypeEnum.getName("alarm"));
        assertEquals("协办", TemplateSceneEnum.getName("coordinate"));
        assertNull(MsgTypeEnum.getName("Alarm"));
        assertNull(MsgTypeEnum.getName(null));
        assertNull(TemplateSceneEnum.getName("none"));
        assertNull(TemplateSceneEnum.getName(null));
    }
}
