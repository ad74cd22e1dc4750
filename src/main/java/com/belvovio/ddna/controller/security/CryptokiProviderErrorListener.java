/*
 * Callback that sign() invokes before rethrowing a CryptokiException.
 */
package com.belvovio.ddna.controller.security;

interface CryptokiProviderErrorListener {

    void onError();
}
