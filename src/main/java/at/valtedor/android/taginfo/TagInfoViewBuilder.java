/*
 * Builds the Android views that present a scanned FeliCa tag. addSystemCards puts one summary card
 * with a record per system on a layout, and fillDetails fills a detail screen for one selected
 * entry. Buttons created here carry a TreeNode tag whose value uses the bit layout described
 * below, and fillDetails and createItems decode values of that same layout. System-level values
 * hold only the system index. Service-level values also set bit 7 and carry the service code as
 * the node's sub-id, which fillDetails looks up again in that system's area tree. buildAreaView
 * walks that tree recursively, and createItems turns a system or a service into caption/value
 * items.
 */
package at.valtedor.android.taginfo;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import at.valtedor.android.apps.nfctaginfo.NFCTagInfoApplication;
import at.valtedor.android.apps.nfctaginfo.R;
import at.valtedor.android.felica.AccessNode;
import at.valtedor.android.felica.CardIdentity;
import at.valtedor.android.felica.FileRange;
import at.valtedor.android.felica.PurseRecord;
import at.valtedor.android.felica.PurseService;
import at.valtedor.android.felica.ServiceInfo;
import at.valtedor.android.felica.TagInfo;
import at.valtedor.android.nfc.tag.FeliCaTagInfo;
import at.valtedor.common.HexCodec;

import java.util.ArrayList;

// Node values: bits 20-23 select the view, bits 16-19 the data format,
// bits 8-15 the system index and bit 7 marks an entry that refers to a service.
public final class TagInfoViewBuilder {
  /**
   * Used to inflate every layout and to resolve every string resource in this class.
   */
  private Context context;
  /**
   * Source of all systems and services shown; when it is null, both public methods return without
   * adding anything.
   */
  private FeliCaTagInfo tagInfo;
  
  public TagInfoViewBuilder(FeliCaTagInfo tagInfo, Context context) {
    this.context = context;
    this.tagInfo = tagInfo;
  }
  
