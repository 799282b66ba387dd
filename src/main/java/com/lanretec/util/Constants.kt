package com.lanretec.util

import java.util.Locale

class Constants {
    companion object {
        /** The user's country, from the device locale. */
        val currentCountry: Locale get() = Locale.getDefault()

        /** The API servers' base URLs: the one setting that points the sync workers at a server. */
        var holidaysApiUrl1 = "https://holidays-primary.example/www/api/"
        /**
         * Each API has a primary and a secondary base URL. As vars, a change applies to every
         * later read.
         */
        var holidaysApiUrl2 = "https://holidays-secondary.example/api/"
        var adPrefsApiUrl1 = "https://app.primary-api.example/www/api/"
        var adPrefsApiUrl2 = "https://app.secondary-api.example/api/"
    }
}
