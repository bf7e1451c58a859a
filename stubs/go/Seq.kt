// A stand-in for go.Seq, the runtime of the Xray core library (libv2ray), which can't be had here.
// It only holds the context that the app hands it.
package go

object Seq {
    @Volatile private var context: Any? = null

    fun setContext(context: Any?) {
        this.context = context
    }
}
