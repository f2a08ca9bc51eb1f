/*
 * Runs the change-model operations on the sample order through the operation runner and checks
 * their effects on the stored source bill, change bill and change logs. setUp clears the store and
 * creates a current user, an enabled model for demo_order and demo_order_x with an extension class
 * and a scope condition, and an audited order with two rows, each holding one sub-row. Each test
 * builds a change bill with newXBill, which mirrors the order with every row marked UPDATE, then
 * edits it and runs save, submit, audit, bizvalid, bizchange or delete. The helpers save through
 * SaveServiceHelper and reload by pk, so the assertions see stored state.
 */
package kd.scmc.plat.opplugin.changemodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * The change model's operations, run through the operation runner on the sample order (examples/metadata).
 */
public class ChangeModelOpTest {
    private static final String ORDER = "demo_order";
    private static final String XORDER = "demo_order_x";
    /**
     * Filter JSON for amount > 100, used both as the model's scope condition and as an audit
     * condition; the order's 500 passes, while 10 and 1 do not.
     */
    private static final String AMOUNT_OVER_100 = "{\"filterRow\":[{\"fieldName\":\"amount\",\"compareType\":\">\",\"value\":\"100\"}]}";
    /**
     * Static because the extension is created afresh by reflection for every call; setUp clears it
     * before each test.
     */
    private static final List<String> CALLS = new ArrayList<>();
    private DynamicObject user;
    private DynamicObject model;
    private DynamicObject order;

    /** The model's extension: records each call with the change number. */
    public static class Extension {
        public void beforeXBillSave(DynamicObject bill) { CALLS.add("beforeXBillSave " + bill.getString("changebillno")); }
        public void afterXBillSave(DynamicObject bill) { CALLS.add("afterXBillSave " + bill.getString("changebillno")); }
        public void beforeXBillSubmit(DynamicObject bill) { CALLS.add("beforeXBillSubmit " + bill.getString("changebillno")); }
        public void afterXBillSubmit(DynamicObject bill) { CALLS.add("afterXBillSubmit " + bill.getString("changebillno")); }
        public void beforeXBillAudit(DynamicObject bill) { CALLS.add("beforeXBillAudit " + bill.getString("changebillno")); }
        public void afterXBillAudit(DynamicObject bill) { CALLS.add("afterXBillAudit " + bill.getString("changebillno")); }
    }

    @Before
    public void setUp() {
        // Clears every stored record so that each test starts from the same data.
        DataStore.clear();
        CALLS.clear();
        user = store("bos_user", "number", "u01", "name", "Zhang");
        // Logs and written-back bills are expected to carry this user as their creator and
        // changer.
        UserServiceHelper.setCurrentUserId((Long) user.getPkValue());
        model = BusinessDataServiceHelper.newDynamicObject("plat_changemodel");
        model.set("number", "CM-01");
        model.set("enable", "1");
        // The entity records use the entity name as their id, which ChangeModelHelper reads back
        // as the source entity name.
        model.set("srcbill", store("bos_entityobject", "id", ORDER, "number", ORDER));
        model.set("xbill", store("bos_entityobject", "id", XORDER, "number", XORDER));
        model.set("plugin", Extension.class.getName());
        // Bills outside this condition are refused bizchange with the text of areaconditiondesc.
        model.set("areaconditionjson_tag", AMOUNT_OVER_100);
        model.set("areaconditiondesc", "out of scope");
        // Maps each change-bill entry to its change-type and source-id fields, for rows and
        // sub-rows alike.
        addRow(model, "entryentity", "entrykey", "billentry", "changetypefield", "changetype", "srcidfield", "srcid");
        addRow(model, "entryentity", "entrykey", "subentryentity", "changetypefield", "subchangetype", "srcidfield", "subsrcid");
        SaveServiceHelper.save(new DynamicObject[] { model });
        // Audited (C), unchanged (A), at version 1 with amount 500, so bizchange passes on the
        // order as setUp leaves it.
        order = store(ORDER, "billno", "SO-01", "billstatus", "C", "changestatus", "A", "version", "1", "subversion", "1",
                "remark", "first", "amount", new BigDecimal("500"), "org", store("bos_org", "number", "O1"));
        // Rows M1 and M2 with qty 1 and 2, each with one sub-row, D1 or D2, of the same planqty.
        for (int i = 1; i <= 2; i++) {
            DynamicObject row = addRow(order, "billentry", "material", "M" + i, "qty", new BigDecimal(i));
            addRow(row, "subentryentity", "plandate", "D" + i, "planqty", new BigDecimal(i));
        }
        SaveServiceHelper.save(new DynamicObject[] { order });
    }

