/*
 * Groups the sectors that share one two-byte application id and supplies display text for it. The
 * constructor looks up the description and group names once and records the initial sectors.
 * addSector appends sectors without sorting, and getSectors and getSectorsText sort the list and
 * rebuild the text on demand through the sorted flag. containsIndex reports whether any recorded
 * sector equals the index given at construction.
 */
package at.valtedor.android.appid;

import at.valtedor.common.HexCodec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

/**
 * Sectors that share one two-byte directory entry. Description is looked up in APP_NAMES by the
 * full uppercase hex, group by its first two hex characters, e.g. "0301" and "03".
 */
public final class DirectoryEntry {
    /**
     * One read-only view shared by all entries. Unknown keys give null, which the constructor
     * turns into empty strings.
     */
    public static final Map APP_NAMES = Collections.unmodifiableMap(new AppIdNames());
    private String description;
    private int index;
    private String group;
    private String hex;
    /**
     * Keeps its initial contents unless the id has exactly two bytes; hex is still built from the
     * id as given.
     */
    private byte[] rawId = new byte[2];
    private ArrayList sectors;
    private String sectorsText;
    private boolean containsIndex = false;
    private boolean sorted = false;

    /**
     * A null sectorNumbers leaves the list and text empty and sorted false, so the first getter
     * sorts an empty list.
     */
    public DirectoryEntry(byte[] id, int index, int[] sectorNumbers) {
        if (id.length == 2) {
            System.arraycopy(id, 0, this.rawId, 0, 2);
        }
        this.hex = HexCodec.toHex(id).toUpperCase();
        this.description = (String) APP_NAMES.get(this.hex);
        if (this.description == null) {
            this.description = "";
        }
        // Requires a non-empty id, otherwise substring throws.
        this.group = (String) APP_NAMES.get(this.hex.substring(0, 2));
        if (this.group == null) {
            this.group = "";
        }
        this.containsIndex = false;
        this.index = index;
        this.sectors = new ArrayList();
        this.sorted = false;
        StringBuilder sb = new StringBuilder();
        if (sectorNumbers != null) {
            for (int i = 0; i < sectorNumbers.length; i++) {
                this.sectors.add(sectorNumbers[i]);
                if (i != 0) {
                    sb.append(", ");
                }
                sb.append(sectorNumbers[i]);
                // Each initial sector is compared with the index parameter, and a match sets
                // containsIndex.
                if (sectorNumbers[i] == index) {
                    this.containsIndex = true;
                }
            }
            Collections.sort(this.sectors);
            this.sorted = true;
        }
        this.sectorsText = sb.toString();
    }

    /**
     * Sorts in place and rebuilds the text. Getters call it lazily so addSector never has to sort.
     */
    private void rebuildText() {
        Collections.sort(this.sectors);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < this.sectors.size(); i++) {
            Integer num = (Integer) this.sectors.get(i);
            if (i != 0) {
                sb.append(", ");
            }
            sb.append(num.intValue());
        }
        this.sectorsText = sb.toString();
        this.sorted = true;
    }

    /**
     * Duplicates are kept, so a sector added twice is listed twice. containsIndex is only ever set
     * here, never cleared.
     */
    public final void addSector(int sector) {
        this.sorted = false;
        // The value is boxed into an Integer; rebuildText and getSectors unbox it.
        this.sectors.add(sector);
        if (sector == this.index) {
            this.containsIndex = true;
        }
    }

    /**
     * Returns a new array, so callers cannot reorder the internal list.
     */
    public final int[] getSectors() {
        // Example: adding 7 and then 3 gives [3, 7] and the text "3, 7" after the first getter
        // call. Later calls skip the sort until addSector clears sorted again.
        if (!this.sorted) {
            rebuildText();
        }
        int[] result = new int[this.sectors.size()];
        for (int i = 0; i < this.sectors.size(); i++) {
            result[i] = ((Integer) this.sectors.get(i)).intValue();
        }
        return result;
    }

    public final String getSectorsText() {
        if (!this.sorted) {
            rebuildText();
        }
        return this.sectorsText;
    }

    public final boolean containsIndex() {
        return this.containsIndex;
    }

    public final String getHex() {
        return this.hex;
    }

    public final String getDescription() {
        return this.description;
    }

    public final String getGroup() {
        return this.group;
    }
}
