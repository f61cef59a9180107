/*
 * Lookup table from a one-byte manufacturer code to a display name with the country in
 * parentheses. The constructor fills it with 68 entries for the consecutive codes 0x01 through
 * 0x44. StatusWords wraps one instance in an unmodifiable map when its static fields are
 * initialised, and reads it only through that wrapper. Because this is a raw HashMap, values come
 * back as Object and must be cast to String. Codes that are not listed, including 0x00, give null
 * from get.
 */
package at.valtedor.status;

import java.util.HashMap;

/**
 * This table maps manufacturer codes to manufacturer names.
 */
final class ManufacturerTable extends HashMap {

    /**
     * Initialize the table.
     */
    ManufacturerTable() {
        // Keys are boxed with Byte.valueOf, so lookups must pass a Byte too. A call such as
        // get(Integer.valueOf(1)) or get("01") finds nothing, because HashMap compares keys with
        // equals and a Byte only equals another Byte of the same value.
        put(Byte.valueOf((byte)0x01), "Motorola (UK)");
        put(Byte.valueOf((byte)0x02), "STMicroelectronics SA (France)");
        put(Byte.valueOf((byte)0x03), "Hitachi, Ltd (Japan)");
        put(Byte.valueOf((byte)0x04), "NXP Semiconductors (Germany)");
        put(Byte.valueOf((byte)0x05), "Infineon Technologies AG (Germany)");
        put(Byte.valueOf((byte)0x06), "Cylink (USA)");
        put(Byte.valueOf((byte)0x07), "Texas Instruments (France)");
        put(Byte.valueOf((byte)0x08), "Fujitsu Limited (Japan)");
        put(Byte.valueOf((byte)0x09), "Matsushita Electronics Corporation, Semiconductor Company (Japan)");
        put(Byte.valueOf((byte)0x0A), "NEC (Japan)");
        put(Byte.valueOf((byte)0x0B), "Oki Electric Industry Co. Ltd (Japan)");
        put(Byte.valueOf((byte)0x0C), "Toshiba Corp. (Japan)");
        put(Byte.valueOf((byte)0x0D), "Mitsubishi Electric Corp. (Japan)");
        put(Byte.valueOf((byte)0x0E), "Samsung Electronics Co. Ltd (Korea)");
        put(Byte.valueOf((byte)0x0F), "Hynix (Korea)");
        put(Byte.valueOf((byte)0x10), "LG-Semiconductors Co. Ltd (Korea)");
        put(Byte.valueOf((byte)0x11), "Emosyn-EM Microelectronics (USA)");
        put(Byte.valueOf((byte)0x12), "INSIDE Technology (France)");
        put(Byte.valueOf((byte)0x13), "ORGA Kartensysteme GmbH (Germany)");
        put(Byte.valueOf((byte)0x14), "SHARP Corporation (Japan)");
        put(Byte.valueOf((byte)0x15), "ATMEL (France)");
        put(Byte.valueOf((byte)0x16), "EM Microelectronic-Marin SA (Switzerland)");
        put(Byte.valueOf((byte)0x17), "KSW Microtec GmbH (Germany)");
        put(Byte.valueOf((byte)0x18), "ZMD AG (Germany)");
        put(Byte.valueOf((byte)0x19), "XICOR, Inc. (USA)");
        put(Byte.valueOf((byte)0x1A), "Sony Corporation (Japan)");
        put(Byte.valueOf((byte)0x1B), "Malaysia Microelectronic Solutions Sdn. Bhd (Malaysia)");
        put(Byte.valueOf((byte)0x1C), "Emosyn (USA)");
        put(Byte.valueOf((byte)0x1D), "Shanghai Fudan Microelectronics Co. Ltd. (China)");
        put(Byte.valueOf((byte)0x1E), "Magellan Technology Pty Limited (Australia)");
        put(Byte.valueOf((byte)0x1F), "Melexis NV BO (Switzerland)");
        put(Byte.valueOf((byte)0x20), "Renesas Technology Corp. (Japan)");
        put(Byte.valueOf((byte)0x21), "TAGSYS (France)");
        put(Byte.valueOf((byte)0x22), "Transcore (USA)");
        put(Byte.valueOf((byte)0x23), "Shanghai belling corp., ltd. (China)");
        put(Byte.valueOf((byte)0x24), "Masktech Germany GmbH (Germany)");
        put(Byte.valueOf((byte)0x25), "Innovision Research and Technology Plc (UK)");
        put(Byte.valueOf((byte)0x26), "Hitachi ULSI Systems Co., Ltd. (Japan)");
        put(Byte.valueOf((byte)0x27), "Cypak AB (Sweden)");
        put(Byte.valueOf((byte)0x28), "Ricoh (Japan)");
        put(Byte.valueOf((byte)0x29), "ASK (France)");
        put(Byte.valueOf((byte)0x2A), "Unicore Microsystems, LLC (Russian Federation)");
        put(Byte.valueOf((byte)0x2B), "Dallas Semiconductor/Maxim (USA)");
        put(Byte.valueOf((byte)0x2C), "Impinj, Inc. (USA)");
        put(Byte.valueOf((byte)0x2D), "RightPlug Alliance (USA)");
        put(Byte.valueOf((byte)0x2E), "Broadcom Corporation (USA)");
        // Entries run in ascending code order with no gaps, which makes missing or repeated codes
        // easy to spot. A repeated code would silently replace the earlier name, since HashMap.put
        // overwrites the existing value.
        put(Byte.valueOf((byte)0x2F), "MStar Semiconductor, Inc (Taiwan, ROC)");
        put(Byte.valueOf((byte)0x30), "BeeDar Technology Inc. (USA)");
        put(Byte.valueOf((byte)0x31), "RFIDsec (Denmark)");
        put(Byte.valueOf((byte)0x32), "Schweizer Electronic AG (Germany)");
        put(Byte.valueOf((byte)0x33), "AMIC Technology Corp (Taiwan)");
        put(Byte.valueOf((byte)0x34), "Mikron JSC (Russia)");
        put(Byte.valueOf((byte)0x35), "Fraunhofer Institute for Photonic Microsystems (Germany)");
        put(Byte.valueOf((byte)0x36), "IDS Microchip AG (Switzerland)");
        put(Byte.valueOf((byte)0x37), "Kovio (USA)");
        put(Byte.valueOf((byte)0x38), "HMT Microelectronic Ltd (Switzerland)");
        put(Byte.valueOf((byte)0x39), "Silicon Craft Technology (Thailand)");
        put(Byte.valueOf((byte)0x3A), "Advanced Film Device Inc. (Japan)");
        put(Byte.valueOf((byte)0x3B), "Nitecrest Ltd (UK)");
        put(Byte.valueOf((byte)0x3C), "Verayo Inc. (USA)");
        put(Byte.valueOf((byte)0x3D), "HID Global (USA)");
        put(Byte.valueOf((byte)0x3E), "Productivity Engineering Gmbh (Germany)");
        put(Byte.valueOf((byte)0x3F), "Austriamicrosystems AG (Austria)");
        // Every code stays at or below 0x7F, so the (byte) cast keeps it positive and a raw signed
        // byte value matches without conversion. A code of 0x80 or more would be stored as a
        // negative Byte, and lookups would have to use that same negative value.
        put(Byte.valueOf((byte)0x40), "Gemalto SA (France)");
        put(Byte.valueOf((byte)0x41), "Renesas Electronics Corporation (Japan)");
        put(Byte.valueOf((byte)0x42), "3Alogics Inc. (Korea)");
        put(Byte.valueOf((byte)0x43), "Top TroniQ Asia Limited (Hong Kong)");
        // 0x44 is the highest key; any byte above it, and every negative byte, gets null from get.
        put(Byte.valueOf((byte)0x44), "Gentag Inc. (USA)");
    }
}