  /**
   * Builds one record for an area and then appends, for each child, a spacer followed by a nested
   * area view (by recursion) or a service record with its buttons. The same node is passed down
   * unchanged, so every button in the tree keeps the system index of the node that opened the
   * file-system view. A null range yields an empty inflated record.
   */
  private View buildAreaView(FileRange fileRange, TreeNode node) {
    ViewGroup layout = (ViewGroup) (LayoutInflater.from(context).inflate(R.layout.record_mad, null));
    
    TextView aidView = (TextView) (layout.findViewById(R.id.aid));
    TextView descriptionView = (TextView) (layout.findViewById(R.id.description));
    TextView sectorsView = (TextView) (layout.findViewById(R.id.sectors));

    if(fileRange != null) {
      aidView.setText(NFCTagInfoApplication.getStringById(R.string.Area) + " " + fileRange.getDescription());
      aidView.setVisibility(View.VISIBLE);

      // Only the first attribute entry of the area is described.
      descriptionView.setText(AccessNode.describeAccess(fileRange.getAttribute(0)));
      descriptionView.setVisibility(View.VISIBLE);

      // -1 means the version is absent and its line is left out; 0xffff is shown as "no key"
      // instead of a number.
      int desKeyVersion = fileRange.getDesKeyVersion(0);
      int aesKeyVersion = fileRange.getAesKeyVersion(0);
      
      // Example: range label L, DES version 2 and AES version 0xffff give "Last service code: L",
      // then "DES key version: 2", then "AES key version: no key". Each version line starts with
      // <br/> because the label line always precedes it.
      sectorsView.setText(Html.fromHtml(
       "<b><i>" + context.getString(R.string.Last_service_code) + ":</i></b> " + fileRange.getRangeLabel()
       + (desKeyVersion != -1 ? "<br/><b><i>" + context.getString(R.string.DES_key_version) + ":</i></b> " + (desKeyVersion == 0xffff ? context.getString(R.string.no_key) : Integer.toString(desKeyVersion)) : "")
       + (aesKeyVersion != -1 ? "<br/><b><i>" + context.getString(R.string.AES_key_version) + ":</i></b> " + (aesKeyVersion == 0xffff ? context.getString(R.string.no_key) : Integer.toString(aesKeyVersion)) : "")
      ));
      sectorsView.setVisibility(View.VISIBLE);
      
      // Null children are skipped; a child that is neither a FileRange nor a ServiceInfo still
      // receives the spacer but adds no view.
      int count = fileRange.getChildCount();
      for(int j = 0; j < count; j++) {
        AccessNode item = fileRange.getChild(j);
        if(item != null) {
          // The spacer is added before the type check, so it separates every non-null child from
          // the one before it.
          layout.addView(LayoutInflater.from(context).inflate(R.layout.menu_spacer, null));
          
          if(item instanceof FileRange) {
            layout.addView(buildAreaView((FileRange) item, node));
          } else if(item instanceof ServiceInfo) {
            ServiceInfo service = (ServiceInfo) item;
            
            ViewGroup serviceLayout = (ViewGroup) (LayoutInflater.from(context).inflate(R.layout.record_mad, null));

            TextView serviceAidView = (TextView) (serviceLayout.findViewById(R.id.aid));
            TextView serviceDescriptionView = (TextView) (serviceLayout.findViewById(R.id.description));
            TextView serviceSectorsView = (TextView) (serviceLayout.findViewById(R.id.sectors));

            if(service != null) {
              serviceAidView.setText(service.getServiceName() + " " + service.getDescription());
              serviceAidView.setVisibility(View.VISIBLE);
              
              // With zero entries there is no access line, no key versions and no spacer, but the
              // buttons below are still added.
              if(service.getCount() > 0) {
                serviceDescriptionView.setText(AccessNode.describeAccess(service.getAttribute(0)));
                serviceDescriptionView.setVisibility(View.VISIBLE);

                int serviceDesKeyVersion = service.getDesKeyVersion(0);
                int serviceAesKeyVersion = service.getAesKeyVersion(0);
                
                // Unlike the area text, nothing precedes these lines, so <br/> goes between them
                // only when both versions are present. Example: DES 3 and AES -1 give just "DES
                // key version: 3".
                serviceSectorsView.setText(Html.fromHtml(
                 (serviceDesKeyVersion != -1 ? "<b><i>" + context.getString(R.string.DES_key_version) + ":</i></b> " + (serviceDesKeyVersion == 0xffff ? context.getString(R.string.no_key) : Integer.toString(serviceDesKeyVersion)) + (serviceAesKeyVersion != -1 ? "<br/>" : "") : "")
                 + (serviceAesKeyVersion != -1 ? "<b><i>" + context.getString(R.string.AES_key_version) + ":</i></b> " + (serviceAesKeyVersion == 0xffff ? context.getString(R.string.no_key) : Integer.toString(serviceAesKeyVersion)) : "")
                ));

                // The text view is made visible only when at least one key version exists.
                if(serviceDesKeyVersion != -1 || serviceAesKeyVersion != -1) {
                  serviceSectorsView.setVisibility(View.VISIBLE);
                }
                
                serviceLayout.addView(LayoutInflater.from(context).inflate(R.layout.menu_spacer, null));
              }

              // With more than one entry, a button opens view 1 for this service, where
              // createItems lists each entry's code, attribute and key versions.
              if(service.getCount() > 1) {
                View buttonView = LayoutInflater.from(context).inflate(R.layout.menu_button, null);
                Button button = (Button) buttonView.findViewById(R.id.menu_button);
                button.setText(R.string.show_overlap_service);
                // Example: a node value of 0x9100300 (system 3) gives 0x9100000 | 0x300 | 0x80 =
                // 0x9100380, so fillDetails reads system index 3, sees the service flag and
                // selects view 1; the sub-id carries the service code.
                button.setTag(new TreeNode(0x9100000 | (node.getValue() & 0xff00) | 0x80, service.getCode(), node));
                serviceLayout.addView(buttonView);
              }

              // A service without blocks gets no data buttons; it shows an error record instead.
              if(!service.hasBlocks()) {
                serviceLayout.addView(LayoutInflater.from(context).inflate(R.layout.menu_spacer, null));

                View recordView = LayoutInflater.from(context).inflate(R.layout.record, null);
                recordView.setBackgroundResource(R.drawable.record_area_error);
                
                TextView typeView = (TextView) recordView.findViewById(R.id.record_type);
                typeView.setVisibility(View.VISIBLE);
                typeView.setText(R.string.Error);
                
                TextView payloadView = (TextView) recordView.findViewById(R.id.record_payload_string);
                payloadView.setVisibility(View.VISIBLE);
                payloadView.setText(Html.fromHtml("<font color=\"#880000\">" + context.getString(R.string.access_error) + "</font>"));
                
                serviceLayout.addView(recordView);
              } else {
                View buttonView = LayoutInflater.from(context).inflate(R.layout.menu_button, null);
                Button button = (Button) buttonView.findViewById(R.id.menu_button);
                button.setText(R.string.show_memory_information);
                // View 0 with the service flag leads to the size and block-count items from
                // createItems.
                button.setTag(new TreeNode(0x9000000 | (node.getValue() & 0xff00) | 0x80, service.getCode(), node));
                serviceLayout.addView(buttonView);
                
                buttonView = LayoutInflater.from(context).inflate(R.layout.menu_button, null);
                button = (Button) buttonView.findViewById(R.id.menu_button);
                button.setText(R.string.show_data_hex);
                // The format nibble is 1 here, 2 for ASCII and 3 for UTF-8; fillDetails shows hex
                // for any nibble other than 2 or 3.
                button.setTag(new TreeNode(0x9210000 | (node.getValue() & 0xff00) | 0x80, service.getCode(), node));
                serviceLayout.addView(buttonView);
                
                buttonView = LayoutInflater.from(context).inflate(R.layout.menu_button, null);
                button = (Button) buttonView.findViewById(R.id.menu_button);
                button.setText(R.string.show_data_ascii);
                button.setTag(new TreeNode(0x9220000 | (node.getValue() & 0xff00) | 0x80, service.getCode(), node));
                serviceLayout.addView(buttonView);
                
                buttonView = LayoutInflater.from(context).inflate(R.layout.menu_button, null);
                button = (Button) buttonView.findViewById(R.id.menu_button);
                button.setText(R.string.show_data_utf8);
                button.setTag(new TreeNode(0x9230000 | (node.getValue() & 0xff00) | 0x80, service.getCode(), node));
                serviceLayout.addView(buttonView);
                
                // The values button, view 3, is offered only for purse services, the only type
                // that fillDetails can render in that view.
                if(service instanceof PurseService) {
                  buttonView = LayoutInflater.from(context).inflate(R.layout.menu_button, null);
                  button = (Button) buttonView.findViewById(R.id.menu_button);
                  button.setText(R.string.show_values);
                  button.setTag(new TreeNode(0x9300000 | (node.getValue() & 0xff00) | 0x80, service.getCode(), node));
                  serviceLayout.addView(buttonView);
                }
              }
            }

            layout.addView(serviceLayout);
          }          
        }
      }
    }

    return layout;
  }

