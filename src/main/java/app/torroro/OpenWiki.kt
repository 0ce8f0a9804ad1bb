package app.torroro

/**
 * The Wikipedia article to show in the article dialog.
 */
data class OpenWiki(val pageId: Long, val title: String)
