/*
 * Posts a PrimeData payload with a pairing code and sender name as JSON to a receiver's /transfer
 * endpoint and reports the outcome as a Result. A single shared OkHttp client takes its connect,
 * read and whole-call timeouts from TransferProtocol. post runs the blocking call on the IO
 * dispatcher, and runCatching turns every thrown error, including the TransferException raised for
 * a non-200 status, into a failure instead of letting it escape.
 */
package tech.melnorel.prime.transfer

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import tech.melnorel.prime.data.model.PrimeData

object TransferClient {
    /**
     * encodeDefaults keeps fields that are still at their default values in the JSON body.
     */
    private val json = Json { encodeDefaults = true }
    private val client = OkHttpClient.Builder()
        .connectTimeout(TransferProtocol.HTTP_CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        .readTimeout(TransferProtocol.HTTP_READ_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        .callTimeout(TransferProtocol.HTTP_TRANSFER_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        .build()

    suspend fun post(
        host: String,
        port: Int,
        data: PrimeData,
        code: String,
        sender: String,
    ): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val body = json.encodeToString(
                TransferRequest(data = data, code = code, sender = sender),
            )
            val request = Request.Builder()
                .url("http://$host:$port/transfer")
                .post(body.toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()
            // use closes the response on every branch, including those that throw.
            client.newCall(request).execute().use { response ->
                when (response.code) {
                    200 -> Unit
                    403 -> throw TransferException("Неверный код")
                    400 -> throw TransferException("Телевизор отклонил подписку")
                    else -> throw TransferException("Ошибка передачи (${response.code})")
                }
            }
        }
    }

}
