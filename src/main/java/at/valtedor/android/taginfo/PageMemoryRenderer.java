/*
 * Renders the paged memory of a TagMemoryReader into Android views and an XML export, in the same
 * shape as the block renderer. addCard always adds five buttons whose TreeNode tags carry int
 * selectors. fillView masks those selectors with 0xf00000 for the view (0 information, 0x200000
 * data, 0x400000 access conditions) and with 0xf0000 for the format (0x20000 ASCII, 0x30000 UTF-8,
 * otherwise hex). buildItems supplies the summary rows used on screen and by writeXml. Every page
 * loop runs from 0 to getBlockCount minus one and passes the same index to getBlock, getAreaName,
 * isLockable and isLocked.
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
import at.valtedor.android.nfc.tag.TagMemoryReader;
import at.valtedor.common.HexCodec;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlSerializer;

public final class PageMemoryRenderer {

    /**
     * Source of page data; when it is null, fillView and addCard return without adding anything.
     */
    private TagMemoryReader memory;
    private Context context;

    public PageMemoryRenderer(final TagMemoryReader aMemory, final Context aContext) {
        context = aContext;
        memory = aMemory;
    }

    /**
     * Only view bits 0 produce rows; other selectors give an empty array. Memory size shows
     * unknown for any negative getSize, the page size row is a fixed 8 bytes not read from memory,
     * and the page count row appears only when getBlockCount is above 0.
     */
    private MemoryInfoItem[] buildItems(final int aType) {
        final int pagesize = 8;
        ArrayList<MemoryInfoItem> items = new ArrayList<MemoryInfoItem>();

        // the view selector bits; 0 selects the memory information
        switch (aType & 0xf00000) {
            case 0:
                // size of memory
                items.add(new MemoryInfoItem("memorySize", context.getString(R.string.Memory_size), (memory.getSize() < 0 ? context.getString(R.string.unknown) : memory.getSize() + " " + context.getString(R.string.Byte)), DisplayType.dispText));
                // page size
                items.add(new MemoryInfoItem("pageSize", context.getString(R.string.Page_size), pagesize + " " + context.getString(R.string.Byte), DisplayType.dispText));
                if (memory.getBlockCount() > 0) {
                    items.add(new MemoryInfoItem("numberOfPages", context.getString(R.string.Number_of_pages), Integer.toString(memory.getBlockCount()), DisplayType.dispText));
                }

                break;
        }

        return items.toArray(new MemoryInfoItem[0]);
    }

    /**
     * Adds rows to aRoot for the selected view and sets aHeader, keeping existing children. A null
     * argument or null memory returns at once, and view bits other than 0, 0x200000 or 0x400000
     * leave both untouched.
     */
    public final void fillView(final ViewGroup aRoot, final TextView aHeader, final TreeNode aNode) {
        if (aRoot == null || aHeader == null || aNode == null || memory == null) {
            return;
        }

        // Example: the ASCII button's 69337088 is 0x4220000; & 0xf00000 gives 0x200000, the data
        // view, and & 0xf0000 gives 0x20000, ASCII.
        switch (aNode.getValue() & 0xf00000) {
            // data view
            case 2097152:
                // data format bits
                switch (aNode.getValue() & 0xf0000) {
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
                // Every page caption includes its area name, e.g. Page 5 followed by
                // getAreaName(5) in parentheses; unlike the block renderer, no case drops the area
                // part.
                for (int i = 0; i < memory.getBlockCount(); ++i) {
                    byte[] block = memory.getBlock(i);
                    View v = LayoutInflater.from(context).inflate(R.layout.item_text_fixed, null);
                    TextView caption = (TextView) v.findViewById(R.id.caption);
                    TextView value = (TextView) v.findViewById(R.id.value);

                    caption.setText(new StringBuilder(context.getString(R.string.Page)).append(" ").append(i).append(" (").append(memory.getAreaName(i)).append(")"));
                    // A null page means the read failed; a red read error replaces the data and
                    // the loop goes on to the next page.
                    if (block == null) {
                        value.setText(Html.fromHtml("<font color=\"#cc0000\">" + context.getString(R.string.read_error) + "</font>"));
                    } else {
                        // These are the same format bits as the header switch above, so the row
                        // text matches the title.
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
                // buildItems reads only the view bits, which are 0 on this path.
                MemoryInfoItem[] items = buildItems(aNode.getValue());

                if (items != null) {
                    for (final MemoryInfoItem item : items) {
                        if (item == null) {
                            continue;
                        }

                        View v = null;

                        // Types other than dispText and dispFixedText get no layout and are
                        // skipped.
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
                            // An HTML value wins over the plain value when it is set.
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
                // One row per page, the same index range and caption as the data view.
                for (int i = 0; i < memory.getBlockCount(); ++i) {
                    View v = LayoutInflater.from(context).inflate(R.layout.item_text, null);
                    TextView caption = (TextView) v.findViewById(R.id.caption);
                    TextView value = (TextView) v.findViewById(R.id.value);

                    caption.setText(new StringBuilder(context.getString(R.string.Page)).append(" ").append(i).append(" (").append(memory.getAreaName(i)).append(")"));
                    // isLockable means a lock bit covers this page. Otherwise the state is
                    // shown in grey as unknown. When it is covered, isLocked true is shown as
                    // read only and false as writable, which matches locked=isLocked in
                    // writeXml.
                    if (memory.isLockable(i)) {
                        if (memory.isLocked(i)) {
                            value.setText(Html.fromHtml("<font color=\"#cc0000\">" + context.getString(R.string.read_only) + "</font>"));
                        } else {
                            value.setText(Html.fromHtml("<font color=\"#00cc00\">" + context.getString(R.string.writable) + "</font>"));
                        }
                    } else {
                        value.setText(Html.fromHtml("<font color=\"#999999\">" + context.getString(R.string.unknown) + "</font>"));
                    }
                    aRoot.addView(v);
                }
                break;
        }
    }

    /**
     * Adds a card captioned with getName, always visible, plus all five buttons regardless of page
     * count; with zero pages the data and access views show only their header.
     */
    public final void addCard(final ViewGroup aRoot) {
        if (aRoot == null || memory == null) {
            return;
        }

        ViewGroup card = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.card, null);
        TextView caption = (TextView) card.findViewById(R.id.caption);

        caption.setVisibility(View.VISIBLE);
        caption.setText(memory.getName());

        // info button
        View button = LayoutInflater.from(context).inflate(R.layout.menu_button, null);
        Button b = (Button) button.findViewById(R.id.menu_button);

        b.setText(R.string.show_memory_information);
        // 67108864 is 0x4000000: view bits 0, memory information.
        b.setTag(new TreeNode(67108864));
        card.addView(button);

        button = LayoutInflater.from(context).inflate(R.layout.menu_button, null);
        b = (Button) button.findViewById(R.id.menu_button);
        b.setText(R.string.show_data_hex);
        // 0x4210000, 0x4220000 and 0x4230000: data view with format 0x10000 (the hex default),
        // 0x20000 for ASCII and 0x30000 for UTF-8.
        b.setTag(new TreeNode(69271552));
        card.addView(button);

        button = LayoutInflater.from(context).inflate(R.layout.menu_button, null);
        b = (Button) button.findViewById(R.id.menu_button);
        b.setText(R.string.show_data_ascii);
        b.setTag(new TreeNode(69337088));
        card.addView(button);

        button = LayoutInflater.from(context).inflate(R.layout.menu_button, null);
        b = (Button) button.findViewById(R.id.menu_button);
        b.setText(R.string.show_data_utf8);
        b.setTag(new TreeNode(69402624));
        card.addView(button);

        button = LayoutInflater.from(context).inflate(R.layout.menu_button, null);
        b = (Button) button.findViewById(R.id.menu_button);
        b.setText(R.string.show_access_conditions);
        // 0x4400000: view bits 0x400000, the access conditions view.
        b.setTag(new TreeNode(71303168));
        card.addView(button);

        aRoot.addView(card);
    }

    /**
     * Exports a MemoryTag element whose type is getName, then GeneralInformation from the
     * information rows, then a Data section with unit page and one Page element per index.
     */
    public final void writeXml(final XmlSerializer aXml) throws IOException {

        // A null namespace writes tags and attributes without any namespace.
        final String NS = null;

        aXml.startTag(NS, "MemoryTag");
        aXml.attribute(NS, "type", memory.getName());

        // Masks to view bits 0, the same rows that the card's first button shows.
        MemoryInfoItem[] items = buildItems(67108864);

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
                            // element is still closed.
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
        aXml.attribute(NS, "unit", "page");

        for (int i = 0; i < memory.getBlockCount(); ++i) {
            byte[] block = memory.getBlock(i);
            aXml.startTag(NS, "Page");
            aXml.attribute(NS, "index", Integer.toString(i));
            // type is written before the read check, so even an unreadable page carries its area
            // name.
            aXml.attribute(NS, "type", memory.getAreaName(i));
            if (block == null) {
                aXml.attribute(NS, "readError", Boolean.toString(true));
            } else {
                // lockable and locked appear only when a lock bit covers the page. isLocked is
                // exported as the locked flag.
                if (memory.isLockable(i)) {
                    aXml.attribute(NS, "lockable", Boolean.toString(true));
                    aXml.attribute(NS, "locked", Boolean.toString(memory.isLocked(i)));
                }
                // Hex text comes last because XmlSerializer accepts no attributes after content;
                // the export is always hex.
                aXml.text(HexCodec.toHex(block));
            }
            aXml.endTag(NS, "Page");
        }
        aXml.endTag(NS, "Data");
        aXml.endTag(NS, "MemoryTag");
    }
}
