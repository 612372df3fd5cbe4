/*
 * Runs the download for an offline entry by passing its meta to DownloadCenter.runDownload.
 */
package com.drametor.app.data.download

internal suspend fun runPumpJob(e: OfflineEntry) = DownloadCenter.runDownload(e.meta)
