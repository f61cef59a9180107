package at.valtedor.android.felica;

import at.valtedor.common.HexCodec;

/**
 * Contains Felica card identification information. Determines the system name for known systems
 */
public final class CardIdentity {

    public final byte[] systemCode;
    public final int systemNumber;
    public final byte[] idm;
    public final String systemName;

    public CardIdentity(byte[] systemCode, int systemNumber, byte[] idm) {
        this.systemCode = systemCode;
        this.systemNumber = systemNumber;
        this.idm = idm;
        this.systemName = (String) TagInfo.systemNames.get( HexCodec.toHex(systemCode).toUpperCase() );
    }

}
