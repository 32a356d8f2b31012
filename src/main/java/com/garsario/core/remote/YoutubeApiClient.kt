package com.garsario.core.remote

/**
 * Client of the YouTube analysis API that [com.garsario.data.repo.YoutubeRepository] calls. Its calls come
 * with the jobs that use them.
 */
class YoutubeApiClient
