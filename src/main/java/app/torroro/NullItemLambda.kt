/*
 * Provides a single shared function object that ignores its argument and always returns null.
 */
package app.torroro

private object NullItemLambda : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
