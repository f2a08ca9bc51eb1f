/*
 * Operation plugin for un-auditing a quote scheme; it only attaches QuoteSchemeUnAuditValidator
 * and requests no extra fields.
 */
package kd.scmc.plat.opplugin.pricemodel;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

/**
 * @Description: 取价方案反审核操作插件
 */
public class QuoteSchemeUnAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new QuoteSchemeUnAuditValidator());
    }
}
