/*
 * Fetches the app version through the repository and returns its Result unchanged.
 */
package com.drametor.app

import com.drametor.app.data.api.MovieRepository
import com.drametor.app.data.model.AppVersionResponse

internal suspend fun fetchAppVersion(repo: MovieRepository): Result<AppVersionResponse> = repo.getAppVersion()
