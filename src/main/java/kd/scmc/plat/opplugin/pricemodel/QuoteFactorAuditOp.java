/*
 * Operation plugin that asks the platform to load the status, quotebill, masterid and enable
 * fields of each bill and attaches QuoteFactorValidator, which reads status and quotebill.
 */
package kd.scmc.plat.opplugin.pricemodel;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * @Description: 参与取价因子字段明细审核操作插件
 */
public class QuoteFactorAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> keys = e.getFieldKeys();
        // Keys are appended to the list the event supplies, so keys added by the base class stay
        // in place.
        keys.add("status");
        keys.add("quotebill");
        keys.add("masterid");
        keys.add("enable");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new QuoteFactorValidator());
    }
}
