/*
 * Fetches the pack array from the API, returning null when none arrives.
 */
package app.elnelio

import org.json.JSONArray

internal suspend fun fetchImdbPackArray(): JSONArray? = Api.fetchImdbPackArray()
