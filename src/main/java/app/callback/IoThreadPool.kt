/*
 * Holds a list of handler threads with an index, either supplied by the caller or built by the
 * no-argument constructor, which starts the index at 0.
 */
package app.callback

import android.os.HandlerThread

class IoThreadPool {
    @JvmField
    var index: Int
    @JvmField
    val threads: java.util.ArrayList<Any?>

    constructor(index: Int, threads: java.util.ArrayList<Any?>) {
        this.index = index
        this.threads = threads
    }

    // Starts three handler threads used for background I/O.
    constructor() {
        this.threads = java.util.ArrayList()
        for (i in 0..2) {
            // Thread names end in the loop counter 0, 1 or 2.
            val handlerThread = HandlerThread("com.five-corp.io-$i")
            handlerThread.start()
            this.threads.add(handlerThread)
        }
        this.index = 0
    }
}
