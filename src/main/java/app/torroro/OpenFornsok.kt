/*
 * Wraps a single FornsokItem as an immutable, value-compared data class.
 */
package app.torroro

import app.torroro.net.FornsokItem

data class OpenFornsok(val item: FornsokItem)
