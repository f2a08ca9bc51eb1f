package kd.scmc.plat.opplugin.pricemodel;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

/**
 * @Description: 参与取价因子提交操作插件
 */
public class QuoteFactorSubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Adds the check for field names repeated in the entry when a quote factor is submitted.
        super.onAddValidators(e);
        e.addValidator(new QuoteFactorSubmitValidator());
    }
}
