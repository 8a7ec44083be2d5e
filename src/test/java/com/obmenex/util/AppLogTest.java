package com.obmenex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh")
public class AppLogTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private String decode(String reply, boolean expected) {
        StringBuilder sb = new StringBuilder();
        assertEquals(expected, AppLog.extractData(reply, sb, context));
        return sb.toString();
    }

    @Test
    public void extractDataGivesDataOnSuccessAndServerTextOtherwise() {
        assertEquals("[{\"devid\":\"7\",\"devstate\":\"0\"}]",
                decode("{\"status\":\"0\",\"msg\":\"\",\"data\":[{\"devid\":\"7\",\"devstate\":\"0\"}]}", true));
        assertEquals("null", decode("{\"status\":0,\"msg\":\"\",\"data\":null}", true));
        // The message is passed on word for word: FormUtils.translate needs exact keys.
        assertEquals("历史数据为空", decode("{\"status\":\"1\",\"msg\":\"历史数据为空\",\"data\":null}", false));
        assertEquals("错误:超时", decode(null, false));
        assertTrue(decode("<html>", false).startsWith("错误:"));
    }
}
