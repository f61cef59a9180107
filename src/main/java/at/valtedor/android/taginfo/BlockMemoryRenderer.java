/*
 * Turns the memory held by an NfcVTagInfo into Android views and into an XML export. addCard
 * builds a card of buttons whose TreeNode tags carry an int selector. fillView decodes that
 * selector with two masks: 0xf00000 picks the view (0 memory information, 0x200000 data, 0x400000
 * access conditions) and 0xf0000 picks the data format (0x20000 ASCII, 0x30000 UTF-8, anything
 * else hex). buildItems supplies the summary rows shared by the information view and writeXml, and
 * every method reads the tag data and Context passed to the constructor.
 */
package at.valtedor.android.taginfo;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import at.valtedor.android.apps.nfctaginfo.R;
import at.valtedor.android.nfc.tag.MemoryArea;
import at.valtedor.android.nfc.tag.NfcVTagInfo;
import at.valtedor.common.HexCodec;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlSerializer;

public final class BlockMemoryRenderer {

    /**
     * Source of all data shown; when it is null, fillView and addCard return without adding any
     * view.
     */
    private NfcVTagInfo memory;
    private Context context;

    public BlockMemoryRenderer(final NfcVTagInfo aMemory, final Context aContext) {
        context = aContext;
        memory = aMemory;
    }

    /**
     * Only view bits 0 produce rows, so any other selector gives an empty array, never null. Rows
     * come in fixed order: memory size, then block size and block count when each is not -1.
     */
    private MemoryInfoItem[] buildItems(final int aType) {
        ArrayList<MemoryInfoItem> items = new ArrayList<MemoryInfoItem>();

        // the view selector bits; 0 selects the memory information
        switch (aType & 0xf00000) {
            // A negative data size shows the unknown string instead of a count, e.g. -1 gives
            // unknown while 64 gives 64 followed by the Byte resource string.
            case 0:
                // size of memory
                items.add(new MemoryInfoItem("memorySize", context.getString(R.string.Memory_size), (memory.getDataSize() < 0 ? context.getString(R.string.unknown) : memory.getDataSize() + " " + context.getString(R.string.Byte)), DisplayType.dispText));
                // Exactly -1 drops the row entirely, unlike the data size, which turns any
                // negative value into an unknown row.
                if (memory.getBlockSize() != -1) {
                    // block size
                    items.add(new MemoryInfoItem("blockSize", context.getString(R.string.Block_size), memory.getBlockSize() + " " + context.getString(R.string.Byte), DisplayType.dispText));
                }
                if (memory.getBlockCount() != -1) {
                    // number of blocks
                    items.add(new MemoryInfoItem("numberOfBlocks", context.getString(R.string.Number_of_blocks), Integer.toString(memory.getBlockCount()), DisplayType.dispText));
                }
                break;
        }

        return items.toArray(new MemoryInfoItem[0]);
    }

