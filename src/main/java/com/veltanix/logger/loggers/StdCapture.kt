/*
 * Tees System.out and System.err so every byte still reaches the real stream and is also kept, in
 * write order, in one shared ring buffer guarded by a single lock. install wraps both streams once
 * and uninstall restores the saved ones. getCaptured decodes what is left, oldest first, with the
 * charset System.out had at install.
 */
package com.veltanix.logger.loggers

import java.io.OutputStream
import java.io.PrintStream
import java.nio.charset.Charset

/**
 * Process-wide capture of [System.out] and [System.err].
 *
 * Captured output is teed: still printed to the real streams
 * and also stored in a bounded ring buffer. [install] swaps [System.out] /
 * [System.err]; [getCaptured] returns the stored text.
 */
object StdCapture {

    private const val DEFAULT_CAPACITY_BYTES = 256 * 1024

    private val lock = Any()
    private var buffer: ByteArray = ByteArray(DEFAULT_CAPACITY_BYTES)
    private var oldest: Int = 0
    private var stored: Int = 0
    private var charset: Charset = Charsets.UTF_8
    private var originalOut: PrintStream? = null
    private var originalErr: PrintStream? = null

    val isInstalled: Boolean
        get() = synchronized(lock) { originalOut != null }

    fun install() {
        synchronized(lock) {
            // A second call returns here, so the tee streams are never wrapped in another tee.
            if (originalOut != null) return
            val out = System.out
            val err = System.err
            originalOut = out
            originalErr = err
            charset = out.charset()
            System.setOut(PrintStream(TeeOutputStream(out), true, out.charset()))
            System.setErr(PrintStream(TeeOutputStream(err), true, err.charset()))
        }
    }

    fun uninstall() {
        synchronized(lock) {
            originalOut?.let(System::setOut)
            originalErr?.let(System::setErr)
            originalOut = null
            originalErr = null
        }
    }

    /** Returns the captured stdout+stderr text, oldest-first, within capacity. */
    fun getCaptured(): String = synchronized(lock) {
        val bytes = ByteArray(stored)
        for (i in 0 until stored) {
            // Reads forward from oldest with wrap-around; with capacity 4, oldest 2 and stored 4,
            // the indices are 2, 3, 0, 1.
            bytes[i] = buffer[(oldest + i) % buffer.size]
        }
        String(bytes, charset)
    }

    fun clear() {
        synchronized(lock) {
            oldest = 0
            stored = 0
        }
    }

    private fun append(bytes: ByteArray, offset: Int, length: Int) {
        synchronized(lock) {
            // Only the last buffer.size bytes of one write can survive, so the earlier ones are
            // skipped; 300000 bytes into the 262144-byte buffer start at i = 37856.
            for (i in maxOf(0, length - buffer.size) until length) {
                store(bytes[offset + i])
            }
        }
    }

    private fun append(b: Byte) {
        synchronized(lock) { store(b) }
    }

    private fun store(b: Byte) {
        val length = buffer.size
        buffer[(oldest + stored) % length] = b
        // Once the buffer is full, the slot just written was the oldest byte, so oldest moves
        // forward by one instead of stored growing.
        if (stored < length) {
            stored++
        } else {
            oldest = (oldest + 1) % length
        }
    }

    private class TeeOutputStream(private val original: PrintStream) : OutputStream() {
        override fun write(b: Int) {
            original.write(b)
            append(b.toByte())
        }

        override fun write(b: ByteArray, off: Int, len: Int) {
            original.write(b, off, len)
            append(b, off, len)
        }

        override fun flush() {
            original.flush()
        }
    }
}
