package com.solnolor.doyob

/**
 * Holds authentication constants as compile-time values.
 */
object AuthConstants {
    // Web OAuth 2.0 client ID
    const val WEB_CLIENT_ID = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com"
}