    /**
     * Appends rows for the view chosen by aNode's selector to aRoot and sets aHeader's title,
     * keeping any children already there. A null argument or null memory returns with nothing
     * changed, and view bits other than 0, 0x200000 or 0x400000 also change nothing.
     */
    public final void fillView(final ViewGroup aRoot, final TextView aHeader, final TreeNode aNode) {
        if (aRoot == null || aHeader == null || aNode == null || memory == null) {
            return;
        }

        // Example: the hex data button's 169934848 is 0xA210000; & 0xf00000 gives 0x200000
        // (2097152), the data view, and & 0xf0000 gives 0x10000, which falls to the hex default.
        switch (aNode.getValue() & 0xf00000) {
            // data view
            case 2097152:
                // data format bits
                switch (aNode.getValue() & 0xf0000) {
                    // The same format bits are tested again for each block below, so the header
                    // and the row text always use the same format.
                    case 131072:
                        aHeader.setText(R.string.data_ascii);
                        break;

                    case 196608:
                        aHeader.setText(R.string.data_utf8);
                        break;

                    default:
                        aHeader.setText(R.string.data_hex);
                        break;
                }
                // One fixed-layout row per entry of the block list; i is both the caption number
                // and the index passed to getBlock and getMemoryArea.
                for (int i = 0; i < memory.getBlockListSize(); ++i) {
                    byte[] block = memory.getBlock(i);
                    View v = LayoutInflater.from(context).inflate(R.layout.item_text_fixed, null);
                    TextView caption = (TextView) v.findViewById(R.id.caption);
                    TextView value = (TextView) v.findViewById(R.id.value);
                    MemoryArea area = memory.getMemoryArea(i);

                    // eNone leaves the area out, so the caption is just Block 3, while any other
                    // area gives Block 3 (its description).
                    if (area != MemoryArea.eNone) {
                        caption.setText(new StringBuilder(context.getString(R.string.Block)).append(" ").append(i).append(" (").append(NfcVTagInfo.describeMemoryArea(area)).append(")"));
                    } else {
                        caption.setText(new StringBuilder(context.getString(R.string.Block)).append(" ").append(i));
                    }

                    // A null block marks a failed read and is shown as a red read error, so one
                    // unreadable block does not stop the rows after it.
                    if (block == null) {
                        value.setText(Html.fromHtml("<font color=\"#cc0000\">" + context.getString(R.string.read_error) + "</font>"));
                    } else {
                        switch (aNode.getValue() & 0xf0000) {
                            case 131072:
                                value.setText(HexCodec.toAscii(block));
                                break;

                            case 196608:
                                value.setText(HexCodec.toUtf8(block));
                                break;

                            default:
                                value.setText(HexCodec.toHex(block));
                                break;
                        }
                    }

                    aRoot.addView(v);
                }
                break;

            // memory information view
            case 0:
                aHeader.setText(R.string.Memory_information);
                // The full selector is passed, but buildItems looks only at the view bits, which
                // are 0 on this path.
                MemoryInfoItem[] items = buildItems(aNode.getValue());

                if (items != null) {
                    for (final MemoryInfoItem item : items) {
                        if (item == null) {
                            continue;
                        }

                        View v = null;

                        // Only dispText and dispFixedText have layouts; an item of any other type
                        // leaves v null and is skipped.
                        switch (item.getType()) {
                            case dispText:
                                v = LayoutInflater.from(context).inflate(R.layout.item_text, null);
                                break;
                            case dispFixedText:
                                v = LayoutInflater.from(context).inflate(R.layout.item_text_fixed, null);
                                break;
                        }
                        if (v != null) {
                            TextView caption = (TextView) v.findViewById(R.id.caption);
                            TextView value = (TextView) v.findViewById(R.id.value);

                            caption.setText(item.getDescription());
                            // An HTML value, when set, takes precedence over the plain value and
                            // is rendered through Html.fromHtml.
                            if (item.getHtmlValue() == null) {
                                value.setText(item.getValue());
                            } else {
                                value.setText(Html.fromHtml(item.getHtmlValue()));
                            }
                            aRoot.addView(v);
                        }
                    }
                }
                break;

            // access conditions view
            case 4194304:
                aHeader.setText(R.string.Access_conditions);
                for (int i = 0; i < memory.getBlockListSize(); ++i) {
                    View v = LayoutInflater.from(context).inflate(R.layout.item_text, null);
                    TextView caption = (TextView) v.findViewById(R.id.caption);
                    TextView value = (TextView) v.findViewById(R.id.value);

                    caption.setText(new StringBuilder(context.getString(R.string.Block)).append(" ").append(i));
                    // Locked blocks show red read only, with an orange factory locked label added
                    // when isBlockWriteLocked is also true; unlocked blocks show green writable.
                    // isBlockWriteLocked is consulted only for locked blocks.
                    if (memory.isBlockLocked(i)) {
                        if (memory.isBlockWriteLocked(i)) {
                            value.setText(Html.fromHtml("<font color=\"#cc0000\">" + context.getString(R.string.read_only) + "</font> (<font color=\"#ff6500\">" + context.getString(R.string.factory_locked) + ")</font>"));
                        } else {
                            value.setText(Html.fromHtml("<font color=\"#cc0000\">" + context.getString(R.string.read_only) + "</font>"));
                        }
                    } else {
                        value.setText(Html.fromHtml("<font color=\"#00cc00\">" + context.getString(R.string.writable) + "</font>"));
                    }
                    aRoot.addView(v);
                }
                break;
        }
    }

    /**
     * Appends one card to aRoot with the IC type name as caption, hidden when empty. The memory
     * information button is always added; the hex, ASCII, UTF-8 and access buttons only when the
     * block list is non-empty, so a tag without blocks offers information only.
     */
    public final void addCard(final ViewGroup aRoot) {
        if (aRoot == null || memory == null) {
            return;
        }

        ViewGroup card = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.card, null);
        TextView caption = (TextView) card.findViewById(R.id.caption);

        if (memory.getIcTypeName().isEmpty()) {
            caption.setVisibility(View.GONE);
        } else {
            caption.setVisibility(View.VISIBLE);
            caption.setText(memory.getIcTypeName());
        }

