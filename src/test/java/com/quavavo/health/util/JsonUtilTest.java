/*
 * Checks that JsonUtil.jsonToBean fills LoginBean, including the fields of its nested data object.
 * It also checks that the method returns null instead of throwing when a body does not fit the
 * target bean, when the text is not JSON at all, and when the input is null.
 */
package com.quavavo.health.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.quavavo.health.bean.DetectProjectItem;
import com.quavavo.health.bean.LoginBean;

import org.junit.Test;

public class JsonUtilTest {

    @Test
    public void goodReplyFillsTheBeanAndBadOnesGiveNull() {
        LoginBean login = JsonUtil.jsonToBean("{\"code\":2000,\"msg\":\"ok\",\"data\":{\"access_token\":\"a1\","
                + "\"refresh_token\":\"r1\",\"token_type\":\"bearer\",\"expires_in\":7200}}", LoginBean.class);
        assertEquals(2000, login.getCode());
        assertEquals("a1", login.getData().getAccess_token());
        assertEquals("r1", login.getData().getRefresh_token());
        assertEquals("bearer", login.getData().getToken_type());
        // expires_in comes back as a long.
        assertEquals(7200L, login.getData().getExpires_in());

        // The body JsonCallback puts in place of an error reply has data {}, which a bean with a
        // list as data cannot take.
        assertNull(JsonUtil.jsonToBean("{\"code\":4001,\"msg\":\"expired\",\"data\":{}}", DetectProjectItem.class));
        // A gateway error page is plain HTML, not JSON.
        assertNull(JsonUtil.jsonToBean("<html>502 Bad Gateway</html>", LoginBean.class));
        assertNull(JsonUtil.jsonToBean(null, LoginBean.class));
    }
}
