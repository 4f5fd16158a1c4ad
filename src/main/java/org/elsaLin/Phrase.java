package org.elsaLin;

/**
 * A key, its source text and its translation, with their database ids. A phrase without a key is
 * empty: the readers leave the phrase empty when no phrase is left.
 */
public class Phrase {

    private String key = null;
    private String text = null;
    private String translation = null;
    private int keyId = 0;
    private int textId = 0;
    private int translatedTextId = 0;
    private int translationQuality = 0;
    private boolean translationNeeded = false;

    public void setKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void setTranslation(String translation) {
        this.translation = translation;
    }

    public String getTranslatedText() {
        return translation;
    }

    public void setKeyId(int keyId) {
        this.keyId = keyId;
    }

    public int getKeyId() {
        return keyId;
    }

    public void setTextId(int textId) {
        this.textId = textId;
    }

    public int getTextId() {
        return textId;
    }

    public void setTranslatedTextId(int translatedTextId) {
        this.translatedTextId = translatedTextId;
    }

    public int getTranslatedTextId() {
        return translatedTextId;
    }

    /**
     * @param qualityId one of the quality ids of elsaLin, a row of Code_Quality
     * @param qualityName the name of that quality, which is not kept
     */
    public void setTranslationQuality(int qualityId, String qualityName) {
        translationQuality = qualityId;
    }

    public int getTranslationQuality() {
        return translationQuality;
    }

    public void setTranslationIsNeeded() {
        translationNeeded = true;
    }

    public boolean isTranslationNeeded() {
        return translationNeeded;
    }

    /**
     * Clears the key, the texts, their ids and the quality.
     */
    public void makeEmpty() {
        key = null;
        text = null;
        translation = null;
        keyId = 0;
        textId = 0;
        translatedTextId = 0;
        translationQuality = 0;
        translationNeeded = false;
    }

    public boolean isEmpty() {
        return key == null;
    }
}
