package com.welvilor.adbwifj.util

/**
 * Runs commands as root.
 */
object Shell {

    /**
     * Runs the command through `su -c` and waits for it to end.
     */
    fun run(command: String) {
        val process = ProcessBuilder("su", "-c", command).redirectErrorStream(true).start()
        // Reads the output to the end first, so a full pipe cannot keep waitFor from returning.
        process.inputStream.readBytes()
        process.waitFor()
    }
}
