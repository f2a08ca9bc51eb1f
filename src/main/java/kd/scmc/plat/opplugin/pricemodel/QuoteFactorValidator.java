/*
 * Enforces that each quote bill (quotebill) has at most one audited, enabled quote-factor record.
 * It first groups the bills in the batch by the primary key of their quotebill and rejects every
 * bill whose quotebill occurs more than once in the batch. It then queries plat_quotefactor for
 * enabled records with status C whose quotebill is among the remaining keys. Each remaining bill
 * that is in status C, or is being run by the audit operation, is rejected when such a record
 * exists and the bill's own id is not among the returned ids.
 */
package kd.scmc.plat.opplugin.pricemodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @Description: 参与取价因子字段明细校验
 */
public class QuoteFactorValidator extends AbstractValidator {
    @Override
    public void validate() {
        // 主数据map，同一取价单据只能有一行数据
        Map<String, List<String>> quotebillListMap = new HashMap<>(16);
        // Quotebill keys of the bills that passed the in-batch uniqueness check; this becomes the
        // IN list of the database query.
        List<String> quotebillname = new ArrayList<>();
        List<String> DBquotebillname = new ArrayList<>();
        // The bills matching those keys, in the same order; only these reach the database check.
        ArrayList<ExtendedDataEntity> extendedDataEntities = new ArrayList<>();
        // Maps each returned plat_quotefactor id to its quotebill; only its keys are read, by
        // checkIsCurrent.
        Map<String, String> idQuotebillMap = new HashMap<>(16);

        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject bill = data.getDataEntity();
            DynamicObject quotebill = bill.getDynamicObject("quotebill");
            // Keys are read as Strings here and in the two later loops, so all comparisons are
            // string equality.
            String pkValue = (String) quotebill.getPkValue();
            List<String> strings = new ArrayList<>();
            if (quotebillListMap.containsKey(pkValue)) {
                strings = quotebillListMap.get(pkValue);
            }
            // Each list holds the key once for every bill that references it, so its size is the
            // number of bills in the batch sharing that quotebill. For example, two bills on
            // quotebill X give the list [X, X], and both are rejected below.
            strings.add(pkValue);
            quotebillListMap.put(pkValue, strings);
        }
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject bill = data.getDataEntity();
            DynamicObject quotebill = bill.getDynamicObject("quotebill");
            String pkValue = (String) quotebill.getPkValue();
            List<String> list = quotebillListMap.get(pkValue);
            if (list.size() > 1) {
                // 添加校验不通过信息
                this.addMessage(data, ResManager.loadKDString("相同取价单据记录，请分别操作", "QuoteFactorBillUniOp_1", "scmc-plat-opplugin", new Object[0]), ErrorLevel.Error);
            } else {
                quotebillname.add(pkValue);
                extendedDataEntities.add(data);
            }
        }

        // 数据库查询取价单据数据
        QFilter filter = new QFilter("enable", "=", "1");
        filter.and(new QFilter("status", "=", "C"));
        filter.and(new QFilter("quotebill", "in", quotebillname));
        // Only id and quotebill are selected; the quotebill column is compared with the bills'
        // keys as strings.
        DynamicObjectCollection plat_quotefactor = QueryServiceHelper.query("plat_quotefactor", "id,quotebill", new QFilter[]{filter});
        for (DynamicObject dynamicObject : plat_quotefactor) {
            String quotebill = dynamicObject.getString("quotebill");
            String pkValue = dynamicObject.getString("id");
            DBquotebillname.add(quotebill);
            idQuotebillMap.put(pkValue, quotebill);
        }
        String operateKey = this.getOperateKey();
        // The two checks below add the same message, so a bill in status C under the audit
        // operation can receive it twice.
        for (ExtendedDataEntity data : extendedDataEntities) {
            DynamicObject bill = data.getDataEntity();
            DynamicObject quotebill = bill.getDynamicObject("quotebill");
            String status = bill.getString("status");
            String number = (String) quotebill.getPkValue();

            // 已审核时，数据库中存在同一取价单据的已审核可用数据且不是自身，不允许操作
            if (StringUtils.equals("C", status)) {
                if (DBquotebillname.contains(number)) {
                    // The check passes when the bill's own id is among any of the returned record
                    // ids, whichever quotebill that record holds.
                    if (!this.checkIsCurrent(idQuotebillMap,data)){
                        this.addMessage(data, ResManager.loadKDString("同一取价单据仅允许存在一条已审核且可用状态的数据", "QuoteFactorBillUniOp_0", "scmc-plat-opplugin", new Object[0]), ErrorLevel.Error);
                    }
                }
            }
            // 审核
            if (StringUtils.equals("audit", operateKey)) {
                if (DBquotebillname.contains(number)){
                    if (!this.checkIsCurrent(idQuotebillMap,data)){
                        this.addMessage(data, ResManager.loadKDString("同一取价单据仅允许存在一条已审核且可用状态的数据", "QuoteFactorBillUniOp_0", "scmc-plat-opplugin", new Object[0]), ErrorLevel.Error);
                    }
                }
            }
        }
    }

    /**
     * Returns true when the bill's id is a key of the id-to-quotebill map, meaning the bill itself
     * is one of the audited, enabled records the query found.
     */
    private boolean checkIsCurrent(Map<String, String> map,ExtendedDataEntity data) {
        DynamicObject bill = data.getDataEntity();
        String id = bill.getString("id");
        return map.containsKey(id);
    }
}