    @Test
    public void bizChangePassesForAuditedOrderInScope() {
        OperationResult result = run("bizchange", ORDER, order);
        assertTrue(result.getMessages().toString(), result.isSuccess());
    }

    @Test
    public void bizChangeRefusesNotAuditedChangingAndOutOfScope() {
        // Each update saves the same order, so the states build on each other: not audited, then
        // audited but changing, then unchanged but with amount 10, out of scope.
        assertRefused("请选择已审核数据进行变更操作。", "bizchange", ORDER, update(order, "billstatus", "B"));
        assertRefused("不能选择正在变更的数据进行变更操作。", "bizchange", ORDER, update(order, "billstatus", "C", "changestatus", "B"));
        assertRefused("out of scope", "bizchange", ORDER, update(order, "changestatus", "A", "amount", BigDecimal.TEN));
        // In a batch each refused bill adds one message, in the order of the bills.
        DynamicObject changing = store(ORDER, "billstatus", "C", "changestatus", "B", "amount", new BigDecimal("500"));
        DynamicObject outOfScope = store(ORDER, "billstatus", "C", "changestatus", "A", "amount", BigDecimal.ONE);
        OperationResult batch = OperationServiceHelper.executeOperate("bizchange", ORDER,
                new DynamicObject[] { update(order, "billstatus", "B"), changing, outOfScope });
        assertEquals(Arrays.asList("请选择已审核数据进行变更操作。", "不能选择正在变更的数据进行变更操作。", "out of scope"), batch.getMessages());
        // With the model disabled, the lookup by enable = "1" finds nothing; the missing model is
        // the only message reported, even though the order is by then not audited and out of
        // scope.
        update(model, "enable", "0");
        assertRefused("当前单据没有启用的变更模型，请联系开发服务人员维护变更模型数据。", "bizchange", ORDER, order);
    }

    @Test
    public void saveFlagsSourceChangingAndKeepsOneLog() {
        // Saving the same change bill twice must leave one log and mark the source as changing;
        // the log holds the source and change numbers, the creator, the business date and the
        // reason.
        DynamicObject xBill = newXBill("BG-01");
        xBill.set("remark", "second");
        assertTrue(run("save", XORDER, xBill).isSuccess());
        assertTrue(run("save", XORDER, xBill).isSuccess());

        assertEquals("B", reload(order).getString("changestatus"));
        DynamicObject[] logs = logs(xBill);
        assertEquals(1, logs.length);
        assertEquals(order.getPkValue(), logs[0].get("srcbillid"));
        assertEquals(ORDER, logs[0].get("srcbillentity"));
        assertEquals("SO-01", logs[0].get("srcbillno"));
        assertEquals("1", logs[0].get("srcbillversion"));
        assertEquals(XORDER, logs[0].get("xbillentity"));
        assertEquals("BG-01", logs[0].get("xbillno"));
        assertEquals(user.getPkValue(), logs[0].getDynamicObject("creator").getPkValue());
        assertEquals(xBill.get("changebizdate"), logs[0].get("biztime"));
        assertEquals("price", logs[0].get("xreason"));
        // Only the remark differs and every row is an unchanged UPDATE, so the text is a single
        // header line.
        assertEquals("- remark: first → second\n", logs[0].get("xmdjson_tag"));
        // The extension's before and after hooks run around each of the two saves.
        assertEquals(Arrays.asList("beforeXBillSave BG-01", "afterXBillSave BG-01", "beforeXBillSave BG-01",
                "afterXBillSave BG-01"), CALLS);
    }

