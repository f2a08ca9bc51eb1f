/*
 * Runs the price model's operations (audit, submit, save, unaudit) through
 * OperationServiceHelper.executeOperate on quote factors, quote schemes and quote strategies. The
 * records are built in memory with obj, row and set, and are stored with save where a check must
 * find them already stored. Each test passes the result to check, which compares the full message
 * list and the success flag. status then reloads the record to see what the operation stored. The
 * expectations trace the status codes: submit moves A to B, audit moves B to C, unaudit moves C to
 * A, and save leaves A.
 */
package kd.scmc.plat.opplugin.pricemodel;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The price model's six validators, each run as the host runs it. */
public class PriceModelOpTest {
    // the validators' texts, by key
    private static final String FACTOR_0 = "同一取价单据仅允许存在一条已审核且可用状态的数据";
    private static final String FACTOR_1 = "相同取价单据记录，请分别操作";
    private static final String FACTOR_2 = "字段明细存在重复条目，请检查。";
    private static final String SCHEME_0 = "字段映射分录，“价格来源字段”和“取价单据字段”必须成对出现。";
    private static final String SCHEME_1 = "字段映射分录，请同时录入“价格来源字段”和“取价单据字段”和“比较符”。";
    private static final String SCHEME_2 = "字段映射分录，“参与取价方式”至少有一个“作为取价条件”，一个“作为取价结果”。";
    private static final String SCHEME_3 = "价格排序分录，价格来源字段不能为空。";
    private static final String SCHEME_4 = "字段映射分录，取价结果字段的“价格来源字段”和“取价单据字段”存在字段类型不匹配。";
    /**
     * The %s is filled with the referencing entity's text; the unaudit test expects "取价策略" when a
     * quote strategy row points at the scheme.
     */
    private static final String UNAUDIT_0 = "该取价方案已被[%s]引用，是否继续修改？";
    private static final String STRATEGY_AUDIT_0 = "已存在数据状态为已审核且可用的策略。";
    private static final String STRATEGY_SAVE_0 = "取价前置条件设置长度超过指定长度，请修改条件。";
    /**
     * %1$s takes a 1-based row number; a strategy whose first and third rows lack a termination
     * expects this text with 1 and then 3.
     */
    private static final String STRATEGY_SAVE_1 = "“方案排序”分录中第%1$s行没有录入“取到价格终止”,不允许保存。";
    private static final String STRATEGY_SAVE_3 = "“方案排序”分录没有录入数据不允许保存或提交。";

    /**
     * Runs before every test so records stored by one test cannot be found by the audit checks of
     * the next, which look for other stored records of the same quote bill or org.
     */
    @Before
    public void setUp() {
        DataStore.clear();
    }

    @Test
    public void auditQuoteFactor() {
        DynamicObject factor = save(factor(entityObject("plat_quotefactor"), "B"));
        check(run("audit", factor), true);
        assertEquals("C", status(factor));
    }

    /**
     * Two unsaved factors share one quote bill in one batch, and each gets FACTOR_1. Once an
     * audited factor of that bill is stored, auditing a further factor gives FACTOR_0, and that
     * factor stays at B.
     */
    @Test
    public void factorAuditRefusesSharedQuoteBill() {
        DynamicObject quoteBill = entityObject("plat_quotefactor");
        check(run("audit", factor(quoteBill, "B"), factor(quoteBill, "B")), false, FACTOR_1, FACTOR_1);
        save(factor(quoteBill, "C"));
        DynamicObject second = save(factor(quoteBill, "B"));
        check(run("audit", second), false, FACTOR_0);
        assertEquals("B", status(second));
    }

    @Test
    public void submitQuoteFactorWithBlankNames() {
        // The two empty names match each other yet the submit passes, so blank names are not
        // counted as repeats.
        DynamicObject factor = factor(entityObject("plat_quotefactor"), "A", "price", "", "");
        check(run("submit", factor), true);
        assertEquals("B", status(factor));
    }

    @Test
    public void factorSubmitRefusesRepeatedName() {
        // "price" appears twice but the expectation holds one FACTOR_2, one message per bill
        // rather than per repeated pair.
        check(run("submit", factor(entityObject("plat_quotefactor"), "A", "price", "qty", "price")), false, FACTOR_2);
    }

    @Test
    public void submitQuoteScheme() {
        // The A row carries a comparator and the B row none, which the expectations show A rows
        // need and B rows do not.
        DynamicObject scheme = scheme("A,number,number,=", "B,name,name,");
        row(scheme, "pricesortentity", "sortsign", "name", "sortsignname", "名称");
        check(run("submit", scheme), true);
        assertEquals("B", status(scheme));
    }

