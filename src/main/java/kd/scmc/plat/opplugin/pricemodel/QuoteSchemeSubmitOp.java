/*
 * Operation plugin for submitting a quote scheme. It asks the platform to load the mapping-entry
 * fields (sourcesign, quotesign, matchflag, quotepattern) and the sort-entry fields (sortsign,
 * sortsignname), then attaches QuoteSchemeSubmitValidator, which reads those fields.
 */
package kd.scmc.plat.opplugin.pricemodel;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * @Description: 取价方案提交操作插件
 */
public class QuoteSchemeSubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Keys are appended to the event's list rather than replacing it.
        List<String> keys = e.getFieldKeys();
        keys.add("sourcesign");
        keys.add("quotesign");
        keys.add("matchflag");
        keys.add("quotepattern");
        keys.add("sortsign");
        keys.add("sortsignname");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new QuoteSchemeSubmitValidator());
    }

}
