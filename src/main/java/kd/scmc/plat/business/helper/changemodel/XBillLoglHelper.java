/*
 * Builds the Markdown text of a change bill's differences from its source bill.
 * compareSrcBillNXBill first lists the changed header fields; compareEntries then walks each entry
 * that the entry map names, pairing every change row with its source row through the mapped
 * source-id field. ChangeModelHelper.getCanWritebackProperty decides which fields are compared,
 * CommonUtils.isRealChanged decides whether a value changed, and the row's BizChangeTypeEnum code
 * decides its kind. Updated rows recurse into their own entries, indented two spaces deeper at
 * each level.
 */
package kd.scmc.plat.business.helper.changemodel;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.scmc.plat.common.enums.BizChangeTypeEnum;
import kd.scmc.plat.common.util.CommonUtils;

/**
 * 变更日志助手：原始单据与变更单据的对比文本
 */
public class XBillLoglHelper {

    /**
     * Compares the change bill with its source bill. The result's "mdText" is a Markdown list of the
     * changed header fields (old → new), and per mapped entry the added rows, the cancelled source
     * rows and the changed fields of updated rows.
     */
    public static Map<String, String> compareSrcBillNXBill(DynamicObject srcBill, DynamicObject xBill,
            Map<String, Map<String, String>> entryMap) {
        StringBuilder mdText = new StringBuilder();
        DynamicObjectType xBillType = xBill.getDynamicObjectType();
        // Header lines use the bare "- " prefix and come before any entry lines.
        compareFields(mdText, "- ", srcBill, xBill, ChangeModelHelper.getCanWritebackProperty(xBillType));
        // The writable fields of each mapped entry, looked up once for all of its rows.
        Map<String, String[]> entryFields = new HashMap<>();
        for (String entryKey : entryMap.keySet()) {
            entryFields.put(entryKey, ChangeModelHelper.getCanWritebackProperty(xBillType, entryKey));
        }
        // Entries start unindented; nested sub-entries gain two spaces per level.
        compareEntries(mdText, "", srcBill, xBill, entryMap, entryFields);
        Map<String, String> result = new HashMap<>();
        result.put("mdText", mdText.toString());
        return result;
    }

    private static void compareFields(StringBuilder mdText, String prefix, DynamicObject srcRow, DynamicObject xRow,
            String[] fields) {
        for (String field : fields) {
            // isRealChanged treats null and "" as equal, compares numbers by value and references
            // by pk, so 10 against 10.00 writes no line.
            if (CommonUtils.isRealChanged(srcRow.get(field), xRow.get(field))) {
                mdText.append(prefix).append(field).append(": ").append(toText(srcRow.get(field))).append(" → ")
                        .append(toText(xRow.get(field))).append('\n');
            }
        }
    }

    private static void compareEntries(StringBuilder mdText, String indent, DynamicObject srcRow, DynamicObject xRow,
            Map<String, Map<String, String>> entryMap, Map<String, String[]> entryFields) {
        for (IDataEntityProperty property : xRow.getDataEntityType().getProperties()) {
            String entryKey = property.getName();
            Map<String, String> fieldMap = entryMap.get(entryKey);
            // Only entry collections that the model maps are compared; other properties and
            // unmapped entries are skipped.
            if (!(property instanceof ICollectionProperty) || fieldMap == null) {
                continue;
            }
            String[] fields = entryFields.get(entryKey);
            for (DynamicObject xEntry : xRow.getDynamicObjectCollection(entryKey)) {
                // The change type is read from the field the model names for this entry, such as
                // changetype for billentry.
                String changeType = xEntry.getString(fieldMap.get("changetype"));
                DynamicObject srcEntry = null;
                // A linear search for the source row whose id equals the change row's source-id
                // field; with no match srcEntry stays null, and only an ADDNEW row still produces
                // a line.
                for (DynamicObject row : srcRow.getDynamicObjectCollection(entryKey)) {
                    if (row.getLong("id") == xEntry.getLong(fieldMap.get("srcid"))) {
                        srcEntry = row;
                        break;
                    }
                }
                // An added row lists every writable field as field=value on a single line.
                if (BizChangeTypeEnum.ADDNEW.getValue().equals(changeType)) {
                    mdText.append(indent).append("- ").append(entryKey).append(' ')
                            .append(ResManager.loadKDString("新增行", "XBillLoglHelper_0", "scmc-plat-business", new Object[0])).append(':');
                    for (String field : fields) {
                        mdText.append(' ').append(field).append('=').append(toText(xEntry.get(field)));
                    }
                    mdText.append('\n');
                } else if (srcEntry != null && BizChangeTypeEnum.CANCEL.getValue().equals(changeType)) {
                    mdText.append(indent).append("- ").append(entryKey).append(' ')
                            .append(ResManager.loadKDString("取消行", "XBillLoglHelper_1", "scmc-plat-business", new Object[0]))
                            .append(' ').append(srcEntry.getPkValue()).append('\n');
                } else if (srcEntry != null && BizChangeTypeEnum.UPDATE.getValue().equals(changeType)) {
                    // Changes are gathered in a separate buffer so that an updated row with no
                    // differences, in itself or its sub-entries, writes no heading. For example,
                    // qty 10 → 15 gives the heading with the source pk, then "  - qty: 10 → 15".
                    StringBuilder changes = new StringBuilder();
                    compareFields(changes, indent + "  - ", srcEntry, xEntry, fields);
                    compareEntries(changes, indent + "  ", srcEntry, xEntry, entryMap, entryFields);
                    if (changes.length() > 0) {
                        mdText.append(indent).append("- ").append(entryKey).append(' ')
                                .append(ResManager.loadKDString("修改行", "XBillLoglHelper_2", "scmc-plat-business", new Object[0]))
                                .append(' ').append(srcEntry.getPkValue()).append('\n').append(changes);
                    }
                }
            }
        }
    }

    /**
     * References print as their pk, BigDecimal values without trailing zeros (15.00 → "15"), and
     * null as an empty string.
     */
    private static String toText(Object value) {
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        return value == null ? "" : String.valueOf(value);
    }
}
