package com.belvovio.ddna.view.resetpin;

import android.content.Context;

import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.networking.CustomHttpClient;
import com.belvovio.ddna.controller.networking.EnvironmentSelector;
import com.belvovio.ddna.standin.StandInServer;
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

@RunWith(RobolectricTestRunner.class)
public class ResetPinRequestTest {

    /** The request as ResetPinActivity builds and sends it for a "loc:" profile. */
    private static ApiResetPinCustomResult resetPin(String otp) throws InterruptedException {
        Context app = RuntimeEnvironment.getApplication();
        // The profile name is given with its loc: prefix, and the request's user then comes from
        // getUsername.
        EnvironmentSelector env = new EnvironmentSelector("loc:alice");
        ResetPinUseCase useCase = new ResetPinUseCase(new ResetPinRepositoryImpl(new ResetPinApiHelper(
                CustomHttpClient.INSTANCE.getResetPinApiService(app, env, app.getString(R.string.base_url_reset_pin_loc), false))));
        // The third argument, zx98yw76, is the new PIN. The test later expects the server's
        // account to hold it.
        ResetPinBodyRequest body = new ResetPinBodyRequest(env.getUsername(), "wonderland", "zx98yw76", otp);
        // runBlocking lets Java call the suspend function invoke: the lambda passes the
        // continuation through, and the call returns invoke's result once it completes.
        return BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, cont) -> useCase.invoke(body, cont));
    }

    @Test
    public void theServerResetsThePinWithTheAccountsOtpAndReportsAWrongOne() throws Exception {
        try (StandInServer server = StandInServer.start()) {
            StandInServer.Account alice = server.account("alice");
            // Subtracting 3,600,000 ms gives the code for an hour earlier, which the server is
            // expected to reject.
            ApiResetPinCustomResult wrong = resetPin(StandInServer.totp(alice.otp, System.currentTimeMillis() - 3_600_000));
            assertEquals("error", wrong.getStatus());
            assertEquals("Invalid OTP", wrong.getMessage());

            assertEquals("success", resetPin(StandInServer.totp(alice.otp, System.currentTimeMillis())).getStatus());
            // alice.pin reads the server's account state, which the successful request changed.
            assertEquals("zx98yw76", alice.pin);
        }
    }
}
