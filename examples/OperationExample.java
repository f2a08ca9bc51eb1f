// The example: plays the host's part on the stand-in in stubs/. It stores the records the plug-ins
// need, runs the operations through the operation runner and prints what they computed.

import java.math.BigDecimal;
import java.util.Date;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

public class OperationExample {
    public static void main(String[] args) {
        // The user is saved first so that its pk exists; the cast assumes the saved pk is a Long,
        // and the operations below then run as that user.
        DynamicObject user = store("bos_user", "number", "u001", "name", "Zhang San");
        UserServiceHelper.setCurrentUserId((Long) user.getPkValue());
        DynamicObject org = store("bos_org", "number", "1001", "name", "Head office");
        // The org is saved twice: its pk exists only after the first save, and the second save
        // points masterid at it.
        store(org, "masterid", org.getPkValue());
        // Each entity gets a bos_entityobject record whose id is its own name, so
        // loadSingle("demo_order", "bos_entityobject") below finds it by that pk, and
        // ChangeModelHelper reads the source entity name back from the model's srcbill pk.
        for (String entity : new String[] { "demo_order", "demo_order_x", "plat_quotefactor", "plat_quotestrategy" }) {
            store("bos_entityobject", "id", entity, "number", entity, "name", entity);
        }

        // The change model pairs each change-bill entry with its change-type and source-id fields;
        // these names must match the fields filled on the change-bill rows and sub-rows below.
        DynamicObject model = BusinessDataServiceHelper.newDynamicObject("plat_changemodel");
        addRow(model, "entryentity", "entrykey", "billentry", "changetypefield", "changetype", "srcidfield", "srcid");
        addRow(model, "entryentity", "entrykey", "subentryentity", "changetypefield", "subchangetype", "srcidfield", "subsrcid");
        // enable must be "1" because ChangeModelHelper looks up only models with that value;
        // srcbill and xbill tie demo_order to demo_order_x.
        store(model, "number", "CM001", "name", "Order change", "enable", "1",
                "srcbill", BusinessDataServiceHelper.loadSingle("demo_order", "bos_entityobject"),
                "xbill", BusinessDataServiceHelper.loadSingle("demo_order_x", "bos_entityobject"));

        DynamicObject order = BusinessDataServiceHelper.newDynamicObject("demo_order");
        // Three rows with qty 10, 20 and 30, each with one sub-row whose planqty equals its row's
        // qty.
        for (int i = 1; i <= 3; i++) {
            DynamicObject row = addRow(order, "billentry", "material", "M00" + i, "qty", new BigDecimal(10 * i));
            addRow(row, "subentryentity", "plandate", "2027-01-0" + i, "planqty", new BigDecimal(10 * i));
        }
        // The order starts not audited (billstatus A) and unchanged (changestatus A), at version 1
        // and subversion 1.
        store(order, "billno", "SO-0001", "billstatus", "A", "changestatus", "A", "version", "1", "subversion", "1",
                "remark", "first delivery", "amount", new BigDecimal("600"), "org", org);
        System.out.println("Order before: " + describe(reload(order)));
        // Audit runs before bizchange because ChangeModelOpTest expects bizchange to be refused
        // for a bill that is not audited.
        run("audit", "demo_order", order);
        run("bizchange", "demo_order", order);

        // The change bill, as the change form makes it from the order: every row marked UPDATE.
        DynamicObject src = reload(order);
        DynamicObject xBill = BusinessDataServiceHelper.newDynamicObject("demo_order_x");
        // Header fields are copied from the stored order; billstatus is set separately to A, and
        // billno, version and subversion are among the fields ChangeModelHelper never writes back.
        for (String field : new String[] { "billno", "version", "subversion", "remark", "amount", "org" }) {
            xBill.set(field, src.get(field));
        }
        // sourcebillid and sourcebillentity tie the change bill to the order; changebillno is the
        // number the change log records as xbillno.
        fill(xBill, "billstatus", "A", "sourcebillid", src.getPkValue(), "sourcebillentity", "demo_order",
                "changebillno", "BG-0001", "changebizdate", new Date(), "changereason", "customer request");
        // srcid holds the source row's pk, and XBillLoglHelper finds a change row's source row by
        // comparing that field with each source row's id.
        for (DynamicObject row : src.getDynamicObjectCollection("billentry")) {
            DynamicObject xRow = addRow(xBill, "billentry", "material", row.get("material"), "qty", row.get("qty"),
                    "changetype", "B", "srcid", row.getPkValue());
            for (DynamicObject subRow : row.getDynamicObjectCollection("subentryentity")) {
                addRow(xRow, "subentryentity", "plandate", subRow.get("plandate"), "planqty", subRow.get("planqty"),
                        "subchangetype", "B", "subsrcid", subRow.getPkValue());
            }
        }
        // Four edits follow: the remark changes, row 1's qty goes from 10 to 15 and stays UPDATE,
        // row 2 becomes CANCEL ("C"), and a new row M004 is ADDNEW ("A"); row 3 stays an unchanged
        // UPDATE, so the change log lists nothing for it.
        xBill.set("remark", "split delivery");
        DynamicObjectCollection xRows = xBill.getDynamicObjectCollection("billentry");
        xRows.get(0).set("qty", new BigDecimal("15"));
        xRows.get(1).set("changetype", "C");
        addRow(xBill, "billentry", "material", "M004", "qty", new BigDecimal("5"), "changetype", "A");

        // The change bill passes through save, submit, audit and bizvalid in that order;
        // ChangeModelOpTest expects bizvalid to write the change back onto the order.
        for (String operationKey : new String[] { "save", "submit", "audit", "bizvalid" }) {
            run(operationKey, "demo_order_x", xBill);
        }
        // The log is found by the change bill's pk; ChangeModelOpTest expects one log per change
        // bill even after repeated saves.
        DynamicObject log = BusinessDataServiceHelper.loadSingle("plat_xbilllog", "xmdjson_tag",
                new QFilter[] { new QFilter("xbillid", "=", xBill.getPkValue()) });
        // With the compare in XBillLoglHelper, the text starts with a line like "- remark: first
        // delivery → split delivery", followed by lines for the updated, cancelled and added rows.
        System.out.println("Change log of " + log.getString("xbillno") + ":\n" + log.getString("xmdjson_tag"));
        System.out.println("Order after: " + describe(reload(order)));

        // A quote factor with one entry row naming the material field, bound to demo_order through
        // quotebill and then audited.
        DynamicObject factor = BusinessDataServiceHelper.newDynamicObject("plat_quotefactor");
        addRow(factor, "entryentity", "quotefactorname", "material");
        store(factor, "number", "QF001", "name", "Order factors", "status", "B", "enable", "1",
                "quotebill", BusinessDataServiceHelper.loadSingle("demo_order", "bos_entityobject"));
        run("audit", "plat_quotefactor", factor);

        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("plat_quotescheme");
        // The quotepattern codes follow QuotePatternEnum: the status row takes part as a condition
        // ("A") and carries matchflag "=", and the number row takes part as a result ("B").
        addRow(scheme, "entryentity", "sourcesign", "status", "quotesign", "status", "matchflag", "=", "quotepattern", "A");
        addRow(scheme, "entryentity", "sourcesign", "number", "quotesign", "number", "quotepattern", "B");
        store(scheme, "number", "QS001", "name", "Factor scheme", "status", "A", "enable", "1",
                "pricesourceentity", BusinessDataServiceHelper.loadSingle("plat_quotefactor", "bos_entityobject"),
                "quoteentity", BusinessDataServiceHelper.loadSingle("plat_quotestrategy", "bos_entityobject"));
        run("submit", "plat_quotescheme", scheme);

        // The strategy's one entry row refers to the saved scheme and leaves both description
        // fields empty.
        DynamicObject strategy = BusinessDataServiceHelper.newDynamicObject("plat_quotestrategy");
        addRow(strategy, "entryentity", "quotescheme", scheme, "qu_preconditiondesc", "", "terminationsigndesc", "");
        strategy.set("org", org);
        run("save", "plat_quotestrategy", strategy);
    }