  /**
   * Builds the caption/value items for a node value of the documented layout. node is read only
   * when bit 7 is set, and then only if it is a ServiceInfo. The result can be empty but is never
   * null, and its order decides the display order.
   */
  private MemoryInfoItem[] createItems(int infoType, AccessNode node) {
    ArrayList<MemoryInfoItem> list = new ArrayList<MemoryInfoItem>();
    
    // Example: 0x9000200 gives system index 2.
    int index = (infoType & 0xff00) >>> 8;
    
    // Bit 7 clear: system-level items, taken from tagInfo by index; node is ignored here.
    if((infoType & 0x80) != 0x80) {
      TagInfo serviceInfo = tagInfo.getServiceInfo(index);
      
      // For systems only view 0 produces items; any other view nibble returns an empty array.
      switch(infoType & 0xf00000) {
        case 0:
          if(serviceInfo != null) {
            CardIdentity cardInfo = serviceInfo.getCard();
            if(cardInfo != null) {
              // Binary fields such as the system code and the IDm are hex-encoded and use the
              // fixed-width display type.
              if(cardInfo.systemCode != null)
                list.add(new MemoryInfoItem("systemCode", context.getString(R.string.System_code), HexCodec.toHex(cardInfo.systemCode), DisplayType.dispFixedText));
              if(cardInfo.systemName != null && !cardInfo.systemName.isEmpty())
                list.add(new MemoryInfoItem("systemName", context.getString(R.string.System_name), cardInfo.systemName, DisplayType.dispText));
              // The system number is always added once an identity exists, unlike the optional
              // fields around it.
              list.add(new MemoryInfoItem("systemNumber", context.getString(R.string.System_number), Integer.toString(cardInfo.systemNumber), DisplayType.dispText));
              if(cardInfo.idm != null)
                list.add(new MemoryInfoItem("systemIDm", context.getString(R.string.System_IDm), HexCodec.toHex(cardInfo.idm), DisplayType.dispFixedText));
            }
            // The key versions are added even when the card identity is null.
            int desKeyVersion = serviceInfo.getDesKeyVersion();
            // The else belongs to the inner if, so -1 adds nothing, 0xffff adds "no key" and any
            // other value adds the number.
            if(desKeyVersion != -1)
              if(desKeyVersion == 0xffff)
                list.add(new MemoryInfoItem("keyVersionDES", context.getString(R.string.DES_key_version), context.getString(R.string.no_key), DisplayType.dispText));
              else
                list.add(new MemoryInfoItem("keyVersionDES", context.getString(R.string.DES_key_version), Integer.toString(desKeyVersion), DisplayType.dispText));
            int aesKeyVersion = serviceInfo.getAesKeyVersion();
            if(aesKeyVersion != -1)
              if(aesKeyVersion == 0xffff)
                list.add(new MemoryInfoItem("keyVersionAES", context.getString(R.string.AES_key_version), context.getString(R.string.no_key), DisplayType.dispText));
              else
                list.add(new MemoryInfoItem("keyVersionAES", context.getString(R.string.AES_key_version), Integer.toString(aesKeyVersion), DisplayType.dispText));
          }
        break;
      }
    } else if(node != null && (node instanceof ServiceInfo)) {
      // Service level: only views 0 and 1 produce items, and the format nibble is ignored.
      switch(infoType & 0xf00000) {
        case 0:
          // Size is the block count times a fixed 16 bytes; for example 5 blocks give "80"
          // followed by the localized unit.
          list.add(new MemoryInfoItem("serviceSize", context.getString(R.string.Service_size), (((ServiceInfo) node).getBlockCount() * 16) + " " + context.getString(R.string.Byte), DisplayType.dispText));
          list.add(new MemoryInfoItem("blockSize", context.getString(R.string.Block_size), "16 " + context.getString(R.string.Byte), DisplayType.dispText));
          list.add(new MemoryInfoItem("numberOfBlocks", context.getString(R.string.Number_of_blocks), Integer.toString(((ServiceInfo) node).getBlockCount()), DisplayType.dispText));
        break;
        case 0x100000:
          // One group per entry; keys get the entry index as suffix so they stay distinct, e.g.
          // entry 1 yields serviceCode1 and serviceAttribute1, with DES and AES rows only when
          // those versions are not -1.
          int count = node.getCount();
          for(int i = 0; i < count; i++) {
            list.add(new MemoryInfoItem("serviceCode" + Integer.toString(i), context.getString(R.string.Service_x, i), node.describeItem(i), DisplayType.dispFixedText));
            list.add(new MemoryInfoItem("serviceAttribute" + Integer.toString(i), context.getString(R.string.Service_attribute_x, i), AccessNode.describeAccess(node.getAttribute(i)), DisplayType.dispText));
            int desKeyVersion = node.getDesKeyVersion(i);
            if(desKeyVersion != -1)
              if(desKeyVersion == 0xffff)
                list.add(new MemoryInfoItem("keyVersionDES" + Integer.toString(i), context.getString(R.string.DES_key_version_x, i), context.getString(R.string.no_key), DisplayType.dispText));
              else
                list.add(new MemoryInfoItem("keyVersionDES" + Integer.toString(i), context.getString(R.string.DES_key_version_x, i), Integer.toString(desKeyVersion), DisplayType.dispText));
            int aesKeyVersion = node.getAesKeyVersion(i);
            if(aesKeyVersion != -1)
              if(aesKeyVersion == 0xffff)
                list.add(new MemoryInfoItem("keyVersionAES" + Integer.toString(i), context.getString(R.string.AES_key_version_x, i), context.getString(R.string.no_key), DisplayType.dispText));
              else
                list.add(new MemoryInfoItem("keyVersionAES" + Integer.toString(i), context.getString(R.string.AES_key_version_x, i), Integer.toString(aesKeyVersion), DisplayType.dispText));
          }
        break;
      }
    }
    
    // Passing a zero-length array lets toArray allocate an array of exactly the list's size.
    return list.toArray(new MemoryInfoItem[0]);
  }
  
