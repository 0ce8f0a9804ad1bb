package app.torroro

import app.torroro.net.createNoteDoc

/**
 * Title and body are stored trimmed, always with a 20 m radius.
 */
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
        radiusM = 20,
        createdAt = created,
        clientRequestId = requestId
    )
