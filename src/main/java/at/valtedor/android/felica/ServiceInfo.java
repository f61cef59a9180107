/*
 * Holds one service node and, after load, the blocks read from it through a FelicaReader in normal
 * access mode. load must run before hasBlocks, getBlockCount or getBlock report anything other
 * than their initial values.
 */
package at.valtedor.android.felica;

import at.valtedor.android.apps.nfctaginfo.NFCTagInfoApplication;
import at.valtedor.android.apps.nfctaginfo.R;

import java.util.ArrayList;

/**
 * Represents a file node (service) on a Felica tag
 */
public class ServiceInfo extends AccessNode {

    protected ArrayList blocks = new ArrayList();
    protected int blockCount = 0;
    private boolean found = false;

    protected ServiceInfo(int serviceCode) {
        super(serviceCode);
    }

    @Override
    public void load(FelicaReader reader) {
        super.load(reader);
        found = false;
        blocks.clear();
        blockCount = 0;
        if (ids != null) {
            for (int id : (ArrayList<Integer>) ids) {
                // Only ids with the low bit set are read. The first one that returns at least one
                // block ends the search, so blocks holds data for a single code.
                if ((id & 1) == 1) {
                    found = true;
                    int actualCode = code | id;
                    int actualBlockIndex = 0;
                    byte[] buffer;
                    // Reads blocks 0, 1, 2 and so on until a read returns null, so a service with
                    // 3 readable blocks costs 4 commands.
                    do {
                        buffer = reader.readBlocks(actualCode, AccessMode.eNormal, actualBlockIndex);
                        if (buffer != null) {
                            blocks.add(buffer);
                            ++actualBlockIndex;
                        }
                    } while ( (buffer != null) && (actualBlockIndex <= 0xffff) );
                    if (actualBlockIndex > 0) {
                        blockCount = blocks.size();
                        break;
                    }
                }
            }
        }
    }

    public String getServiceName() {
        return NFCTagInfoApplication.getStringById(R.string.Service);
    }

    public final boolean hasBlocks() {
        return found;
    }

    public final int getBlockCount() {
        return blockCount;
    }

    public final byte[] getBlock(int index) {
        if ( (index >= 0) && (index < blockCount) ) return (byte[]) blocks.get(index);
        return null;
    }

}