    @Test
    public void schemeSubmitRefusesIncompleteMapping() {
        DynamicObject badSort = scheme("A,number,number,=", "B,name,name,");
        // The sort row sets sortsign but leaves sortsignname at its default, which the test
        // expects to fail with SCHEME_3.
        row(badSort, "pricesortentity", "sortsign", "name");
        // One message per bill, in bill order: a B row without quotesign gives SCHEME_0, an A row
        // without matchflag gives SCHEME_1, and a scheme with only a B row or with no rows gives
        // SCHEME_2. The bad sort row gives SCHEME_3.
        check(run("submit", scheme("A,number,number,=", "B,name,,"), scheme("A,number,number,", "B,name,name,"),
                scheme("B,name,name,"), scheme(), badSort), false, SCHEME_0, SCHEME_1, SCHEME_2, SCHEME_2, SCHEME_3);
    }

    @Test
    public void schemeSubmitRefusesResultTypeMismatch() {
        // bos_org's masterid is a long, bos_user's name a text
        check(run("submit", scheme("A,number,number,=", "B,masterid,name,")), false, SCHEME_4);
    }

    @Test
    public void unauditQuoteScheme() {
        DynamicObject scheme = save(obj("plat_quotescheme", "status", "C"));
        check(run("unaudit", scheme), true);
        assertEquals("A", status(scheme));
    }

    @Test
    public void unauditOfReferencedSchemeWarnsAndGoesOn() {
        DynamicObject scheme = save(obj("plat_quotescheme", "status", "C"));
        // The strategy has no org and no termination rows; its one entry row exists only to point
        // at the stored scheme.
        save(row(strategy(null, "C"), "entryentity", "quotescheme", scheme));
        // The reference yields a message yet the result still succeeds and the status drops to A,
        // so this text does not block the unaudit.
        check(run("unaudit", scheme), true, String.format(UNAUDIT_0, "取价策略"));
        assertEquals("A", status(scheme));
    }

    @Test
    public void auditQuoteStrategy() {
        DynamicObject strategy = save(strategy(org(), "B", "end"));
        check(run("audit", strategy), true);
        assertEquals("C", status(strategy));
    }

    @Test
    public void strategyAuditRefusesSecondOfOrg() {
        DynamicObject org = org();
        DynamicObject first = strategy(org, "B", "end");
        DynamicObject otherOrg = strategy(org(), "B", "end");
        // In one batch only the second strategy of the shared org is refused: the first and the
        // one with another org are both audited to C, with a single STRATEGY_AUDIT_0.
        check(run("audit", first, strategy(org, "B", "end"), otherOrg), false, STRATEGY_AUDIT_0);
        assertEquals("C", status(first));
        assertEquals("C", status(otherOrg));
        DynamicObject later = save(strategy(org, "B", "end"));
        // Refused now because the first strategy of this org is stored at C from the batch above.
        check(run("audit", later), false, STRATEGY_AUDIT_0);
        assertEquals("B", status(later));
    }

    @Test
    public void saveAndSubmitQuoteStrategy() {
        DynamicObject strategy = strategy(null, "A", "end");
        // 2000 characters pass here while 2001 fail in strategySaveRefusesBadEntries, so the limit
        // sits at 2000.
        strategy.getDynamicObjectCollection("entryentity").get(0).set("qu_preconditiondesc", text(2000));
        check(run("save", strategy), true);
        assertEquals("A", status(strategy));
        // The same object is submitted right after its save, moving it from A to B.
        check(run("submit", strategy), true);
        assertEquals("B", status(strategy));
    }

    @Test
    public void strategySaveRefusesBadEntries() {
        DynamicObject overlong = strategy(null, "A", "end");
        overlong.getDynamicObjectCollection("entryentity").get(0).set("qu_preconditiondesc", text(2001));
        for (String operationKey : new String[] { "save", "submit" }) {
            // Save and submit must give the same four texts in this order. The strategy with no
            // rows gives STRATEGY_SAVE_3 and the overlong description gives STRATEGY_SAVE_0. The
            // strategy with rows "", "end", "" gives one STRATEGY_SAVE_1 for each empty row.
            check(run(operationKey, strategy(null, "A"), overlong, strategy(null, "A", "", "end", "")), false,
                    STRATEGY_SAVE_3, STRATEGY_SAVE_0, String.format(STRATEGY_SAVE_1, 1), String.format(STRATEGY_SAVE_1, 3));
        }
    }

