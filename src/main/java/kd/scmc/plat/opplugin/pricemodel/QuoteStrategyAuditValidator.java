/*
 * For each quote strategy in the batch, looks up enabled strategies with status C in
 * plat_quotestrategy for the bill's org masterid. A bill with status C and enable 0, or with
 * status B and enable 1, gets an error when such a strategy exists in the database, or when an
 * earlier bill in the batch for the same org found none. Bills are processed in batch order, so
 * the map of orgs without an audited, enabled strategy grows as the loop runs.
 */
package kd.scmc.plat.opplugin.pricemodel;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @Description: 取价策略审核校验
 */
public class QuoteStrategyAuditValidator extends AbstractValidator {
    @Override
    public void validate() {
        // 记录组织下尚无已审核且可用策略的单据
        Map<String, DynamicObject> map = new HashMap<>();
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject bill = data.getDataEntity();
            String status = bill.getString("status");
            String enable = bill.getString("enable");
            // The map is checked before the current bill's own query, so the first bill for an org
            // is never flagged by this branch. Example: two bills for org 100, both with status B
            // and enable 1, and no stored strategy; the first passes, and the second is flagged
            // here.
            if (map.containsKey(bill.getDynamicObject("org").getString("masterid"))) {
                if ("C".equals(status) && "0".equals(enable)) {
                    // 添加校验不通过信息
                    this.addMessage(data, ResManager.loadKDString("已存在数据状态为已审核且可用的策略。", "QuoteStrategyAuditValidator_0", "scmc-plat-opplugin", new Object[0]), ErrorLevel.Error);
                } else if ("B".equals(status) && "1".equals(enable)) {
                    this.addMessage(data, ResManager.loadKDString("已存在数据状态为已审核且可用的策略。", "QuoteStrategyAuditValidator_0", "scmc-plat-opplugin", new Object[0]), ErrorLevel.Error);
                }
            }
            DynamicObject org = bill.getDynamicObject("org");
            // masterid is read as a long for the filter and as a string for the map key.
            long masterid = org.getLong("masterid");
            QFilter filter = new QFilter("enable", "=", "1");
            filter.and(new QFilter("status", "=", "C"));
            filter.and(new QFilter("org", "=", masterid));
            // One database load runs for every bill, even when several bills share the same org.
            DynamicObject[] quoteStrategies = BusinessDataServiceHelper.load("plat_quotestrategy", "id,number", new QFilter[]{filter});
            if (quoteStrategies.length == 0) {
                // Any bill whose org has no stored strategy is recorded, whatever its own status
                // and enable values.
                map.put(org.getString("masterid"),bill);
            } else if (quoteStrategies.length > 0) {
                if ("C".equals(status) && "0".equals(enable)) {
                    // 添加校验不通过信息
                    this.addMessage(data, ResManager.loadKDString("已存在数据状态为已审核且可用的策略。", "QuoteStrategyAuditValidator_0", "scmc-plat-opplugin", new Object[0]), ErrorLevel.Error);
                } else if ("B".equals(status) && "1".equals(enable)) {
                    this.addMessage(data, ResManager.loadKDString("已存在数据状态为已审核且可用的策略。", "QuoteStrategyAuditValidator_0", "scmc-plat-opplugin", new Object[0]), ErrorLevel.Error);
                }
            }
        }
    }
}
