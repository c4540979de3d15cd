package com.privaria.app

import java.net.URL

/**
 * Outside requests: with the system property `privaria.standin` set to the stand-in server's base
 * (stubs/StandIn.java, e.g. http://127.0.0.1:8377), https://HOST/PATH?Q is fetched from BASE/HOST/PATH?Q;
 * unset, from HOST itself. Allow-lists and checks look at the original address.
 */
object Net {
    fun url(u: String): URL {
        val base = System.getProperty("privaria.standin")?.trimEnd('/')
        return URL(if (base.isNullOrEmpty() || !u.startsWith("https://")) u else base + "/" + u.removePrefix("https://"))
    }
}
