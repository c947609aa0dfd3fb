/*
 * Adds fast-scroll sections to the category list: 27 sections, '#' for labels starting with a
 * digit and A to Z for letters. getSections builds the section titles from the alphabet string.
 * getPositionForSection searches the items in order for the first label whose first character
 * matches the section.
 */
package com.caltatro.musictube.views;

import android.widget.SectionIndexer;

import com.caltatro.musictube.data.SearchCategory;

import app.codec.Logger;

import java.util.Vector;

public final class SectionIndexAdapter extends CategoryAdapter implements SectionIndexer {

    private String alphabet;

    public SectionIndexAdapter(Vector<SearchCategory> orgItems) {
        super(orgItems);

        // A section number is an index into this string: 0 is '#', 1 is 'A' and 26 is 'Z'.
        alphabet = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        items = orgItems;
        Logger.log("ADAPTER recevive " + items.size() + " entries");
    }

    // method to scroll to items when selected
    @Override
    public final int getPositionForSection(int section) {
        char sectionC;
        char itemC;

        // If no label starts with the section's letter, the search steps back to earlier sections.
        // With no 'C' labels and the first 'B' label at position 4, section 3 returns 4. Each
        // label must be non-empty because charAt(0) is read.
        for (int index = section; index >= 0; index--) {
            for (int j = 0; j < items.size(); j++) {
                itemC = items.elementAt(j).label.charAt(0);
                // Lowercase letters are shifted by 32 to their uppercase form, so 'c' (99) becomes
                // 'C' (67).
                if (itemC >= 'a' && itemC <= 'z') {
                    itemC = (char) (itemC - 32);
                }

                // Section '#' matches any label starting with a digit 0 to 9. When none does, the
                // loop ends and 0 is returned.
                if (index == 0) {
                    for (int k = 0; k <= 9; k++) {
                        if ((char) (k + '0') == itemC) {
                            return j;
                        }
                    }

                    continue;
                } else {
                    sectionC = alphabet.charAt(index);
                }

                // if first char matches the letter then scroll that many items down
                if (sectionC == itemC) {
                    return j;
                }
            }
        }

        return 0;
    }

    @Override
    public final int getSectionForPosition(int position) {
        return 0;
    }

    @Override
    public final Object[] getSections() {
        String[] sections = new String[alphabet.length()];
        for (int i = 0; i < alphabet.length(); i++) {
            sections[i] = String.valueOf(alphabet.charAt(i));
        }

        return sections;
    }
}