    @Test
    public void saveRefusesDuplicateChangeNumberAndLeavesStore() {
        // A second change bill with the same number and source is refused with the changing
        // message, and neither it nor its log is stored.
        assertTrue(run("save", XORDER, newXBill("BG-01")).isSuccess());
        DynamicObject second = newXBill("BG-01");
        assertRefused("不能选择正在变更的数据进行变更操作。", "save", XORDER, second);
        assertEquals(1, BusinessDataServiceHelper.load(XORDER, "id", new QFilter[0]).length);
        assertEquals(1, BusinessDataServiceHelper.load("plat_xbilllog", "id", new QFilter[0]).length);
    }

    @Test
    public void submitChecksModelConditionThenLogs() {
        // A validentity row for submit requires a non-empty changereason; ChangeModelHelper picks
        // only the rows whose opkey equals the operation key.
        addRow(model, "validentity", "opkey", "submit", "message", "reason needed",
                "conditionjson_tag", "{\"filterRow\":[{\"fieldName\":\"changereason\",\"compareType\":\"!=\",\"value\":\"\"}]}");
        SaveServiceHelper.save(new DynamicObject[] { model });
        DynamicObject xBill = newXBill("BG-01");
        xBill.set("changereason", "");
        // The refused submit calls no extension hook, since only the two calls of the successful
        // submit are recorded below.
        assertRefused("reason needed", "submit", XORDER, xBill);

        xBill.set("changereason", "price");
        assertTrue(run("submit", XORDER, xBill).isSuccess());
        // A submitted change bill is expected at billstatus B, with the source marked as changing
        // and one log stored.
        assertEquals("B", reload(xBill).getString("billstatus"));
        assertEquals("B", reload(order).getString("changestatus"));
        assertEquals(1, logs(xBill).length);
        assertEquals(Arrays.asList("beforeXBillSubmit BG-01", "afterXBillSubmit BG-01"), CALLS);
    }

    @Test
    public void auditChecksModelConditionAndCallsExtension() {
        // An audit condition reusing amount > 100: the audit is refused at amount 1 and passes at
        // 600.
        addRow(model, "validentity", "opkey", "audit", "message", "amount too small", "conditionjson_tag", AMOUNT_OVER_100);
        SaveServiceHelper.save(new DynamicObject[] { model });
        DynamicObject xBill = newXBill("BG-01");
        run("save", XORDER, xBill);
        // Drops the hooks called by the save so that only the audit calls are checked.
        CALLS.clear();
        assertRefused("amount too small", "audit", XORDER, update(xBill, "amount", BigDecimal.ONE));

        assertTrue(run("audit", XORDER, update(xBill, "amount", new BigDecimal("600"))).isSuccess());
        assertEquals("C", reload(xBill).getString("billstatus"));
        assertEquals(Arrays.asList("beforeXBillAudit BG-01", "afterXBillAudit BG-01"), CALLS);
    }

