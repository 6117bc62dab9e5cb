/*
 * Passes the parsed failure message into the activity's registration error state.
 */
package com.example.mdmclient

internal fun MainActivity.onRegistrationFailed(parsedMessage: String) {
    setRegistrationErrorState(parsedMessage)
}
