/*
 * Contract for the engine that STMauthSDKFactory returns: TokenActivator for a suite with a
 * TIMESTEP field, TokenCredentialEngine for any other suite.
 */
package com.sdk.mobilesofttoken.client.stmAuthSDK;

import com.sdk.mobilesofttoken.client.stmAuthSDK.exceptions.AlgorithmNotSupportedException;
import com.sdk.mobilesofttoken.client.stmAuthSDK.exceptions.BadParameterException;
import com.sdk.mobilesofttoken.client.stmAuthSDK.exceptions.SystemErrorException;

/**
 * Activates a token from its serial number, activation code and user event random string.
 */
public interface STCredentialEngine {
    /**
     * Gives the activated Device, or fails with one of the three declared checked exceptions.
     */
    Device activateToken(String serNo, String activationCode, String userEventRnd) throws BadParameterException, SystemErrorException, AlgorithmNotSupportedException;

    /**
     * Same inputs plus a strict flag; what the flag changes is decided by each implementation.
     */
    Device activateToken(String serNo, String activationCode, String userEventRnd, boolean strict) throws BadParameterException, SystemErrorException, AlgorithmNotSupportedException;
}
