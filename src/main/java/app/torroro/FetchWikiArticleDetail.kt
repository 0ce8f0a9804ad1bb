/*
 * Loads a Wikipedia article's detail for a page id via Wikipedia.getExtract.
 */
package app.torroro

import app.torroro.net.Wikipedia
import app.torroro.net.WikipediaDetail

suspend fun fetchWikiArticleDetail(pageId: Long): WikipediaDetail = Wikipedia.getExtract(pageId)
