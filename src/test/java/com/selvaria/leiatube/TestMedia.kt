package com.selvaria.leiatube

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.RandomAccessFile
import java.net.InetSocketAddress
import java.nio.file.Files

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
                exchange.responseHeaders.add("Content-Type", "video/mp4")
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
            start()
        }
    }

    /** A 4 s 2D clip. */
    fun mono(): String = clip("mono.mp4", "testsrc2=size=320x180:rate=10")

    /** A 4 s half side-by-side clip, 640x360: the same picture twice, the right view shifted 4 px. */
    fun sideBySide(): String = clip(
        "sbs.mp4", "testsrc2=size=320x360:rate=10,split[l][r];[r]crop=316:360:4:0,pad=320:360[rs];[l][rs]hstack"
    )

    /** A file served as video/mp4 that holds no video. */
    fun broken(): String {
        File(dir, "broken.mp4").writeText("not a video\n".repeat(4096))
        return "http://127.0.0.1:${server.address.port}/broken.mp4"
    }

    private fun clip(name: String, graph: String): String {
        val file = File(dir, name)
        if (!file.exists()) {
            val process = ProcessBuilder(
                "ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", graph, "-t", "4",
                "-pix_fmt", "yuv420p", "-g", "10", file.path
            ).redirectErrorStream(true).start()
            val log = process.inputStream.bufferedReader().readText()
            check(process.waitFor() == 0) { log }
        }
        return "http://127.0.0.1:${server.address.port}/$name"
    }
}