  /**
   * Adds one card captioned with the technology name and, for each system whose card identity is
   * non-null, a record with two buttons. The card is added even when no system qualifies, in which
   * case it holds only the caption.
   */
  public final void addSystemCards(ViewGroup layout) {
    if(layout != null && tagInfo != null) {
      ViewGroup systemLayout = (ViewGroup) (LayoutInflater.from(context).inflate(R.layout.card, null));
      
      TextView caption = (TextView) systemLayout.findViewById(R.id.caption);
      caption.setVisibility(View.VISIBLE);
      caption.setText(FeliCaTagInfo.getTechName());

      // The loop index i is the system index written into each button's node value.
      int count = tagInfo.getServiceCount();
      for(int i = 0; i < count; i++) {
        TagInfo serviceInfo = tagInfo.getServiceInfo(i);
        
        CardIdentity cardInfo = null;
        if(serviceInfo != null)
          cardInfo = serviceInfo.getCard();
        if(cardInfo != null) {
          systemLayout.addView(LayoutInflater.from(context).inflate(R.layout.menu_spacer, null));
          
          ViewGroup recordLayout = (ViewGroup) (LayoutInflater.from(context).inflate(R.layout.record_mad, null));
          
          TextView aidView = (TextView) (recordLayout.findViewById(R.id.aid));
          TextView descriptionView = (TextView) (recordLayout.findViewById(R.id.description));

          // Shown as "System <number>: <system code in hex>".
          aidView.setText(context.getString(R.string.System_x, cardInfo.systemNumber) + ": " + HexCodec.toHex(cardInfo.systemCode));
          aidView.setVisibility(View.VISIBLE);
          
          if(cardInfo.systemName != null && !cardInfo.systemName.isEmpty()) {
            descriptionView.setText(cardInfo.systemName);
            descriptionView.setVisibility(View.VISIBLE);
          }

          View buttonView = LayoutInflater.from(context).inflate(R.layout.menu_button, null);
          Button button = (Button) buttonView.findViewById(R.id.menu_button);
          button.setText(context.getString(R.string.show_system_information));
          // Example: i = 2 gives 0x9000000 | 0x200 = 0x9000200, view 0 at system level. The mask
          // keeps only the low 8 bits of i, so an index of 256 would encode as 0.
          button.setTag(new TreeNode(0x9000000 | ((i << 8) & 0xff00)));
          recordLayout.addView(buttonView);
          
          buttonView = LayoutInflater.from(context).inflate(R.layout.menu_button, null);
          button = (Button) buttonView.findViewById(R.id.menu_button);
          button.setText(context.getString(R.string.show_file_system));
          // View 1 at system level makes fillDetails build the area tree through buildAreaView.
          button.setTag(new TreeNode(0x9100000 | ((i << 8) & 0xff00)));
          recordLayout.addView(buttonView);

          systemLayout.addView(recordLayout);
        }
      }
      layout.addView(systemLayout);
    }
  }
  