        // info button
        View button = LayoutInflater.from(context).inflate(R.layout.menu_button, null);
        Button b = (Button) button.findViewById(R.id.menu_button);

        b.setText(R.string.show_memory_information);
        // 167772160 is 0xA000000: view bits 0, the memory information view.
        b.setTag(new TreeNode(167772160));
        card.addView(button);

        if (memory.getBlockListSize() > 0) {
            button = LayoutInflater.from(context).inflate(R.layout.menu_button, null);
            b = (Button) button.findViewById(R.id.menu_button);
            b.setText(R.string.show_data_hex);
            // 0xA210000, 0xA220000 and 0xA230000 for hex, ASCII and UTF-8: view bits 0x200000 with
            // format 0x10000, 0x20000 or 0x30000.
            b.setTag(new TreeNode(169934848));
            card.addView(button);

            button = LayoutInflater.from(context).inflate(R.layout.menu_button, null);
            b = (Button) button.findViewById(R.id.menu_button);
            b.setText(R.string.show_data_ascii);
            b.setTag(new TreeNode(170000384));
            card.addView(button);

            button = LayoutInflater.from(context).inflate(R.layout.menu_button, null);
            b = (Button) button.findViewById(R.id.menu_button);
            b.setText(R.string.show_data_utf8);
            b.setTag(new TreeNode(170065920));
            card.addView(button);

            button = LayoutInflater.from(context).inflate(R.layout.menu_button, null);
            b = (Button) button.findViewById(R.id.menu_button);
            b.setText(R.string.show_access_conditions);
            // 0xA400000: view bits 0x400000, the access conditions view.
            b.setTag(new TreeNode(171966464));
            card.addView(button);
        }

        aRoot.addView(card);
    }

    /**
     * Writes a MemoryTag element with a GeneralInformation section built from the same rows as the
     * information view, then a Data section with one Block element per entry of the block list.
     */
    public final void writeXml(final XmlSerializer aXml) throws IOException {
        // A null namespace writes tags and attributes without any namespace.
        final String NS = null;

        aXml.startTag(NS, "MemoryTag");
        // The type attribute is left out when the IC type name is empty, matching the hidden
        // caption on screen.
        if (!memory.getIcTypeName().isEmpty()) {
            aXml.attribute(NS, "type", memory.getIcTypeName());
        }

        // Masks to view bits 0, so the exported values match the rows of the on-screen information
        // view.
        MemoryInfoItem[] items = buildItems(167772160);

        if (items != null) {
            aXml.startTag(NS, "GeneralInformation");
            for (final MemoryInfoItem item : items) {
                if (item == null) {
                    continue;
                }
                switch (item.getType()) {
                    case dispText:
                    case dispFixedText:
                        aXml.startTag(NS, "Value");
                        if (item.getName() != null) {
                            aXml.attribute(NS, "name", item.getName());
                        }
                        if (item.getDescription() != null) {
                            aXml.attribute(NS, "description", item.getDescription());
                        }
                        if (item.getValue() != null) {
                            // A failure while writing the text is caught and dropped, so the Value
                            // element is still closed and the export continues.
                            try {
                                aXml.text(item.getValue());
                            } catch (Exception e) {
                            }
                        }
                        aXml.endTag(NS, "Value");
                        break;
                }
            }
            aXml.endTag(NS, "GeneralInformation");
        }

        aXml.startTag(NS, "Data");
        aXml.attribute(NS, "unit", "block");

        for (int i = 0; i < memory.getBlockListSize(); ++i) {
            byte[] block = memory.getBlock(i);
            aXml.startTag(NS, "Block");
            aXml.attribute(NS, "index", Integer.toString(i));
            // An unreadable block gets only index and readError; lock flags, type and hex text are
            // written only for blocks that were read.
            if (block == null) {
                aXml.attribute(NS, "readError", Boolean.toString(true));
            } else {
                // All attributes come before the text because XmlSerializer does not accept
                // attributes once an element has content.
                aXml.attribute(NS, "locked", Boolean.toString(memory.isBlockLocked(i)));
                aXml.attribute(NS, "factoryLocked", Boolean.toString(memory.isBlockWriteLocked(i)));

                MemoryArea area = memory.getMemoryArea(i);

                if (area != MemoryArea.eNone) {
                    aXml.attribute(NS, "type", NfcVTagInfo.describeMemoryArea(area));
                }

                // Data is always exported as hex, whatever format the screen was showing.
                aXml.text(HexCodec.toHex(block));
            }
            aXml.endTag(NS, "Block");
        }
        aXml.endTag(NS, "Data");
        aXml.endTag(NS, "MemoryTag");
    }
}
