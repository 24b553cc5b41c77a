package com.valneria.sdk.core.network

import com.valneria.sdk.core.consent.ConsentPayload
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

    // singleton: инициализируется один раз, потокобезопасно, интерфейс закрыт от мутации.
    val api: ValneRiaApi =
        RetrofitFactory.create("https://api.sdk-backend.example/", gson).create(ValneRiaApi::class.java)

    val dlApi: DlValneRiaApi =
        RetrofitFactory.create("https://dl.sdk-backend.example/", readTimeoutMs = 10_000L).create(DlValneRiaApi::class.java)

    // Separate host for resolving short links, with a 3s read timeout.
    val shortLinkApi: ShortLinkApi =
        RetrofitFactory.create("https://links.sdk-backend.example/", readTimeoutMs = 3_000L)
            .create(ShortLinkApi::class.java)
}
