/*
 * Exercises SignCloudServerUtils.getTokenInfo against a StandInServer that serves known accounts.
 * Good credentials return a TokenInfoModel whose flags follow the account. Bad credentials surface
 * as a JSONParser.JSONParserException carrying an ErrorMessage code.
 */
package com.belvovio.ddna.controller.utils;

import android.content.Context;

import com.belvovio.ddna.controller.exception.ErrorMessage;
import com.belvovio.ddna.controller.networking.models.TokenInfoModel;
import com.belvovio.ddna.standin.StandInServer;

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
    public void getTokenInfoReadsTheAccountsFlagsAndWrongCredentialsGiveTheMappedError() throws Exception {
        // Robolectric's application serves as the Context that getTokenInfo needs.
        Context app = RuntimeEnvironment.getApplication();
        // try-with-resources stops the server even when an assertion fails, so the next test can
        // start its own.
        try (StandInServer server = StandInServer.start()) {
            TokenInfoModel alice = SignCloudServerUtils.getTokenInfo(app, "loc:alice", "wonderland", null, null);
            assertTrue(alice.getQualified());
            assertTrue(alice.getWebunlock());
            // Both accounts share the same call shape, so a difference in the webunlock flag comes
            // from the server's account data alone.
            assertFalse(SignCloudServerUtils.getTokenInfo(app, "loc:bob", "builder", null, null).getWebunlock());

            // The failure is thrown rather than returned. Its code, not its message text,
            // identifies the cause.
            JSONParser.JSONParserException e = assertThrows(JSONParser.JSONParserException.class,
                    () -> SignCloudServerUtils.getTokenInfo(app, "loc:bob", "wrong", null, null));
            assertEquals(ErrorMessage.CLOUD_INVALID_CREDENTIALS, e.getCode());
        }
    }
}
