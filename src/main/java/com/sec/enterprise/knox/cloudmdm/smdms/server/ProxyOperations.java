package com.sec.enterprise.knox.cloudmdm.smdms.server;

import android.content.Context;

/**
 * Defines different operations that can be executed for Proxy server.
 * These operations represent high level functions that would typically be
 * invoked by external system using API. The operations execution would result in
 * sending HTTP network calls to server. These operations are further implemented
 * in <code>ProxyManager</code> class.
 */

public interface ProxyOperations {

    /**
     * Creates new account on the proxy server.
     *
     * @see com.sec.enterprise.knox.cloudmdm.smdms.server.models.proxy.AccountInfo
     *
     * @param context
     *              The context of the caller activity
     * @param emailAddress
     *              Email address of user for which account needs to be created on server
     * @param easUrl
     *              EAS URL of the user for which account needs to be created
     * @param program
     *              Program
     * @param challengeResponse
     *              Challenge response, may be null
     */
    public void createAccount(final Context context, String emailAddress, String easUrl, String program, String challengeResponse);

    /**
     * Challenges a user on the proxy server.
     *
     * @param context
     *              The context of the caller activity
     * @param emailAddress
     *              Email address of user against which the challenge needs to be done
     * @param challengeType
     *              Challenge type
     */
    public void challengeUser(final Context context, String emailAddress, String challengeType);
}
