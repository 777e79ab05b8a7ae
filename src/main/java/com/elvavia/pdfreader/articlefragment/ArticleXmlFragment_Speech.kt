package com.elvavia.pdfreader.articlefragment

import android.speech.tts.TextToSpeech

/**
 * The accessibility sheet's speech toggle (article mode): reads the current article aloud, its title then the
 * text of its Entities/Entity<id>.xml without markup; turning it off stops the reading.
 */
private var speech: TextToSpeech? = null

fun ArticleXmlFragment.readAloud(active: Boolean) {
    // Any reading in progress is stopped and its engine released first, so turning it on twice
    // never leaves two engines speaking.
    speech?.stop()
    speech?.shutdown()
    speech = null
    if (!active) return
    val entity = currentEntity ?: return
    val context = context?.applicationContext ?: return
    val text = articleText(entity)
    // lateinit lets the init callback reach its own engine. Speaking waits for SUCCESS, and any
    // other status reads nothing.
    lateinit var tts: TextToSpeech
    tts = TextToSpeech(context) { status ->
        if (status == TextToSpeech.SUCCESS) tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "article-${entity.id}")
    }
    speech = tts
}

internal fun ArticleXmlFragment.articleText(entity: Entity): String {
    val xml = dlyXmlDataProvider?.getSubFile("Entities/Entity${entity.id}.xml") ?: ByteArray(0)
    // Tags become spaces before whitespace is collapsed, so words on either side of a tag stay
    // apart.
    val body = String(xml).replace(Regex("<[^>]*>"), " ").replace(Regex("\\s+"), " ").trim()
    // With an empty body only the title is read; with no title only the body.
    return listOfNotNull(entity.title, body.ifEmpty { null }).joinToString(". ")
}
