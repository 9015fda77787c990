package es.fenralio.schoolmates.main;

import android.util.SparseIntArray;

import java.util.List;

/**
 * Mention offsets travel as character (code point) positions, with an inclusive end; Java strings
 * index UTF-16 units. These map one onto the other.
 */
public class CharacterOffsets {

    public static int countCharacters(String text) {
        return text.codePointCount(0, text.length());
    }

    /**
     * Returns {starts, ends}: each given start maps to the UTF-16 index of that character, each given
     * (inclusive) end to the UTF-16 index just past that character. Positions past the text have no
     * mapping.
     */
    public static SparseIntArray[] mapCharacterOffsets(String text, List<Integer> starts, List<Integer> ends) {
        SparseIntArray startIndexes = new SparseIntArray();
        SparseIntArray endIndexes = new SparseIntArray();
        int character = 0;
        for (int index = 0; index < text.length(); character++) {
            int next = text.offsetByCodePoints(index, 1);
            if (starts.contains(character)) {
                startIndexes.put(character, index);
            }
            if (ends.contains(character)) {
                endIndexes.put(character, next);
            }
            index = next;
        }
        return new SparseIntArray[]{startIndexes, endIndexes};
    }
}
