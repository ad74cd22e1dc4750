package com.belvovio.ddna.controller.utils;

import android.content.Context;

import com.belvovio.ddna.LocalServer;
import com.belvovio.ddna.controller.networking.models.TokenInfoModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SignCloudServerUtilsTest {

    @Test
    public void getTokenInfoReadsTheLocServerAndAnErrorReplyThrows() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        try (LocalServer server = new LocalServer()) {
            server.reply("/signcloud/token_info", 200, "{\"result\":{\"qualified\":true,\"webunlock\":false}}");
            TokenInfoModel info = SignCloudServerUtils.getTokenInfo(app, "loc:user", "pw", null, null);
            assertTrue(info.getQualified());
            assertFalse(info.getWebunlock());
            assertTrue(server.requests.get(0).contains("\"username\":\"user\""));

            server.reply("/signcloud/token_info", 200, "{\"error\":{\"code\":2,\"error_code\":3}}");
            JSONParser.JSONParserException e = assertThrows(JSONParser.JSONParserException.class,
                    () -> SignCloudServerUtils.getTokenInfo(app, "loc:user", "pw", null, null));
            assertEquals(3 - 1342177280 + 2, (int) e.getCode());
        }
    }
}
