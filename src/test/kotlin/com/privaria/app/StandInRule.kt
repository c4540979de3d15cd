package com.privaria.app

import StandIn
import com.sun.net.httpserver.HttpServer
import org.junit.rules.ExternalResource

/** Starts the stand-in server (stubs/StandIn.java) on a free port for a test class and points the app's
 *  `privaria.standin` setting at it. */
class StandInRule : ExternalResource() {
    private lateinit var server: HttpServer
    override fun before() {
        server = StandIn.start(0)
        System.setProperty("privaria.standin", "http://127.0.0.1:${server.address.port}")
    }
    override fun after() { System.clearProperty("privaria.standin"); server.stop(0) }
}
