package at.valtedor.android.nfc.tag;

import android.nfc.tech.IsoDep;
import android.nfc.tech.NfcA;

import at.valtedor.android.apps.nfctaginfo.NFCTagInfoApplication;
import at.valtedor.android.cardbrand.CardBrands;
import at.valtedor.android.isodep.IsoDepSession;
import at.valtedor.android.passport.MrzRecord;
import at.valtedor.android.passport.PassportData;
import at.valtedor.common.HexCodec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

/**
 * Class to determine and present information on NFC ISO 14443-4 smart card tags
 *
 */
public final class IsoTagInfo {

	private byte[] hiLayerResponse = null;
	private byte[] historicalBytes = null;

	private DesfireInfo specificInfo = null;

	private PassportData passportData = null;

	private CardBrands cardBrands = null;

	private ArrayList applications;
	
	private boolean commFailed = false;

	private String name = "ISO/IEC 14443-4 Smart Card";
	private String description = "";

	public IsoTagInfo(IsoDep iso, CardCredentials credentials) {
		/* parse HI Layer Response and Historical Bytes (if supplied by tag) */
		this.hiLayerResponse = iso.getHiLayerResponse();
		this.historicalBytes = iso.getHistoricalBytes();

		NfcA nfcA = NfcA.get(iso.getTag());
		if (nfcA != null) {
			/* try to get more specific information */
			byte atqa[] = nfcA.getAtqa();
			short sak = nfcA.getSak();

			if ((sak == (byte)0x20) && ((Arrays.equals(atqa,new byte[]{}) || (Arrays.equals(atqa,new byte[]{}))))) {
				/* Mifare DESFire tag - try to get more details on the card */
				this.specificInfo = new DesfireInfo(iso);
				this.commFailed = (this.specificInfo != null) ? this.specificInfo.hasCommFailed() : false;
				if (!this.specificInfo.isAccessible()) this.specificInfo = null;
			}
		}

		/* try to see if certain other tags are present */
		this.applications = new ArrayList();
		try { iso.setTimeout(5000); } catch (Exception e) { }
		try { iso.connect(); } catch (Exception e) { }
		try { iso.setTimeout(5000); } catch (Exception e) { }
		
		if (!this.commFailed) {
			/* try to read passport */
			this.passportData = PassportData.readPassport(iso, new MrzRecord(credentials.getPassportNumber(),credentials.getDateOfBirth(),credentials.getDateOfExpiry()));
			if (this.passportData != null) {
				NFCTagInfoApplication.onPassportRead();
				this.commFailed = this.passportData.isIoError();
			}
		}

		IsoDepSession isoDep = new IsoDepSession(iso); /* check for common EMV and other applications */
		if (isoDep.selectByName(IsoDepSession.AID_GP_ISD)) {
			/* try to select GlobalPlatform Card Manager (ISD) */
			this.applications.add(new ApplicationInfo(HexCodec.toHex(IsoDepSession.AID_GP_ISD).toUpperCase(),"GlobalPlatform Card Manager (ISD)"));
		}
		if (isoDep.selectByName(IsoDepSession.AID_GP_ISD_ALT)) {
			/* try to select GlobalPlatform Card Manager (ISD) - alternative AID */
			this.applications.add(new ApplicationInfo(HexCodec.toHex(IsoDepSession.AID_GP_ISD_ALT).toUpperCase(),"GlobalPlatform Card Manager (ISD)"));
		}
		if (isoDep.selectByName(IsoDepSession.AID_GP_SSD)) {
			/* try to select GlobalPlatform Card Manager (SSD) */
			this.applications.add(new ApplicationInfo(HexCodec.toHex(IsoDepSession.AID_GP_SSD).toUpperCase(),"GlobalPlatform Card Manager (SSD)"));
		}
		if (isoDep.selectByName(IsoDepSession.AID_MPCOS)) {
			/* try to select MPCOS Data Storage */
			this.applications.add(new ApplicationInfo(HexCodec.toHex(IsoDepSession.AID_MPCOS).toUpperCase(),"MPCOS Data Storage"));
		}
		if (isoDep.selectByName(IsoDepSession.AID_EGK_HPC)) {
			/* try to select German Health Professional Card */
			this.applications.add(new ApplicationInfo(HexCodec.toHex(IsoDepSession.AID_EGK_HPC).toUpperCase(),"German Health Professional Card (eGK)"));
		}
		if (isoDep.selectByName(IsoDepSession.AID_EGK_HCA)) {
			/* try to select German Health Care Application */
			this.applications.add(new ApplicationInfo(HexCodec.toHex(IsoDepSession.AID_EGK_HCA).toUpperCase(),"German Health Care Application (eGK/HCA)"));
		}
		if (isoDep.selectByName(IsoDepSession.AID_VDV_KA)) {
			/* try to select German VDV-KA Nutzermedium */
			this.applications.add(new ApplicationInfo(HexCodec.toHex(IsoDepSession.AID_VDV_KA).toUpperCase(),"German VDV-KA Nutzermedium"));
		}
		if (isoDep.selectByName(IsoDepSession.AID_GERMAN_EID)) {
			/* try to select German eID */
			this.applications.add(new ApplicationInfo(HexCodec.toHex(IsoDepSession.AID_GERMAN_EID).toUpperCase(),"German eID"));
		}		
		if (isoDep.selectByName(IsoDepSession.AID_SIGG)) {
			/* try to select German Signature Card (SigG) */
			this.applications.add(new ApplicationInfo(HexCodec.toHex(IsoDepSession.AID_SIGG).toUpperCase(),"German Signature Card (SigG)"));
		}
		if (isoDep.selectByName(IsoDepSession.AID_PKCS15)) {
			/* try to select PKCS#15 Application */
			this.applications.add(new ApplicationInfo(HexCodec.toHex(IsoDepSession.AID_PKCS15).toUpperCase(),"PKCS#15 Signature Application"));
		}
		if (isoDep.selectByName(IsoDepSession.AID_FIPS_140_2)) {
			/* try to select FIPS-140-2 Application */
			this.applications.add(new ApplicationInfo(HexCodec.toHex(IsoDepSession.AID_FIPS_140_2).toUpperCase(),"FIPS 140-2 Cryptographic Module"));
		}
		if (isoDep.selectByName(IsoDepSession.AID_ESIGN)) {
			/* try to select eSign Signature Application */
			this.applications.add(new ApplicationInfo(HexCodec.toHex(IsoDepSession.AID_ESIGN).toUpperCase(),"eSign Signature Application"));
			if (isoDep.selectByName(IsoDepSession.AID_ESIGN_CIA)) {
				/* try to select eSign Cryptographic Information Application */
				this.applications.add(new ApplicationInfo(HexCodec.toHex(IsoDepSession.AID_ESIGN_CIA).toUpperCase(),"eSign Cryptographic Information Application"));
			}
		}
		if (isoDep.selectByName(IsoDepSession.AID_MUSCLE)) {
			/* try to select MuscleCard Application */
			this.applications.add(new ApplicationInfo(HexCodec.toHex(IsoDepSession.AID_MUSCLE).toUpperCase(),"MuscleCard Application"));
		}
		if (isoDep.selectByName(IsoDepSession.AID_OPENPGP)) {
			/* try to select OpenPGP Application */
			this.applications.add(new ApplicationInfo(HexCodec.toHex(IsoDepSession.AID_OPENPGP).toUpperCase(),"OpenPGP Application"));
		}
		if (isoDep.selectByName(IsoDepSession.AID_LEGIC)) {
			/* try to select LEGIC Application */
			this.applications.add(new ApplicationInfo(HexCodec.toHex(IsoDepSession.AID_LEGIC).toUpperCase(),"LEGIC Application"));
		}
		if (isoDep.selectByName(IsoDepSession.AID_PIV)) {
			/* try to select DoD PIV Application */
			this.applications.add(new ApplicationInfo(HexCodec.toHex(IsoDepSession.AID_PIV).toUpperCase(),"DoD Personal Identity Verification (PIV)"));
		}
		if (isoDep.selectByName(IsoDepSession.AID_EDL)) {
			/* try to select Electronic Driver's License Application */
			this.applications.add(new ApplicationInfo(HexCodec.toHex(IsoDepSession.AID_EDL).toUpperCase(),"Electronic Driver's License"));
		}
		if (isoDep.selectByName(IsoDepSession.AID_EDL_ALT)) {
			/* try to select Electronic Driver's License Application - alternative AID */
			this.applications.add(new ApplicationInfo(HexCodec.toHex(IsoDepSession.AID_EDL_ALT).toUpperCase(),"Electronic Driver's License"));
		}
		if (isoDep.selectByName(IsoDepSession.AID_PSE)) {
			/* try to select Payment System Environment (EMV application) */
			this.applications.add(new ApplicationInfo(HexCodec.toHex(IsoDepSession.AID_PSE).toUpperCase(),"Payment System Environment (PSE)"));
		}
		if (isoDep.selectByName(IsoDepSession.AID_PPSE)) {
			/* try to select Proximity Payment System Environment (EMV application) */
			this.applications.add(new ApplicationInfo(HexCodec.toHex(IsoDepSession.AID_PPSE).toUpperCase(),"Proximity Payment System Environment (PPSE)"));
			this.cardBrands = new CardBrands(iso);
		}
		/* check for payment brand applications */
		Iterator iter = CardBrands.brands.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, String> entry = (Map.Entry<String, String>)iter.next();
			if (isoDep.selectByName(HexCodec.fromHex(entry.getKey()))) {
				/* application found */
				this.applications.add(new ApplicationInfo(entry.getKey(),entry.getValue()));
			}
		}
		if (isoDep.selectByName(IsoDepSession.AID_QUICK)) {
			/* try to select Austrian QUICK Prepaid Card Application */
			this.applications.add(new ApplicationInfo(HexCodec.toHex(IsoDepSession.AID_QUICK).toUpperCase(),"Austrian QUICK Prepaid Card Application"));
		}
		if (isoDep.selectByName(IsoDepSession.AID_STUDENT_ID)) {
			/* try to select Austrian Student ID Application */
			this.applications.add(new ApplicationInfo(HexCodec.toHex(IsoDepSession.AID_STUDENT_ID).toUpperCase(),"Austrian Student ID Application"));
		}
		if (isoDep.selectByName(IsoDepSession.AID_NDEF_V2)) {
			/* try to select NDEF Tag Application v2 */
			if (isoDep.selectById(IsoDepSession.FILE_ID_NDEF)) {
				this.applications.add(new ApplicationInfo(HexCodec.toHex(IsoDepSession.AID_NDEF_V2).toUpperCase(),"NFC Forum NDEF Tag Application (Version 2.0)"));
			}
		}
		if (isoDep.selectByName(IsoDepSession.AID_NDEF_V1)) {
			/* try to select NDEF Tag Application v1 */
			if (isoDep.selectById(IsoDepSession.FILE_ID_NDEF)) {
				this.applications.add(new ApplicationInfo(HexCodec.toHex(IsoDepSession.AID_NDEF_V1).toUpperCase(),"NFC Forum NDEF Tag Application (Version 1.0)"));
			} else {
				/* application present, but no NDEF file could be selected */
				this.applications.add(new ApplicationInfo(HexCodec.toHex(IsoDepSession.AID_NDEF_V1).toUpperCase(),"Mifare DESFire Tag Application"));
			}
		}

