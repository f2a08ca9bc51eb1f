/*
 * Operation plugin for auditing a quote strategy. It asks the platform to load the status field
 * and attaches QuoteStrategyAuditValidator.
 */
package kd.scmc.plat.opplugin.pricemodel;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * @Description: 取价策略审核操作插件
 */
public class QuoteStrategyAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> keys = e.getFieldKeys();
        // The validator compares status with the codes C and B.
        keys.add("status");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new QuoteStrategyAuditValidator());
    }
}
