package com.valneria.sdk.core.network

import com.valneria.sdk.core.consent.ConsentPayload
import com.valneria.sdk.utils.Constants
import com.google.gson.Gson
import com.google.gson.GsonBuilder

/**
 * All three clients are built on first access to this object.
 */
object ValneriaNetworkClient {

    /**
     * Only api gets this Gson with the ConsentPayload serializer. dlApi and shortLinkApi are built
     * without it.
     */
    val gson: Gson = GsonBuilder()
        .registerTypeAdapter(ConsentPayload::class.java, ConsentPayloadSerializer())
        .create()

    /**
     * The system property `valneria.baseUrl` (for example "http://127.0.0.1:8080/") points all
     * three clients at another server, such as a local stand-in; unset, the URLs below stay.
     */
    private val baseUrl: String? = System.getProperty("valneria.baseUrl")?.takeIf { it.isNotBlank() }

    // singleton: инициализируется один раз, потокобезопасно, интерфейс закрыт от мутации.
    val api: ValneRiaApi =
        RetrofitFactory.create(baseUrl ?: "https://api.sdk-backend.example/", gson).create(ValneRiaApi::class.java)

    val dlApi: DlValneRiaApi =
        RetrofitFactory.create(baseUrl ?: "https://dl.sdk-backend.example/", callTimeoutMs = Constants.DL_CALL_TIMEOUT_MS).create(DlValneRiaApi::class.java)

    // Separate host for resolving short links, with a 3s call timeout.
    val shortLinkApi: ShortLinkApi =
        RetrofitFactory.create(baseUrl ?: "https://links.sdk-backend.example/", callTimeoutMs = Constants.SHORT_LINK_RESOLVE_TIMEOUT_MS)
            .create(ShortLinkApi::class.java)
}
