/*
 * Saves the draft as a new note at the selected point with trimmed title and body and the default
 * radius, passing the request id through and returning createNoteDoc's result.
 */
package app.torroro

import app.torroro.net.createNoteDoc
import app.torroro.util.Config

internal suspend fun saveNoteDoc(
    selLat: Double,
    selLon: Double,
    draft: DocumentDraft,
    imgId: Long?,
    created: Long,
    requestId: String
): Boolean =
    createNoteDoc(
        lat = selLat,
        lon = selLon,
        title = draft.title.trim(),
        body = draft.body.trim(),
        imageId = imgId,
        radiusM = Config.DEFAULT_KLOTTER_RADIUS_M,
        createdAt = created,
        clientRequestId = requestId
    )
