/*
 * Base class for tests that talk to an engine's "flutter_video_player" channel. Subclasses supply
 * the engine; listen records in events the calls the app makes toward Dart, and call sends a call
 * and waits for its reply. run and await advance the main looper and give real time to other
 * threads, since replies and events can come from them.
 */
package com.news.dallalor

import android.os.Looper
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Tests that drive the "flutter_video_player" channel as Dart does, through an engine. */
abstract class DartChannelTest {
    /** What the app invoked on the Dart side, as "method {args}". */
    protected val events = mutableListOf<String>()
    protected abstract val engine: FlutterEngine

    protected fun listen(to: FlutterEngine) = to.dartExecutor.setDartListener { _, call, _ -> events += "${call.method} ${call.arguments}" }

    /** Sends a call as Dart does and runs the looper until it is answered: the value, "error CODE" or "notImplemented". */
    protected fun call(method: String, args: Any? = null, on: FlutterEngine = engine): Any? {
        // The test object itself marks "no reply yet". It can never be a reply, so a null result
        // still counts as answered.
        var reply: Any? = this
        on.dartExecutor.fromDart("flutter_video_player", MethodCall(method, args), object : MethodChannel.Result {
            override fun success(result: Any?) { reply = result }
            override fun error(code: String, message: String?, details: Any?) { reply = "error $code" }
            override fun notImplemented() { reply = "notImplemented" }
        })
        // Up to 3 s of looper time, then run's real-time fallback; if no reply comes, the test
        // object itself is returned.
        run(3000) { reply !== this }
        return reply
    }

    /**
     * Runs the main looper up to [ms] until [done], letting other threads (the server) work alongside;
     * with [done] not yet true once [ms] is used up, keeps idling it without moving the clock for up to 10 s of real time.
     */
    protected fun run(ms: Long, done: (() -> Boolean)? = null) {
        var left = ms
        // Each round moves the clock 20 ms and sleeps 2 ms of real time, so 3000 ms takes 150
        // rounds unless done turns true sooner; with no done the whole span is used.
        while (done?.invoke() != true && left > 0) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(2)
            left -= 20
        }
        val until = System.currentTimeMillis() + 10_000
        while (done != null && !done() && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    protected fun await(event: String) {
        // Looks for an event that starts with the given text within 20 s of looper time, then
        // fails with the list of all events.
        run(20_000) { events.any { it.startsWith(event) } }
        assertTrue("$event in $events", events.any { it.startsWith(event) })
    }

    /** The ExoPlayer that plays for [id], the raw player of a QuickPlay player included. */
    protected fun exo(id: String) = NativeVideoPlayerState.getPlayerState(id)!!.player!!
}