    private static DynamicObject factor(DynamicObject quoteBill, String status, String... names) {
        // Enable is "1" on every factor, so only the status and the quote bill tell two factors
        // apart in the audit checks.
        DynamicObject factor = obj("plat_quotefactor", "quotebill", quoteBill, "status", status, "enable", "1");
        for (String name : names) {
            row(factor, "entryentity", "quotefactorname", name);
        }
        return factor;
    }

    /** A scheme from bos_org to bos_user; each row is "quotepattern,sourcesign,quotesign,matchflag". */
    private static DynamicObject scheme(String... rows) {
        DynamicObject scheme = obj("plat_quotescheme", "status", "A", "enable", "1",
                "pricesourceentity", entityObject("bos_org"), "quoteentity", entityObject("bos_user"));
        for (String row : rows) {
            // The limit -1 keeps trailing empty parts: "B,name,," splits to ["B","name","",""].
            // Without it the split would give two parts and v[3] would throw
            // ArrayIndexOutOfBoundsException.
            String[] v = row.split(",", -1);
            row(scheme, "entryentity", "quotepattern", v[0], "sourcesign", v[1], "quotesign", v[2], "matchflag", v[3]);
        }
        return scheme;
    }

    private static DynamicObject strategy(DynamicObject org, String status, String... terminations) {
        // org may be null. Each termination adds one entry row, so calling with none gives a
        // strategy with no rows.
        DynamicObject strategy = obj("plat_quotestrategy", "status", status, "enable", "1", "org", org);
        for (String termination : terminations) {
            row(strategy, "entryentity", "terminationsigndesc", termination);
        }
        return strategy;
    }

    /** An org whose masterid is its own id, as the strategy audit filters by org.masterid. */
    private static DynamicObject org() {
        DynamicObject org = save(obj("bos_org", "number", "org1"));
        // masterid is set from the pk read after the first save and is then stored by a second
        // save.
        return save(set(org, "masterid", org.getPkValue()));
    }

    private static DynamicObject entityObject(String number) {
        // id and number both take the entity name, and the record is stored, because factors and
        // schemes reference it as a quote bill or a source or target entity.
        return save(obj("bos_entityobject", "id", number, "number", number));
    }

    private static String text(int length) {
        // new char[length] holds only '\0' characters; replacing each with 'x' gives exactly
        // length letters, e.g. text(3) is "xxx".
        return new String(new char[length]).replace('\0', 'x');
    }

    private static DynamicObject obj(String entity, Object... pairs) {
        // The new record is only filled, not stored; callers wrap it in save when a check must
        // find it.
        return set(BusinessDataServiceHelper.newDynamicObject(entity), pairs);
    }

    private static DynamicObject row(DynamicObject bill, String entry, Object... pairs) {
        set(bill.getDynamicObjectCollection(entry).addNew(), pairs);
        return bill;
    }

    private static DynamicObject set(DynamicObject object, Object... pairs) {
        for (int i = 0; i < pairs.length; i += 2) {
            // Pairs alternate name then value. An odd count throws ArrayIndexOutOfBoundsException
            // at the last name, and a name that is not a String throws ClassCastException.
            object.set((String) pairs[i], pairs[i + 1]);
        }
        return object;
    }

    private static DynamicObject save(DynamicObject object) {
        SaveServiceHelper.save(new DynamicObject[] { object });
        return object;
    }

    private static String status(DynamicObject object) {
        // Reads the stored record by pk and entity name, so an operation that changed only the
        // object in memory does not pass; the object must have been stored first.
        return BusinessDataServiceHelper.loadSingle(object.getPkValue(), object.getDataEntityType().getName()).getString("status");
    }

    private static OperationResult run(String operationKey, DynamicObject... bills) {
        // Every bill is run under the first bill's entity name, so a batch must hold one entity,
        // and an empty batch throws ArrayIndexOutOfBoundsException.
        return OperationServiceHelper.executeOperate(operationKey, bills[0].getDataEntityType().getName(), bills);
    }

    private static void check(OperationResult result, boolean success, String... messages) {
        // The whole list is compared, so both the count and the order of messages matter; passing
        // no messages means none are expected. Messages are checked before the flag, so a mismatch
        // reports the texts first.
        assertEquals(Arrays.asList(messages), result.getMessages());
        assertEquals(success, result.isSuccess());
    }
}