		try {
			this.commFailed = ((isoDep.isDisconnected()) || (!iso.isConnected())) ? true : this.commFailed;
		} catch (Exception e) {
			this.commFailed = true;
		}
		try {
			iso.close();
		} catch (Exception e) {
			this.commFailed = true;
		}
	}

	/**
	 * get information on whether communication with this tag failed
	 * @return true, if communication with the tag failed
	 */
	public final boolean hasCommFailed() {
		return this.commFailed;
	}

	/**
	 * gets a more-or-less user-friendly title for this NFC tag
	 * @return a title for this NFC tag
	 */
	public final String getName() {
		return this.name;
	}

	/**
	 * gets a more-or-less user-friendly description for this NFC tag
	 * @return a description for this NFC tag
	 */
	public final String getDescription() {
		return this.description;
	}

	/**
	 * tells whether high-layer response information is available
	 * @return true, if high-layer response information is available
	 */
	public final boolean hasHiLayerResponse() {
		return ((this.hiLayerResponse != null) && (this.hiLayerResponse.length > 0)) ? true : false;
	}

	/**
	 * get HI Layer Response
	 * @return high-layer response information for this NFC tag
	 */
	public final byte[] getHiLayerResponse() {
		return this.hiLayerResponse;
	}

	/**
	 * gets whether historical bytes are available
	 * @return true, historical bytes are available
	 */
	public final boolean hasHistoricalBytes() {
		return ((this.historicalBytes != null) && (this.historicalBytes.length > 0)) ? true : false;
	}

	/**
	 * get Historical Bytes
	 * @return historical bytes for this tag
	 */
	public final byte[] getHistoricalBytes() {
		return this.historicalBytes;
	}

	/**
	 * returns whether tag-specific information is available for this tag 
	 * @return true, specific information is available
	 */
	public final boolean hasSpecificInfo() {
		return (this.specificInfo != null) ? true : false;
	}

	/**
	 * get tag-specific information retrieved from this tag
	 * @return retrieved specific information
	 */
	public final DesfireInfo getSpecificInfo() {
		return this.specificInfo;
	}

	/**
	 * returns whether any information stored on this tag is available
	 * @return true, any information is available
	 */
	public final boolean hasAnyInfo() {
		return ((this.hasFileInfo()) || (this.hasCryptoInfo()) || (this.hasApplications())) ? true : false;
	}
	
	/**
	 * returns whether passport data is available
	 * @return true, passport data is available
	 */
	public final boolean hasFileInfo() {
		return (this.passportData != null) ? true : false;
	}
	
	/**
	 * gets passport data read from this tag
	 * @return passport data read from this tag
	 */
	public final PassportData getFileInfo() {
		return this.passportData;
	}
	
	/**
	 * returns whether any information on included card brands is available
	 * @return true, card brand information is available
	 */
	public final boolean hasCryptoInfo() {
		return (this.cardBrands != null) ? true : false;
	}
	
	/**
	 * gets information on card brands retrieved from this tag
	 * @return card brand information read from this tag
	 */
	public final CardBrands getCryptoInfo() {
		return this.cardBrands;
	}
	
	/**
	 * returns whether any information on included applications is available
	 * @return true, application information is available
	 */
	public final boolean hasApplications() {
		return (!this.applications.isEmpty()) ? true : false;
	}
	
	/**
	 * gets information on retrieved applications
	 * @return Application Information retrieved from this tag
	 */
	public final ApplicationInfo[] getApplications() {
		return (ApplicationInfo[])this.applications.toArray(new ApplicationInfo[0]);
	}
	
}
