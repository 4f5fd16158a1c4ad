package org.elsaLin;

/**
 * Holds the one phrase that the readers fill: each getNextPhrase resets it, then leaves the phrase
 * it read here, or leaves it empty.
 */
public class SourcePhraseSingleton {

    private static SourcePhraseSingleton _instance = null;

    private Phrase phrase = new Phrase();

    public static SourcePhraseSingleton instance() {
        if(_instance == null) {
            _instance = new SourcePhraseSingleton();
        }
        return _instance;
    }

    public Phrase phrase() {
        return phrase;
    }

    /**
     * Empties the phrase.
     */
    public void reset() {
        phrase.makeEmpty();
    }
}
