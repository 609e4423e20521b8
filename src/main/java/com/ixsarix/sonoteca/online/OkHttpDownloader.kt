/*
 * Runs NewPipe's HTTP requests on the app's OkHttp client. Each request is rebuilt with the same
 * URL, method, optional body and headers and executed synchronously. The reply is copied into a
 * NewPipe Response, with the whole body read as a string.
 */
package com.ixsarix.sonoteca.online

import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import org.schabi.newpipe.extractor.downloader.Downloader
import org.schabi.newpipe.extractor.downloader.Request
import org.schabi.newpipe.extractor.downloader.Response

/** El [Downloader] de NewPipe sobre el cliente OkHttp de la app. */
class OkHttpDownloader(private val http: OkHttpClient) : Downloader() {
    override fun execute(request: Request): Response {
        val builder = okhttp3.Request.Builder().url(request.url)
            .method(request.httpMethod, request.dataToSend?.toRequestBody())
        // addHeader keeps every value of a repeated header instead of replacing the earlier ones.
        request.headers.forEach { (name, values) -> values.forEach { builder.addHeader(name, it) } }
        // use closes the response after the body is read. A missing body becomes an empty string,
        // and the URL reported back is the one from the response's own request.
        http.newCall(builder.build()).execute().use { res ->
            return Response(res.code, res.message, res.headers.toMultimap(), res.body?.string().orEmpty(), res.request.url.toString())
        }
    }
}
