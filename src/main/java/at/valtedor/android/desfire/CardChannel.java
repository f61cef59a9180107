/*
 * Drives a card over an IsoDep link. The constructor connects, and detectMode picks ISO-wrapped or
 * native framing. authenticate runs a DES or 3DES challenge-response and derives a session key.
 * sendCommand then exchanges commands, follows 0xAF continuation frames and, while authenticated,
 * checks a MAC or deciphers the reply. All calls share the isoMode, authenticated, sessionKey and
 * error fields, so detectMode should run first, and authenticate should run before commands whose
 * replies carry a MAC or are enciphered.
 */
package at.valtedor.android.desfire;

import android.nfc.tech.IsoDep;

import at.valtedor.common.ByteArrayUtils;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class CardChannel
{
	private IsoDep tag;
	private Random random=new SecureRandom();
	/**
	 * Sticky failure flag: it is only ever set to true, and once set sendCommandChecked throws and
	 * authenticate returns false, so a new channel is needed.
	 */
	private boolean error=false;
	private boolean isSupported=true;
	/**
	 * Set by detectMode; makes transmit wrap commands in an APDU and unwrap the 0x91 status
	 * trailer.
	 */
	private boolean isoMode=false;
	private boolean authenticated=false;
	private AuthType authType=AuthType.eAuthNone;

	/**
	 * A null tech leaves tag null without setting error, so later commands fail with "Not
	 * connected.". A failed connect sets error and drops the tag.
	 */
	public CardChannel(IsoDep tech)
	{
		tag=tech;
		if (tag!=null)
		{
			tag.setTimeout(5000);
			try
			{
				tag.connect();
				if (!tag.isConnected())
				{
					error=true;
					try { tag.close(); } catch (Exception ignore) {}
					tag=null;
				}
			}
			catch (Exception e) /* SecurityException, IOException */
			{
				error=true;
				tag=null;
			}
		}
	}

	/**
	 * For eAuthLegacy a key of 16 or more bytes, even 24, gives eKeyType3DES2K. For eAuthISO 24
	 * bytes give 3DES3K, 16 give 3DES2K and shorter keys give DES. eAuthAES ignores the length,
	 * and eAuthNone or a null key give eKeyTypeNone.
	 */
	public static KeyType keyTypeFor(byte[] key, AuthType authType)
	{
		KeyType keyType=KeyType.eKeyTypeNone;
		if (key==null) return keyType;
		switch (authType)
		{
			case eAuthLegacy:
				keyType=(key.length>=16 ? KeyType.eKeyType3DES2K : KeyType.eKeyTypeDES);
				break;
			case eAuthISO:
				keyType=(key.length>=24 ? KeyType.eKeyType3DES3K : (key.length>=16 ? KeyType.eKeyType3DES2K : KeyType.eKeyTypeDES));
				break;
			case eAuthAES:
				keyType=KeyType.eKeyTypeAES;
				break;
		}
		return keyType;
	}
	public static final KeyType DEFAULT_KEY_TYPE=KeyType.eKeyTypeDES;
	private static final byte[] ZERO_IV8={0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00};
	private static final byte[] ZERO_KEY16={0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00};
	private byte[] iv;
	private byte[] sessionKey=null;

	/**
	 * Sends one frame and reorders the reply so its first byte is the card status. In ISO mode the
	 * frame is 90 cmd 00 00, then a length byte only for non-empty data, the data and a trailing
	 * 00. The reply must end in 91 plus the status, so [d1 d2 91 AF] becomes [AF d1 d2]; any other
	 * trailer throws GenericCardException.
	 */
	private byte[] transmit(byte cmd, byte[] data) throws CardException, IOException
	{
		byte[] result;
		byte[] cmd_buf=(isoMode ? ByteArrayUtils.concatArrays(
			new byte[] { (byte)0x90, cmd, 0x00, 0x00 },
			(data.length>0 ? new byte[] { (byte)(data.length&0xFF) } : null),
			data, new byte[] { 0x00 } )
			: ByteArrayUtils.concatArrays(
				new byte[] { cmd }, data) );

		try
		{
			result=(error ? null : tag.transceive(cmd_buf));
			if ((result!=null) && (result.length>0))
			{
				if (isoMode)
				{
					if ((result.length>1) && (result[result.length-2]==(byte)0x91))
					{
						byte[] tmp=new byte[result.length-1];
						tmp[0]=result[result.length-1];
						System.arraycopy(result, 0, tmp, 1, tmp.length-1);
						result=tmp;
					}
					else
						throw new GenericCardException();
				}
				else
				{
					// A multi-byte native reply starting with 0x6_ or 0x9_ throws
					// DefaultCardException, which detectMode treats as an unsupported card.
					if ((result.length>1) && (((result[0]&(byte)0xF0)==(byte)0x90) || ((result[0]&(byte)0xF0)==(byte)0x60)))
						throw new DefaultCardException();
				}

				return result;
			}
			else
			{
				// An empty reply, or any call made while error is already set, counts as a
				// transport failure and sets error.
				error=true;
				throw new CardException("Transceive error!");
			}
		}
		catch (CardException e)
		{
			throw e; // a card answer (or a transceive error, which has set error)
		}
		catch (Exception e)
		{
			error=true;
			throw e;
		}
	}

	/**
	 * Moves the first byte to the end, so [1,2,3] becomes [2,3,1]. The extra slot copyOfRange adds
	 * past the end is overwritten.
	 */
	private static byte[] rotateLeft(byte[] buf)
	{
		byte[] result=Arrays.copyOfRange(buf, 1, buf.length+1);
		result[result.length-1]=buf[0];
		return result;
	}
	/**
	 * Returns null for null or unequal-length inputs. In the chained ECB loops that null makes
	 * doFinal fail, so the whole result becomes null.
	 */
	private static byte[] xorBytes(byte[] a, byte[] b)
	{
		byte[] result=null;
		// only xor if equal length
		if ((a!=null) && (b!=null) && (a.length==b.length))
		{
			result=new byte[a.length];
			for (int i=0; i<result.length; i++)
				result[i]=(byte)((a[i]^b[i])&0xFF);
		}
		return result;
	}

	private static byte[] desCrypt(byte[] key, byte[] data, byte[] iv, boolean encrypt)
	{
		return cipherDispatch(key, data, iv, encrypt, false);
	}

	/**
	 * Zero-pads data to a multiple of 8, so 13 bytes become 16. It picks 3DES when is2KeyTripleDes
	 * holds, and otherwise single DES on the first 8 key bytes. encrypt picks the helper family,
	 * and zeroIV goes in as that helper's direction flag. desCrypt therefore sends through chained
	 * ECB in the decrypt direction and receives through CBC decryption, while stripMac gets CBC
	 * encryption.
	 */
	private static byte[] cipherDispatch(byte[] key, byte[] data, byte[] iv, boolean encrypt, boolean zeroIV)
	{
		if ((data.length%8)!=0)
			data=Arrays.copyOf(data, data.length+(8-(data.length%8)));
		return (is2KeyTripleDes(key) ? (encrypt ? tripleDesEcb(key, data, iv, zeroIV) : tripleDesCbc(key, data, iv, zeroIV) ) : (encrypt ? desEcbChain(key, data, iv, zeroIV) : desCbc(key, data, iv, zeroIV) ) );
	}

	// ECB with chained CBC "mode"
	private static byte[] desEcbChain(byte[] key, byte[] data, byte[] iv, boolean encrypt)
	{
		byte[] result=null;
		if (key.length>=8)
		{
			try
			{
				SecretKeySpec eks=new SecretKeySpec(key, 0, 8, "DES");
    			Cipher cipher=Cipher.getInstance("DES/ECB/NoPadding");
    			cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, eks);
				result = new byte[data.length];
				for (int i = 0; i < data.length; i += 8)
				{
					iv = cipher.doFinal(xorBytes(iv, Arrays.copyOfRange(data, i, i + 8)));
					System.arraycopy(iv, 0, result, i, 8);
				}
			}
			catch (Exception e) { result=null; }
		}
		return result;
	}

	/**
	 * True for keys of 24 or more bytes, and for 16 to 23 bytes when the two 8-byte halves differ.
	 * A 16-byte key with equal halves, or any shorter key, returns false and is handled as single
	 * DES.
	 */
	private static boolean is2KeyTripleDes(byte[] key)
	{
		boolean result=true;
		if (key.length<24)
		{
			result=false;
			if (key.length>=16)
			{
				for (int i=0; i<8; i++)
				{
					result|=(key[i]!=key[i+8]);
				}
			}
		}
		return result;
	}

	private static byte[] tripleDesCbc(byte[] key, byte[] data, byte[] iv, boolean encrypt)
	{
		byte[] result=null;
		if (key.length>=16)
		{
			if (key.length<24) // extend 2-key to 3-key (K1, K2, K1)
			{
				byte[] k=new byte[24];
				// For keys of 17 to 23 bytes, bytes beyond the first 16 are ignored.
				System.arraycopy(key, 0, k, 0, 16);
				System.arraycopy(key, 0, k, 16, 8);
				key=k;
			}
			try
			{
				SecretKeySpec eks=new SecretKeySpec(key, 0, 24, "DESede");
    			IvParameterSpec ivspec = new IvParameterSpec(iv);
				Cipher cipher=Cipher.getInstance("DESede/CBC/NoPadding");
    			cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, eks, ivspec);
     			result=cipher.doFinal(data);
			}
			catch (Exception e) { /* result=null */	}
		}
		return result;
	}

	/**
	 * Uses the same XOR-then-cipher chaining as desEcbChain, but with DESede on the 24-byte key.
	 */
	private static byte[] tripleDesEcb(byte[] key, byte[] data, byte[] iv, boolean encrypt)
	{
		byte[] result=null;
		if (key.length>=16)
		{
			if (key.length<24) // extend 2-key to 3-key (K1, K2, K1)
			{
				byte[] k=new byte[24];
				System.arraycopy(key, 0, k, 0, 16);
				System.arraycopy(key, 0, k, 16, 8);
				key=k;
			}
			try
			{
				SecretKeySpec eks=new SecretKeySpec(key, 0, 24, "DESede");
				Cipher cipher=Cipher.getInstance("DESede/ECB/NoPadding");
				cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, eks);
				result = new byte[data.length];
				for (int i = 0; i < data.length; i += 8)
				{
					iv = cipher.doFinal(xorBytes(iv, Arrays.copyOfRange(data, i, i + 8)));
					System.arraycopy(iv, 0, result, i, 8);
				}
			}
			catch (Exception e) { result=null; }
		}
		return result;
	}

	/**
	 * Runs plain CBC with the first 8 key bytes. NoPadding needs data in multiples of 8, which
	 * cipherDispatch ensures.
	 */
	private static byte[] desCbc(byte[] key, byte[] data, byte[] iv, boolean encrypt)
	{
		byte[] result=null;
		if (key.length>=8)
		{
			try
			{
				SecretKeySpec eks=new SecretKeySpec(key, 0, 8, "DES");
    			IvParameterSpec ivspec = new IvParameterSpec(iv);
				Cipher cipher=Cipher.getInstance("DES/CBC/NoPadding");
    			cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, eks, ivspec);
 				result=cipher.doFinal(data);
			}
			catch (Exception e) { /* result=null */	}
		}
		return result;
	}

	/**
	 * tag is dropped even when close fails, and that failure also sets error.
	 */
	public final void disconnect()
	{
		if (tag!=null)
		{
			try
			{
				tag.close();
			}
			catch (Exception e) /* SecurityException, IOException */
			{
				error=true;
			}
			tag=null;
		}
	}

	/**
	 * Calls transmit directly, so replies keep their leading status byte and are not MAC-checked.
	 * It returns true only when the card's final 8 bytes decipher to rndB rotated left. Every
	 * other path, including a first reply without 0xAF, clears authenticated, authType, iv and
	 * sessionKey and returns false. A null tag or a set error returns false and leaves that state
	 * as it was.
	 */
	public final boolean authenticate(byte[] key)
	{
		boolean result=false;
		if (tag!=null)
		{
			if (!error)
			{
				result=true;
				byte[] req={0x00};
				try
				{
					byte[] resp=transmit((byte)0x0A, req); // request auth (1st command)
					if ((resp!=null) && (resp.length>0))
					{
						if ((resp[0]==(byte)0xAF) && (resp.length==9))
						{
							// The 8 bytes after the 0xAF status are the card's enciphered
							// challenge.
							byte[] key_ct=Arrays.copyOfRange(resp, 1, resp.length);
							// decrypt the card's random number
							byte[] rndA=desCrypt(key, key_ct, ZERO_IV8, false);
							// rotate left
							byte[] rndA2=rotateLeft(rndA);
							// generate own random number
							byte[] rndB=new byte[key_ct.length];
							for (int i=0; i<rndB.length; i++)
								rndB[i]=(byte)(random.nextInt()&0xFF);
							// expected answer (rotate left)
							byte[] rndB2=rotateLeft(rndB);
							// transmit own random number + rotated card random number (encrypted)
							byte[] resp2=transmit((byte)0xAF, desCrypt(key, ByteArrayUtils.concatArrays(rndB, rndA2), ZERO_IV8, true));
							if ((resp2!=null) && (resp2.length>0)) // 2nd command
							{
								if ((resp2[0]==(byte)0x00) && (resp2.length==key_ct.length+1) && (Arrays.equals(rndB2, desCrypt(key, Arrays.copyOfRange(resp2, 1, resp2.length), ZERO_IV8, false))))
								{
									authenticated=true;
									authType=AuthType.eAuthLegacy;
									iv=Arrays.copyOf(ZERO_IV8, ZERO_IV8.length);
									// derive session key
									if (is2KeyTripleDes(key))
									{
										sessionKey=new byte[16];
										System.arraycopy(rndB, 0, sessionKey, 0, 4);
										System.arraycopy(rndA, 0, sessionKey, 4, 4);
										System.arraycopy(rndB, 4, sessionKey, 8, 4);
										System.arraycopy(rndA, 4, sessionKey, 12, 4);
									}
									else
									{
										sessionKey=new byte[8];
										System.arraycopy(rndB, 0, sessionKey, 0, 4);
										System.arraycopy(rndA, 0, sessionKey, 4, 4);
									}
									return result;
								}
							}
							else
								error=true;
						}
					}
					else
						error=true;
				}
				catch (Exception e) /* SecurityException, IOException */
				{
					error=true;
				}
				authenticated=false;
				authType=AuthType.eAuthNone;
				iv=null;
				sessionKey=null;
				result=false;
			}
		}
		return result;
	}

	/**
	 * Acts on the low two bits of commMode: 1 checks and removes a trailing 4-byte MAC, and 3
	 * deciphers the reply and removes padding and CRC. 0 and 2 return the data unchanged, as do
	 * replies shorter than 4 or 8 bytes.
	 */
	private byte[] stripMac(byte[] data, int commMode)
	{
		if ((commMode&3)==1) // data with MAC
		{
			// check MAC
			if (data.length>=4)
			{
				byte[] mac=Arrays.copyOfRange(data, data.length-4, data.length);
				// The MAC is the first 4 bytes of the last block of a zero-IV CBC encryption of
				// the payload under the session key. A mismatch throws SecurityException, which
				// sendCommandChecked turns into code -1 and sets error.
				byte[] c=cipherDispatch(sessionKey, Arrays.copyOf(data, data.length-4), ZERO_IV8, false, true);
				// MAC is taken from the last cipher block
				byte[] cm=null;
				if ((c!=null) && (c.length>=8))
					cm=Arrays.copyOfRange(c, c.length-8, c.length-4);
				if (Arrays.equals(cm, mac))
					data=Arrays.copyOf(data, data.length-4);
				else
					throw new SecurityException("MAC mismatch");
			}
		}
		else if ((commMode&3)==3) // encrypted data with CRC
		{
			// decrypt, remove padding and CRC
			if (data.length>=8)
			{
				data=desCrypt(sessionKey, data, ZERO_IV8, false);
				int i;
				// Skips trailing zeros and one 0x80, then steps back to the first CRC byte. For
				// example, [p1 p2 p3 c1 c2 80 00 00] ends with i=3 and data [p1 p2 p3].
				for (i=data.length-1; (i>=0) && (data[i]==(byte)0x00); i--);
				if ((i>=0) && (data[i]==(byte)0x80)) i--;
				if (--i>=0)
				{
					byte[] crc=Arrays.copyOfRange(data, i, i+2); // not verified
					data=Arrays.copyOf(data, i);
				}
			}
		}
		return data;
	}

	/**
	 * Uses commMode 0, so an authenticated reply comes back as received.
	 */
	public final byte[] sendCommand(byte cmd, byte[] data) throws CardException
	{
		return sendCommandChecked(cmd, data, 0);
	}
	public final byte[] sendCommand(byte cmd, byte[] data, int commMode) throws CardException
	{
		return sendCommandChecked(cmd, data, commMode);
	}

	public static final byte[] ZEROS3={0x00,0x00,0x00};
	public static final byte[] ZEROS8={0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00};
	private static final byte[] CMAC_RB={0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x1B};
	private static final byte[] CMAC_CONST_128={0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,(byte)0x87};

	/**
	 * Sends at most 59 data bytes per frame. While the card answers 0xAF, it recurses with 0xAF
	 * frames carrying the rest and joins the replies, so 130 bytes go out as 59 with cmd, then 59
	 * and 12 with 0xAF. MAC or CRC handling runs once, in the outermost call, over the joined
	 * reply. Any status other than 0x00 or 0xAF throws CardException with that status.
	 */
	private byte[] sendCommandChecked(byte cmd, byte[] data, int commMode) throws CardException
	{
		byte[] result=null;
		if ((tag==null) || error) throw new CardException("Not connected.");
		boolean wasAuth=authenticated;
		data=ByteArrayUtils.concatArrays(data, null); // copy of 'data'
		byte[] cs=null;
		try
		{
			// data beyond 59 bytes is sent in additional frames
			if (data.length>59)
			{
				cs=Arrays.copyOfRange(data, 59, data.length);
				data=Arrays.copyOf(data, 59);
			}
			byte[] resp=null;
			resp=transmit(cmd, data);
			if ((resp!=null) && (resp.length>0))
			{
				byte status=resp[0];
				result=Arrays.copyOfRange(resp, 1, resp.length);
				if (status==(byte)0x00) // SUCCESS/OK
				{
					// Clearing this before the check below keeps the reply to 0x5A, and to every
					// later command, from being MAC-processed.
					if (cmd==(byte)0x5A) authenticated=false; // this command ends the authentication
					if (authenticated && (cmd!=(byte)0xAF))
						result=stripMac(result, commMode);
				}
				else if (status==(byte)0xAF) // more frames...
				{
					if (cmd==(byte)0x5A) authenticated=false; // this command ends the authentication
					result=ByteArrayUtils.concatArrays(result, sendCommandChecked((byte)0xAF, cs, commMode));
					if (authenticated && (cmd!=(byte)0xAF))
						result=stripMac(result, commMode);
				}
				else
				{
					throw new CardException(status);
				}
			}
			else
				error=true;

		}
		catch (GenericCardException | DefaultCardException e)
		{
			throw e; // pass-through
		}
		catch (CardException e)
		{
			// Card answers are rewrapped with their code and leave error unset.
			throw new CardException(e, e.getCode());
		}
		catch (Exception e)
		{
			// Any other failure, a MAC mismatch included, sets error and uses code -1.
			error=true;
			throw new CardException(e, (byte)-1);
		}
		return result;
	}

	public final boolean hasError() { return error; }

	/**
	 * Only records a lost link in error; it never reconnects or clears the flag.
	 */
	public final void checkConnection()
	{
		if (tag!=null)
		{
			try
			{
				if (!tag.isConnected()) error=true;
			}
			catch (Exception e) // IOException
			{
				error=true;
			}
		}
	}

	public final boolean isSupported() { return isSupported; }

	// tries ISO mode first, then native mode
	// returns the response of the version command, or null
	public final byte[] detectMode() throws CardException
	{
		byte[] result=null;
		isoMode=true; // set now, so the first attempt uses ISO framing
		try
		{
			result=sendCommandChecked((byte)0x60, null, 0);
		}
		catch (GenericCardException e)
		{
			isoMode=false;
		}
		catch (CardException e)
		{
			throw e; // pass-through
		}

		if (!isoMode)
		{
			isoMode=false;
			try
			{
				result=sendCommandChecked((byte)0x60, null, 0);
			}
			catch (DefaultCardException e)
			{
				isSupported=false;
			}
			catch (CardException e)
			{
				throw e; // pass-through
			}
		}

		return result;
	}

	public final AuthType getAuthType() { return authType; }
}