  /**
   * Sets the title and appends rows to layout for the entry encoded in node. Nothing happens if
   * any argument or tagInfo is null, and a view nibble that no case handles leaves both title and
   * layout untouched.
   */
  public final void fillDetails(ViewGroup layout, TextView titleView, TreeNode node) {
    if(layout != null && titleView != null && node != null && tagInfo != null) {
      // Same decoding as createItems; bits 8-15 select the system.
      int index = (node.getValue() & 0xff00) >>> 8;
      
      // Bit 7 clear means a system-level entry made by addSystemCards.
      if((node.getValue() & 0x80) != 0x80) {
        switch(node.getValue() & 0xf00000) {
          case 0:
            titleView.setText(R.string.System_information);
            // No node is passed because system items come from tagInfo via the index inside the
            // value.
            MemoryInfoItem[] items = createItems(node.getValue(), null);
            if(items != null) {
              for(MemoryInfoItem item : items) {
                if(item != null) {
                  View itemView = null;
                  // Items of any other display type get no view and are skipped.
                  switch(item.getType()) {
                    case dispText:
                      itemView = LayoutInflater.from(context).inflate(R.layout.item_text, null);
                    break;
                    case dispFixedText:
                      itemView = LayoutInflater.from(context).inflate(R.layout.item_text_fixed, null);
                    break;
                  }
                  if(itemView != null) {
                    TextView caption = (TextView) itemView.findViewById(R.id.caption);
                    TextView value = (TextView) itemView.findViewById(R.id.value);
                    caption.setText(item.getDescription());
                    // An HTML value, when present, takes precedence over the plain value.
                    if(item.getHtmlValue() == null)
                      value.setText(item.getValue());
                    else
                      value.setText(Html.fromHtml(item.getHtmlValue()));
                    layout.addView(itemView);
                  }
                }
              }
            }
          break;
          case 0x100000:
            titleView.setText(R.string.File_system);
            TagInfo serviceInfo = tagInfo.getServiceInfo(index);
            
            if(serviceInfo != null) {
              View child = null;
              if(serviceInfo != null)
                child = buildAreaView(serviceInfo.getServices(), node);
              else {
                child = (ViewGroup) (LayoutInflater.from(context).inflate(R.layout.item_record, null));
                TextView caption = (TextView) child.findViewById(R.id.caption);
                caption.setVisibility(View.VISIBLE);
                caption.setText(R.string.no_areas_or_services);              
              }

              layout.addView(child);
            }
          break;
        }
      } else {
        // Bit 7 set: a service entry created inside buildAreaView.
        TagInfo serviceInfo = tagInfo.getServiceInfo(index);
        if(serviceInfo != null) {
          FileRange parent = serviceInfo.getServices();
          // The sub-id holds the service code set by buildAreaView; -1 means no code, and then
          // nothing is shown.
          int j = node.getSubId();
          
          AccessNode service = null;
          if(j != -1)
            service = parent.findRange(j);
          // The looked-up node must be a ServiceInfo; if the code matches an area or nothing, the
          // layout stays empty and the title is unchanged.
          if(service != null && (service instanceof ServiceInfo)) {
            switch(node.getValue() & 0xf00000) {
              case 0:
                titleView.setText(R.string.Memory_information);
                // createItems decodes the view nibble from the same value, so here it returns the
                // size and block-count items.
                MemoryInfoItem[] items = createItems(node.getValue(), service);
                if(items != null) {
                  for(MemoryInfoItem item : items) {
                    if(item != null) {
                      View itemView = null;
                      switch(item.getType()) {
                        case dispText:
                          itemView = LayoutInflater.from(context).inflate(R.layout.item_text, null);
                        break;
                        case dispFixedText:
                          itemView = LayoutInflater.from(context).inflate(R.layout.item_text_fixed, null);
                        break;
                      }
                      if(itemView != null) {
                        TextView caption = (TextView) itemView.findViewById(R.id.caption);
                        TextView value = (TextView) itemView.findViewById(R.id.value);
                        caption.setText(item.getDescription());
                        if(item.getHtmlValue() == null)
                          value.setText(item.getValue());
                        else
                          value.setText(Html.fromHtml(item.getHtmlValue()));
                        layout.addView(itemView);
                      }
                    }
                  }
                }
              break;
              case 0x100000:
                titleView.setText(R.string.Overlap_services);

                // The same value with view 1 makes createItems return one group of rows per
                // service entry.
                items = createItems(node.getValue(), service);
                if(items != null) {
                  for(MemoryInfoItem item : items) {
                    if(item != null) {
                      View itemView = null;
                      switch(item.getType()) {
                        case dispText:
                          itemView = LayoutInflater.from(context).inflate(R.layout.item_text, null);
                        break;
                        case dispFixedText:
                          itemView = LayoutInflater.from(context).inflate(R.layout.item_text_fixed, null);
                        break;
                      }
                      if(itemView != null) {
                        TextView caption = (TextView) itemView.findViewById(R.id.caption);
                        TextView value = (TextView) itemView.findViewById(R.id.value);
                        caption.setText(item.getDescription());
                        if(item.getHtmlValue() == null)
                          value.setText(item.getValue());
                        else
                          value.setText(Html.fromHtml(item.getHtmlValue()));
                        layout.addView(itemView);
                      }
                    }
                  }
                }
              break;
              case 0x200000:
                // Format nibble: 2 selects ASCII, 3 selects UTF-8, and any other value, including
                // the 1 used by the hex button, selects hex.
                switch(node.getValue() & 0xf0000) {
                  case 0x20000:
                    titleView.setText(R.string.data_ascii);
                  break;
                  case 0x30000:
                    titleView.setText(R.string.data_utf8);
                  break;
                  default:
                    titleView.setText(R.string.data_hex);
                  break;
                }
                
                // One row per block, captioned with its index; j is reused here after the lookup
                // and no longer holds the service code.
                int blockCount = ((ServiceInfo) service).getBlockCount();
                for(j = 0; j < blockCount; j++) {
                  byte[] block = ((ServiceInfo) service).getBlock(j);
                  
                  View recordView = LayoutInflater.from(context).inflate(R.layout.item_text_fixed, null);
                  TextView captionView = (TextView) recordView.findViewById(R.id.caption);
                  TextView valueView = (TextView) recordView.findViewById(R.id.value);
                  
                  captionView.setText(new StringBuilder(context.getString(R.string.Block)).append(" ").append(j));
                  // A null block is shown as a red read-error text while the other blocks are
                  // still listed.
                  if(block == null)
                    valueView.setText(Html.fromHtml("<font color=\"#cc0000\">" + context.getString(R.string.read_error) + "</font>"));
                  else
                    switch(node.getValue() & 0xf0000) {
                      case 0x20000:
                        valueView.setText(HexCodec.toAscii(block));
                      break;
                      case 0x30000:
                        valueView.setText(HexCodec.toUtf8(block));
                      break;
                      default:
                        valueView.setText(HexCodec.toHex(block));
                      break;
                    }
                  layout.addView(recordView);
                }
              break;
              case 0x300000:
                // For a service that is not a purse, view 3 sets no title and adds no rows.
                if(service instanceof PurseService) {
                  titleView.setText(R.string.Values);
                  
                  // One row per purse record, captioned with the localized "Block" string and the
                  // record index.
                  int purseCount = ((PurseService) service).getPurseCount();
                  for(int k = 0; k < purseCount; k++) {
                    PurseRecord purse = ((PurseService) service).getPurse(k);
                    
                    View recordView = LayoutInflater.from(context).inflate(R.layout.item_text, null);
                    TextView captionView = (TextView) recordView.findViewById(R.id.caption);
                    TextView valueView = (TextView) recordView.findViewById(R.id.value);
                    
                    captionView.setText(new StringBuilder(context.getString(R.string.Block)).append(" ").append(k));
                    if(purse == null) {
                      valueView.setText(Html.fromHtml("<font color=\"#cc0000\">" + context.getString(R.string.read_error) + "</font>"));
                    } else {
                      // Purse value and cashback are printed as decimal integers; user data
                      // appears both as hex and as ASCII, and the execution ID as hex.
                      valueView.setText(Html.fromHtml(
                       "<i>" + context.getString(R.string.Purse_data) + ":</i> " + Integer.toString(purse.value)
                       + "<br/><i>" + context.getString(R.string.Cashback_data) + ":</i> " + Integer.toString(purse.cashbackData)
                       + "<br/><i>" + context.getString(R.string.User_data) + ":</i> " + HexCodec.toHex(purse.userData) + " (" + HexCodec.toAscii(purse.userData) + ")"
                       + "<br/><i>" + context.getString(R.string.Execution_ID) + ":</i> " + HexCodec.toHex(purse.executionId))
                      );
                    }
                    
                    layout.addView(recordView);
                  }
                }
              break;
            }
          }
        }
      }
    }
  }
}
