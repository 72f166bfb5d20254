package com.sdk.mobilesofttoken.client.stmAuthSDK;

import com.sdk.mobilesofttoken.client.stmAuthSDK.exceptions.AlgorithmNotSupportedException;
import com.sdk.mobilesofttoken.client.stmAuthSDK.exceptions.BadParameterException;
import com.sdk.mobilesofttoken.client.stmAuthSDK.otp.TokenActivator;
import com.sdk.mobilesofttoken.client.stmAuthSDK.otp2.TokenCredentialEngine;

/**
 * Picks the activation engine for a suite string: a suite with a TIMESTEP field (a TOTP suite from
 * ActivationCodeParser) goes to TokenActivator, any other to TokenCredentialEngine.
 */
public final class STMauthSDKFactory {
    public static STCredentialEngine getInstance(String suite, int serialDigits) throws BadParameterException, AlgorithmNotSupportedException {
        if (suite != null && suite.indexOf(":TIMESTEP-") >= 0) {
            return new TokenActivator(suite, serialDigits);
        }
        return new TokenCredentialEngine(suite, serialDigits);
    }
}
