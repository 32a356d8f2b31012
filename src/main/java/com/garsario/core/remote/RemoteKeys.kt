package com.garsario.core.remote

/**
 * Shared remote endpoints and keys for the app's hosted services.
 */
object RemoteKeys {
    // Supabase project.
    const val SUPABASE_URL: String = "https://supabase-project.example"
    /**
     * configured checks only the URL and this key; the ads, sign-in and Sentry keys play no part
     * in it.
     */
    const val SUPABASE_ANON_KEY: String = "YOUR_SUPABASE_ANON_KEY"

    // Key for the ads backend.
    const val ADS_API_KEY: String = "YOUR_ADS_API_KEY"

    // Google Sign-In web client ID.
    const val GOOGLE_WEB_CLIENT_ID: String = "YOUR_GOOGLE_WEB_CLIENT_ID"

    // Crash/error reporting (Sentry).
    const val SENTRY_DSN: String = "YOUR_SENTRY_DSN"

    /** Supabase URL and anon key the clients use; the constants above unless a setting points them elsewhere. */
    @Volatile var supabaseUrl: String = SUPABASE_URL
    @Volatile var supabaseAnonKey: String = SUPABASE_ANON_KEY

    /** YouTube's web host and the Piped API the YouTube repository calls; these hosts unless a setting points them elsewhere. */
    @Volatile var youtubeBaseUrl: String = "https://www.youtube.com"
    @Volatile var pipedApiUrl: String = "https://pipedapi.kavin.rocks"

    /** True when both the Supabase URL and key are set. */
    val configured: Boolean
        get() = supabaseUrl.isNotBlank() && supabaseAnonKey.isNotBlank()
}
