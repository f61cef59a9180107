package at.valtedor.android.felica;

import at.valtedor.common.HexCodec;

/**
 * Contains Felica card identification information. Determines the system name for known systems
 */
public final class CardIdentity {

    public final byte[] idm;
    public final int systemCode;
    public final byte[] pmm;
    public final String systemName;

    public CardIdentity(byte[] idm, int systemCode, byte[] pmm) {
        this.idm = idm;
        this.systemCode = systemCode;
        this.pmm = pmm;
        this.systemName = (String) TagInfo.systemNames.get( HexCodec.toHex(idm).toUpperCase() );
    }

}