    /**
     * Prints the operation key, the entity, success or failed, and the result's messages when
     * there are any.
     */
    private static void run(String operationKey, String entity, DynamicObject bill) {
        OperationResult result = OperationServiceHelper.executeOperate(operationKey, entity, new DynamicObject[] { bill });
        System.out.println(operationKey + " " + entity + ": " + (result.isSuccess() ? "success" : "failed")
                + (result.getMessages().isEmpty() ? "" : " " + result.getMessages()));
    }

    /** A record's fields and entry rows, as text. */
    private static String describe(DynamicObject record) {
        // Walks every property of the record's type. Entry collections are rendered recursively as
        // bracketed row lists, references by their name field, and BigDecimal values without
        // trailing zeros, so an amount of 600 prints as "600" and a qty stored as 15.00 prints as
        // "15".
        StringJoiner text = new StringJoiner(", ", "{", "}");
        for (IDataEntityProperty property : record.getDataEntityType().getProperties()) {
            Object value = record.get(property.getName());
            if (value instanceof DynamicObjectCollection) {
                StringJoiner rows = new StringJoiner(", ", "[", "]");
                ((DynamicObjectCollection) value).forEach(row -> rows.add(describe(row)));
                value = rows;
            } else if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getString("name");
            } else if (value instanceof BigDecimal) {
                value = ((BigDecimal) value).stripTrailingZeros().toPlainString();
            }
            text.add(property.getName() + "=" + value);
        }
        return text.toString();
    }

    /**
     * Loads a fresh copy by pk and entity name, so the printout shows what was stored rather than
     * the objects held in memory.
     */
    private static DynamicObject reload(DynamicObject bill) {
        return BusinessDataServiceHelper.loadSingle(bill.getPkValue(), bill.getDataEntityType().getName());
    }

    /**
     * Creates a record of the entity and saves it with the given fields.
     */
    private static DynamicObject store(String entity, Object... fieldsAndValues) {
        return store(BusinessDataServiceHelper.newDynamicObject(entity), fieldsAndValues);
    }

    private static DynamicObject store(DynamicObject record, Object... fieldsAndValues) {
        // Fills and then saves the same object and returns it, so callers can read its pk right
        // afterwards, as main does for the user.
        SaveServiceHelper.save(new DynamicObject[] { fill(record, fieldsAndValues) });
        return record;
    }

    /**
     * Adds a new row to the parent's named entry and fills it with the given fields.
     */
    private static DynamicObject addRow(DynamicObject parent, String entry, Object... fieldsAndValues) {
        return fill(parent.getDynamicObjectCollection(entry).addNew(), fieldsAndValues);
    }

    private static DynamicObject fill(DynamicObject record, Object... fieldsAndValues) {
        // Takes alternating name and value arguments: an odd count throws
        // ArrayIndexOutOfBoundsException, a non-String name throws ClassCastException, and a
        // repeated name keeps its last value.
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            record.set((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        return record;
    }
}