    @Test
    public void bizValidWritesChangeBackOntoSource() {
        // Edits to write back: amount 500 → 700, row M1 qty 1 → 9 and its sub-row planqty 1 → 8, a
        // new sub-row D9, row M2 cancelled, and a new row M3 with sub-row D3.
        DynamicObject xBill = newXBill("BG-01");
        xBill.set("amount", new BigDecimal("700"));
        DynamicObjectCollection rows = xBill.getDynamicObjectCollection("billentry");
        rows.get(0).set("qty", new BigDecimal("9"));
        DynamicObjectCollection subRows = rows.get(0).getDynamicObjectCollection("subentryentity");
        subRows.get(0).set("planqty", new BigDecimal("8"));
        addRow(rows.get(0), "subentryentity", "plandate", "D9", "planqty", BigDecimal.ONE, "subchangetype", "A");
        rows.get(1).set("changetype", "C");
        DynamicObject added = addRow(xBill, "billentry", "material", "M3", "qty", new BigDecimal("3"), "changetype", "A");
        // This sub-row has no change type of its own, yet it is still expected on the source as
        // part of the added row.
        addRow(added, "subentryentity", "plandate", "D3", "planqty", new BigDecimal("3"));
        run("save", XORDER, xBill);
        run("audit", XORDER, xBill);

        // After write-back the source keeps M1 and has M3 in place of M2; version goes 1 → 2 with
        // subversion unchanged, the status becomes changed, and the current user is the changer.
        OperationResult result = run("bizvalid", XORDER, xBill);
        assertTrue(result.getMessages().toString(), result.isSuccess());
        DynamicObject src = reload(order);
        assertEquals(0, new BigDecimal("700").compareTo((BigDecimal) src.get("amount")));
        assertEquals("2", src.getString("version"));
        assertEquals("1", src.getString("subversion"));
        assertEquals("C", src.getString("changestatus"));
        assertEquals(user.getPkValue(), src.getDynamicObject("changer").getPkValue());
        assertNotNull(src.getDate("changedate"));
        DynamicObjectCollection srcRows = src.getDynamicObjectCollection("billentry");
        assertEquals(Arrays.asList("M1", "M3"), Arrays.asList(srcRows.get(0).get("material"), srcRows.get(1).get("material")));
        assertEquals(0, new BigDecimal("9").compareTo((BigDecimal) srcRows.get(0).get("qty")));
        DynamicObjectCollection srcSubRows = srcRows.get(0).getDynamicObjectCollection("subentryentity");
        assertEquals(2, srcSubRows.size());
        assertEquals(0, new BigDecimal("8").compareTo((BigDecimal) srcSubRows.get(0).get("planqty")));
        assertEquals("D9", srcSubRows.get(1).get("plandate"));
        assertEquals("D3", srcRows.get(1).getDynamicObjectCollection("subentryentity").get(0).get("plandate"));
    }

    @Test
    public void bizValidCancelsSubRowAndKeepsVersionWhenModelSaysSo() {
        // With isnotupdateversion set, bizvalid is expected to keep version 1 and raise subversion
        // from 3 to 4.
        update(model, "isnotupdateversion", true);
        update(order, "subversion", "3");
        DynamicObject xBill = newXBill("BG-01");
        // Cancelling the only sub-row of M1 leaves that entry empty on the source.
        xBill.getDynamicObjectCollection("billentry").get(0).getDynamicObjectCollection("subentryentity").get(0)
                .set("subchangetype", "C");
        run("save", XORDER, xBill);
        assertTrue(run("bizvalid", XORDER, xBill).isSuccess());
        DynamicObject src = reload(order);
        assertEquals("1", src.getString("version"));
        assertEquals("4", src.getString("subversion"));
        assertTrue(src.getDynamicObjectCollection("billentry").get(0).getDynamicObjectCollection("subentryentity").isEmpty());

        // With the flag cleared, a version of "0.5" is expected to become "2".
        update(model, "isnotupdateversion", false);
        update(order, "version", "0.5");
        assertTrue(run("bizvalid", XORDER, newXBillSaved("BG-02")).isSuccess());
        assertEquals("2", reload(order).getString("version"));
    }

    @Test
    public void deleteRestoresSourceStatusAndRemovesLogs() {
        DynamicObject xBill = newXBillSaved("BG-01");
        assertTrue(run("delete", XORDER, xBill).isSuccess());
        assertNull(reload(xBill));
        assertEquals("A", reload(order).getString("changestatus"));
        assertEquals(0, logs(xBill).length);

        // Once one change has been written back (status C), deleting a later change bill leaves
        // the source at C.
        DynamicObject changed = newXBillSaved("BG-02");
        run("bizvalid", XORDER, changed);
        DynamicObject again = newXBillSaved("BG-03");
        assertTrue(run("delete", XORDER, again).isSuccess());
        assertEquals("C", reload(order).getString("changestatus"));
    }

