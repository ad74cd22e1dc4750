package com.belvovio.ddna.view.resetpin;

import android.content.Context;

import com.belvovio.ddna.LocalServer;
import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.networking.CustomHttpClient;
import com.belvovio.ddna.controller.networking.EnvironmentSelector;
import com.belvovio.ddna.view.resetpin.model.ApiResetPinCustomResult;
import com.belvovio.ddna.view.resetpin.network.api.ResetPinApiHelper;
import com.belvovio.ddna.view.resetpin.network.requests.ResetPinBodyRequest;
import com.belvovio.ddna.view.resetpin.repository.ResetPinRepositoryImpl;
import com.belvovio.ddna.view.resetpin.usecases.ResetPinUseCase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ResetPinRequestTest {

    /** The request as ResetPinActivity builds and sends it for a "loc:" profile. */
    private static ApiResetPinCustomResult resetPin() throws InterruptedException {
        Context app = RuntimeEnvironment.getApplication();
        EnvironmentSelector env = new EnvironmentSelector("loc:user");
        assertEquals("loc", env.getEnv());
        ResetPinUseCase useCase = new ResetPinUseCase(new ResetPinRepositoryImpl(new ResetPinApiHelper(
                CustomHttpClient.INSTANCE.getResetPinApiService(app, env, app.getString(R.string.base_url_reset_pin_loc), false))));
        ResetPinBodyRequest body = new ResetPinBodyRequest(env.getUsername(), "pw", "ab12cd34", "123456");
        return BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, cont) -> useCase.invoke(body, cont));
    }

    @Test
    public void resetPinReachesTheServerAndReportsItsErrorReply() throws Exception {
        try (LocalServer server = new LocalServer()) {
            server.reply("/resetpin/reset", 200, "{\"status\":\"success\",\"details\":\"PIN reset\"}");
            assertEquals("success", resetPin().getStatus());
            assertTrue(server.requests.get(0).contains("\"scratchcard\":\"user\""));
            assertTrue(server.requests.get(0).contains("\"otp\":\"123456\""));

            server.reply("/resetpin/reset", 400, "{\"status\":\"error\",\"details\":\"Wrong OTP\"}");
            ApiResetPinCustomResult error = resetPin();
            assertEquals("error", error.getStatus());
            assertEquals("Wrong OTP", error.getMessage());
        }
    }
}
