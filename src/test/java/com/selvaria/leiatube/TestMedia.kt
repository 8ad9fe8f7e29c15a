package com.selvaria.leiatube

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.RandomAccessFile
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.concurrent.Executors

/** Short clips made with ffmpeg, served from 127.0.0.1 with byte ranges. */
object TestMedia {
    private val dir: File = Files.createTempDirectory("clips").toFile()

    /** Every path (with its query) the server was asked for, in order. */
    val requests: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
    private val server: HttpServer by lazy {
        HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                requests.add(exchange.requestURI.toString())
                val file = File(dir, exchange.requestURI.path.removePrefix("/"))
                if (!file.isFile) {
                    exchange.sendResponseHeaders(404, -1)
                    exchange.close()
                    return@createContext
                }
                val length = file.length()
                val range = Regex("bytes=(\\d+)-(\\d*)").find(exchange.requestHeaders.getFirst("Range") ?: "")
                val start = range?.groupValues?.get(1)?.toLong() ?: 0L
                val end = range?.groupValues?.get(2)?.toLongOrNull() ?: (length - 1)
                exchange.responseHeaders.add("Content-Type", if (file.extension == "html") "text/html" else "video/mp4")
                exchange.responseHeaders.add("Accept-Ranges", "bytes")
                if (range != null) exchange.responseHeaders.add("Content-Range", "bytes $start-$end/$length")
                val count = end - start + 1
                exchange.sendResponseHeaders(if (range != null) 206 else 200,
                    if (exchange.requestMethod == "HEAD") -1 else count)
                if (exchange.requestMethod != "HEAD") {
                    RandomAccessFile(file, "r").use { raf ->
                        raf.seek(start)
                        val buffer = ByteArray(65536)
                        var left = count
                        exchange.responseBody.use { out ->
                            while (left > 0) {
                                val n = raf.read(buffer, 0, minOf(buffer.size.toLong(), left).toInt())
                                if (n < 0) break
                                out.write(buffer, 0, n)
                                left -= n
                            }
                        }
                    }
                }
                exchange.close()
            }
            executor = Executors.newCachedThreadPool() // a client may open a range while another response is unread
            start()
        }
    }

    /** A 4 s 2D clip. */
    fun mono(): String = clip("mono.mp4", "testsrc2=size=320x180:rate=10")

    /** A 4 s half side-by-side clip, 640x360: the same picture twice, the right view shifted 4 px. */
    fun sideBySide(): String = clip(
        "sbs.mp4", "testsrc2=size=320x360:rate=10,split[l][r];[r]crop=316:360:4:0,pad=320:360[rs];[l][rs]hstack"
    )

    /** A 4 s top-bottom clip, 320x360: the same picture twice, one above the other. */
    fun topBottom(): String = clip("tb.mp4", "testsrc2=size=320x180:rate=10,split[t][b];[t][b]vstack")

    /** A 4 s 2D clip whose halves look alike neither side by side nor one above the other. */
    fun pattern(): String = clip("pattern.mp4", "life=size=320x180:rate=10:seed=5")

    /** A file served as video/mp4 that holds no video. */
    fun broken(): String {
        File(dir, "broken.mp4").writeText("not a video\n".repeat(4096))
        return url("broken.mp4")
    }

    /**
     * A page whose JSON-LD gives a 4 min video at 1 frame/s: 90 s of a 1280x360 2D picture, then a full side-by-side
     * one (two 640x360 views), so its key frames at 1, 2 and 3 min vote 2D, 3D, 3D.
     */
    fun monoThenFullSbsPage(): String {
        val clip = clip("mixed.mp4", "testsrc2=size=1280x360:rate=1:duration=90[a];" +
            "testsrc2=size=640x360:rate=1:duration=150,split[l][r];[r]crop=636:360:4:0,pad=640:360[rs];" +
            "[l][rs]hstack[b];[a][b]concat", seconds = 240)
        File(dir, "mixed.html").writeText("<html><head><title>mixed</title><script type=\"application/ld+json\">" +
            "{\"@context\":\"https://schema.org\",\"@type\":\"VideoObject\",\"name\":\"mixed\"," +
            "\"contentUrl\":\"$clip\",\"duration\":\"PT4M\"}</script></head><body></body></html>")
        return url("mixed.html")
    }

    /**
     * A live HLS stream: three 2 s segments and no end tag (ffmpeg starts a live list three segments from its end,
     * so the key frame at 00:00:00 is in it).
     */
    fun live(): String = clip("live.m3u8", "testsrc2=size=320x180:rate=10", seconds = 6,
        "-f", "hls", "-hls_time", "2", "-hls_list_size", "0", "-hls_flags", "omit_endlist")

    fun url(name: String) = "http://127.0.0.1:${server.address.port}/$name"

    private fun clip(name: String, graph: String, seconds: Int = 4, vararg output: String): String {
        val file = File(dir, name)
        if (!file.exists()) {
            val process = ProcessBuilder(
                listOf("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", graph, "-t", "$seconds",
                    "-pix_fmt", "yuv420p", "-g", "10") + output + file.path
            ).redirectErrorStream(true).start()
            val log = process.inputStream.bufferedReader().readText()
            check(process.waitFor() == 0) { log }
        }
        return url(name)
    }
}
