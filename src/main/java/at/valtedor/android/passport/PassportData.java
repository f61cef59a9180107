/*
 * Reads a passport chip over an IsoDep link through SecureChannel and keeps each file read as an
 * ElementaryFile keyed by its name, while fileIds records the order the entries were added. The
 * private constructor leaves readPassport as the only factory shown. It selects the LDS
 * application, probes EF.COM in the clear, and authenticates when the chip answers 6982. It then
 * reads EF.COM securely, followed by every data group whose tag EF.COM lists. Failed reads are
 * stored as entries holding a status description rather than ending the run, and the getters only
 * read the state readPassport left.
 */
package at.valtedor.android.passport;

import android.nfc.tech.IsoDep;

import at.valtedor.android.apps.nfctaginfo.NFCTagInfoApplication;
import at.valtedor.android.apps.nfctaginfo.R;
import at.valtedor.status.StatusWords;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class PassportData {
	private PassportData() {
		authRequired = false;
		errorMessage = null;
		comFile = null;
		fileMap = new HashMap();
		fileIds = new ArrayList();
		ioError = false;
	}

	public static PassportData readPassport(IsoDep tag, MrzRecord mrz) {
		PassportData pd = new PassportData();
		pd.authRequired = false;
		pd.errorMessage = null;
		// A missing MRZ or key hash yields a fresh 16-byte array, so the secure channel can always
		// be constructed.
		byte[] keyHash = (mrz != null && mrz.getKeyHash() != null) ? mrz.getKeyHash() : new byte[16];
		SecureChannel sc = new SecureChannel(tag, keyHash);
		sc.setTimeout(5000);
		// A failed application select returns null instead of an instance, so callers must check
		// for null.
		if (!sc.selectApplication(TagConstants.ldsAid)) {
			return null;
		}
		boolean proceedRead = false;
		if (sc.selectFile(((DataGroupInfo)TagConstants.dataGroupInfos.get("EF.COM")).groupId)) {
			pd.authRequired = false;
			if (sc.readFile(((DataGroupInfo)TagConstants.dataGroupInfos.get("EF.COM")).groupId)) {
				pd.authRequired = false;
				proceedRead = true;
			}
			else if ("6982".equals(sc.getStatusWord())) {
				pd.authRequired = true;
				proceedRead = true;
			}
			else {
				// Report other errors when trying to read COM
				pd.comFile = new ComFile(StatusWords.describeStatus(sc.getStatusWord()));
				pd.fileIds.add("EF.COM");
				pd.fileMap.put("EF.COM", pd.comFile);
			}
		}
		else if ("6982".equals(sc.getStatusWord())) {
			pd.authRequired = true;
			proceedRead = true;
		}
		else {
			// Report other errors to select COM
			pd.comFile = new ComFile(StatusWords.describeStatus(sc.getStatusWord()));
			pd.fileIds.add("EF.COM");
			pd.fileMap.put("EF.COM", pd.comFile);
		}
		if (pd.authRequired) {
			// Increase timeout for authentication procedure
			sc.setTimeout(30000);
			if (!sc.authenticate()) {
				String status = sc.getStatusWord();
				// Status "N002" maps to a dedicated localized string, while other codes are
				// described through StatusWords.
				if ("N002".equals(status)) {
					pd.errorMessage = NFCTagInfoApplication.getStringById(R.string.passport_authenticate_fail_nfc_service_died);
				}
				else {
					pd.errorMessage = StatusWords.describeStatus(sc.getStatusWord());
				}
				// On authentication failure the error is also exposed as the EF.COM entry, and
				// proceedRead is cleared so no group is read.
				pd.comFile = new ComFile(pd.errorMessage);
				pd.fileIds.add("EF.COM");
				pd.fileMap.put("EF.COM", pd.comFile);
				proceedRead = false;
			}
		}
		// Reset default smart card tag communication timeout
		sc.setTimeout(5000);
		if (proceedRead) {
			// EF.COM is read again with readFileSecure even if the plain read succeeded, because
			// its contents decide which groups follow.
			if (sc.readFileSecure(((DataGroupInfo)TagConstants.dataGroupInfos.get("EF.COM")).groupId)) {
				pd.comFile = new ComFile(sc.getResult());
				pd.fileIds.add("EF.COM");
				pd.fileMap.put("EF.COM", pd.comFile);
				for (Iterator it = TagConstants.dataGroupInfos.entrySet().iterator(); it.hasNext(); ) {
					Map.Entry entry = (Map.Entry)it.next();
					if ("EF.COM".equals(entry.getKey())) {
						continue;
					}
					// Groups not listed in EF.COM are skipped, and fileIds follows the iteration
					// order of TagConstants.dataGroupInfos.
					if (!pd.comFile.containsTag((String)entry.getKey())) {
						continue;
					}
					// Known group names get their typed parser, and any other listed group is kept
					// as a raw DataFile.
					if (sc.readFileSecure(((DataGroupInfo)entry.getValue()).groupId)) {
						// Assign data file after successful reading
						if ("EF.DG1".equals(entry.getKey())) {
							pd.fileIds.add("EF.DG1");
							pd.fileMap.put("EF.DG1", new MrzDataFile(sc.getResult()));
						}
						else if ("EF.DG2".equals(entry.getKey())) {
							pd.fileIds.add("EF.DG2");
							pd.fileMap.put("EF.DG2", new FaceImageGroup(sc.getResult()));
						}
						else if ("EF.DG5".equals(entry.getKey())) {
							pd.fileIds.add("EF.DG5");
							pd.fileMap.put("EF.DG5", new CompressedImageGroup(sc.getResult()));
						}
						else if ("EF.DG5".equals(entry.getKey())) {
							pd.fileIds.add("EF.DG5");
							pd.fileMap.put("EF.DG5", new CompressedImageTemplateGroup(sc.getResult()));
						}
						else if ("EF.DG11".equals(entry.getKey())) {
							pd.fileIds.add("EF.DG11");
							pd.fileMap.put("EF.DG11", new PersonalDetailsFile(sc.getResult()));
						}
						else if ("EF.DG12".equals(entry.getKey())) {
							pd.fileIds.add("EF.DG12");
							pd.fileMap.put("EF.DG12", new DocumentDetailsGroup(sc.getResult()));
						}
						else if ("EF.SOD".equals(entry.getKey())) {
							pd.fileIds.add("EF.SOD");
							pd.fileMap.put("EF.SOD", new SecurityObjectGroup(sc.getResult()));
						}
						else {
							pd.fileIds.add(entry.getKey());
							pd.fileMap.put(entry.getKey(), new DataFile((String)entry.getKey(), sc.getResult()));
						}
					}
					else {
						String errorStatus = sc.getStatusWord();
						pd.fileIds.add(entry.getKey());
						pd.fileMap.put(entry.getKey(), new DataFile((String)entry.getKey(), StatusWords.describeStatus(errorStatus)));
						// After a failed group read, a no-precise-diagnosis status triggers a
						// reselect of the application and, if authentication was required, a fresh
						// authenticate, unless the channel reports an I/O error. Any other failure
						// re-authenticates directly when authentication was required.
						if (StatusWords.isNoPreciseDiagnosis(errorStatus)) {
							// Reselect the application and authenticate again unless the connection failed
							if (!sc.isIoError() && sc.selectApplication(TagConstants.ldsAid) && pd.authRequired) {
								sc.authenticate();
							}
						}
						else if (pd.authRequired) {
							sc.authenticate();
						}
					}
				}
			}
			else {
				// Report errors when reading COM
				pd.comFile = new ComFile(StatusWords.describeStatus(sc.getStatusWord()));
				pd.fileIds.add("EF.COM");
				pd.fileMap.put("EF.COM", pd.comFile);
			}
		}
		// The I/O flag is copied from the channel only once, at the end.
		pd.ioError = sc.isIoError();
		return pd;
	}

	public final ElementaryFile getFileAt(int i) {
		ElementaryFile file = null;
		// An out-of-range index, for example 3 when three files were stored, yields null.
		if (i >= 0 && i < fileIds.size()) {
			String fileName = (String)fileIds.get(i);
			if (fileName != null) {
				file = (ElementaryFile)fileMap.get(fileName);
			}
		}
		return file;
	}

	public final ElementaryFile getFileByName(String fileName) {
		return (ElementaryFile)fileMap.get(fileName);
	}

	public final boolean isIoError() {
		return ioError;
	}

	public final boolean isAuthRequired() {
		return authRequired;
	}

	/**
	 * Only authentication failures set errorMessage, while per-file read errors live inside the
	 * stored files.
	 */
	public final boolean hasError() {
		return (errorMessage != null);
	}

	public final String getErrorMessage() {
		return errorMessage;
	}

	public final ComFile getComFile() {
		return comFile;
	}

	public final int getFileCount() {
		return fileIds.size();
	}

	private boolean authRequired;
	private String errorMessage;
	private ComFile comFile;
	/**
	 * Maps each file name to its parsed file, while fileIds holds the names in insertion order for
	 * index access.
	 */
	private HashMap fileMap;
	private ArrayList fileIds;
	private boolean ioError;
}