    /** A change bill of the order, as the change form makes it: every row marked UPDATE. */
    private DynamicObject newXBill(String changeBillNo) {
        DynamicObject xBill = BusinessDataServiceHelper.newDynamicObject(XORDER);
        // Copies from the stored order, so changes saved earlier in a test by update are included.
        DynamicObject src = reload(order);
        for (String field : new String[] { "billno", "billstatus", "version", "subversion", "remark", "amount", "org" }) {
            xBill.set(field, src.get(field));
        }
        // billstatus is copied and then overwritten, so every new change bill starts at A whatever
        // the order's status.
        xBill.set("billstatus", "A");
        xBill.set("sourcebillid", src.getPkValue());
        xBill.set("sourcebillentity", ORDER);
        xBill.set("changebillno", changeBillNo);
        xBill.set("changebizdate", new Date());
        xBill.set("changereason", "price");
        for (DynamicObject row : src.getDynamicObjectCollection("billentry")) {
            DynamicObject xRow = addRow(xBill, "billentry", "material", row.get("material"), "qty", row.get("qty"),
                    "changetype", "B", "srcid", row.getPkValue());
            for (DynamicObject subRow : row.getDynamicObjectCollection("subentryentity")) {
                addRow(xRow, "subentryentity", "plandate", subRow.get("plandate"), "planqty", subRow.get("planqty"),
                        "subchangetype", "B", "subsrcid", subRow.getPkValue());
            }
        }
        return xBill;
    }

    /**
     * Saves a fresh change bill and fails the test if the save is refused.
     */
    private DynamicObject newXBillSaved(String changeBillNo) {
        DynamicObject xBill = newXBill(changeBillNo);
        assertTrue(run("save", XORDER, xBill).isSuccess());
        return xBill;
    }

    private static OperationResult run(String operationKey, String entity, DynamicObject bill) {
        return OperationServiceHelper.executeOperate(operationKey, entity, new DynamicObject[] { bill });
    }

    /**
     * The refusal must carry exactly this one message.
     */
    private static void assertRefused(String message, String operationKey, String entity, DynamicObject bill) {
        OperationResult result = run(operationKey, entity, bill);
        assertFalse(result.isSuccess());
        assertEquals(Collections.singletonList(message), result.getMessages());
    }

    /**
     * Returns null once the record has been deleted, which the delete test checks.
     */
    private static DynamicObject reload(DynamicObject bill) {
        return BusinessDataServiceHelper.loadSingle(bill.getPkValue(), bill.getDataEntityType().getName());
    }

    /**
     * Every log whose xbillid is the change bill's pk.
     */
    private static DynamicObject[] logs(DynamicObject xBill) {
        return BusinessDataServiceHelper.load("plat_xbilllog", "id", new QFilter[] { new QFilter("xbillid", "=", xBill.getPkValue()) });
    }

    private static DynamicObject store(String entity, Object... fieldsAndValues) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(entity);
        return update(record, fieldsAndValues);
    }

    /**
     * Fills and saves in one step; it is used both to create records and to change stored ones.
     */
    private static DynamicObject update(DynamicObject record, Object... fieldsAndValues) {
        SaveServiceHelper.save(new DynamicObject[] { fill(record, fieldsAndValues) });
        return record;
    }

    private static DynamicObject addRow(DynamicObject parent, String entry, Object... fieldsAndValues) {
        return fill(parent.getDynamicObjectCollection(entry).addNew(), fieldsAndValues);
    }

    /**
     * Takes alternating name and value arguments; a repeated name keeps its last value.
     */
    private static DynamicObject fill(DynamicObject record, Object... fieldsAndValues) {
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            record.set((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        return record;
    }
}
